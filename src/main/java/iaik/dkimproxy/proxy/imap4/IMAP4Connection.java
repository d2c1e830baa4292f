/*
 * Relays one IMAP4 session between a client socket and the configured server, with one instance
 * per accepted client running on its own thread. handleConnection first picks an operation mode.
 * In pass-through mode two StreamForker threads copy the bytes both ways and the method returns.
 * Otherwise it forwards the server greeting and then reads client commands one at a time until
 * LOGOUT, sending each to the server and copying responses back until a tagged one arrives. In
 * PROCESS_WITH_LOG mode the my_* streams are swapped for pipes and forked inputs, so every later
 * read and write passes through forker threads and log streams.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.exceptions.IMAP4Exception;
import iaik.dkimproxy.exceptions.IMAP4ResponseException;
import iaik.dkimproxy.proxy.Connection;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.DataInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Connection between an IMAP4 client and an IMAP4 server.
 * Responsible for translating from client to server and from server to client.
 */
public class IMAP4Connection extends Connection implements Runnable, IMAP4Constants {

	private static final Logger log = Logger.getLogger(IMAP4Connection.class);
	
	/**
	 * Values of the operation_mode property; a value other than 1 or 2, NORMAL_MODE included,
	 * leaves the streams unchanged, and commands are then handled directly on the socket streams.
	 */
	protected static final int NORMAL_MODE = 0;
	protected static final int PASS_THROUGH_WITH_LOG = 1;
	protected static final int PROCESS_WITH_LOG = 2;
	
	protected int operation_mode_;
	
  /**
   * Streams used by the command loop. They start as the superclass socket streams, and
   * setupOperationMode replaces them in PROCESS_WITH_LOG mode, so the command methods must use
   * these rather than server_in and the like.
   */
  protected LineInputStream my_server_in_;
  protected LineInputStream my_client_in_;
	
	protected LineOutputStream my_server_out_;
	protected LineOutputStream my_client_out_;
	
  /**
   * Log targets handed to the forkers and forked inputs; they stay null unless logging is enabled
   * and initLogstream runs.
   */
  protected LogOutputStream log_stream_ = null;
  protected LogOutputStream in_log_stream_ = null;
  
  /**
   * Sequence number taken from the static counter, used only to name this connection's log files.
   */
  protected int instance_number_;
  protected static int instance_counter_ = 0;
  
  /**
   * Set once when the class loads, so every connection of one run shares the same timestamp prefix
   * in its log file names.
   */
  protected static String load_date_;
  static {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
    load_date_ = formatter.format(new Date());
  }
  
  /**
   * Ends the command loop in handleConnection; only a relayed LOGOUT sets it.
   */
  protected boolean logged_out_;
  
  
	public IMAP4Connection(Socket socket, String server, int port) {
		super(socket, server, port, PROTOCOL_IMAP4);
		
		my_server_in_ = server_in;
		my_client_in_ = client_in;
	    
	    my_server_out_ = server_out;
	    my_client_out_ = client_out;
		
    instance_number_ = ++instance_counter_;
		
		// The property must parse as an int, otherwise NumberFormatException leaves the
		// constructor.
		operation_mode_ = Integer.parseInt(Configuration.getIMAP4ConnectionProperty("operation_mode"));
		

	}
	
	public void run() {
	    handleConnection();
	}
	
	
	public void handleConnection() {
		
	    long connectionStart  = System.currentTimeMillis();
		
      // If the superclass failed to set up the connection, return before touching any stream.
      if (!initOk)
          return;
		
    try {
        // Must run before the greeting is read, because PROCESS_WITH_LOG swaps the streams that
        // the later steps use.
        setupOperationMode(operation_mode_);
        
        // In pass-through mode the forker threads carry the whole session, so this return skips
        // the timing log and the socket closing below.
        if (operation_mode_ == PASS_THROUGH_WITH_LOG) 
            return;
        
        handleServerHello();
        logged_out_ = false;
        
        while (!logged_out_) 
            handleNextCommand();
    }
    catch(Throwable throwable) {
        // Any failure, including the IMAP4ResponseException from a refused greeting, ends the loop
        // and is reported to the client as an untagged BAD before the streams are closed.
        try {
            // Notify the client that an internal error occured.
            my_client_out_.println("* BAD DKIM-Proxy Internal Error: " + throwable);
            my_client_out_.flush();
        }
        catch (IOException ex) {
            // Silently ignore.
        }
    }
    

		
      long connectionEnd = System.currentTimeMillis();
      // Converts milliseconds to seconds; for example, 2500 ms gives 2.5.
      double time = (connectionEnd - connectionStart)/1000.0;
      
      
      log.debug("Connection finished after " + time + " seconds.");
						
      if (operation_mode_ == PROCESS_WITH_LOG) {
          // the forker threads pass on what is left in the pipes, then close the sockets
          try {
              my_client_out_.close();
              my_server_out_.close();
          }
          catch (IOException ex) {
              // If closing the pipes fails, the sockets are closed directly instead.
              closeSockets();
          }
      }
      else {
          closeSockets();
      }
      
	}
	
