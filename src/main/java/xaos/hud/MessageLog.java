/*
 * Keeps a static message log for four HUD channels and draws it with OpenGL one page at a time.
 * Each channel owns two 512-slot arrays in channels: slot channel << 1 holds whole messages, and
 * slot (channel << 1) + 1 holds them wrapped to the panel width. Both arrays shift left so the
 * newest item sits at index 511. addMessage feeds both arrays, counts the wrapped lines and jumps
 * the view to the newest page. draw and handleClick read only the wrapped array with identical
 * page and row arithmetic, so a click hits the row that was drawn; reset or resetLog must build
 * the static arrays before any other call.
 */
package xaos.hud;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

import xaos.Towns;
import xaos.action.GameDataManager;
import game.Game;
import game.World;
import xaos.citizen.LivingEntity;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.TextUtil;

/**
 * Scrollable message log
 */
public final class MessageLog 
{
    /**
     * Eight MessageEntry[512] arrays, two per channel: raw messages at channel << 1, wrapped lines
     * at (channel << 1) + 1.
     */
    private static ArrayList channels;
    /**
     * Set when a channel gains a message; cleared by draw, getMessage and getColor.
     */
    private static boolean[] dirty;
    /**
     * Pages of wrapped lines per channel, at least 1 even when the channel is empty.
     */
    private static int[] pageCounts;
    /**
     * Page currently shown, from 1 (oldest lines) up to pageCounts (newest lines).
     */
    private static int[] scrollPages;
    /**
     * Wrapped lines held per channel, capped at 512, the array size.
     */
    private static int[] lineCounts;
    /**
     * Rows that fit in the panel; relayout keeps it at least 1 because recalcPages divides by it.
     */
    private static int linesPerPage = 10;
    
    public MessageLog(int width, int height)
    {
        // The font tileset goes into the shared Game.backgroundTexture, which draw binds; a zero
        // id means loading failed, so the error is logged and the game ends.
        Game.backgroundTexture = GlUtil.loadTexture(Towns.getString(Towns.settingsId, "TILESET_FONT_FILE"), 8448.0F);
        if (Game.backgroundTexture == 0)
        {
            GameDataManager.log(2, Strings.get("MessagesPanel.2"), getClass().toString());
            Game.exitGame();
        }
        
        // reset must come first because relayout reads pageCounts and lineCounts.
        reset();
        relayout();
    }
    
    /**
     * Reset the message log
     */
    public static void reset()
    {
        channels = new ArrayList(8);
        for (int i = 0; i < 8; i++)
        {
            channels.add(new MessageEntry[512]);
        }
        
        dirty = new boolean[4];
        pageCounts = new int[4];
        scrollPages = new int[4];
        lineCounts = new int[4];
        // Unlike resetLog, this also restores the default page height and leaves every channel
        // empty.
        linesPerPage = 10;
        
        for (int i = 0; i < 4; i++)
        {
            dirty[i] = false;
            pageCounts[i] = 1;
            scrollPages[i] = 1;
            lineCounts[i] = 0;
        }
    }

    /**
     * Recompute the lines per page from the panel size
     */
    public static void relayout()
    {
        if (pageCounts == null)
        {
            reset();
        }
                
        // Usable height is the panel height minus top and bottom borders; e.g. 200 px with 10 px
        // borders and 18 px lines gives 180 / 18 = 10. A panel shorter than one line gives 0 or
        // less, clamped to 1.
        if ((linesPerPage = (Layout.messagesPanelHeight - (2 * Layout.panelBorders[1].getHeight())) / TextUtil.lineHeight) <= 0)
        {
            linesPerPage = 1;
        }
        
        recalcPages();
    }

    private static void recalcPages()
    {
        for (int i = 0; i < pageCounts.length; i++)
        {
            // Integer division truncates toward zero, so an empty channel gives (-1 / 10) + 1 = 1
            // page, and 25 lines at 10 per page give 24 / 10 + 1 = 3.
            pageCounts[i] = ((lineCounts[i] - 1) / linesPerPage) + 1;
            // The scroll position snaps to the last page, so each recalculation shows the newest
            // lines.
            scrollPages[i] = pageCounts[i];
        }
    }
    
    public static void addMessage(int channel, String text)
    {
        addMessage(channel, text, null, null, -1);
    }
    
    public static void addMessage(int channel, String text, Color2 color)
    {
        addMessage(channel, text, color, null, -1);
    }
    
    public static void addMessage(int channel, String text, Color2 color, Position location)
    {
        addMessage(channel, text, color, location, -1);
    }
    
