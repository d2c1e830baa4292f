/*
 * Keeps written bytes in memory until maxSize is reached, then sends every later byte to a file
 * stream on tempFile. Writes fail once closed. getInputStream closes the buffer and returns the
 * memory bytes alone, or joins them with a stream over the temp file when spilling happened.
 */
package iaik.dkimproxy.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class OutputBuffer extends OutputStream
{
	private int maxSize;
	private XByteArrayOutputStream bout;
	private OutputStream fout;
	private File tempFile;
	private boolean closed;

	private byte[] oneByte = new byte[1];

	public OutputBuffer(int initialSize, int maxSize, File tempFile)
	{
		this.maxSize = maxSize;
		this.tempFile = tempFile;
		this.bout = new XByteArrayOutputStream(initialSize);
	}

	public void write(int b) throws IOException
	{
		oneByte[0] = (byte) b;
		write(oneByte, 0, 1);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		if (closed)
		{
			throw new IOException("OutputBuffer is closed already, no more writes allowed!");
		}
		if (len == 0)
		{
			return;
		}
		writeImpl(b, off, len);
	}

	public void flush() throws IOException
	{
		if (fout != null)
		{
			fout.flush();
		}
	}

	public void close() throws IOException
	{
		if (closed)
		{
			return;
		}
		closed = true;
		flush();
		if (fout != null)
		{
			fout.close();
		}
	}

	public InputStream getInputStream() throws IOException
	{
		close();
		InputStream in1 = bout.getInputStream();
		if (fout == null)
		{
			return in1;
		}
		InputStream in2 = new TempFileInputStream(tempFile);
		return new ConcatInputStream(in1, in2);
	}

	protected void writeImpl(byte[] b, int off, int len) throws IOException
	{
		if (fout != null)
		{
			fout.write(b, off, len);
			return;
		}
		int size = bout.size();
		if (size + len <= maxSize)
		{
			bout.write(b, off, len);
			return;
		}
		// Splits an overflowing write. With maxSize 10, size 8 and len 5, two bytes fill memory,
		// the temp file is opened and the other three go to it. Later writes see fout set and go
		// straight to the file.
		int len1 = maxSize - size;
		writeImpl(b, off, len1);
		off += len1;
		len -= len1;
		fout = new XFileOutputStream(tempFile);
		writeImpl(b, off, len);
	}
}
