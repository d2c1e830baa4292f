package iaik.dkimproxy.util;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a single byte from an input stream when run.
 */
class ReadByte implements Runnable
{
	private InputStream in;

	// -2 while nothing has been read, -1 at end of stream
	private int data = -2;

	ReadByte(InputStream in)
	{
		this.in = in;
	}

	public void run()
	{
		try
		{
			data = in.read();

			if (data < 0)
			{
				data = -1;
			}
		}
		catch (IOException e)
		{
		}
	}

	int getData()
	{
		return data;
	}
}
