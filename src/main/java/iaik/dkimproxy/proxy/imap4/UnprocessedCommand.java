/*
 * Holds a command's tag, name and argument text, rebuilds its raw line from these, and derives its
 * command ID from the name.
 */
package iaik.dkimproxy.proxy.imap4;

/**
 * An <code>UnprocessedCommand</code> instance represents a quasi command on
 * the IMAP4 connection.
 *
 */
public class UnprocessedCommand extends Command
{
    /** The command name. */
    protected String name_;

    /** The command arguments. */
    protected String arguments_;



    protected UnprocessedCommand(String tag, String name, String arguments)
    {
        super(tag);
        this.name_ = name;
        this.arguments_ = arguments;
    }



    public String getName()
    {
        return name_;
    }


    public String getArguments()
    {
        return arguments_;
    }


    public String getRawCommand()
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(super.getRawCommand());
        buffer.append(SPACE_STRING);
        buffer.append(name_);

        // Null or empty arguments add nothing, so a command with no arguments ends at its name,
        // with no trailing space.
        if ((arguments_ != null) && !(arguments_.equals(""))) {
            buffer.append(SPACE_STRING);
            buffer.append(arguments_);
        }

        return buffer.toString();
    }


    public int getCommandID()
    {
        return IMAP4.getNameID(name_);
    }


    public boolean isAllowed()
    {
        // Every such command is allowed, whatever its name or arguments.
        return true;
    }
}
