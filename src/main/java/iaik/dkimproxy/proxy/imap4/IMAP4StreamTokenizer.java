/*
 * Splits an IMAP4 byte stream into tags, names, tokens, lines and literals, reading byte by byte
 * from one shared input stream so each call resumes where the previous one stopped. Once readTag
 * or readName has consumed a line's CRLF, readName and readRestOfLine return empty instead of
 * running into the next line. Parenthesized, bracketed and quoted sections are copied whole, and a
 * literal {n} plus CRLF is copied as exactly n raw bytes. Results are strings, OutputBuffers, or
 * views that read lazily from the shared stream.
 */
package iaik.dkimproxy.proxy.imap4;

import iaik.dkimproxy.exceptions.IMAP4Exception;
import iaik.dkimproxy.util.AppsUtils;
import iaik.dkimproxy.util.OutputBuffer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.log4j.Logger;

class IMAP4StreamTokenizer implements IMAP4Constants {
	private final static Logger log = Logger.getLogger(IMAP4StreamTokenizer.class);

	/**
	 * True while forwardLiteral copies a literal; the view from getEnclosedInputStream stops
	 * counting quotes while it is set, and only a fully copied literal clears it.
	 */
	private boolean reading_from_literal = false;

	/** Set once readTag or readName has consumed the CRLF that ends the line. */
	private boolean line_ended_ = false;

	/**
	 * All read methods and the views returned here consume this one stream, so a view must be
	 * drained before other calls continue on the same data.
	 */
	protected InputStream input_stream_;

	IMAP4StreamTokenizer(InputStream input) {
		if (input == null)
			throw new NullPointerException("InputStream is null!");
		input_stream_ = input;
	}

	IMAP4StreamTokenizer(String tokenstring) {
		if (tokenstring == null)
			throw new NullPointerException("String is null!");
		input_stream_ = new ByteArrayInputStream(tokenstring.getBytes());
	}

	/**
	 * Collects bytes up to the first space or CR; the space is consumed but not returned, and a CR
	 * must be followed by LF. For example "A001 OK" yields A001, while + then CRLF yields + and
	 * ends the line.
	 */
	String readTag() throws IMAP4Exception, IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		log.debug("Reading server response from inputstream");

		int data;
		log.debug("read data");
		data = input_stream_.read();
		log.debug("done");
		if (data < 0)
			throw new IMAP4Exception("Unexpected end of file!");

		while (IMAP4.isSpace(data) != true) {

			if (data < 0)
				throw new IMAP4Exception("Unexpected end of file!");
			if (data == '\r') {
				endLine();
				break;
			}
			buffer.write(data);
			data = input_stream_.read();

		}

		String tag = new String(buffer.toByteArray());
		if (IMAP4.isTag(tag) == false && tag.equals("*") == false
				&& tag.equals("+") == false) {
			// drop the rest of the malformed line
			readRestOfLine();
			throw new IMAP4Exception("Invalid tag! \"" + tag + "\"");
		}

