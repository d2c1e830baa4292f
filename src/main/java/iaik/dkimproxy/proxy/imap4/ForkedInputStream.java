/*
 * Wraps an input stream and copies every byte read to a second output stream while IMAP logging is
 * enabled in the configuration. Each read flushes the copy, so it keeps pace with the traffic. The
 * setting is checked on every read, so a change takes effect at once.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.config.Configuration;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ForkedInputStream
  extends InputStream
{
  protected InputStream in_;
  protected OutputStream forked_;
  protected boolean closed_;


  ForkedInputStream(InputStream in, OutputStream forked) {
    this.in_ = in;
    this.forked_ = forked;
    this.closed_ = false;
  }


  public int available()
    throws IOException
  {
    return this.in_.available();
  }


  public void close()
    throws IOException
  {
    // Closes the source and the copy stream together, so whoever owns the copy stream loses it
    // too.
    this.in_.close();
    this.forked_.close();
    
    this.closed_ = true;
  }


  public void mark(int readlimit) {
    this.in_.mark(readlimit);
  }


  public boolean markSupported() {
    return this.in_.markSupported();
  }


  public int read()
    throws IOException
  {
    int data = this.in_.read();
    
    if (Configuration.getIMAPLoggingEnabled() && data != -1) {
      this.forked_.write(data);
      this.forked_.flush();
    }
    
    return data;
  }


  public int read(byte[] b)
    throws IOException
  {
    int bytes_read = this.in_.read(b);
    
    if (Configuration.getIMAPLoggingEnabled() && bytes_read != -1) {
      this.forked_.write(b, 0, bytes_read);
      this.forked_.flush();
    }
    
    return bytes_read;
  }


  public int read(byte[] b, int off, int len)
    throws IOException
  {
    int bytes_read = this.in_.read(b, off, len);
    
    // Only the bytes this read returned, starting at off, are copied. End of stream (-1) writes
    // nothing.
    if (Configuration.getIMAPLoggingEnabled() && bytes_read != -1)
    {
      this.forked_.write(b, off, bytes_read);
      this.forked_.flush();
    }
    
    return bytes_read;
  }


  public void reset()
    throws IOException
  {
    this.in_.reset();
  }


  /**
   * Only read calls feed the copy, so skipped bytes never reach it and bytes read again after
   * reset appear in it twice.
   */
  public long skip(long n)
    throws IOException
  {
    return this.in_.skip(n);
  }
}