	protected void handleNextCommand() throws IMAP4Exception, IOException  {
				
        Command command = null;
        try {
            // A line that Command.create rejects gets an untagged BAD and is never sent to the
            // server; handleConnection then reads the next command.
            command = Command.create(my_client_in_);
        }
        catch (IMAP4Exception ex) {
            my_client_out_.println("* BAD " + ex.getMessage());
            my_client_out_.flush();
            return;
        }

            
        int command_id = command.getCommandID();
        
        // LOGIN carries the password, so only its name is logged
        log.debug("handling command: " + (command_id == LOGIN_ID ? LOGIN : command.getRawCommand()));
 
        
        // Only FETCH and UID take the processing path; every other command, known or not, is
        // relayed unchanged.
        switch (command_id) {
            
            case CAPABILITY_ID         :passThroughCommandAndResponse(command); break;
            case LOGOUT_ID             :passThroughCommandAndResponse(command); 
                                        // Set only after the server's tagged reply to LOGOUT has
                                        // been relayed, so the loop ends once the exchange is
                                        // complete.
                                        logged_out_ = true;
                                        break;
            case NOOP_ID               :passThroughCommandAndResponse(command); break;
            case AUTHENTICATE_ID       :passThroughCommandAndResponse(command); break;
            case LOGIN_ID              :passThroughCommandAndResponse(command); break;
            case SELECT_ID             :passThroughCommandAndResponse(command); break;
            case EXAMINE_ID            :passThroughCommandAndResponse(command); break;
            case CREATE_ID             :passThroughCommandAndResponse(command); break;
            case DELETE_ID             :passThroughCommandAndResponse(command); break;
            case RENAME_ID             :passThroughCommandAndResponse(command); break;
            case SUBSCRIBE_ID          :passThroughCommandAndResponse(command); break;
            case UNSUBSCRIBE_ID        :passThroughCommandAndResponse(command); break;
            case LIST_ID               :passThroughCommandAndResponse(command); break;
            case LSUB_ID               :passThroughCommandAndResponse(command); break;
            case STATUS_ID             :passThroughCommandAndResponse(command); break;
            case APPEND_ID             :passThroughCommandAndResponse(command); break;
            case IDLE_ID               :passThroughCommandAndResponse(command); break;
            case CHECK_ID              :passThroughCommandAndResponse(command); break;
            case CLOSE_ID              :passThroughCommandAndResponse(command); break;
            case EXPUNGE_ID            :passThroughCommandAndResponse(command); break;
            case SEARCH_ID             :passThroughCommandAndResponse(command); break;
            case FETCH_ID              :processCommandAndResponse(command); break;
            case STORE_ID              :passThroughCommandAndResponse(command); break;
            case COPY_ID               :passThroughCommandAndResponse(command); break;
            case UID_ID                :processCommandAndResponse(command); break;
            case NAMESPACE_ID          :passThroughCommandAndResponse(command); break;
            
            default                    :passThroughCommandAndResponse(command); break;
        }
	}
	
	
	/**
	 * Relays a FETCH or UID command and runs each server response through process before copying
	 * it to the client. A command that isAllowed rejects is answered with a NO response and never
	 * reaches the server.
	 */
	protected void processCommandAndResponse(Command command) throws IMAP4Exception, IOException {
            
      if (command.isAllowed()) {
          String last_command_line = command.getRawCommand();
          my_server_out_.println(last_command_line);
          my_server_out_.flush();

          Response single_response;
          do {
              log.debug("Command was: " + last_command_line);
              log.debug("creating response...");
              // Untagged responses and continuation requests keep the loop going; the first tagged
              // response, which completes the command, ends it.
              single_response = Response.create(my_server_in_);
              single_response.process(serverAddress);
              single_response.writeTo(my_client_out_);
              my_client_out_.flush();
              if (single_response.isContinuationRequest()) {
                  // A continuation request means the server wants more client data, which is read
                  // and sent before the next response is awaited.
                  CommandContinuation command_continuation = CommandContinuation.create(last_command_line, my_client_in_);
                  last_command_line = command_continuation.getData();
                  my_server_out_.println(last_command_line);
                  my_server_out_.flush();
              }
          } while (single_response.isUntagged() || single_response.isContinuationRequest());
      }
      else {
          Response no_response = new NoResponse(command, "command denied by " + Configuration.getAppInfoProperty("version"));
          no_response.writeTo(my_client_out_);
          my_client_out_.flush();
      }
	}


