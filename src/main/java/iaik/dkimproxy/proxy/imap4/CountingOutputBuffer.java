package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.util.OutputBuffer;

import java.io.File;
import java.io.IOException;

/**
 * An OutputBuffer that counts the bytes written to it.
 */
public class CountingOutputBuffer extends OutputBuffer
{
	private long length;

	public CountingOutputBuffer(int initialSize, int maxSize, File tempFile)
	{
		super(initialSize, maxSize, tempFile);
	}

	public void write(byte[] b, int off, int len) throws IOException
	{
		super.write(b, off, len);
		length += len;
	}

	/**
	 * @return the number of bytes written so far
	 */
	public long length()
	{
		return length;
	}
}
