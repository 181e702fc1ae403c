/*
 * Holds one tile's drawing data, read from the settings store under keys of the form "[name]KEY":
 * a GL texture id, a minimap color and a draw color, a cell and size on a texture atlas, and
 * horizontal strip animation. The constructor and reload build all of it from the tile's own name.
 * load rereads the same settings under another name and falls back, setting by setting, to the
 * tile's own name. Texture coordinates are computed only after position and size are loaded, and
 * setFrame only after the coordinates. Each call to animate steps a frame timer and slides the
 * frame window along the strip.
 */
package xaos.map;

import java.io.Serializable;

import org.lwjgl.opengl.GL11;

import xaos.Towns;
import game.Game;
import xaos.action.GameDataManager;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.ItemTypeIds;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * A tile with its texture, colors and animation settings.
 */

public class Tile2 implements Serializable {
  // Tile name for lookup.
  private String name;
  // Cached name hashcode;
  private transient int nameHash;
  /**
   * Set and read through setId and getId. It is not transient, so it survives serialization.
   */
  private int layer;
  // GL texture id
  private transient int textureId;
  // Minimap color
  private transient Color2 minimapColor;
  // Tile color
  private transient Color2 color;
  // Texture position in the tile grid
  private transient int tileX;
  private transient int tileY;
  // Texture coordinates
  private transient float left;
  private transient float top;
  private transient float right;
  private transient float bottom;
  // Width of the tile
  private transient int tileWidth;
  /**
   * Offsets are read from settings and exposed through getOffsetX and getOffsetY; this class does
   * not apply them to any coordinate.
   */
  private transient int widthOffset;
  // Height of the tile
  private transient int tileHeight;
  private transient int heightOffset;
  // Number of frames. For this value greater than one animation takes place
  private transient int frameCount;
  /**
   * Timer steps per frame: setFrameTimer wraps the timer back to 0 when it reaches this value.
   */
  private transient int frameDelay;
  // Keep track of actual animation frame
  private transient int currentFrame;
  private transient int frameTimer;

  /**
   * Texture window of the current frame. Top and bottom match the base cell; only left and right
   * move between frames.
   */
  private transient float frameLeft;
  private transient float frameTop;
  private transient float frameRight;
  private transient float frameBottom;

  public Tile2(String name) {
    this.name = name;
    nameHash = ItemTypeIds.getId(name);
    reload();
  }

  /**
   * Transient fields are not serialized and come back as zero or null after deserialization, and
   * this method rebuilds every one of them from name.
   */
  public void reload() {
    // create hashcode for this tile name
    nameHash = ItemTypeIds.getId(name);
    // With null as defaultName, string concatenation builds the fallback key from the text null.
    resolveTexture(name, null);
    String minimapColorSetting = Towns.getString(Towns.settingsId, "[" + name + "]COLOR_MINIMAP");
    if (minimapColorSetting != null)
      minimapColor = Utils.parseColor(minimapColorSetting);
    else
      minimapColor = null;
    loadColor(Towns.getString(Towns.settingsId, "[" + name + "]COLOR"));
    loadTilePosition(name, null);
    loadTileSize(name, null);
    updateTextureCoordinates();
    // Any count below 2 makes animate do nothing.
    frameCount = Towns.getInt(Towns.settingsId, "[" + name + "]ANIMATION_TILES");
    // The frame delay falls back to Game.inGameFps when the setting is absent.
    frameDelay = Towns.getInt(Towns.settingsId, "[" + name + "]ANIMATION_FRAME_DELAY", Game.inGameFps);
    // Needs frameCount and the coordinates from updateTextureCoordinates. A count of 0 or 1 keeps frame 0.
    setFrame(0);
    // this way textures should not flash at the same time
    setFrameTimer(Utils.randomInRange(0, frameDelay - 1));
  }

  /**
   * Stores the value in layer, which getId returns; AnimatedTile passes a world id here.
   */
  public final void setId(int layer) {
    this.layer = layer;
  }

  public final int getId() {
    return layer;
  }

