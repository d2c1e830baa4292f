package iaik.dkimproxy.util;

import iaik.dkimproxy.config.Configuration;
import iaik.dkimproxy.proxy.Proxy;
import iaik.dkimproxy.proxy.helper.XSocket;
import iaik.security.random.SecRandom;
import iaik.utils.Base64Exception;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;
import iaik.utils.Util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class AppsUtils {
	
	private static final Logger log = Logger.getLogger(AppsUtils.class);
	
	public static HashMap<String, String> parseTagList (String tagList, String delimiter, String assignation) {

		HashMap<String, String> tags = new HashMap<String, String>();

		StringTokenizer tokenizer = new StringTokenizer (tagList, delimiter);

		while (tokenizer.hasMoreTokens()) {
			String currentToken = tokenizer.nextToken();
			currentToken = currentToken.trim();

			int index = currentToken.indexOf(assignation);
			if (index == -1) {
				continue;
			}

			tags.put(currentToken.substring(0, index).trim(), 
					currentToken.substring(index + assignation.length()).trim());
		}
		
		return tags;
	}// parseTagList
	
	/**
	 * Tags in a tag list must not appear more than once, so this method
	 * returns true if a tag is doubled, false if not.
	 * 
	 * @param tagList
	 * @param delimiter
	 * @param assignation
	 * @return true if a tag is doubled in the list, otherwise false
	 */
	public static boolean tagListHasDuplicates (String tagList, String delimiter, String assignation) {

		HashMap<String, String> tags = new HashMap<String, String>();

		StringTokenizer tokenizer = new StringTokenizer (tagList, delimiter);
		
		while (tokenizer.hasMoreTokens()) {
			String currentToken = tokenizer.nextToken();
			currentToken = currentToken.trim();

			int index = currentToken.indexOf(assignation);
			if (index == -1) {
				continue;
			}
			
			String tagName = currentToken.substring(0, index).trim();
			if (tags.containsKey(tagName)){
				return true;
			}
			tags.put(tagName, currentToken.substring(index + assignation.length()).trim());
		}
		
		return false;
	}// tagListHasDuplicates
	
	/**
	 * 
	 * @param s Socket representing the connection
	 * @return the username that (apparently) made the connection, according to RFC 1413
	 * 
	 * 
	 * If there are problems closing the socket, then IOExceptions are hidden...
	 */
	public static String getIdentUsername (Socket s) {

		Socket iSocket = null; 
		
		try {
			// copy important data from s
			InetAddress remoteAddress = s.getInetAddress();
			InetAddress localAddress = s.getLocalAddress();

			int remotePort = s.getPort(); // remote is server
			int localPort = s.getLocalPort(); // local is random socket on proxy
			
			iSocket = new XSocket (remoteAddress, 113, localAddress, 0);
			iSocket.setSoTimeout(30000);

			LineOutputStream out = new LineOutputStream (iSocket.getOutputStream());
			LineInputStream in = new LineInputStream (iSocket.getInputStream());
			out.println(remotePort + ", " + localPort); // query

			String line = in.readLine ();
			if (line == null) return null;

			StringTokenizer token = new StringTokenizer (line, ":");
			if (token.countTokens() != 4) {
				log.error("Invalid response or error response");
				return null;
			}				

			String param = token.nextToken();
			StringTokenizer token2 = new StringTokenizer (param, ", ");
			if (token2.countTokens() != 2) {
				log.error("Invalid number of prams");
				return null;
			}				
			if (!token2.nextToken().equals(Integer.toString(remotePort)) ||
					!token2.nextToken().equals(Integer.toString(localPort))) {
				log.error("Wrong ports");
				return null;
			}				

			param = token.nextToken().trim();
			if (!param.equalsIgnoreCase("USERID")) {
				log.error("Wrong param-name");
				return null;
			}				

			param = token.nextToken(); // skip operating system
			param = token.nextToken(); // get user name

			return param.trim();
		}
		catch (IOException e) {
			log.error("IOException thrown: ", e);
			return null;
		} finally {
			close (iSocket);
		}
		
	} // getIdentUsername


	/**
	 * Closes a socket, hiding any IOException that may be thrown.
	 *
	 * @param s the socket to close; may be <code>null</code>
	 *
	 * Note that normally, all accesses to the streams obtained from the socket
	 * should be completed before the socket is being closed. Otherwise,
	 * the stream is closed as well.
	 */
	public static void close(Socket s) {
		if (s != null)
			try {
				s.close();
			} catch (IOException e) {
			}
	} // close (Socket)
	
	/**
	 * Ditto
	 */
	public static void close(ServerSocket s) {
		if (s != null)
			try {
				s.close();
			} catch (IOException e) {
			}
	} // close (ServerSocket)

	/**
	 * Deep-clones a vector of objects.
	 *
	 *
	 * @param vec Vector of objects to be cloned.
	 *
	 * @return cloned Vector;
	 */
	public static Vector<Object> cloneVector(Vector<Object> vec) {

		Vector<Object> newVec = new Vector<Object>(vec.size() + 8);
		Enumeration e = vec.elements();

		while (e.hasMoreElements()) {
			Object next = e.nextElement();
			newVec.addElement(clone(next));
		} // while

		return newVec;

	} // cloneVector

	/**
	 * This method indirectly calls a <code>clone()</code> operation on an
	 * object. This is necessary, since the <code>clone()</code> method in
	 * <code>java.lang.Object</code> is protected.
	 *
	 * @param obj object to be cloned.
	 *
	 * @return cloned object.
	 *
	 * @exception RuntimeException There was a problem cloning the object.
	 */
	public static Object clone(Object obj) throws RuntimeException {

		try {
			Method m = obj.getClass().getMethod("clone",(Class[]) null);
			return m.invoke(obj, (Object[]) null);
		} catch (Exception e) {
			throw new RuntimeException ("cloning failed", e);
		}
	} // clone (Object)




	/**
	 * Returns a standard line for a Received header field.
	 */
	public static String getReceivedLine (InetAddress fromHost, boolean includeDate) {
		
		String result = "from ";
		String hostName = fromHost.getHostName();
		String hostAddress = fromHost.getHostAddress();
		
		result += hostName + " [" + hostAddress + "]";
		
		String appInfo = Configuration.getAppInfoProperty("name") + " " +
						Configuration.getAppInfoProperty("version");
		
		result += " by " + getLocalHostName() + " (" + appInfo + ")";
		
		if (includeDate == true) {
			result += "; ";
			result += getMimeDateString();
		} // if
		
		return result;
	}
	
	
	public static String getLocalHostName () {
		String hostName = null;
		try {
			hostName = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			hostName = "??";
		}
		
		return hostName;
	}  // getLocalHostName
	
	/**
	 * Return a correct date string for the Mime DATE: header.
	 */
	public static String getMimeDateString() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss");
		TimeZone zone = format.getTimeZone();
		Date now = new Date();
		int ofs = zone.getOffset(now.getTime());
		String tz;

		if (ofs < 0) {
			tz = " -";
			ofs = -ofs;
		} else {
			tz = " +";
		}
		tz += format(ofs/(60*60*1000),2);
		tz += format((ofs/(60*1000))%60,2);
		return format.format(now) + tz;
	}  // getMimeDateString

	private static String format(int n, int length) {
		boolean neg = false;
		String s;

		if (n < 0) {
			neg = true;
			n = -n;
		}
		for (s = String.valueOf(n); s.length() < length; s = "0" + s)
			/*nop*/;
		if (neg)
			s = "-" + s;
		return s;
	} // format
	
	
	/**
	 * Runs the garbage collector to free memory that may have been consumed for
	 * processing SMTP connections.
	 *
	 */
	public static void runGC(boolean verbose) {
		long freeBefore = 0;
		long totalBefore = 0;
		long start = 0;
		Runtime runtime = Runtime.getRuntime();

		freeBefore = runtime.freeMemory();
		totalBefore = runtime.totalMemory();
		start = System.currentTimeMillis();
		runtime.gc();
		runtime.runFinalization();

		long end = System.currentTimeMillis();
		double time = (end - start) / 1000.0; // time in seconds
		long freeAfter = runtime.freeMemory();
		long totalAfter = runtime.totalMemory();

		log.debug("* Garbage collection took " + time + " seconds.");
		log.debug("* Before: " + freeBefore + "/" + totalBefore + "/" + (totalBefore - freeBefore) + ", " );
		log.debug("After: " + freeAfter + "/" + totalAfter + "/" + (totalAfter - freeAfter));
	} // runGC
	
	
	public static void shutdown (Proxy proxy) {
		if (proxy == null) {
			return;
		}
		
		proxy.shutdown();
	}
	
	/**
	 * Waits for key to be pressed.
	 * If timeout < 0 then infinitely, otherwise the timeout is taken in MILLISECONDS (!)
	 */
	public static void waitKey(int timeoutMillis) {
		InputStream in = System.in;
		String message = "Hit the <RETURN> key";

		// print message, then wait for key:
		if (timeoutMillis < 0) {
			System.out.println(message + ".");
			// wait, then drain any further pending input:
			try {
				while (true) {
					in.read();
					if (in.available() <= 0)
						break;
				} // while
			} catch (IOException e) {
			}
			return;
		} // if

		// timeout specified:
		final int sleepTime = 25; // in ms
		int k = -1;
		int data = -2;
		// Start thread to read user input:
		ReadByte rb = new ReadByte(in);
		Thread reader = new Thread(rb);
		reader.start();

		Thread.yield();

		try {
			// wait for timeout to expire:
			while (true) {
				int m = (int) (timeoutMillis / 1000.0 + 0.95);

				if (m != k) {
					k = m;
					System.out.print(message + " (" + k + ").   \r");
				} // if
				data = rb.getData();
				if (data != -2 || timeoutMillis <= 0)
					break;
				sleep(sleepTime);
				timeoutMillis -= sleepTime;
			} // while

			if (data == -2) { // timeout occurred
				reader.stop();
				for (int i = 0; i < message.length() + 10; i++)
					System.out.print(" ");
				System.out.println();
				return;
			} // if

			// We got some data from the keyboard, act like it (e.g. remove the
			// <CRLF>):
			while (in.available() > 0)
				in.read();
		} catch (IOException e) {
		}
	} // waitKey
	
	
    /**
     * Sleep for msSleep milliseconds.
     */
	public static void sleep(int msSleep) {
		try {
			Thread.sleep(msSleep);
		} catch (InterruptedException e) {
		}
	} // sleep


	public static void copyStream (InputStream in, OutputStream out) 
	throws IOException {
        byte[] buffer = new byte[32 * 1024];
        int r;

        while ((r = in.read(buffer)) > 0) {
        	out.write(buffer, 0, r);
        }// while
        
        out.flush();
	}
	
	
	/**
	 * Transfers a String representing a message to an OutputStream. Can be used
	 * to transfer a new mail string to the destinations
	 * 
	 */
	public static void copyStringToOutputStream (String string, OutputStream out) throws IOException {
		try {
			InputStream is = new ByteArrayInputStream (string.getBytes());
        	
        	int bufferSize = 32768;
        	byte[] buffer = new byte[bufferSize];

            int len = -1;

            while((len = is.read(buffer)) != -1) {
                // Write the same data that is read:
                out.write(buffer,0,len);
            }// while
            
            out.flush();
		} catch (IOException e) {
			log.error("Error sending body.");
			throw e;
		}
	}	// copyStringToOutputStream ( ... )
	
	/**
	 * @param in InputStream to read from (usually from the Socket)
	 * @param fos FileOutputStream to write to (usually opened by the POP3 proxy 
	 * to create an intermediate file)
	 * 
	 * @throws IOException if smth goes wrong with the streams
	 */
	public static void writeMailBodyToFile (InputStream in, FileOutputStream fos) throws IOException {
    	
        log.debug ("About to read body. Estimated number of bytes: " + in.available());

    	byte[] buffer = new byte[32768];
    	int r = 0;
        long cnt = 0;

        while ((r = in.read(buffer)) > 0) {
        	fos.write(buffer, 0, r);
            cnt += r;
        }
	}
	
	/**
	 * Checks, wether the String base64String is decodable (-> checks padding, etc)
	 * @param base64String String to check
	 * @return valueIsValid return true, if string is good, false otherwise
	 */
	public static boolean checkBase64Value (String base64String) {
		boolean valueIsValid = true;
		
		try {
			Util.Base64Decode (base64String.replaceAll("\\s", "").getBytes());
		} catch (Base64Exception e) {					
			log.error("Error decoding base64String: ", e);
			
			valueIsValid = false;
		}
		
		return valueIsValid;
	}	// checkBase64Value (...)
	
	/**
	 * Removes a pattern from the end of a line
	 * @param line Line to process
	 * @param pattern Pattern to remove from the end of that line.
	 * @return line New line without that pattern at the end.
	 */
	public static String removePatternFromEndOfLine (String line, String pattern) {
		//pattern at the end of the line?
		Pattern pat = Pattern.compile(pattern);
		boolean patternRemoved = true;
		
		while (patternRemoved == true) {
			Matcher matcher = pat.matcher (line);
			int endpos = -1;
			int startpos = -1;
			
			try {
				while (matcher.find() == true) {
					startpos = matcher.start();
					endpos = matcher.end();
				}
			} catch (IllegalStateException e) { /* do nothing, pattern not found */ }

			if (endpos == line.length()) { //last match ends the line
				line = line.substring(0, startpos); //remove the trailing match
				patternRemoved = true;
			} else {
				patternRemoved = false; //pattern no longer at the end, stop here
			}
		}
		
		return line;
	}// removePatternFromEndOfLine (...)
	
	public static boolean stringStartsWith (String value, String pattern) {
		Pattern pat = Pattern.compile(pattern);
		boolean result = false;
		Matcher matcher = pat.matcher (value);
		
		result = matcher.find(); //returns true if an expression has been found
		
		if (result == true) {
			//find also looks for the pattern within the expression...
			//only a match at the beginning counts
			return matcher.start() == 0;
		} else {
			return false;
		}
	}	// stringStartsWith(...)
	
	/**
	 * @return name of a temp file to save or retrieve contents
	 */
	public static File newTempFile() {

		String dir = Configuration.getTempDir();
		return new XFile(dir + "/", "temp" + AppsUtils.newRandomString(8));
		
	} // newTempFile
	
	/**
	 * @param len length of random string
	 * @return a random String with hex characters of the specified length
	 */
	public static String newRandomString (int len) {
		
		SecureRandom random = SecRandom.getDefault();
		byte[] bytes = new byte[len >> 1];
		random.nextBytes(bytes);

		StringBuffer sb = new StringBuffer(len);
		for (int i = 0; i < bytes.length; i++) sb.append(Util.toString(bytes[i]));
		return sb.toString();
	}
	
	public static String getCurrentTimeInSeconds () {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}
	
	/**
	 * @return Timestamp from Date::toString()
	 */
	public static String getTimeStamp() {
		Date now = new Date();
		return now.toString();
	}
	
	/**
	 * Returns a random number as a String
	 * @return String
	 */
	public static String getRandomNumberAsString() {
		Random rand = new Random();
		return String.valueOf(rand.nextLong());
	
	} // getRandomNumberAsString
	
	public synchronized static void appendStatInfo (String info) {
		String filename = Configuration.getStatsProperty("stat_file_location");
		
		try (FileWriter fw =
				new FileWriter (filename, true)) {
	        fw.write(info);
		} catch (IOException e) {
			log.error("Error writing to stats file.", e);
		}
	}
}	// AppsUtils
