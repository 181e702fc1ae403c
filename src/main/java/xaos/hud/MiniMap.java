package xaos.hud;

import org.lwjgl.opengl.GL11;

import xaos.action.GameDataManager;
import game.Game;
import game.World;
import xaos.map.Tile;
import xaos.map.Tile2;
import xaos.tiles.animated.AnimatedTile;
import app.world.terrain.Cleanup;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Position;
import xaos.utils.Strings;

/**
 * The MiniMap draws a small overview of the current level, with one pixel
 * per tile, and outlines the area shown by the main view.
 */
public final class MiniMap
{
    /**
     * The texture for level n has handle textureBase + n.
     */
    public static int textureBase = 32;
    
    private static Tile2 highlightTexture = new Tile2("ui_yellow");
    
    private static int originX;
    private static int originY;
    private static int mapWidth;
    private static int mapHeight;
    private static boolean[] dirty;
    private static int pulseTimer;
    private static float pixels[];
    
    static
    {
        // The buffer is 200 x 200 tiles x 3 color floats = 120000.
        pixels = new float[120000];
    }
    
    /**
     * Sets the location, width, and height of the minimap
     * 
     * @param x x location of the minimap
     * @param y y location of the minimap
     * @param width Width of the minimap
     * @param height Height of the minimap
     */
    public static void setBounds(int x, int y, int width, int height)
    {
        originX = x;
        originY = y;
        mapWidth = width;
        mapHeight = height;
        // Setting the bounds also restarts the refresh countdown at Game.inGameFps.
        pulseTimer = Game.inGameFps;
    }
    
    /**
     * Render the minimap
     */
    public static void render()
    {
            // A null array means every level texture must be created rather than updated.
            if (dirty == null)
            {
                dirty = new boolean[World.levelCount];
                for (int i = 0; i < World.levelCount; i++)
                {
                    dirty[i] = false;
                    refreshTexture(i, true);
                }
            }
        
            Arc cursor = Game.getSession().getCursor();
            // The current level is rebuilt only when dirty, and at most once per countdown cycle
            // of inGameFps + 1 frames.
            if (dirty[cursor.z] && pulseTimer == 0)
            {
                dirty[cursor.z] = false;
                refreshTexture(cursor.z, false);
            }
            
            pulseTimer--;
            if (pulseTimer < 0)
            {
                pulseTimer = Game.inGameFps;
            }
        
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, textureBase + cursor.z);
            GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
            GlUtil.begin(GL11.GL_QUADS);

            // The square texture is drawn as a diamond whose corners are the left, bottom, right
            // and top midpoints of the bounds.
            GlUtil.drawQuad(originX, originY + (mapHeight / 2),
                     originX + (mapWidth / 2), originY + mapHeight,
                     originX + mapWidth, originY + (mapHeight / 2),
                     originX + (mapWidth / 2), originY,
                     0.0F, 0.0F, 1.0F, 1.0F);
            
            GlUtil.end();
            
            // Tile (x, y) maps to minimap position ((x + y) / 2, (y - x + 200) / 2) out of 200,
            // the inverse of isOnMap. For example, cursor (100, 100) lands at the centre.
            int mid = (cursor.x + cursor.y) / 2;
            int halfSpan = (cursor.y - cursor.x + 200) / 2;
            
            // The outline uses the view width over 64 and the height over 32, scaled from 200 to
            // the minimap size. For example, a 1280 px view on a 200 px minimap gives a 20 px
            // width.
            int rectWidth = (MapRenderer.viewWidth / 64) * mapWidth / 200;
            int rectHeight = (MapRenderer.viewHeight / 32) * mapHeight / 200;   
            
            int cx = mid * mapWidth / 200;
            int cy = halfSpan * mapHeight / 200;
            
            int x0 = cx + (originX - (rectWidth / 2));
            int y0 = cy + (originY - (rectHeight / 2));
            
