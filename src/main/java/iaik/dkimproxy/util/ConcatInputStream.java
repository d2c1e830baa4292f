package iaik.dkimproxy.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Concatenates two InputStreams. It serves the same purpose as
 * java.io.SequenceInputStream.
 * 
 */
public class ConcatInputStream extends InputStream {

	private InputStream in1;
	private InputStream in2;

	/**
	 * indicates which of the two InputStream we are currently reading from. 1:
	 * in1 2: in2, 3: neither in1 nor in2 (EOF)
	 */
	private int readFrom;

	/**
	 * Constructs a new ConcatInputStream.
	 * 
	 * @param in1 the first InputStream.
	 * @param in2 the second InputStream.
	 */
	public ConcatInputStream(InputStream in1, InputStream in2) {
		this.in1 = in1;
		this.in2 = in2;
		this.readFrom = 1;
	}

	/**
	 * closes both InputStreams.
	 * 
	 * @exception IOException if an I/O error occurs while closing the streams.
	 */
	@Override
	public void close() throws IOException {
		this.in1.close();
		this.in2.close();
	}

	/**
	 * Returns the number of available bytes of the currently read InputStream.
	 * 
	 * @return the number of available bytes of the currently read InputStream.
	 * @exception IOException if an I/O error occurs while reading.
	 */
	@Override
	public int available() throws IOException {
		if (this.readFrom == 1) {
			return this.in1.available();
		} else if (this.readFrom == 2) {
			return this.in2.available();
		} else {
			return 0;
		}
	}

	/**
	 * Read up to len bytes from this InputStream into an array of bytes. This
	 * method first tries to read data from the first InputStream and returns
	 * when it reaches the end of the first InputStream. It then tries to return
	 * the data from the second InputStream.
	 * 
	 * @param b the buffer into which the data is read.
	 * @param off the offset from which to start storing data.
	 * @param len the maximum number of bytes to read.
	 * @return the total number of bytes read into the buffer. Returns -1 if
	 *         there is no more data because the end of the stream has been reached.
	 * @exception IOException if an I/O error occurs while reading.
	 */
	@Override
	public int read(byte b[], int off, int len) throws IOException {

		if (this.readFrom == 1) {
			int n = this.in1.read(b, off, len);
			if (n != -1) {
				return n;
			} else {
				this.readFrom = 2;
			} // if
		} // if

		if (this.readFrom == 2) {
			int n = this.in2.read(b, off, len);
			if (n != -1) {
				return n;
			} else {
				this.readFrom = 3;
			} // if
		} // if

		return -1;
	}

	/**
	 * Reads the next byte of data from this InputStream. This method blocks
	 * until input data is available, the end of the stream is detected, or an
	 * exception is thrown. It first tries to read data from the first
	 * InputStream and returns when it reaches the end of the first InputStream.
	 * It then tries to return the data from the second InputStream.
	 * 
	 * @return the next byte of data, or -1 if the end of the stream is
	 *         reached.
	 * @exception IOException if an I/O error occurs.
	 */
	@Override
	public int read() throws IOException {

		int n;
		byte b[] = new byte[1];
		do {
			n = this.read(b, 0, 1);
		} while (n == 0);
		if (n == -1) {
			return -1;
		}
		return b[0] & 0xFF;
	}

} // ConcatInputStream
