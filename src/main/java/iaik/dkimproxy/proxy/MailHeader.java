/*
 * Holds a message's header fields as an ordered table that maps each name to a vector of
 * Rfc822Header objects, and can read them from a LineInputStream and write them back. readFrom
 * reads lines up to a blank line and folds continuation lines into the current field. It then
 * appends the field if its name was registered through addAllowMultiple (Received by default), or
 * otherwise replaces any earlier field of that name. Every lookup goes through translateCase, so
 * names match case-insensitively and are stored under the first spelling seen. get, set, add and
 * remove act on the last field of a name, while getHeaderOfGivenFields builds text from the raw
 * values of chosen fields.
 */
package iaik.dkimproxy.proxy;

import iaik.dkimproxy.proxy.helper.OrderedHashtable;
import iaik.dkimproxy.util.AppsUtils;
import iaik.utils.LineInputStream;
import iaik.utils.LineOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Mail header wrapper.
 * 
 * 
 */
public class MailHeader implements Cloneable {
  private static final Logger log = Logger.getLogger(MailHeader.class);

  // Default headers used in this program
  public static final String HEADER_MIME_VERSION = "MIME-Version";
  public static final String HEADER_CONTENT_TYPE = "Content-Type";
  public static final String HEADER_CONTENT_TRANSFER_ENCODING = "Content-Transfer-Encoding";
  public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";
  public static final String HEADER_CONTENT_ID = "Content-ID";
  public static final String HEADER_CONTENT_DESCRIPTION = "Content-Description";
  public static final String HEADER_RECEIVED = "Received";
  public static final String HEADER_FROM = "From";
  public static final String HEADER_TO = "To";
  public static final String HEADER_CC = "Cc";
  public static final String HEADER_BCC = "Bcc";
  public static final String HEADER_SUBJECT = "Subject";
  public static final String HEADER_DATE = "Date";
  public static final String HEADER_MESSAGE_ID = "Message-ID";
  public static final String HEADER_SENDER = "Sender";
  public static final String HEADER_PRECEDENCE = "Precedence";
  public static final String HEADER_PRIORITY = "Priority";
  public static final String HEADER_MAILER = "X-Mailer";
  public static final String HEADER_REFERENCES = "References";
  public static final String HEADER_REPLY_TO = "Reply-To";
  public static final String HEADER_IN_REPLY_TO = "In-Reply-To";

  public static final String CRLF = "\r\n";

  // Map containing all headers of the mail
  private OrderedHashtable headers;
  /**
   * Maps each lower-cased header name to the spelling it was first seen with; it grows on every
   * lookup, including reads of absent names, and copies made by the copy constructor share it.
   */
  private Hashtable<String,String> caseMapping;
  // names of headers that may occur more than once
  private Hashtable<String,String> multipleTable;

  
  public MailHeader() {
    headers = new OrderedHashtable();
    caseMapping = new Hashtable<String,String>();
    multipleTable = new Hashtable<String,String>();
    // Received is the one name that may repeat by default; every other name parsed by readFrom
    // replaces the earlier field of that name.
    addAllowMultiple(HEADER_RECEIVED);
  }

  public MailHeader(LineInputStream in) throws IOException {
    this();
    readFrom(in);
  }

  /** Creates a copy of the specified headers. */
  public MailHeader(MailHeader otherHeaders) {
    // The case mapping and the multiple-name table are shared with the source rather than copied,
    // so a name registered on one object counts on the other; only the header table is new, with
    // each name's vector passed through AppsUtils.cloneVector.
    caseMapping = otherHeaders.caseMapping;
    multipleTable = otherHeaders.multipleTable;
    headers = new OrderedHashtable();

    // copy in the headers
    Enumeration e = otherHeaders.headers.keys();
    String name;
    Vector<Object> values;
    while (e.hasMoreElements()) {
      name = (String) e.nextElement();
      values = (Vector) otherHeaders.headers.get(name);
      headers.put(name, AppsUtils.cloneVector(values));
    }
  }

  public int size() {
    return headers.size();
  }

  public Object clone() {
    return new MailHeader(this);
  }

  public boolean isAllowMultiple(String name) {
    return (multipleTable.get(translateCase(name)) != null);
  }

  /**
   * This only affects later readFrom calls; fields already stored stay as they are, and add
   * appends repeats for any name regardless of this table.
   */
  public void addAllowMultiple(String name) {
    multipleTable.put(translateCase(name), name);
  }

