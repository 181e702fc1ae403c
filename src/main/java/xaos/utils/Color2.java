/*
 * Converts AWT colours into three floats from 0 to 1 for glColor calls, and keeps the shared text
 * colours as static instances. Each part is an 8-bit AWT channel divided by 255. The constructor
 * needs a Color, while shade builds a scaled copy and leaves its source unchanged.
 */
package xaos.utils;

import java.awt.Color;
import java.io.Serializable;

/**
 * A colour for GL drawing, with its parts from 0 to 1, and the named colours of the texts.
 */
public class Color2 implements Serializable {
  private static final long serialVersionUID = 1L;

  public static final Color2 MESSAGE = new Color2(Color.WHITE);
  public static final Color2 TEXT = new Color2(Color.WHITE);
  public static final Color2 INFO = new Color2(Color.LIGHT_GRAY);
  public static final Color2 HIGHLIGHT = new Color2(Color.YELLOW);
  public static final Color2 SHADOW = new Color2(Color.BLACK);
  public static final Color2 HEADER = new Color2(Color.ORANGE);
  public static final Color2 ITEM = new Color2(new Color(170, 210, 255));
  public static final Color2 UNIT_NAME = new Color2(new Color(255, 230, 150));
  public static final Color2 CONDITION = new Color2(Color.PINK);
  public static final Color2 SKILL = new Color2(Color.CYAN);
  public static final Color2 NOTICE = new Color2(new Color(130, 200, 255));
  public static final Color2 GOOD = new Color2(Color.GREEN);
  public static final Color2 WARNING = new Color2(Color.ORANGE);
  public static final Color2 ALERT = new Color2(new Color(255, 110, 60));
  public static final Color2 BAD = new Color2(Color.RED);
  public static final Color2 DANGER = new Color2(Color.RED);
  public static final Color2 REFUSED = new Color2(Color.GRAY);

  public float red;
  public float green;
  public float blue;

  /**
   * The colour of c, or white when c is null.
   */
  public Color2(Color c) {
    if (c == null) {
      c = Color.WHITE;
    }
    // Dividing by 255f keeps the result a float: 170 gives about 0.667 and 255 gives 1.0.
    red = c.getRed() / 255f;
    green = c.getGreen() / 255f;
    blue = c.getBlue() / 255f;
  }

  /**
   * A copy of c with each part multiplied by factor.
   */
  public static Color2 shade(Color2 c, float factor) {
    // Starts from the white placeholder only to get an instance, since all three parts are
    // overwritten below; for example, ORANGE (1, 0.784, 0) with factor 0.5 gives (0.5, 0.392, 0).
    Color2 result = new Color2(null);
    result.red = c.red * factor;
    result.green = c.green * factor;
    result.blue = c.blue * factor;
    return result;
  }
}