  /**
   * A texture id of 0 means the texture was not found. The lookup for name is tried first, then
   * the one for defaultName; if both fail, the names are logged at level 2 and the game is ended.
   */
  public final void resolveTexture(String name, String defaultName) {
    // find gl texture id
    int texture = GlUtil.findTexture(Towns.getString(Towns.settingsId, "[" + name + "]TEXTURE_FILE"),
                                     GL11.GL_REPLACE);
    if (texture == 0) {
      if ((texture = GlUtil.findTexture(Towns.getString(Towns.settingsId, "[" + defaultName + "]TEXTURE_FILE"),
                                        GL11.GL_REPLACE)) == 0) {
        GameDataManager.log(2,
                            Strings.get("Tile.6") + name + Strings.get("Tile.7") + defaultName +
                            "]", getClass().toString());
        Game.exitGame();
      }
    }
    textureId = texture;
  }

  public final int getTextureId() {
    return textureId;
  }

  public final Color2 getMinimapColor() {
    return minimapColor;
  }

  // define mapping for texture
  public final int getTileX() {
    return tileX;
  }

  public final int getTileY() {
    return tileY;
  }

  public final float getLeft() {
    return left;
  }

  public final float getRight() {
    return right;
  }

  public final float getTop() {
    return top;
  }

  public final float getBottom() {
    return bottom;
  }

  public final float getU1() {
    return frameLeft;
  }

  public final float getV1() {
    return frameTop;
  }

  public final void setU1(float u1) {
    frameLeft = u1;
  }

  public final void setV1(float v1) {
    frameTop = v1;
  }

  public final float getU2() {
    return frameRight;
  }

  public final float getV2() {
    return frameBottom;
  }

  public final void setU2(float u2) {
    frameRight = u2;
  }

  public final void setV2(float v2) {
    frameBottom = v2;
  }

  public final void setWidth(int width) {
    tileWidth = width;
  }

  public final int getWidth() {
    return tileWidth;
  }

  public final int getOffsetX() {
    return widthOffset;
  }

  public final void setHeight(int height) {
    tileHeight = height;
  }

  public final int getHeight() {
    return tileHeight;
  }

  public final int getOffsetY() {
    return heightOffset;
  }

  // find position within grid
  public final void loadTilePosition(String tileName, String defaultName) {
    // -1 marks a missing coordinate. If either one is missing, both X and Y are taken from
    // defaultName, so a tile never pairs its own X with a default Y.
    tileX = Towns.getInt(Towns.settingsId, "[" + tileName + "]TILE_X", -1);
    tileY = Towns.getInt(Towns.settingsId, "[" + tileName + "]TILE_Y", -1);
    // load defaults
    if (tileX == -1 || tileY == -1) {
      tileX = Towns.getInt(Towns.settingsId, "[" + defaultName + "]TILE_X");
      tileY = Towns.getInt(Towns.settingsId, "[" + defaultName + "]TILE_Y");
    }
  }

  /**
   * Width and height fall back to defaultName, and then to 64 and 32 if that lookup gives 0.
   * Offsets fall back only to defaultName.
   */
  private void loadTileSize(String name, String defaultName) {
    // width
    tileWidth = Towns.getInt(Towns.settingsId, "[" + name + "]TILE_WIDTH", -1);
    if (tileWidth == -1) {
      tileWidth = Towns.getInt(Towns.settingsId, "[" + defaultName + "]TILE_WIDTH");
      if (tileWidth == 0)
        tileWidth = 64;
    }
    widthOffset = Towns.getInt(Towns.settingsId, "[" + name + "]TILE_WIDTH_OFFSET", -1);
    if (widthOffset == -1)
      widthOffset = Towns.getInt(Towns.settingsId, "[" + defaultName + "]TILE_WIDTH_OFFSET");
    // height
    tileHeight = Towns.getInt(Towns.settingsId, "[" + name + "]TILE_HEIGHT", -1);
    if (tileHeight == -1) {
      tileHeight = Towns.getInt(Towns.settingsId, "[" + defaultName + "]TILE_HEIGHT");
      if (tileHeight == 0)
        tileHeight = 32;
    }
    heightOffset = Towns.getInt(Towns.settingsId, "[" + name + "]TILE_HEIGHT_OFFSET", -1);
    if (heightOffset == -1)
      heightOffset = Towns.getInt(Towns.settingsId, "[" + defaultName + "]TILE_HEIGHT_OFFSET");
  }