		return tag;
	}

	/**
	 * Returns the bytes up to the next space or CRLF, or at end of stream what was gathered.
	 * Nothing in this class resets line_ended_, so once it is set every later call returns an
	 * empty string without reading.
	 */
	String readName() throws IMAP4Exception, IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int data = line_ended_ ? -1 : input_stream_.read();
		while (data >= 0 && IMAP4.isSpace(data) != true) {

			if (data != '\r') {

				buffer.write(data);
				data = input_stream_.read();
			} else {
				endLine();
				break;
			}
		}
		String token = new String(buffer.toByteArray());
		return token;
	}

	/** Reads the LF after a CR and notes that the line has ended. */
	private void endLine() throws IMAP4Exception, IOException {
		if (input_stream_.read() != '\n')
			throw new IMAP4Exception("CR without LF!");
		line_ended_ = true;
	}

	/** Reads the rest of the line, which is empty when readTag or readName has ended it. */
	String readRestOfLine() throws IMAP4Exception, IOException {
		return line_ended_ ? "" : readLine();
	}

	/**
	 * Skips leading spaces and returns null at end of stream; otherwise copies one token: a
	 * parenthesized list or quoted string with its delimiters, or an atom ending at a space, end
	 * of stream or CRLF, which is consumed but not returned.
	 */
	String readToken() throws IMAP4Exception, IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int data = input_stream_.read();

		while (IMAP4.isSpace(data) == true)
			data = input_stream_.read();

		if (data < 0)
			return null;

		if (data == '(') {
			buffer.write(data);
			forwardEnclosed(input_stream_, buffer, '(', ')');
		} else if (data == '"') {
			buffer.write(data);
			forwardEnclosed(input_stream_, buffer, '"', '"');
		} else { // reading something without enclosement

			buffer.write(data);
			while (true) {
				data = input_stream_.read();
				if ((data < 0) || (IMAP4.isSpace(data) == true))
					break;

				if (data == '\r') {
					data = input_stream_.read();
					if (data == '\n')
						break;
					throw new IMAP4Exception("CR without LF!");
				}
				// A bracket inside an atom, as in BODY[HEADER.FIELDS (FROM)], is copied whole so
				// its spaces do not end the token.
				if (data == '[') {
					buffer.write(data);
					forwardEnclosed(input_stream_, buffer, '[', ']');
					continue;
				}
				buffer.write(data);
			}
		}

		byte[] byte_buffer = buffer.toByteArray();
		String token = null;

		if (byte_buffer.length > 0)
			token = new String(buffer.toByteArray());

		return token;
	}

	/**
	 * Like readToken, but one token may chain several enclosed parts, as in BODY[TEXT]<0>, and the
	 * bytes go into an OutputBuffer sized 4 KiB initially with a 512 KiB limit and a new temporary
	 * file. Braces are not read as literals here.
	 */
	InputStream readTokenAsStream() throws IMAP4Exception, IOException {
		int maxSize=512 * 1024;
		int initSize=4 * 1024;
		OutputBuffer buffer = new OutputBuffer(initSize, maxSize, AppsUtils
				.newTempFile());

		int data = input_stream_.read();

		while (IMAP4.isSpace(data) == true)
			data = input_stream_.read();

		if (data < 0)
			return null;

		do {
			if (data == '(') {
				buffer.write(data);
				forwardEnclosed(input_stream_, buffer, '(', ')');
			} else if (data == '"') {

				buffer.write(data);
				forwardQuoted(input_stream_, buffer);
			}
			else if (data == '[') {
				buffer.write(data);
				forwardEnclosed(input_stream_, buffer, '[', ']');
			} else if (data < 0 || IMAP4.isSpace(data) == true)
				break;
			else {
				if (data == '\r') {
					data = input_stream_.read();
					if (data == '\n')
						break;
					throw new IMAP4Exception("CR without LF!");
				}
				buffer.write(data);
			}
			data = input_stream_.read();
		} while (true);

		return buffer.getInputStream();
	}

	/**
	 * Copies bytes until the section whose start delimiter the caller already wrote is closed,
	 * with depth starting at one. Delimiters count only while the number of unescaped double
	 * quotes seen is even, and a brace outside quotes hands the literal to forwardLiteral so its
	 * raw bytes never change the depth. For (a (b) c) the depth goes 1, 2, 1, 0 and copying stops
	 * after the last ')'; end of stream first throws.
	 */
	void forwardEnclosed(InputStream in, OutputStream out,
			int start_delimiter, int end_delimiter) throws IMAP4Exception,
			IOException {
		int data;
		int last_data = 0;
		int nest_depth = 1;
		int quote_num = 0;

		do {
			data = in.read();
			if (data < 0)
				throw new IMAP4Exception("Unexpected end of file!");
			out.write(data);

			if (data == '\"' && last_data != '\\')
				quote_num++;
			if (data == '{' && quote_num % 2 == 0) {
				forwardLiteral(in, out);
				// read literal as whole portion
			}
			if (quote_num % 2 == 0) {
				if (data == end_delimiter)
					nest_depth--;
				else if (data == start_delimiter)
					nest_depth++;
			}
			last_data = data;
		} while (nest_depth > 0);
	}

	/**
	 * Copies up to and including the first double quote not preceded by a backslash; the opening
	 * quote is the caller's. For the input a\"b" copying stops only after the final quote.
	 */
	void forwardQuoted(InputStream in, OutputStream out)
			throws IMAP4Exception, IOException {
		int last_data = 0;
		int data;

		while (true) {
			data = in.read();

			if (data < 0)
				throw new IMAP4Exception("Unexpected end of file!");
			out.write(data);

			if ((data == '\"' && last_data != '\\'))
				break;
			last_data = data;
		}

	}

	/**
	 * Runs after a '{' has been copied: copies digits up to '}', parses the count from the
	 * collected lead-in with IMAP4.getLiteralStringLength, requires CRLF, then copies that many
	 * bytes. For {5} CRLF hello, five bytes follow the CRLF; any other byte before '}' throws.
	 */
	void forwardLiteral(InputStream in, OutputStream out)
			throws IMAP4Exception, IOException {
		int data;

		int octet_count;

		StringBuffer literal_leadin = new StringBuffer();

		reading_from_literal = true;

		literal_leadin.append('{');

		do {
			data = in.read();
			if (data < 0)
				throw new IMAP4Exception("Unexpected end of file!");
			literal_leadin.append((char) (data & 0xFF));
			out.write(data);
			if (data == '}') {
				octet_count = IMAP4.getLiteralStringLength(literal_leadin.toString());
				data = in.read();
				if (data != '\r')
					throw new IMAP4Exception("CR expected! : " + data);
				out.write(data);
				data = in.read();
				if (data != '\n')
					throw new IMAP4Exception("LF expected! : " + data);
				out.write(data);

				forwardBytes(in, out, octet_count);
				reading_from_literal = false;
				return;
			}

		} while (IMAP4.isDigit(data));
		throw new IMAP4Exception("Digit expected! : "
				+ ((char) (data & 0xFF)));
	}

	/**
	 * A single read may return fewer bytes than asked, so this loops until count bytes are copied;
	 * when each read fills its request, count 10000 goes as 4096, 4096 and 1808. End of stream
	 * first throws.
	 */
	void forwardBytes(InputStream in, OutputStream out, int count)
			throws IMAP4Exception, IOException {
		int length_read = 0;

		int length_to_read;

		int bytes_left;

		int total_length = 0;

		byte[] buffer = new byte[4096];

		while (total_length < count) {
			bytes_left = count - total_length;
			length_to_read = (buffer.length < bytes_left) ? buffer.length
					: bytes_left;
			length_read = in.read(buffer, 0, length_to_read);
			if (length_read < 0)
				throw new IMAP4Exception("Unexpected end of file!");
			out.write(buffer, 0, length_read);

			total_length += length_read;

		}

	}

	/**
	 * The view's first read skips spaces and consumes the start delimiter; later reads return
	 * bytes until the matching end delimiter, which is consumed but reported as -1. If the first
	 * non-space byte is not the start delimiter the depth never rises above zero, so that byte is
	 * consumed and the view is empty.
	 */
	InputStream getEnclosedInputStream(int start_delimiter, int end_delimiter) {
		final int e_start_delimiter = start_delimiter;
		final int e_end_delimiter = end_delimiter;
		return new InputStream() {
			private int nest_depth_ = 0;

			private boolean first_ = true;

			private boolean finished_ = false;

			private int quote_num = 0;

			private int last_data = 0;

			@Override
			public synchronized int read() throws IOException {
				if (finished_ == true)
					return -1;

				int data = input_stream_.read();
				if (first_ == true) {
					while (IMAP4.isSpace(data) == true)
						data = input_stream_.read();

					if (data == e_start_delimiter) {
						data = input_stream_.read();
						nest_depth_++;
					}

				}
				if (data == '\"' && last_data != '\\'
						&& reading_from_literal == false)
					quote_num++;
				if (quote_num % 2 == 0) {
					if (data == e_end_delimiter)
						nest_depth_--;
					else if (data == e_start_delimiter)
						nest_depth_++;
				}

				if (nest_depth_ <= 0)
					data = -1;

				first_ = false;

				if (data == -1)
					finished_ = true;
				last_data = data;
				return data;
			}

			@Override
			public synchronized int read(byte[] b, int off, int len)
					throws IOException {
				if (off < 0 || len < 0 || off + len > b.length)
					throw new IndexOutOfBoundsException("b.length: "
							+ b.length + ", off: " + off + ", len: " + len);
				if (finished_ == true)
					return -1;

				int actually_read = input_stream_.read(b, off, len);
				if (actually_read == -1)
					finished_ = true;
				return actually_read;
			}


		};
	}

	/**
	 * Expects '{' as the very next byte, reads the digits, '}' and CRLF, and returns a view that
	 * yields exactly the announced number of bytes from the shared stream. For {3} CRLF abc the
	 * view returns a, b, c and then -1.
	 */
	InputStream getLiteralAsInputStream() throws IOException, IMAP4Exception {
		StringBuffer literal_leadin = new StringBuffer();

		int data;

		data = input_stream_.read();
		if (data != '{') {
			throw new IMAP4Exception("'{' expected : " + (data));

		}
		literal_leadin.append('{');

		do {
			data = input_stream_.read();
			if (data < 0)
				throw new IOException("Unexpected end of file!");
			literal_leadin.append((char) (data & 0xFF));
			if (data == '}') {
				data = input_stream_.read();
				if (data != '\r')
					throw new IMAP4Exception("CR expected! : " + data);
				data = input_stream_.read();
				if (data != '\n')
					throw new IMAP4Exception("LF expected! : " + data);

				final int octet_count = IMAP4.getLiteralStringLength(literal_leadin.toString());

				return new InputStream() {
					protected int read_ = 0;

					@Override
					public synchronized int read() throws IOException {
						int d;
						if (read_ < octet_count) {
							d = input_stream_.read();
							if (d < 0)
								throw new IOException("Unexpected end of file!");
							read_++;
						} else
							d = -1;
						return d;

					}

					@Override
					public synchronized int read(byte[] b, int off, int len)
							throws IOException {
						if (off < 0 || len < 0 || off + len > b.length)
							throw new IndexOutOfBoundsException("b.length: "
									+ b.length + ", off: " + off + ", len: " + len);
						int actually_read;


						if (read_ < octet_count) {
							int available = octet_count - read_;
							// Capping the request at the bytes left keeps the view from reading
							// into the data after the literal.
							int bytes_to_read = (available < len) ? available : len;
							actually_read = input_stream_.read(b, off, bytes_to_read);
							if (actually_read < 0)
								throw new IOException("Unexpected end of file!");
							read_ += actually_read;
						} else
							actually_read = -1;
						return actually_read;

					}


				};
			}

		} while (IMAP4.isDigit(data));
		throw new IMAP4Exception("Digit expected! : "
				+ ((char) (data & 0xFF)));

	}// getLiteralAsInputStream()

	/**
	 * Reads a token and, when IMAP4.getLiteralStringLength reports a length of zero or more for
	 * it, appends CRLF and that many raw bytes decoded with the platform default charset. For {3}
	 * followed by CRLF and abc the result is {3}, CRLF, abc.
	 */
	String readExtendedToken() throws IMAP4Exception, IOException {
		String token = readToken();
		StringBuffer buffer = new StringBuffer();
		if (token != null) {
			buffer.append(token);
			int literal_length = IMAP4.getLiteralStringLength(token);
			if (literal_length >= 0) {
				buffer.append(CRLF);
				byte[] literal_bytes = readBytes(literal_length);
				buffer.append(new String(literal_bytes));
			}

		}

		return (buffer.length() > 0) ? buffer.toString() : null;
	}

	/**
	 * Same walk as readTokenAsStream, except that a brace starts a literal copied whole by
	 * forwardLiteral, and the OutputBuffer itself is returned.
	 */
	OutputBuffer readExtendedTokenAsStream() throws IMAP4Exception,
			IOException {
		int maxSize=512 * 1024;
		int initSize=4 * 1024;
		OutputBuffer buffer = new OutputBuffer(initSize, maxSize, AppsUtils
				.newTempFile());

		int data = input_stream_.read();

		while (IMAP4.isSpace(data) == true)
			data = input_stream_.read();

		if (data < 0)
			return null;

		do {
			if (data == '(') {
				buffer.write(data);
				forwardEnclosed(input_stream_, buffer, '(', ')');
			} else if (data == '"') {
				buffer.write(data);
				forwardQuoted(input_stream_, buffer);
			}
		
			else if (data == '[') {
				buffer.write(data);
				forwardEnclosed(input_stream_, buffer, '[', ']');
			} else if (data == '{') {
				buffer.write(data);
				forwardLiteral(input_stream_, buffer);
			} else if (data < 0 || IMAP4.isSpace(data) == true) {
				break;
			} else {
				if (data == '\r') {
					data = input_stream_.read();
					if (data == '\n')
						break;
					throw new IMAP4Exception("CR without LF!");
				}
				buffer.write(data);
			}
			data = input_stream_.read();
		} while (true);

		return buffer;
	}

	/**
	 * Reads the rest of the line and, while getLiteralStringLength reports a length for the latest
	 * line, appends NEWLINE, that many raw bytes and the next line, checking each new line again.
	 * A line with literal length 5, five bytes, then ' FOO' CRLF gives the line, NEWLINE, the
	 * bytes and ' FOO'.
	 */
	String readRemainderWithLiterals() throws IMAP4Exception, IOException {
		StringBuffer remainder = new StringBuffer();
		String current_line = readLine();
		remainder.append(current_line);
		int literal_length = IMAP4.getLiteralStringLength(current_line);
		while (literal_length >= 0) {
			remainder.append(NEWLINE);
			current_line = new String(readBytes(literal_length));
			remainder.append(current_line);
			current_line = readLine();
			remainder.append(current_line);
			literal_length = IMAP4.getLiteralStringLength(current_line);
		}
		return remainder.toString();
	}
	

	/**
	 * Same steps as readRemainderWithLiterals, into an OutputBuffer flushed before return; lines
	 * are re-encoded with the platform default charset while literal bytes stay as read.
	 */
	OutputBuffer readRemainderWithLiteralsAsStream()
			throws IMAP4Exception, IOException {

		int maxSize=512 * 1024;
		int initSize=4 * 1024;
		OutputBuffer buffer = new OutputBuffer(initSize, maxSize, AppsUtils
				.newTempFile());

		String current_line = readLine();

		buffer.write(current_line.getBytes());
		int literal_length = IMAP4.getLiteralStringLength(current_line);
		byte[] bytes;
		while (literal_length >= 0) {
			buffer.write(NEWLINE.getBytes());
			bytes = readBytes(literal_length);
			buffer.write(bytes);
			current_line = readLine();
			buffer.write(current_line.getBytes());
			literal_length = IMAP4.getLiteralStringLength(current_line);
		}
		buffer.flush();

		return buffer;

	}

	String readResponse() throws IMAP4Exception, IOException {
		StringBuffer remainder = new StringBuffer();
		String current_line = readLine();
		remainder.append(current_line);
		int literal_length = IMAP4.getLiteralStringLength(current_line);
		while (literal_length >= 0) {
			remainder.append(NEWLINE);
			current_line = new String(readBytes(literal_length));
			remainder.append(current_line);
			current_line = readLine();
			remainder.append(current_line);
			literal_length = IMAP4.getLiteralStringLength(current_line);
		}
		return remainder.toString();
	}

	/**
	 * Returns the bytes before CRLF with the CRLF consumed; end of stream returns what was
	 * gathered, possibly empty, and a CR not followed by LF throws.
	 */
	String readLine() throws IMAP4Exception, IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int data = input_stream_.read();
		while (data >= 0) {

			if (data != '\r') {
				buffer.write(data);
				data = input_stream_.read();
			} else {
				data = input_stream_.read();
				if (data != '\n')
					throw new IMAP4Exception("CR without LF!");
				break;
			}
		}
		return new String(buffer.toByteArray());
	}


	/**
	 * Loops because a read may return fewer bytes than asked; zero gives an empty array, end of
	 * stream first throws, and a negative count would make the ByteArrayOutputStream constructor
	 * throw, which the callers avoid by checking for zero or more.
	 */
	protected byte[] readBytes(int number_of_bytes) throws IOException {
		ByteArrayOutputStream byte_buffer = new ByteArrayOutputStream(
				Math.min(number_of_bytes, 4096));
		byte[] chunk = new byte[4096];

		int bytes_read = 0;

		while (bytes_read < number_of_bytes) {
			int length_read = input_stream_.read(chunk, 0,
					Math.min(chunk.length, number_of_bytes - bytes_read));
			if (length_read < 0)
				throw new IOException("Unexpected end of file!");
			byte_buffer.write(chunk, 0, length_read);
			bytes_read += length_read;
		}
		return byte_buffer.toByteArray();
	}
}
