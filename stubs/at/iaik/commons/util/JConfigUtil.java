/*
 * Stand-in for the maker's commons library (not served by any registry): parses a JConfig XML
 * document with the JDK's XML parser and hands it to JConfig's own parser.
 */
package at.iaik.commons.util;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jconfig.Configuration;
import org.jconfig.parser.DefaultConfigParser;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class JConfigUtil {

  /**
   * Reads a configuration in JConfig's XML format from the stream and closes it.
   */
  public static Configuration loadJConfig(InputStream in, String configName) throws IOException {
    try (InputStream stream = in) {
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stream);
      return new DefaultConfigParser().parse(doc, configName);
    } catch (ParserConfigurationException | SAXException e) {
      throw new IOException("Invalid configuration " + configName + ": " + e.getMessage(), e);
    }
  }
}
