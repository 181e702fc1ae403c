/*
 * Reads the glyph size once in a static block and derives the line height and margin from it; the
 * width methods treat every character as the same width.
 */
package xaos.utils;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import xaos.Towns;

/**
 * Metrics of the monospace bitmap font: the font PNG (TILESET_FONT_FILE) is a 16 x 16 grid of
 * equal glyph cells, so a glyph is the image size over 16.
 */
public final class TextUtil {

  public static int charWidth = 8;
  public static int charHeight = 16;
  /**
   * Row advance of a text line: the glyph height plus two pixels.
   */
  public static int lineHeight;
  /**
   * Padding around a text in a box.
   */
  public static int margin;

  static {
    String font = Towns.getString(Towns.settingsId, "TILESET_FONT_FILE");
    if (font != null && new File(font).isFile()) {
      try {
        BufferedImage image = ImageIO.read(new File(font));
        if (image != null) {
          // For example, a 128 x 256 font image gives 8 x 16 glyphs, a line height of 18 and a
          // margin of 4; without a readable image the defaults 8 and 16 stay.
          charWidth = image.getWidth() / 16;
          charHeight = image.getHeight() / 16;
        }
      } catch (Exception e) {
        System.err.println("Cannot read the font " + font + ": " + e);
      }
    }
    lineHeight = charHeight + 2;
    margin = charWidth / 2;
  }

  private TextUtil() {
  }

  public static int getTextWidth(String s) {
    if (s == null) {
      return 0;
    }
    return s.length() * charWidth;
  }

  /**
   * How many characters of s fit in px pixels; at least 1, so a wrap always moves on.
   */
  public static int countFittingChars(String s, int px) {
    // With charWidth 8, 50 pixels fit 6 characters, capped at the length of s, and 5 pixels give
    // 0, which is then raised to 1.
    int fit = px / charWidth;
    if (s != null && fit > s.length()) {
      fit = s.length();
    }
    return Math.max(1, fit);
  }
}
