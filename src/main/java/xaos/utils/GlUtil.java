/*
 * Owns the LWJGL display and the fixed 2D GL state, and keeps a registry of textures by GL name,
 * so decoded pixels can wait in a Texture until a context exists. loadTexture and createTexture
 * register pixels, and upload sends them at once when ready is set, or later from init, then drops
 * the buffers; updateTexture resends float pixels. Drawing goes through one glBegin tracked in
 * batchOpen: bindTexture, bindOverlay and upload close it first, because GL does not allow binding
 * inside glBegin/glEnd, and drawQuad and drawText open their own batch only when none is open. All
 * state is static, and GL calls need the thread that owns the context.
 */
package xaos.utils;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.HashMap;
import java.util.Iterator;

import javax.imageio.ImageIO;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;

import game.Game;
import xaos.action.GameDataManager;
import xaos.map.Tile2;

/**
 * The window, the GL state, textures and the quad and text drawing used by every view.
 *
 * Textures are decoded (ImageIO) without GL and get their name at once; they are sent to GL as soon
 * as a context exists, so sprites can be built before the window opens (or with no window at all).
 */
public final class GlUtil {

  /**
   * MiniMap binds the fixed names 32 + level; names handed out here skip them.
   */
  private static final int RESERVED_FIRST = 32;
  /**
   * RESERVED_LAST is 96, so newName never hands out the names 32 through 96.
   */
  private static final int RESERVED_LAST = 32 + 64;

  /**
   * Set by init and cleared by destroy; while it is false, textures only queue their pixels, and
   * refresh and toggleFullscreen do nothing.
   */
  private static boolean ready;
  private static int screenWidth = 1024;
  private static int screenHeight = 768;
  private static int windowWidth = 1024;
  private static int windowHeight = 768;
  /**
   * True while a glBegin issued here still has no matching glEnd.
   */
  private static boolean batchOpen;
  /**
   * Starts at 1, which leaves 0, the GL default texture, as the failure result of loadTexture and
   * findTexture.
   */
  private static int nextName = 1;

  /**
   * Maps a path to its name, so a file loaded again reuses that name; ids given to createTexture
   * are not entered here.
   */
  private static final HashMap<String, Integer> names = new HashMap<String, Integer>();
  private static final HashMap<Integer, Texture> textures = new HashMap<Integer, Texture>();

  /**
   * One texture: its file (null for pixel arrays), the decoded image kept for masks, and the pixels
   * still to be sent to GL.
   */
  private static final class Texture {
    String path;
    BufferedImage image;
    float env;
    int width;
    int height;
    int internalFormat;
    int format;
    int type;
    /**
     * Pending pixels are held in bytes for PNGs and in floats for pixel arrays. upload sets both
     * to null once they are sent, so a non-null buffer means the texture is still waiting.
     */
    ByteBuffer bytes;
    FloatBuffer floats;
    /**
     * Makes upload use glTexSubImage2D, which rewrites an image that already exists in GL, instead
     * of glTexImage2D.
     */
    boolean update;
  }

  private GlUtil() {
  }

  /**
   * Opens the window and sets the GL state for the 2D view.
   */
  public static void init(int w, int h) {
    windowWidth = w;
    windowHeight = h;
    try {
      Display.setDisplayMode(new DisplayMode(w, h));
      Display.setTitle("Towns");
      Display.create(new PixelFormat().withDepthBits(24));
    } catch (LWJGLException e) {
      GameDataManager.log(2, "Cannot open the window [" + e.toString() + "]", "GlUtil");
      Game.exitGame();
    }
    // Must be set before refresh, which returns at once while ready is false.
    ready = true;
    refresh();
    // Sends every texture registered before the window opened; any already sent has null buffers
    // and is skipped by upload.
    for (Iterator<Integer> it = textures.keySet().iterator(); it.hasNext();) {
      Integer id = it.next();
      upload(id, textures.get(id));
    }
  }

  public static int getScreenWidth() {
    return screenWidth;
  }

  public static int getScreenHeight() {
    return screenHeight;
  }

