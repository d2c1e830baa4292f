/*
 * Adds mark and reset to any input stream: after mark, each byte read from the wrapped stream is
 * also copied into a buffer of readlimit bytes, and reset replays that buffer before live reading
 * resumes. Overfilling the buffer or reaching end of stream while buffering drops the mark, after
 * which reset throws.
 */
package iaik.dkimproxy.proxy.imap4;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class MarkableInputStream extends FilterInputStream {
	
     protected byte[] mark_buffer_;
     protected int bytes_buffered_;
     protected int buffer_read_index_;
     protected boolean buffering_;
     protected boolean reseted_;
     
     
    public MarkableInputStream(InputStream in) {
        super(in);
        removeMark();
    }
    
    public synchronized int available() throws IOException {
	int bytes_available= super.available();
	if (reseted_ == true) 
	    bytes_available+= bytes_buffered_ - buffer_read_index_;
	return bytes_available;
    }
 
 public void close() throws IOException {
    removeMark();
    super.close();
 }
    
 /**
  * For example, after a reset with three bytes still unreplayed, mark(1000) makes a 1000-byte
  * buffer holding those three, which are replayed first while later bytes keep being buffered.
  */
 public synchronized void mark(int readlimit) {
     // bytes not yet read again after a reset stay in front of the new mark
     int unread= reseted_ ? bytes_buffered_ - buffer_read_index_ : 0;
     byte[] buffer= new byte[Math.max(readlimit, unread)];
     if (unread > 0)
	 System.arraycopy(mark_buffer_, buffer_read_index_, buffer, 0, unread);
     mark_buffer_= buffer;
     bytes_buffered_= unread;
     buffer_read_index_= 0;
     buffering_= true;
     reseted_= unread > 0;
 }

 public boolean markSupported() {
       return true;
 }
    
 public synchronized int read() throws IOException {
     int data;
     if (reseted_== true) 
	 data= readBufferedByte();
     else {
	 data= super.read();
	 if ((data != -1) && (buffering_ == true)) 
	     writeByteToBuffer(data);
	 else if (buffering_== true) 
	     removeMark();
     }
    return data;
 }
 
 
 public synchronized int read(byte[] b, int off, int len) throws IOException  {
	 // waits for one byte at least when none is available yet
	 int bytes_to_read = this.min(this.min(b.length - off, Math.max(available(), 1)), len);
	 int bytes_read = 0;
	 for (; bytes_read < bytes_to_read; bytes_read++) {
	     int data = read();
	     if (data == -1)
		 break;
	     b[off++] = (byte)(data & 0xFF);
	 }
	 // Returning -1 only when a non-zero request got no byte keeps a zero-length read at 0.
	 return (bytes_read == 0 && bytes_to_read > 0) ? -1 : bytes_read;
 }

 
 protected int min(int i1, int i2) {
	 return (i1 < i2) ? i1 : i2;
  }
 
 
 protected int readBufferedByte() {
     int data= mark_buffer_[buffer_read_index_++] & 0xFF;
     if (buffer_read_index_ >= bytes_buffered_) {
	 // a mark set while reading again goes on buffering what follows
	 if (buffering_ == true)
	     reseted_= false;
	 else
	     removeMark();
     }
     return data;
 }
 
 protected void removeMark() {
     reseted_= false;
     buffering_= false;
     mark_buffer_= null;
     bytes_buffered_= -1;
     buffer_read_index_= -1;
 }

 
 public synchronized void reset() throws IOException {
     // Rewinds only when a mark is buffering and has caught at least one byte; a fresh mark with
     // nothing read yet leaves reset doing nothing, and a dropped mark makes it throw.
     if (buffering_ == true && bytes_buffered_ > 0) {
		reseted_= true;
		buffering_= false;
		buffer_read_index_= 0;
     } else if (mark_buffer_ == null)
	 throw new IOException("Resetting to invalid mark");
 }
 
 
 protected void writeByteToBuffer(int b) {
     // Byte 1001 after mark(1000) finds the buffer full and drops the mark.
     if ((bytes_buffered_ >= 0) && (bytes_buffered_ < mark_buffer_.length)) 
	 mark_buffer_[bytes_buffered_++]= (byte)(b & 0xFF);
     else 
	 removeMark();
 }
      
}