  /**
   * Reads until end of stream or an empty line. A line starting with a space or tab continues the
   * previous field, and with no previous field it is parsed as a new one. The name is everything
   * before the first colon and the raw value everything after it, leading space included, so
   * "Subject: Hi" gives name "Subject" and value " Hi".
   */
  public void readFrom(LineInputStream in) throws IOException {
    String name = null;
    String value = null;
    Rfc822Header header = null;
    String line;
    while (true) {
      line = in.readLine();
      if (line == null || line.length() == 0) {
        return; // done
      }

      if (header != null && (line.startsWith(" ") || line.startsWith("\t"))) {
        header.addLine(line);
        continue;
      }

      // TODO: fix to support UTF-8, MIME within header lines, see rfc822 for buildin stream
      // decoders

      // new field line begins here
      // name = value
      int j = line.indexOf(":");
      // A line with no colon, or one starting with a colon, ends the headers; that line has
      // already been consumed from the stream and is not stored.
      if (j <= 0) {
        log.error("Warning: invalid MIME header line: " + line);
        log.error("Assuming end of headers");
        break; // stop reading headers
      }

      name = line.substring(0, j);
      value = line.substring(j + 1);

      header = new Rfc822Header(name);
      header.addLine(value);
      if (isAllowMultiple(name)) {
        addHeader(header);
      } else {
        setHeader(header);
      }
    }
  }

  /**
   * Emits every name's fields in the order headers.keys() yields the names, and within a name in
   * vector order; a name whose vector is empty writes nothing.
   */
  public void writeTo(LineOutputStream out) throws IOException {
    String name;
    Vector values;
    Enumeration e = headers.keys();

    while (e.hasMoreElements()) {
      name = (String) e.nextElement();

      // no values
      values = getAll(name, false);
      if (values == null) {
        continue;
      }

      // more than one values
      for (Enumeration e2 = values.elements(); e2.hasMoreElements();) {
        Rfc822Header header = (Rfc822Header) e2.nextElement();
        header.writeTo(out);
      }
    }
  }