  /**
   * Viewport, y-down orthographic projection (depth = sort key, larger is nearer) and the fixed
   * state: depth test, textures, blending and alpha test.
   */
  public static void refresh() {
    if (!ready) {
      return;
    }
    // Read back from the display, so the viewport and projection follow the new mode after a
    // fullscreen switch.
    screenWidth = Display.getDisplayMode().getWidth();
    screenHeight = Display.getDisplayMode().getHeight();
    GL11.glViewport(0, 0, screenWidth, screenHeight);
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();
    // Top left is (0, 0) and y grows downward. z is the sort key and must stay within -65536 to
    // 65536, or the quad is clipped.
    GL11.glOrtho(0, screenWidth, screenHeight, 0, -65536, 65536);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glLoadIdentity();
    GL11.glEnable(GL11.GL_TEXTURE_2D);
    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glDepthFunc(GL11.GL_LEQUAL);
    GL11.glEnable(GL11.GL_BLEND);
    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    // Fully transparent texels are discarded and write no depth, so a sprite's empty corners do
    // not hide quads drawn later with lower keys.
    GL11.glEnable(GL11.GL_ALPHA_TEST);
    GL11.glAlphaFunc(GL11.GL_GREATER, 0.0F);
    GL11.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
  }

  /**
   * Switches between the window and a fullscreen mode of the same size; stays windowed when the
   * monitor has no such mode.
   */
  public static void toggleFullscreen() {
    if (!ready) {
      return;
    }
    try {
      // Leaving fullscreen restores the window size given to init.
      if (Display.isFullscreen()) {
        Display.setFullscreen(false);
        Display.setDisplayMode(new DisplayMode(windowWidth, windowHeight));
      } else {
        DisplayMode desktop = Display.getDesktopDisplayMode();
        DisplayMode[] modes = Display.getAvailableDisplayModes();
        DisplayMode found = null;
        for (int i = 0; i < modes.length; i++) {
          DisplayMode m = modes[i];
          if (m.getWidth() != windowWidth || m.getHeight() != windowHeight || !m.isFullscreenCapable()) {
            continue;
          }
          // The first usable mode is kept, and any later mode that matches the desktop depth and
          // refresh rate replaces it, so a desktop-matching mode wins when one exists.
          if (found == null || (m.getBitsPerPixel() == desktop.getBitsPerPixel() && m.getFrequency() == desktop.getFrequency())) {
            found = m;
          }
        }
        if (found == null) {
          GameDataManager.log(1, "No fullscreen mode of " + windowWidth + "x" + windowHeight, "GlUtil");
          return;
        }
        Display.setDisplayModeAndFullscreen(found);
      }
    } catch (LWJGLException e) {
      GameDataManager.log(2, "Cannot switch the display [" + e.toString() + "]", "GlUtil");
    }
    // Also runs after a failed switch, which brings the projection back in line with whatever mode
    // the display ended in.
    refresh();
  }

  public static void destroy() {
    if (ready) {
      ready = false;
      Display.destroy();
    }
  }

  /**
   * Reads a PNG and returns its texture name; the same path keeps its name. 0 when the path is
   * null or the file cannot be read.
   */
  public static int loadTexture(String path, float env) {
    if (path == null) {
      return 0;
    }
    File file = new File(path);
    // A missing or non-regular file gives 0 with no log entry; only a read error is logged.
    if (!file.isFile()) {
      return 0;
    }
    BufferedImage image;
    try {
      image = ImageIO.read(file);
    } catch (Exception e) {
      GameDataManager.log(2, "Cannot read the texture " + path + " [" + e.toString() + "]", "GlUtil");
      return 0;
    }
    // ImageIO.read returns null when no reader knows the format.
    if (image == null) {
      return 0;
    }
    Integer known = names.get(path);
    // A path seen before keeps its name, and the new Texture below replaces the old entry, so the
    // next upload recreates the texture with glTexImage2D.
    int id = known != null ? known : newName();
    Texture t = new Texture();
    t.path = path;
    t.image = image;
    t.env = env;
    t.width = image.getWidth();
    t.height = image.getHeight();
    t.internalFormat = GL11.GL_RGBA;
    t.format = GL11.GL_RGBA;
    t.type = GL11.GL_UNSIGNED_BYTE;
    // One ARGB int per pixel, row by row from the top, with a row stride equal to the width.
    int[] argb = image.getRGB(0, 0, t.width, t.height, null, 0, t.width);
    t.bytes = ByteBuffer.allocateDirect(argb.length * 4).order(ByteOrder.nativeOrder());
    for (int i = 0; i < argb.length; i++) {
      // Reorders each ARGB int into R, G, B, A bytes as GL_RGBA expects; for example, 0x80FF4020
      // becomes FF, 40, 20, 80. The byte casts keep only the low 8 bits of each shift.
      t.bytes.put((byte) (argb[i] >> 16)).put((byte) (argb[i] >> 8)).put((byte) argb[i]).put((byte) (argb[i] >>> 24));
    }
    // Rewinds to position 0 so GL reads the buffer from the start.
    t.bytes.flip();
    names.put(path, id);
    textures.put(id, t);
    if (ready) {
      upload(id, t);
    }
    return id;
  }