	/**
	 * Relays one command unchanged and forwards any LITERAL+ literals without waiting for the
	 * server. It then copies server responses to the client until a tagged one ends the command.
	 */
	protected void passThroughCommandAndResponse(Command command) throws IMAP4Exception, IOException {
        log.debug("Sending command to server: " + (command.getCommandID() == LOGIN_ID ? LOGIN : command.getRawCommand()));
        String last_command_line = command.getRawCommand();
        my_server_out_.println(last_command_line);
        my_server_out_.flush();
        
        // decide whether the command is a literal plus command, if so read the literal data and forward it
        if (isLiteralPlusCommand(last_command_line)) {
            log.debug("literal+ command found -> fetch literal from client and forward to server");
            
            String line = last_command_line;
            do {
                // the literal's octets, then the rest of the command, which may announce another literal
                byte[] literal = new byte[getNumOctetsOfFollowingLiteral(line)];
                new DataInputStream(my_client_in_).readFully(literal);
                my_server_out_.write(literal);
                line = my_client_in_.readLine();
                my_server_out_.println(line);
                my_server_out_.flush();
            } while (isLiteralPlusCommand(line));
        }
        
      Response single_response;
      do {
    	  log.debug("handling response...");
          single_response = Response.create(my_server_in_);
          log.debug("response created. writing to client.");
          single_response.writeTo(my_client_out_);
          my_client_out_.flush();
          if (single_response.isContinuationRequest()) {
              // After the server's continuation request for IDLE the client may stay silent for a
              // long time, so both inputs are polled every 100 ms with available() instead of
              // blocking on either one.
              if (command.getCommandID() == IDLE_ID) { 
                  boolean server_idle = true;
                  boolean client_idle = true;
                  log.debug("In IDLE Mode.. waiting for server or client notification...");
                  // every server notification is passed on until the client ends IDLE
                  while(client_idle) {
                      try {
                          Thread.sleep(100);
                      } catch (InterruptedException e) {
                          log.error("InterruptedException thrown: ", e);
                      }
                      if(my_server_in_.available() > 0) server_idle = false;
                      if(my_client_in_.available() > 0) client_idle = false;
                  
                      if(!server_idle) {
                          log.debug("IDLE interrupted by server");
                          // Each notification is read as one complete response and forwarded;
                          // resetting server_idle lets the polling resume.
                          Response notification = Response.create(my_server_in_);
                          notification.writeTo(my_client_out_);
                          my_client_out_.flush();
                          server_idle = true;
                      }
                  }
                  // Data from the client ends the polling. The continuation read below takes that
                  // line and sends it to the server, and the outer loop then waits for the tagged
                  // IDLE completion.
                  if(!client_idle) {
                      log.debug("IDLE interrupted by client");
                  }
              }
              CommandContinuation command_continuation = CommandContinuation.create(last_command_line, my_client_in_);
              last_command_line = command_continuation.getData();
              // continuation data of LOGIN and AUTHENTICATE may contain credentials
              log.debug("Sending continuation data to server: "
                      + (command.getCommandID() == LOGIN_ID || command.getCommandID() == AUTHENTICATE_ID
                              ? "<hidden>" : last_command_line));
              my_server_out_.println(last_command_line);
              my_server_out_.flush();
          }
      } while (single_response.isUntagged() || single_response.isContinuationRequest());
	}

	/**
	 * Reads the server's first response. A PREAUTH or OK greeting is copied to the client
	 * unchanged; BYE or anything else raises IMAP4ResponseException, which handleConnection
	 * reports to the client.
	 */
	protected void handleServerHello() throws IMAP4Exception, IOException {
		
		Response response = Response.create(my_server_in_);
		int response_id = response.getResponseID();
		switch (response_id) {
			case PREAUTH_ID :
			case OK_ID		: my_client_out_.println(response.getRawResponse());
							  my_client_out_.flush();
							  return;
			case BYE_ID			: log.error("IMAP4 connection refused by server, it responded: " + response.getRawResponse());
								  throw new IMAP4ResponseException("IMAP4 connection refused by server.", response.getRawResponse());
			default			: log.error("Error talking to IMAP4 server, it responded: " + response.getRawResponse());
								  throw new IMAP4ResponseException("Invalid response from IMAP4 server", "* BYE DKIM-Proxy: " + response.getRawResponse());
		}
		
	}
	
