/*
 * Holds one header field either as the raw lines it was read with or as a single value string, and
 * converts between the two when needed. A field built from a name alone collects lines through
 * addLine. A field built with a value keeps only the value until something needs lines. getValue
 * derives a cleaned value from the lines, getOriginalValue joins them unchanged, and writeTo
 * prints the name and lines.
 */
package iaik.dkimproxy.proxy;

import iaik.utils.LineOutputStream;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Defines a header as defined by RFC 822. It is composed of a name and a value.
 * 
 * The name is mandatory, and must not contain any white space, colon or any spaces or tabs. The value
 * is an arbitrary Long string.
 * 
 * 
 */
public class Rfc822Header implements Cloneable {

  public final static String HEADER_NAME_VALUE_SEPARATOR = ":"; 

  public final static String CRLF = "\r\n";

  private final static Logger log = Logger.getLogger(Rfc822Header.class);

  // header name of this header
  private String name;

  // value of this header
  private String value;

  // lines that compose this header
  private Vector<String> lines;

  /**
   * Starts in line mode with no lines; getValue on such a field gives the empty string.
   */
  public Rfc822Header(String name) {
    this.name = name;
    value = null;
    lines = new Vector<String>(4);
  }

  /**
   * Starts in value mode; lines are built from the value when they are first needed.
   */
  public Rfc822Header(String name, String value) {
    this.name = name;
    this.value = value;
    lines = null;
  }

  /**
   * The line vector is cloned, so adding lines to the copy leaves the source alone; the strings
   * themselves are shared.
   */
  public Rfc822Header(Rfc822Header other) {
    this.name = other.name;
    this.value = other.value;
    if (other.lines != null) {
      this.lines = (Vector) other.lines.clone();
    }
  }

  /** Copy the specified header. */
  public Object clone() {
    return new Rfc822Header(this);
  }

  /**
   * Returns name of this header.
   */
  public String getName() {
    return name;
  }

  /**
   * A field in value mode first turns its value into one line; the cached value is then cleared so
   * the next getValue rebuilds it from all lines.
   */
  public void addLine(String line) {
    if (lines == null) {
      buildLines();
    }
    value = null;
    lines.addElement(line);
  }

  /**
   * Returns value of this header.
   * 
   * @return the value of this field
   */
  public String getValue() {
    // value is null after addLine or for a field built from a name alone, so it is recomputed from
    // the lines here.
    if (value == null) {
      buildValue();
    }
    return value;
  }

  /** Sets the value of this header, replacing the existing value. */
  public void setValue(String value) {
    this.value = value;
    lines = null;
  }

  /**
   * Trims each line and joins the lines with single spaces, so " Hello" and "\tworld " give "Hello
   * world".
   */
  private void buildValue() {
    StringBuffer sb = new StringBuffer(256);
    boolean first = true;

    for (Enumeration<String> e = lines.elements(); e.hasMoreElements();) {
      if (first) {
        first = false;
      } else {
        sb.append(" ");
      }
      String next = e.nextElement();
      sb.append(next.trim());
    }
    value = sb.toString();
  }

  /**
   * Joins the lines as stored, untrimmed, with CRLF between them and none at the end.
   */
  public String getOriginalValue() {
    if (lines == null) {
      buildLines();
    }
    StringBuffer sb = new StringBuffer(256);

    for (Enumeration<String> e = lines.elements(); e.hasMoreElements();) {
      String next = e.nextElement();
      log.debug("appending line: " + next);
      sb.append(next);
      if (e.hasMoreElements()) {
        sb.append(CRLF);
      }
    }
    return sb.toString();
  }

  /**
   * Constructs lines from submitted value text field.
   */
  public void buildLines() {
    // Replaces any existing lines with a single line holding the current value.
    lines = new Vector<String>(4);
    lines.addElement(value);
  }

  public void writeTo(LineOutputStream out) throws IOException {
    if (lines == null) {
      buildLines();
    }
    if (lines.size() == 0) {
      return;
    }

    // The name and colon go out without a line break and each line follows with println, so the
    // first line completes the name line; parsed continuation lines keep their leading whitespace
    // and so stay folded.
    out.print(name + HEADER_NAME_VALUE_SEPARATOR);
    for (Enumeration<String> e = lines.elements(); e.hasMoreElements();) {
      out.println(e.nextElement());
    }
  }

  /** Replaces a line started with linePrefix with the value given by replacement
   */
  public void editLine(String linePrefix, String replacement) {  
    // Only the first line starting with the prefix is replaced, and lines must already exist
    // because this method does not build them.
    for(int i = 0; i < lines.size(); i ++) {
      // iterate over lines to find the one that starts with prefix
      String currentLine = lines.get(i);
      if(currentLine.startsWith(linePrefix)) {
        lines.set(i, replacement);
        return;
      }
    }
  }
}