  // define texture position within png
  public final void updateTextureCoordinates() {
    // A 64x32 tile spans 1/16 of the texture across and 1/32 down, and the size scales that span.
    // For example, tileX 3, tileY 2, width 128 and height 32 give left 0.1875, top 0.0625, right
    // 0.3125 and bottom 0.09375.
    left = tileX * 0.0625f;
    top = tileY * 0.03125f;
    right = left + 0.0625f * ((float) tileWidth / 64f);
    bottom = top + 0.03125f * ((float) tileHeight / 32f);
    // Resets the frame window to the base cell, so the window of a nonzero frame is lost until
    // setFrame or animate moves it again.
    frameLeft = left;
    frameRight = right;
    frameTop = top;
    frameBottom = bottom;
  }

  public final void setFrameCount(int frameCount) {
    this.frameCount = frameCount;
  }

  public final int getFrameCount() {
    return frameCount;
  }

  public final void setFrameDelay(int frameDelay) {
    this.frameDelay = frameDelay;
  }

  public final int getFrameDelay() {
    return frameDelay;
  }

  public final void setFrame(int frame) {
    // Frames at or past frameCount wrap to frame 0 instead of failing.
    if (frame >= frameCount)
      currentFrame = 0;
    else
      currentFrame = frame;
    if (currentFrame == 0) {
      frameLeft = left;
      frameRight = right;
    }
    else {
      // Frame n is offset by n tile widths to the right of the base cell, as animate steps.
      frameLeft = left + (right - left) * currentFrame;
      frameRight = right + (right - left) * currentFrame;
    }
  }

  public final int getFrame() {
    return currentFrame;
  }

  public final void resetFrame() {
    currentFrame = 0;
    frameLeft = left;
    frameRight = right;
  }

  /**
   * The timer wraps through setFrameTimer, so the frame changes once every frameDelay calls. With
   * a delay of 3, the timer runs 1, 2, 0 and the frame advances on the third call.
   */
  public void animate() {
    if (frameCount > 1) {
      if (!Game.isPaused()) {
        setFrameTimer(frameTimer + 1);
        if (frameTimer == 0) {
          // advance to the next frame
          currentFrame++;
          if (currentFrame >= frameCount)
            currentFrame = 0;
          if (currentFrame == 0) {
            frameLeft = left;
            frameRight = right;
          }
          else {
            // Steps on from the previous right edge rather than recomputing from currentFrame, so
            // the result matches setFrame only while the window holds a valid frame.
            frameLeft = frameRight;
            frameRight += right - left;
          }
        }
      }
    }
  }

  public final void setFrameTimer(int timer) {
    // With frameDelay 1 the timer stays at 0, and animate advances the frame on every call.
    if (timer >= frameDelay)
      frameTimer = 0;
    else
      frameTimer = timer;
  }

  public final int getFrameTimer() {
    return frameTimer;
  }

  /**
   * A missing COLOR setting gives a Color2 built from null, so a missing setting does not leave
   * the field null.
   */
  private void loadColor(String colors) {
    if (colors != null)
      color = Utils.parseColor(colors);
    else
      color = new Color2(null);
  }

  public Color2 getColor() {
    return color;
  }

  public final String getTypeId() {
    return name;
  }

  public final int getNameHash() {
    return nameHash;
  }

  /**
   * Reloads texture, position, size, color and animation from another settings name. Each setting
   * except color falls back to this tile's own name. name, nameHash and minimapColor stay
   * unchanged.
   */
  public final void load(String name) {
    resolveTexture(name, this.name);
    loadTilePosition(name, this.name);
    loadTileSize(name, this.name);
    updateTextureCoordinates();
    loadColor(Towns.getString(Towns.settingsId, "[" + name + "]COLOR"));
    frameCount = Towns.getInt(Towns.settingsId, "[" + name + "]ANIMATION_TILES");
    frameDelay = Towns.getInt(Towns.settingsId, "[" + name + "]ANIMATION_FRAME_DELAY", Game.inGameFps);
    setFrame(0);
    setFrameTimer(Utils.randomInRange(0, frameDelay - 1));
  }
}
