/*
 * Sizes and places a popup for a MenuItem. Setting the item runs layout, which takes the height
 * from the entry count and the width from the widest entry text. It splits overly tall menus into
 * columns and moves the box back onto the screen. draw hands this box to the item to paint.
 */
package xaos.ui.popup;

import xaos.hud.MapRenderer;
import xaos.utils.GlUtil;
import xaos.utils.TextUtil;

public final class Tooltip {
	
	private int posX;
	private int posY;
	private int width;
	private int height;
	private MenuItem panel;
	
	public final int getHeight() {
		return height;
	}
	
	public final MenuItem getPanel() {
		return panel;
	}
	
	public final void setPanel(MenuItem menuitem) {
		panel = menuitem;
		layout();
	}
	
	public final int getWidth() {
		return width;
	}
	
	public final int getX() {
		return posX;
	}
	
	public final int getY() {
		return posY;
	}
	
	public final void setX(int x) {
		posX = x;
	}
	
	public final void setY(int y) {
		posY = y;
	}

	public final void draw() {
		panel.draw(posX, posY, width, height, true);
	}
	
	/**
	 * Replaces the shown item with the one at mouseY, and setPanel reruns layout.
	 */
	public final void selectAt(int mouseX, int mouseY) {
		setPanel(panel.getItemAt(mouseY));
	}
	
	public final void layout() {
		int newHeight;
		if(panel != null) {
			newHeight = panel.getEntries().size() * TextUtil.charHeight + 2;
			// Too tall for the view: split the menu into columns
			if(newHeight >= MapRenderer.viewHeight) {
				// The column count is one more than the height divided by the view height less
				// four character heights; 60 entries at charHeight 16 give 962, and with a 600
				// view 1 + 962/536 gives 2 columns.
				panel = MenuItem.splitColumns(panel, 1 + newHeight / (MapRenderer.viewHeight - TextUtil.charHeight * 4));
				newHeight = panel.getEntries().size() * TextUtil.charHeight + 2;
			}
			
			// Starting at 1 means a menu whose entries have no text still gets a width of 3.
			int newWidth = 1;
			for(int i = 0; i < panel.getEntries().size(); i++) {
				if(((MenuItem) panel.getEntries().get(i)).getText() != null) {
					final int len = TextUtil.getTextWidth(((MenuItem) panel.getEntries().get(i)).getText());
					if(newWidth < len) {
						newWidth = len;
					}
				}
			}
			// Width adds 2 to the widest text, matching the +2 in the height; any overflow then
			// moves the box left or up just enough for its far edge to meet the screen edge.
			width = newWidth + 2;
			height = newHeight;
			// Keep the tooltip inside the screen
			if(posX + width > GlUtil.getScreenWidth())
				posX = GlUtil.getScreenWidth() - width;
			if(posY + height > GlUtil.getScreenHeight())
				posY = GlUtil.getScreenHeight() - height;
		}
	}
	
}