	/**
	 * Starts two forker threads for modes 1 and 2. For any other mode it returns before starting
	 * threads and leaves all streams as they are.
	 */
	protected void setupOperationMode (int mode) throws IOException {
	    Thread to_client_forker, to_server_forker;
	    switch (mode) {
	        case PASS_THROUGH_WITH_LOG:
                if (Configuration.getIMAPLoggingEnabled())
                    initLogstream();

                // Pass-through forkers copy the raw socket streams in each direction; log_stream_
                // is null here when logging is off.
                to_client_forker = new Thread(new StreamForker(server_in, client_out, log_stream_));
                to_client_forker.setName("to_client_forker");
                to_server_forker = new Thread(new StreamForker(client_in, server_out, log_stream_));
                to_server_forker.setName("to_server_forker");
	            break;
	            
	        case PROCESS_WITH_LOG:
                if (Configuration.getIMAPLoggingEnabled())
                    initLogstream();
                                                            
                // Writes to my_client_out_ and my_server_out_ now land in pipes, and the forker
                // threads drain the reading ends onto the real sockets. Java piped streams need
                // the reader and the writer on different threads, which the forkers provide.
                PipedInputStream piped_client_in_outgoing = new PipedInputStream();
                PipedOutputStream piped_client_out_outgoing = new PipedOutputStream(piped_client_in_outgoing);
                my_client_out_ = new LineOutputStream(piped_client_out_outgoing);
                
                PipedInputStream piped_server_in_outgoing  = new PipedInputStream();
                PipedOutputStream piped_server_out_outgoing = new PipedOutputStream(piped_server_in_outgoing);
                my_server_out_ = new LineOutputStream(piped_server_out_outgoing);
                
                to_client_forker = new Thread(new StreamForker(new LineInputStream(piped_client_in_outgoing), client_out, log_stream_));
                to_server_forker = new Thread(new StreamForker(new LineInputStream(piped_server_in_outgoing), server_out, log_stream_));
                
	            // forked streams of the original client and server input streams
	            // readable by this class
	            my_server_in_ = new LineInputStream(new ForkedInputStream(server_in, in_log_stream_));
	            my_client_in_ = new LineInputStream(new ForkedInputStream(client_in, in_log_stream_));
	            
	            break;
	            
	        default:
	            log.debug("Handling default case!");
	            return;
	    }
	    // The threads start only after every stream they use has been set, in both modes.
	    to_client_forker.start();
	    to_server_forker.start();
	}
	
	/**
	 * Opens two log files per connection, for example imap_<load date>_3.log and imap_<load
	 * date>_3_in.log for the third instance. If opening fails, log_stream_ falls back to standard
	 * output.
	 */
	protected void initLogstream() {
	    try {
	        log_stream_ = new LogOutputStream(new FileOutputStream("imap_" +
        		  load_date_ + "_" +
        		  instance_number_ + ".log"));
	        
            in_log_stream_ = new LogOutputStream(new FileOutputStream("imap_" +
          		  load_date_ + "_" +
          		  instance_number_ + "_in.log"));
	    }
	    catch (IOException ioex) {
	        // fall back to logging to standard output
	        log_stream_ = new LogOutputStream(System.out);
	    }
	}
	
	/**
	 * True if a LITERAL+ marker such as {12+} appears anywhere in the line. A plain synchronizing
	 * {12} does not match, and neither does an empty line.
	 */
	protected boolean isLiteralPlusCommand(String command) {
		String pattern = "\\{[0-9]*\\+\\}";
		Pattern pat = Pattern.compile(pattern);
		Matcher matcher = pat.matcher(command);
		return matcher.find();
	}
	
	
	protected int getNumOctetsOfFollowingLiteral(String command) {
		String pattern = "\\{[0-9]*\\+\\}";
		Pattern pat = Pattern.compile(pattern);
		Matcher matcher = pat.matcher(command);
		matcher.find();
		int start = matcher.start();
		int end = matcher.end();	
		// Takes the digits between the brace and the plus: for "{12+}", start points at '{' and
		// end just past '}', so substring(start+1, end-2) gives "12". For "{+}" the substring is
		// empty and parseInt throws NumberFormatException. Callers check isLiteralPlusCommand
		// first, because start() throws if find() failed.
		String num = command.substring(start+1, end-2);
		return Integer.parseInt(num);
	} 
  
}