  /**
   * The name already given to path, else the texture is loaded now.
   */
  public static int findTexture(String path, float env) {
    if (path == null) {
      return 0;
    }
    Integer known = names.get(path);
    if (known != null) {
      return known;
    }
    // env only takes effect on this first load; a known path returns its existing name and keeps
    // its first env.
    return loadTexture(path, env);
  }

  /**
   * Frees the decoded images kept for masks; the textures themselves stay.
   */
  public static void clearTextures() {
    for (Iterator<Texture> it = textures.values().iterator(); it.hasNext();) {
      it.next().image = null;
    }
  }

  /**
   * Float pixels (w x h, format fmt) under the caller's fixed name id.
   */
  public static int createTexture(float[] px, int id, float env, int w, int h, char fmt) {
    // The caller's id replaces any texture already registered under it, and it is not recorded in
    // names.
    Texture t = new Texture();
    t.env = env;
    t.width = w;
    t.height = h;
    // fmt is a GL format constant passed as a char, and the same value serves as both the internal
    // and the pixel format.
    t.internalFormat = fmt;
    t.format = fmt;
    t.type = GL11.GL_FLOAT;
    t.floats = copy(px);
    textures.put(id, t);
    if (ready) {
      upload(id, t);
    }
    return id;
  }

  /**
   * Replaces the pixels of a texture made by createTexture.
   */
  public static int updateTexture(float[] px, int id, int w, int h, char fmt) {
    Texture t = textures.get(id);
    if (t == null) {
      // An unknown id is created instead, with GL_MODULATE as its environment.
      return createTexture(px, id, GL11.GL_MODULATE, w, h, fmt);
    }
    // The size must fit the image made by the first upload, because glTexSubImage2D writes into
    // that image and internalFormat is not changed here.
    t.width = w;
    t.height = h;
    t.format = fmt;
    t.type = GL11.GL_FLOAT;
    t.floats = copy(px);
    // Once GL is up every texture has been created, so only its pixels change; before that the
    // first upload creates it.
    t.update = ready;
    if (ready) {
      upload(id, t);
    }
    return id;
  }

  /**
   * mask[x][y] is true where the sprite's current frame is not transparent.
   */
  public static boolean[][] createMask(Tile2 s) {
    // The mask is sized from the sprite, not from the image, and cells that fall outside the image
    // stay false.
    boolean[][] mask = new boolean[s.getWidth()][s.getHeight()];
    Texture t = textures.get(s.getTextureId());
    if (t == null || t.path == null) {
      return mask;
    }
    BufferedImage image = t.image;
    if (image == null) {
      // After clearTextures the image is read from the file again, but only into this local
      // variable, so each call reads the file.
      try {
        image = ImageIO.read(new File(t.path));
      } catch (Exception e) {
        GameDataManager.log(2, "Cannot read the texture " + t.path + " [" + e.toString() + "]", "GlUtil");
        return mask;
      }
    }
    // Gives the sprite's texture corner in pixels; for example, u1 of 0.25 on a 256-pixel-wide
    // image gives column 64.
    int left = Math.round(s.getU1() * image.getWidth());
    int top = Math.round(s.getV1() * image.getHeight());
    for (int x = 0; x < mask.length; x++) {
      for (int y = 0; y < mask[x].length; y++) {
        int px = left + x;
        int py = top + y;
        if (px >= 0 && py >= 0 && px < image.getWidth() && py < image.getHeight()) {
          // Any alpha above 0 counts as solid, matching the GL_GREATER 0 alpha test used when
          // drawing.
          mask[x][y] = (image.getRGB(px, py) >>> 24) > 0;
        }
      }
    }
    return mask;
  }