            GL11.glBindTexture(GL11.GL_TEXTURE_2D, MiniMap.highlightTexture.getTextureId());
            // GL_REPLACE shows the highlight texture without tinting.
            GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_REPLACE);
            
            GlUtil.begin(GL11.GL_QUADS);
            
            // The outline is four one-pixel strips: top, bottom, left and right.
            GlUtil.drawQuad(x0, y0, x0 + rectWidth, y0 + 1,
                MiniMap.highlightTexture.getU1(), MiniMap.highlightTexture.getV1(), MiniMap.highlightTexture.getU2(), MiniMap.highlightTexture.getV2());
            
            GlUtil.drawQuad(x0, y0 + rectHeight, x0 + rectWidth, y0 + rectHeight + 1,
                 MiniMap.highlightTexture.getU1(), MiniMap.highlightTexture.getV1(), MiniMap.highlightTexture.getU2(), MiniMap.highlightTexture.getV2());
            
            GlUtil.drawQuad(x0, y0, x0 + 1, y0 + rectHeight,
                 MiniMap.highlightTexture.getU1(), MiniMap.highlightTexture.getV1(), MiniMap.highlightTexture.getU2(), MiniMap.highlightTexture.getV2());
              
            GlUtil.drawQuad(x0 + rectWidth, y0, x0 + rectWidth + 1, y0 + rectHeight,
                 MiniMap.highlightTexture.getU1(), MiniMap.highlightTexture.getV1(), MiniMap.highlightTexture.getU2(), MiniMap.highlightTexture.getV2());
            
            GlUtil.end();
    }
    
    /**
     * Refresh the minimap texture
     * 
     * @param level the level for which to refresh the texture
     * @param replace if true, create the texture, otherwise update the existing one
     */
    private static void refreshTexture(int level, boolean replace)
    {
        for (int y = 0; y < 200; y++)
        {
            int index;
            Color2 color;

            for (int x = 0; x < 200; x++)
            {
                Tile tile = World.getTile(y, x, level);
                AnimatedTile placed;
                // A placed object's color overrides the tile color.
                if ((placed = tile.getPlaced()) != null && placed.getMinimapColor() != null)
                {
                    color = placed.getMinimapColor();
                }
                else
                {
                    color = tileColor(tile);
                }
                
                // The texel at row x, column y holds World.getTile(y, x, level). For example, x =
                // 1, y = 2 gives index (200 + 2) * 3 = 606.
                index = ((x * 200) + y) * 3;
                
                // A tile with no color becomes a black texel.
                if (color == null)
                {
                    pixels[index] = 0;
                    pixels[index + 1] = 0;
                    pixels[index + 2] = 0;
                }
                else
                {
                    pixels[index] = color.red;
                    pixels[index + 1] = color.green;
                    pixels[index + 2] = color.blue;
                }
            }
        }
        
        int result;
        if (replace)
        {
            result = GlUtil.createTexture(pixels,
                     textureBase + level,
                     7681.0F, 
                     200,
                     200,
                     '\u1907');
        }
        else
        {
            result = GlUtil.updateTexture(pixels,
                     textureBase + level,
                     200,
                     200,
                     '\u1907');
        }

        // A zero texture handle is treated as fatal.
        if (result == 0)
        {
            GameDataManager.log(2, Strings.get("MiniMapPanel.1"), "MiniMapPanel");
            Game.exitGame();
        }
    }

    /**
     * 
     * @param level the level at which to flag the texture to be updated
     */
    public static void markDirty(int level)
    {
        // This is ignored before the first render, which builds every level anyway, and for levels
        // out of range.
        if (dirty == null || level >= dirty.length)
        {
            return;
        }
        
        // Levels 0 through level are marked because a lower level's color can come from a tile
        // above it.
        for (int i = 0; i <= level; i++)
        {
            dirty[i] = true;
        }
    }
    
    /**
     * @param tile tile for which to get color
     * @return the color 
     */
    private static Color2 tileColor(Tile tile)
    {
        Color2 color = null;
        
        // Unmarked tiles take the unknown block color.
        if (tile.isMarked())
        {
            if (tile.getTerrain().isOpen())
            {
                if (tile.getTerrain().getType() == 1)
                {
                    color = World.getWallBlock(6).getMinimapColor();
                }
                else
                {
                    color = World.getFlagBlock(6).getMinimapColor();
                }
            }
            else
            {                
                // walk up through the explored, non-solid levels above and use the
                // color of the first other tile found, darkened by the levels passed
                if (tile.isExplored())
                {
                    Position pos = null; 
                    // A tile on the top level has nothing above it and gets no color.
                    if ((pos = tile.getPosition()).z < World.levelCount - 1)
                    {
                        // The scale starts at 232/256 and loses 8 per open explored level crossed,
                        // with a floor of 56/256. For example, two open levels and then a solid
                        // one give (232 - 16) / 256 ≈ 0.84.
                        float alpha = 232.0f;
                        // If the top level is passed without a stopping tile, color stays null and
                        // the texel is black.
                        for (int i = pos.z + 1; i < World.levelCount; i++)
                        {
                            Tile theTile;
                            if ((theTile = World.getTile(pos.x, pos.y, i)).isExplored() && !theTile.getTerrain().isOpen())
                            {
                                alpha -= 8.0f;
                            }
                            else
                            {
                                if (alpha < 56.0f)
                                {
                                    alpha = 56.0f;
                                }
                                
                                alpha /= 256.0f;
                                
                                color = tileColor(theTile);
                                if (color != null)
                                {
                                    color = Color2.shade(color, alpha);
                                }
                                
                                return color;
                            }
                        }
                    }
                }
                else
                {
                    if (tile.hasStockpile())
                    {
                        color = World.getTrapStore().getMinimapColor();
                    }
                    // otherwise use the color of the tile's terrain
                    else
                    {
                        color = Cleanup.lookup(tile.getTerrain().getTerrainType()).getColor();
                    }
                }
            }
        }
        else
        {
            color = World.getUnknownBlock().getMinimapColor();
        }
        
        return color;
    }

    /**
     * Determines if a particular point, relative to the minimap, lies on the map
     * 
     * @param worldX X coordinate relative to the minimap
     * @param worldY Y coordinate relative to the minimap
     * @return true if the coordinates are on the minimap, false otherwise
     */
    public static boolean isOnMap(int worldX, int worldY)
    {
        // This converts a minimap pixel to tile coordinates, where u is tile x and v is tile y.
        // setBounds must run first so mapWidth and mapHeight are non-zero. On a 200 x 200 minimap,
        // pixel (100, 100) is tile (100, 100), while the top corner (100, 0) gives u = 200 and is
        // off the map.
        int mx = worldX * 200 / mapWidth;
        int my = worldY * 200 / mapHeight;
             
        int u = mx - my + 100;
        int v = mx + my - 100;
 
        if (u < 0 || u >= 200 || v < 0 || v >= 200)
        {
            return false;
        }
        
        return true;
    }

    /**
     * Moves the 3D view to be centered on a particular location within the minimap
     * 
     * @param pixelX the x location in the minimap
     * @param pixelY the y location in the minimap
     */
    public static void centerOn(int pixelX, int pixelY)
    {
        // This uses the same conversion as isOnMap.
        int mx = pixelX * 200 / mapWidth;
        int my = pixelY * 200 / mapHeight;
             
        int u = mx - my + 100;
        int v = mx + my - 100;
 
        if (u < 0 || u >= 200 || v < 0 || v >= 200)
        {
            return;
        }
        
        Game.getSession().moveCursorTo(u, v);
        // Zeroing the countdown lets the next render refresh the current level if it is dirty.
        pulseTimer = 0;
    }
    
    /**
     * Drops the dirty flags so that all level textures are rebuilt on the next render
     */
    public static void invalidate()
    {
        dirty = null;
    }
}
