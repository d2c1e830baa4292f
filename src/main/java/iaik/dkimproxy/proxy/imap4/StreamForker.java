package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.config.Configuration;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.IOException;

/**
 * StreamForker is basicly a thread which continually reads Strings from an
 * InputStream and forks it's output to two distinct OutputStreams.
 *
 * @see  Thread
 */
class StreamForker implements Runnable
{
    /**
     * Defines the value which is returned when the EOF is reached.
     */
    public int EOF = -1;

    /** The InputStream to be forked. */
    protected LineInputStream is_;

    /** The first OutputStream. */
    protected LineOutputStream os1_;

    /** The second OutputStream. */
    protected LineOutputStream os2_;



    /**
     * Constructs a <code>StreamForker</code> with an <code>InputStream
     * </code> to be forked and two <code>OutputStream</code>s to write the
     * forked output to. Will throw a <code>NullPointerException</code> whenever
     * a required argument is null; the second output stream is only required
     * when IMAP logging is enabled.
     *
     * @param is the <code>InputStream</code> to be forked.
     * @param os1 the first <code>OutputStream</code> to write the contents of
     *            <code>is</code> to.
     * @param os2 the second <code>OutputStream</code> to write the contents of
     *            <code>is</code> to.
     * @throws NullPointerException whenever a required argument is null.
     */
    StreamForker(LineInputStream is, LineOutputStream os1, LineOutputStream os2)
    {
        if (is == null) {
            throw new NullPointerException("LineInputStream is null");
        }

        if (os1 == null) {
            throw new NullPointerException("LineOutputStream 1 is null");
        }

        is_ = is;
        os1_ = os1;

        if (Configuration.getIMAPLoggingEnabled()) {
            if (os2 == null) {
                throw new NullPointerException("LineOutputStream 2 is null");
            }

            os2_ = os2;
        }
    }



    /**
     * When started, continually reads the <code>InputStream</code> and writes
     * the result to the two <code>OutputStream</code>s.
     */
    public void run()
    {
        try {
            String line;
            while ((line = is_.readLine()) != null) {
                os1_.println(line);
                os1_.flush();

                if (Configuration.getIMAPLoggingEnabled()) {
                    os2_.println(line);
                    os2_.flush();
                }
            }
        } catch (IOException ioex) {
        } finally {
            try {
                is_.close();
            } catch (Exception isex) {
            }

            try {
                os1_.close();
            } catch (Exception os1ex) {
            }

            if (Configuration.getIMAPLoggingEnabled()) {
                try {
                    os2_.close();
                } catch (Exception os2ex) {
                }
            }
        }
    }
}