  public static void begin(int mode) {
    // A batch left open is closed first, because glBegin cannot nest.
    if (batchOpen) {
      GL11.glEnd();
    }
    GL11.glBegin(mode);
    batchOpen = true;
  }

  public static void end() {
    if (batchOpen) {
      GL11.glEnd();
      batchOpen = false;
    }
  }

  /**
   * Binds the sprite's texture when it differs from last and opens a quad batch for it.
   */
  public static int bindTexture(Tile2 s, int last) {
    int id = s.getTextureId();
    // When the texture is the same as last time, quads keep going into the open batch; callers
    // pass the returned id back in as last.
    if (id != last) {
      // The batch must be closed before binding, because glBindTexture is not allowed between
      // glBegin and glEnd.
      end();
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
      GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
      begin(GL11.GL_QUADS);
    }
    return id;
  }

  /**
   * Binds the sprite's texture with no batch open, so the next quad draws on its own.
   */
  public static int bindOverlay(Tile2 s) {
    end();
    int id = s.getTextureId();
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
    return id;
  }

  public static void drawQuad(int x1, int y1, int x2, int y2, float u1, float v1, float u2, float v2) {
    drawQuad(x1, y1, x2, y2, u1, v1, u2, v2, 0);
  }

  /**
   * The sort key is the depth: with GL_LEQUAL a later quad of the same key wins.
   */
  public static void drawQuad(int x1, int y1, int x2, int y2, float u1, float v1, float u2, float v2, int sortKey) {
    // Inside a batch the quad joins it; otherwise it gets its own glBegin and glEnd.
    boolean own = !batchOpen;
    if (own) {
      GL11.glBegin(GL11.GL_QUADS);
    }
    // Corners go top left, bottom left, bottom right, top right, each with the matching texture
    // corner.
    GL11.glTexCoord2f(u1, v1);
    GL11.glVertex3f(x1, y1, sortKey);
    GL11.glTexCoord2f(u1, v2);
    GL11.glVertex3f(x1, y2, sortKey);
    GL11.glTexCoord2f(u2, v2);
    GL11.glVertex3f(x2, y2, sortKey);
    GL11.glTexCoord2f(u2, v1);
    GL11.glVertex3f(x2, y1, sortKey);
    if (own) {
      GL11.glEnd();
    }
  }

  public static void drawQuad(int x1, int y1, int x2, int y2, float u1, float v1, float u2, float v2, Color2 c, int sortKey) {
    drawQuad(x1, y1, x2, y2, u1, v1, u2, v2, c, 1.0F, sortKey);
  }

  public static void drawQuad(int x1, int y1, int x2, int y2, float u1, float v1, float u2, float v2, Color2 c, float alpha, int sortKey) {
    // The colour stays current for every later quad until the next glColor call, and with
    // GL_MODULATE it tints the texture.
    GL11.glColor4f(c.red, c.green, c.blue, alpha);
    drawQuad(x1, y1, x2, y2, u1, v1, u2, v2, sortKey);
  }

  /**
   * A quad with four free corners; the texture corners go (u1,v1), (u1,v2), (u2,v2), (u2,v1).
   */
  public static void drawQuad(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, float u1, float v1, float u2, float v2) {
    boolean own = !batchOpen;
    if (own) {
      GL11.glBegin(GL11.GL_QUADS);
    }
    GL11.glTexCoord2f(u1, v1);
    GL11.glVertex3f(x1, y1, 0);
    GL11.glTexCoord2f(u1, v2);
    GL11.glVertex3f(x2, y2, 0);
    GL11.glTexCoord2f(u2, v2);
    GL11.glVertex3f(x3, y3, 0);
    GL11.glTexCoord2f(u2, v1);
    GL11.glVertex3f(x4, y4, 0);
    if (own) {
      GL11.glEnd();
    }
  }

