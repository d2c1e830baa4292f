package iaik.dkimproxy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Reads a temporary file and deletes it when closed.
 */
public class TempFileInputStream extends FileInputStream
{
	private File file;

	public TempFileInputStream(File file) throws IOException
	{
		super(file);
		this.file = file;
	}

	public void close() throws IOException
	{
		super.close();
		file.delete();
	}
}
