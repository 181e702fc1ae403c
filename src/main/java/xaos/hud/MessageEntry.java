/*
 * Holds one log line: its text, color, optional map location and target id, plus the pixel width
 * of the text. The width is measured once here and is 0 for null text. No setter exists, so
 * nothing changes after construction.
 */
package xaos.hud;

import java.io.Serializable;

import xaos.utils.Color2;
import xaos.utils.Position;
import xaos.utils.TextUtil;

public final class MessageEntry implements Serializable
{
    private String text;
    private Color2 color;
    private Position location;
    private int targetId;
    private int width;
    
    public MessageEntry(String text, Color2 color, Position location, int targetId)
    {
        this.text = text;
        if (text != null)
        {
            width = TextUtil.getTextWidth(text);
        }
        else
        {
            width = 0;
        }
        this.color = color;
        // A location whose x is -1 is stored by reference. Any other non-null location is rebuilt
        // through new Position rather than kept by reference.
        if (location != null && location.x != -1)
        {
            this.location = new Position(location);
        }
        else
        {
            this.location = location;
        }
        this.targetId = targetId;
    }
    
    public final String getText()
    {
        return text;
    }
    
    public final Color2 getColor()
    {
        return color;
    }
    
    public final Position getLocation()
    {
        return location;
    }
    
    public final int getTargetId()
    {
        return targetId;
    }

    public final int getWidth()
    {
        return width;
    }
}