  /**
   * Draws s with its top left corner at x, y from the 16 x 16 glyph grid of the bound font
   * texture. Characters past 255 show as '?'.
   */
  public static void drawText(String s, int x, int y, Color2 c) {
    if (s == null) {
      return;
    }
    if (c == null) {
      // a line without a colour of its own (a plain item in a tooltip) is white, as in the log
      c = new Color2(null);
    }
    GL11.glColor4f(c.red, c.green, c.blue, 1.0F);
    boolean own = !batchOpen;
    if (own) {
      GL11.glBegin(GL11.GL_QUADS);
      // Set directly rather than through begin, so the drawQuad calls below add to this batch
      // instead of opening their own.
      batchOpen = true;
    }
    for (int i = 0; i < s.length(); i++) {
      int code = s.charAt(i);
      // A space draws nothing but still takes its width, because each glyph's position comes from
      // i.
      if (code == ' ') {
        continue;
      }
      if (code > 255) {
        code = '?';
      }
      // Finds the glyph's cell in the 16 x 16 grid: 'A' (65) is column 1, row 4, so u is 0.0625
      // and v is 0.25, and one cell spans 0.0625.
      float u = (code % 16) / 16.0F;
      float v = (code / 16) / 16.0F;
      int left = x + i * TextUtil.charWidth;
      drawQuad(left, y, left + TextUtil.charWidth, y + TextUtil.charHeight, u, v, u + 0.0625F, v + 0.0625F);
    }
    // A batch the caller opened is left open for it.
    if (own) {
      end();
    }
  }

  /**
   * The shadow is drawn first, one pixel right and down.
   */
  public static void drawText(String s, int x, int y, Color2 fg, Color2 shadow) {
    // Both passes use sort key 0, and with GL_LEQUAL the foreground drawn second covers the shadow
    // where they overlap.
    drawText(s, x + 1, y + 1, shadow);
    drawText(s, x, y, fg);
  }

  /**
   * The text in the highlight colour, shadowed in its own colour.
   */
  public static void drawHighlightedText(String s, int x, int y, Color2 c, Color2 highlight) {
    drawText(s, x, y, highlight, c);
  }

  private static int newName() {
    // Skips the reserved block: when 32 comes up, the name returned is 97 and the next one is 98.
    if (nextName >= RESERVED_FIRST && nextName <= RESERVED_LAST) {
      nextName = RESERVED_LAST + 1;
    }
    return nextName++;
  }

  private static FloatBuffer copy(float[] px) {
    // A direct, native-order buffer as LWJGL GL calls take, with 4 bytes per float, flipped so
    // that reading starts at 0.
    FloatBuffer b = ByteBuffer.allocateDirect(px.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    b.put(px);
    b.flip();
    return b;
  }

  /**
   * Sends the waiting pixels of t to GL under name id.
   */
  private static void upload(int id, Texture t) {
    if (t.bytes == null && t.floats == null) {
      return;
    }
    // A sprite may be first met while drawing: the open batch is closed (later quads draw on
    // their own) and the caller's texture is bound again afterwards.
    end();
    int bound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, id);
    // Only updateTexture sets update, so the update path sends floats, and a PNG texture always
    // takes the glTexImage2D branch.
    if (t.update) {
      GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, 0, 0, 0, t.width, t.height, t.format, t.type, t.floats);
    } else {
      // Nearest filtering keeps each texel a hard-edged pixel, and clamping stops the edge texels
      // from sampling the opposite side.
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_S, GL11.GL_CLAMP);
      GL11.glTexParameteri(GL11.GL_TEXTURE_2D, GL11.GL_TEXTURE_WRAP_T, GL11.GL_CLAMP);
      if (t.bytes != null) {
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, t.internalFormat, t.width, t.height, 0, t.format, t.type, t.bytes);
      } else {
        GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, t.internalFormat, t.width, t.height, 0, t.format, t.type, t.floats);
      }
    }
    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, t.env);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, bound);
    // Dropping the buffers frees the pixels and marks the texture as sent, so init and later
    // uploads skip it.
    t.bytes = null;
    t.floats = null;
  }
}
