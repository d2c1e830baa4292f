package iaik.dkimproxy.util;

import java.io.File;

/**
 * XFile.
 * 
 * This class provides a File object that always uses the correct path separator
 * characters, so that a pathname containing either '/' or '\\' characters is
 * usable on every platform.
 */
public class XFile extends File
{
	public static final long serialVersionUID = 1L;

	/**
	 * @param file the path
	 */
	public XFile(File file)
	{
		super(norm(file).getPath());
	}

	/**
	 * @param path the path, with any separator characters
	 */
	public XFile(String path)
	{
		super(norm(path));
	}

	public XFile(String path, String name)
	{
		super(norm(path), norm(name));
	}

	public XFile(File dir, String name)
	{
		super(norm(dir), norm(name));
	}

	/**
	 * Returns the file itself if its path already uses the proper separator,
	 * otherwise a new XFile with the normalized path.
	 * 
	 * @param file the full path
	 * @return file
	 */
	static File norm(File file)
	{
		if (file instanceof XFile)
		{
			return file;
		}
		String path = file.getPath();
		String nPath = norm(path);
		if (path.equals(nPath))
		{
			return file;
		}
		return new XFile(nPath);
	}

	/**
	 * Convert path to proper separator character. @param path is the
	 * path that may contain any separator characters @return path is the path
	 * using proper J2SE path separator character
	 */
	static String norm(String path)
	{
		if (separatorChar != '\\')
		{
			path = path.replace('\\', separatorChar);
		}
		if (separatorChar != '/')
		{
			path = path.replace('/', separatorChar);
		}
		return path;
	}
}