  public byte[] toByteArray() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // An IOException from writing is ignored, and whatever bytes were written before it are
    // returned.
    try {
      writeTo(new LineOutputStream(out));
      out.flush();
    } catch (IOException e) {
    }
    return out.toByteArray();
  }

  public String toString() {
    // Bytes are decoded with the platform default charset.
    return new String(toByteArray());
  }

  /**
   * Returns the spelling first registered for this name, ignoring case, and records the given
   * spelling if there is none; after "content-type" is used, "Content-Type" resolves to
   * "content-type" and both reach the same entry.
   */
  private String translateCase(String name) {
    String lowerName = name.toLowerCase();
    String translated = caseMapping.get(lowerName);
    if (translated != null) {
      return translated;
    }
    caseMapping.put(lowerName, name);
    return name;
  }

  /**
   * Utility functions
   */
  public Vector<Rfc822Header> getAll(String name, boolean createNew) {
    // Returns the live vector stored for the name, so changing it changes this header set; with
    // createNew, an empty vector is inserted and returned when the name is absent, otherwise null
    // is returned.
    String trans = translateCase(name);
    Vector<Rfc822Header> vec = (Vector) headers.get(trans);
    if (vec != null) {
      return vec;
    }
    if (!createNew) {
      return null;
    }
    vec = new Vector<Rfc822Header>(2);
    headers.put(trans, vec);
    return vec;
  }

  public Vector setAll(String name, Vector values) {
    String trans = translateCase(name);
    return (Vector) headers.put(trans, values);
  }

  public Vector removeAll(String name) {
    String trans = translateCase(name);
    return (Vector) headers.remove(trans);
  }

  /**
   * Gives null for a null or empty vector, otherwise the last element, which get, set, add and
   * remove all treat as the current field.
   */
  private static Rfc822Header getLastHeader(Vector vec) {
    int n;
    if (vec == null || (n = vec.size()) == 0) {
      return null;
    }
    return (Rfc822Header) vec.elementAt(n - 1);
  }

  private Rfc822Header getHeader(String name) {
    return getLastHeader(getAll(name, false));
  }

  /**
   * Puts a fresh one-element vector under the name, dropping every earlier field with that name,
   * and returns the header passed in.
   */
  private Rfc822Header setHeader(Rfc822Header header) {
    Vector<Rfc822Header> vec = new Vector<Rfc822Header>(2);
    vec.addElement(header);
    setAll(header.getName(), vec);
    return header;
  }

  /**
   * Appends after any existing fields of the same name and returns the field that was last before
   * the append, or null if there was none; add therefore reports the previous value, not the new
   * one.
   */
  private Rfc822Header addHeader(Rfc822Header header) {
    Vector<Rfc822Header> vec = getAll(header.getName(), true);
    Rfc822Header last = getLastHeader(vec);
    vec.addElement(header);
    return last;
  }

  private Rfc822Header removeHeader(String name) {
    return getLastHeader(removeAll(name));
  }

  private static String getHeaderValue(Rfc822Header header) {
    if (header == null) {
      return null;
    }
    return header.getValue();
  }

  private static String getOriginalHeaderValue(Rfc822Header header) {
    if (header == null) {
      return null;
    }
    return header.getOriginalValue();
  }

  /**
   * Returns the value of the last field of this name, with its lines trimmed and joined by spaces,
   * or null if the name is absent.
   */
  public String get(String name) {
    return getHeaderValue(getHeader(name));
  }

  /**
   * Uses the same lookup as get but returns the raw lines joined with CRLF, keeping folding and
   * leading whitespace.
   */
  public String getOriginalValue(String name) {
    return getOriginalHeaderValue(getHeader(name));
  }

  public String get(String name, String default_) {
    String r = get(name);
    if (r != null) {
      return r;
    } else {
      return default_;
    }
  }

  /**
   * Replaces all fields of the name and returns the value of the new field, which is the value
   * given.
   */
  public String set(String name, String value) {
    return getHeaderValue(setHeader(new Rfc822Header(name, value)));
  }

  public String add(String name, String value) {
    return getHeaderValue(addHeader(new Rfc822Header(name, value)));
  }

  /**
   * Drops every field of the name and returns the value of what was the last one.
   */
  public String remove(String name) {
    return getHeaderValue(removeHeader(name));
  }

  public Enumeration names() {
    return headers.keys();
  }

  /**
   * Extracts the value of the specified parameter from the specified field.<br>
   * Note that this method is not very efficient.
   * 
   * @param name the name of the field
   * @param parameterName the name of the parameter, for example "charset"
   * @return the value of the parameter or null if this particular parameter is not included in the
   *         specified field
   */
  public String getParameter(String name, String parameterName) {
    String value = get(name);
    if (value == null) {
      return null;
    }
    // value is in the form:
    // field-value ; parameter=value; parameter=value; ...
    parameterName = parameterName.toLowerCase();
    // Tokens are split on spaces, tabs and semicolons and matched by lower-cased prefix; for
    // text/plain; charset="UTF-8" the token charset="UTF-8" matches "charset", and the leading and
    // trailing quotes are each cut off on their own to give UTF-8.
    StringTokenizer token = new StringTokenizer(value, " \t;");
    while (token.hasMoreTokens()) {
      String next = token.nextToken();
      if (next.toLowerCase().startsWith(parameterName + "=")) {
        String parameterValue = next.substring(parameterName.length() + 1);
        if (parameterValue.startsWith("\"")) {
          parameterValue = parameterValue.substring(1);
        }
        if (parameterValue.endsWith("\"")) {
          parameterValue = parameterValue.substring(0, parameterValue.length() - 1);
        }
        return parameterValue;
      }
    }
    return null;
  }

  public void copyHeaderTo(String name, MailHeader otherHeaders) {
    Rfc822Header header = getHeader(name);
    if (header == null) {
      return; // nothing to do
    }
    // The same Rfc822Header object goes into the other header set and replaces all its fields of
    // that name, so later edits through either object reach both.
    otherHeaders.setHeader(header);
  }
  
  /**
   * Little helper to assemble main pseudo header for a given list of header fields. The headers
   * will appear in the order of the given list.
   * 
   * @param fields names of possible fields to be included
   * @return string representing a canonical header for the mail
   */
  public String getHeaderOfGivenFields(List<String> fields) {
    StringBuffer header = new StringBuffer();
    // Counts how many times each requested name has appeared in the list so far; keys are the
    // names exactly as given, so differently cased spellings are counted apart.
    HashMap<String,Integer> currentHeaderNums = new HashMap<String,Integer>();
    for (Iterator<String> it = fields.iterator(); it.hasNext();) {
      String currentFieldName = it.next();
      
      if(currentHeaderNums.containsKey(currentFieldName)) {
        // there has been another header with same name at the bottom of the list of all such headers
        int numsUsedYet = currentHeaderNums.get(currentFieldName);
        
        // next one
        currentHeaderNums.put(currentFieldName, numsUsedYet + 1);
      } else {
        // first one
        currentHeaderNums.put(currentFieldName, 1);
      }
      
      Vector<Rfc822Header> allHeaders = getAll(currentFieldName, false);
      
      // The n-th request for a name takes the n-th field from the bottom. With two Received fields
      // at indices 0 and 1, the first request takes index 1 and the second index 0, while a third
      // gives 2 - 3 < 0 and is skipped, as is any name not present.
      if((allHeaders == null) || (allHeaders.size() - currentHeaderNums.get(currentFieldName) < 0)) {
        // we have got no header with that name, but the signature requests it as signed!
        continue;
      }
      
      // get indexed header, using its original value
      Rfc822Header myHeader = allHeaders.get(allHeaders.size() - currentHeaderNums.get(currentFieldName));
      String originalValue = myHeader.getOriginalValue();
      // Each entry is the field's own spelling, a colon and the raw value, so continuation lines
      // and the space after the colon kept by readFrom stay in place; CRLF separates the entries.
      if (header.length() > 0) {
        header.append(Rfc822Header.CRLF);
      }
      header.append(myHeader.getName());
      header.append(Rfc822Header.HEADER_NAME_VALUE_SEPARATOR);
      header.append(originalValue);
    }
    return header.toString();
  }
}
