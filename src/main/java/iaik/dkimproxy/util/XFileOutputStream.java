package iaik.dkimproxy.util;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * XFileOutputStream.
 * 
 * This version of XFileOutputStream automatically changes the forward or
 * backslash separators, so they always work properly.
 */
public class XFileOutputStream extends FileOutputStream
{
	public XFileOutputStream(String name) throws IOException
	{
		super(XFile.norm(name));
	}

	public XFileOutputStream(String name, boolean append) throws IOException
	{
		super(XFile.norm(name), append);
	}

	public XFileOutputStream(File file) throws IOException
	{
		super(XFile.norm(file));
	}

	public XFileOutputStream(FileDescriptor fdObj)
	{
		super(fdObj);
	}
}
