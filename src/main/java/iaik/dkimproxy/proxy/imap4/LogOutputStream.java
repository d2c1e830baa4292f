/*
 * Wraps a LineOutputStream so that every write, print and println flushes at once, and an
 * IOException is printed as a stack trace instead of reaching the caller.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.utils.LineOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class LogOutputStream extends LineOutputStream {
	public LogOutputStream(OutputStream out) {
		super(out);
	}

	/**
	 * Flushing after every single byte keeps the output current at the cost of one flush per byte.
	 */
	public void write(int b) {
		try {
			super.write(b);
			super.flush();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	public void write(byte[] b) {
		try {
			super.write(b, 0, b.length);
			super.flush();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	public void write(byte[] b, int off, int len) {
		try {
			super.write(b, off, len);
			super.flush();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	public void print(String s) {
		try {
			super.print(s);
			super.flush();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	public void println(String s) {
		try {
			super.println(s);
			super.flush();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

	
	public void println() {
		try {
			super.println();
			super.flush();
		} catch (IOException ioex) {
			ioex.printStackTrace();
		}
	}

}