    /**
     * channel must be 0 to 3; it indexes the per-channel arrays and selects the raw array at
     * channel << 1.
     */
    public static void addMessage(int channel, String text, Color2 color, Position location, int targetId)
    {
        MessageEntry[] entries = (MessageEntry[]) channels.get(channel << 1);
        
        // Shifting drops the oldest message at index 0 and frees index 511; the array never grows.
        for (int i = 0; i < entries.length - 1; i++)
        {
            entries[i] = entries[i + 1];
        }

        if (color == null)
        {
            // A null color becomes a Color2 built from null, so every entry added here carries a
            // color object.
            color = new Color2(null);
        }
        
        entries[entries.length - 1] = new MessageEntry(text, color, location, targetId);
        channels.set((channel << 1), entries);
        
        // The same text is then split into display lines in the wrapped array.
        addWrapped(channel, text, color, location, targetId);
        
        dirty[channel] = true;
    }
    
    private static void addWrapped(int channel, String text, Color2 color, Position location, int targetId)
    {
        // Each wrapped piece counts as one line; the cap matches the slots that remain after
        // shifting.
        if (lineCounts[channel] < 512)
        {
            lineCounts[channel] = lineCounts[channel] + 1;
        }
        
        // Because this runs for every piece, adding text always snaps the view back to the newest
        // page.
        recalcPages();
        
        MessageEntry[] entries = (MessageEntry[]) channels.get((channel << 1) + 1);
        
        for (int i = 0; i < entries.length - 1; i++)
        {
            entries[i] = entries[i + 1];
        }
        
        if (color == null)
        {
            color = new Color2(null);
        }
        
        // fit is the number of leading characters that fit in the panel width less the left and
        // right borders.
        int fit = TextUtil.countFittingChars(text, Layout.messagesPanelWidth - (2 * Layout.panelBorders[3].getWidth()));
        
        // Longer text keeps its first fit characters here and recurses on the trimmed rest, so one
        // message fills consecutive slots in order; e.g. fit 40 on 90 characters gives pieces of
        // up to 40, 40 and the remainder.
        if (text.length() > fit)
        {
            entries[entries.length - 1] = new MessageEntry(text.substring(0, fit).trim(), color, location, targetId);
            channels.set((channel << 1) + 1, entries);
            
            addWrapped(channel, text.substring(fit).trim(), color, location, targetId);
        }
        else
        {
            entries[entries.length - 1] = new MessageEntry(text, color, location, targetId);
            channels.set((channel << 1) + 1, entries);
        }
    }
    
    /**
     * Draw the message log
     * 
     * @param channel the channel to draw
     * @param x the upper left x position of the message log
     * @param y the upper left y position of the message log
     */
    public static void draw(int mouseX, int mouseY, int channel, int x, int y)
    {
        // Drawing counts as reading the channel, so its new-message flag is cleared.
        dirty[channel] = false;
        
        GL11.glBindTexture(GL11.GL_TEXTURE_2D, Game.backgroundTexture);
        // Modulate lets each entry's color tint the font texture.
        GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
        GlUtil.begin(GL11.GL_QUADS);
        
        MessageEntry[] entries = (MessageEntry[]) channels.get((channel << 1) + 1);
        
        // offset counts back from the array end to the first row of the shown page. E.g. with 3
        // pages and 10 lines per page, page 3 gives offset 10 and start 502 (rows 502 to 511);
        // page 1 gives start 482.
        int offset = (pageCounts[channel] + 1 - scrollPages[channel]) * linesPerPage;
        int start;
        for (int j = (start = entries.length - offset); j < start + linesPerPage; j++) 
        {
            // Rows before index 0 or still empty are skipped but keep their place, so a partly
            // filled first page leaves blank rows above its lines.
            if (j >= 0 && entries.length > j && entries[j] != null)
            {
                // Rows are lineHeight apart and start half a line below y; handleClick must use
                // the same formula.
                int rowY = y + (j - start) * TextUtil.lineHeight + (TextUtil.lineHeight / 2);
                
                // Only entries with a location or target are clickable. They are highlighted while
                // the mouse is within the measured text width and the row height.
                if (entries[j].getLocation() == null && entries[j].getTargetId() == -1)
                {
                    GlUtil.drawText(entries[j].getText(), x, rowY, entries[j].getColor());
                }
                else
                {
                    if (mouseX >= x 
                            && mouseX < (x + entries[j].getWidth()) 
                            && mouseY >= rowY
                            && mouseY < (rowY + TextUtil.lineHeight))
                    {
                        GlUtil.drawHighlightedText(entries[j].getText(), x, rowY, entries[j].getColor(), Color2.HIGHLIGHT);
                    }
                    else
                    {
                        GlUtil.drawText(entries[j].getText(), x, rowY, entries[j].getColor());
                    }
                }
            }
        }
        
        GlUtil.end();
    }
    
    /**
     * index counts back from the newest raw message: 0 reads slot 511, 1 reads slot 510. An empty
     * slot gives null.
     */
    public static String getMessage(int channel, int index)
    {
        dirty[channel] = false;
        
        String message = null;
        MessageEntry[] entries = (MessageEntry[]) channels.get(channel << 1);
        
        if (entries == null || entries.length <= (511 - index) || entries[511 - index] == null)
        {
            return message;
        }
        else
        {
            return entries[511 - index].getText();
        }
    }
    
