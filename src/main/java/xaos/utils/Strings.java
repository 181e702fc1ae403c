/*
 * Loads the messages file once, on the first get, and answers every later lookup from memory.
 */
package xaos.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import xaos.Towns;

/**
 * Texts shown to the player, read from messages.properties in the data folder.
 */
public final class Strings {
  private static Properties messages;

  private Strings() {
  }

  /**
   * The text for the key, or the key itself when the messages file has no such key.
   */
  public static String get(String key) {
    if (messages == null) {
      Properties p = new Properties();
      try (InputStream in = new FileInputStream(Towns.getSetting("DATA_FOLDER") + "messages.properties")) {
        // Read as UTF-8 rather than the ISO 8859-1 that Properties.load(InputStream) assumes.
        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
      } catch (Exception e) {
        // On failure the empty Properties is still stored, so the file is not read again and every
        // key returns itself.
        System.err.println("Cannot read the messages file: " + e);
      }
      messages = p;
    }
    return messages.getProperty(key, key);
  }
}
