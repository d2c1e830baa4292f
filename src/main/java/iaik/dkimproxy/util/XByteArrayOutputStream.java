/*
 * Exposes the backing array directly and reads back only the written bytes without copying. The
 * raw array may be longer than the count of bytes written.
 */
package iaik.dkimproxy.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * Exposes byte array internals of ByteArrayOutputStream.
 */
public class XByteArrayOutputStream extends ByteArrayOutputStream
{
  public XByteArrayOutputStream(){}

  public XByteArrayOutputStream(int size)
  {
    super(size);
  }

  public byte[] getInternalByteArray()
  {
    return buf;
  }

  public ByteArrayInputStream getInputStream()
  {
    return new ByteArrayInputStream(buf, 0, count);
  }
}