    /**
     * Uses the same indexing over the same raw array as getMessage.
     */
    public static Color2 getColor(int channel, int index)
    {
        dirty[channel] = false;
        
        Color2 color = null;
        MessageEntry[] entries = (MessageEntry[]) channels.get(channel << 1);
        
        if (entries == null || entries.length <= (511 - index) || entries[511 - index] == null)
        {
            return color;
        }
        else
        {
            return entries[511 - index].getColor();
        }
    }

    
   /**
    * These accessors return and replace the live structures. A replacement must keep the layout
    * that reset builds, because every method indexes it by channel << 1 and by channel number.
    */
   public static void setChannels(ArrayList newChannels)
   {
       channels = newChannels;
   }
   
   public static ArrayList getChannels()
   {
       return channels;
   }

   public static void setDirty(boolean[] newDirty)
   {
       dirty = newDirty;
   }
   
   public static boolean[] getDirty()
   {
       return dirty;
   }

   public static void setPageCounts(int[] newPageCounts)
   {
       pageCounts = newPageCounts;
   }
   
   public static int[] getPageCounts()
   {
       return pageCounts;
   }
   
   public static int getPageCountAt(int channel)
   {
       return pageCounts[channel];
   }

   public static void setScrollPages(int[] newScrollPages)
   {
       scrollPages = newScrollPages;
   }
   
   public static int[] getScrollPages()
   {
       return scrollPages;
   }
   
   public static int getScrollPagesAt(int channel)
   {
       return scrollPages[channel];
   }
   
   public static int[] getLineCounts()
   {
       return lineCounts;
   }

   public static void setLineCounts(int[] newLineCounts)
   {
       lineCounts = newLineCounts;
   }

    /**
     * The view cannot move before the first page, which holds the oldest lines.
     */
    public static void scrollUp(int channel)
    {
        if (scrollPages.length > channel && scrollPages[channel] > 1)
        {
            scrollPages[channel] = scrollPages[channel] - 1;
        }
    }
       
    /**
     * The view cannot move past pageCounts, the page holding the newest lines.
     */
    public static void scrollDown(int channel)
    {
        if (scrollPages.length > channel && pageCounts[channel] > scrollPages[channel])
        {
            scrollPages[channel] = scrollPages[channel] + 1;
        }
    }
    
    /**
     * Builds the same empty structure as reset but keeps linesPerPage. It then posts one fixed
     * line to channel 3, which marks that channel dirty and counts one line.
     */
    public static void resetLog()
    {
        channels = new ArrayList(8);
        for (int i = 0; i < 8; i++)
        {
            channels.add(new MessageEntry[512]);
        }
        
        dirty = new boolean[4];
        pageCounts = new int[4];
        scrollPages = new int[4];
        lineCounts = new int[4];

        for (int i = 0; i < 4; i++)
        {
            pageCounts[i] = 1;
            scrollPages[i] = 1;
        }

        addMessage(3, "Towns v8a");
    }
    
    /**
     * Walks the rows on screen with draw's arithmetic and returns true once the cursor moves to a
     * clicked entry. It returns false when no clickable entry is under the mouse or the entry has
     * nowhere to go.
     */
    public static boolean handleClick(int mouseX, int mouseY, int channel, int x, int y)
    {
        MessageEntry[] entries = (MessageEntry[]) channels.get((channel << 1) + 1);
        
        int offset = (pageCounts[channel] + 1 - scrollPages[channel]) * linesPerPage;
        int start;
        for (int j = (start = entries.length - offset); j < start + linesPerPage; j++) 
        {
            if (j >= 0 && entries.length > j && entries[j] != null)
            {
                int rowY = y + (j - start) * TextUtil.lineHeight + (TextUtil.lineHeight / 2);
                
                if (entries[j].getLocation() != null || entries[j].getTargetId() != -1)
                {
                    if (mouseX >= x 
                            && mouseX < (x + entries[j].getWidth()) 
                            && mouseY >= rowY
                            && mouseY < (rowY + TextUtil.lineHeight))
                    {
                        // A target id takes priority: the cursor follows the object's current
                        // position if the object exists and its x is not -1; otherwise it falls
                        // back to the stored location.
                        if (entries[j].getTargetId() != -1)
                        {
                            LivingEntity entity = null;
                            if ((entity = World.getObject(entries[j].getTargetId())) != null && entity.getPosition() != null
                                    && entity.getPosition().x != -1)
                            {
                                Game.getSession().moveCursor(entity.getPosition());
                                return true;
                            }
                            else if (entries[j].getLocation() != null)
                            {
                                Game.getSession().moveCursor(entries[j].getLocation());
                                return true;
                            }
                        }
                        else if (entries[j].getLocation() != null)
                        {
                            Game.getSession().moveCursor(entries[j].getLocation());
                            return true;
                        }
                    }
                }
            }
        }
        
        return false;
    }
}
