/*
 * Starts the program by constructing Game and serves settings from towns.ini. getSetting reads the
 * ini in the working folder and then the one in Game's user folder, so the user file overrides it
 * key by key, and caches the merged result. The static field settingsId calls getSetting while the
 * class initializes, so the first use of Towns reads and caches the settings, and it reads only
 * the working-folder file if Game has no user folder at that point.
 */
package xaos;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

import game.Game;

/**
 * Program start, settings and graphics properties.
 *
 * Settings come from towns.ini in the working folder, overlaid by the towns.ini in the user's
 * folder once Game knows it. The graphics properties ([name]TEXTURE_FILE, [name]TILE_X, ...,
 * TILESET_FONT_FILE) come from the file named by the GRAPHICS_FILE setting.
 */
public final class Towns {
  /**
   * Settings cache; set to null to read the files again.
   */
  public static Properties cachedSettings;

  /**
   * Graphics properties.
   */
  public static Properties settingsId = loadGraphics();

  /**
   * Private, so the class is used only through its static members.
   */
  private Towns() {
  }

  public static void main(String[] args) {
    new Game();
  }

  private static Properties loadGraphics() {
    Properties p = new Properties();
    // When GRAPHICS_FILE is not set, the graphics properties stay empty.
    String file = getSetting("GRAPHICS_FILE");
    if (file != null) {
      read(p, new File(file));
    }
    return p;
  }

  private static void read(Properties p, File file) {
    // A missing file is skipped without a message, and a read error prints to stderr and keeps any
    // keys loaded before it.
    if (!file.isFile()) {
      return;
    }
    try (InputStream in = new FileInputStream(file)) {
      p.load(in);
    } catch (Exception e) {
      System.err.println("Cannot read " + file + ": " + e);
    }
  }

  /**
   * The setting's trimmed value, or null when it is not set.
   */
  public static String getSetting(String key) {
    if (cachedSettings == null) {
      Properties p = new Properties();
      read(p, new File("towns.ini"));
      if (Game.getUserFolder() != null) {
        // This file is read second so that its keys replace those of the working-folder file.
        read(p, new File(Game.getUserFolder(), "towns.ini"));
      }
      // The merged settings stay cached until cachedSettings is set to null, so a user folder that
      // appears later is read only after that.
      cachedSettings = p;
    }
    String value = cachedSettings.getProperty(key);
    return value == null ? null : value.trim();
  }

  /**
   * The setting as an int, or def when it is not set or not a number.
   */
  public static int getSetting(String key, int def) {
    return parse(getSetting(key), def);
  }

  /**
   * The property's trimmed value, or null.
   */
  public static String getString(Properties p, String key) {
    String value = p == null ? null : p.getProperty(key);
    return value == null ? null : value.trim();
  }

  public static int getInt(Properties p, String key) {
    // Missing or non-numeric values give 0.
    return getInt(p, key, 0);
  }

  public static int getInt(Properties p, String key, int def) {
    return parse(getString(p, key), def);
  }

  /**
   * Example: "12" gives 12, while "12px" or "" throws NumberFormatException and gives def. Values
   * reaching here are already trimmed by getSetting or getString.
   */
  private static int parse(String s, int def) {
    if (s == null) {
      return def;
    }
    try {
      return Integer.parseInt(s);
    } catch (NumberFormatException e) {
      return def;
    }
  }
}
