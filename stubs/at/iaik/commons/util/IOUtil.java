/*
 * Stand-in for the maker's commons library (not served by any registry): file helper.
 */
package at.iaik.commons.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class IOUtil {

  /**
   * Writes the text to the file, replacing what it held; a failure is thrown unchecked.
   */
  public static void writeStringToFile(String content, String fileName) {
    try {
      Files.write(Paths.get(fileName), content.getBytes(StandardCharsets.UTF_8));
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }
}
