/*
 * Models a tree of menu nodes: submenus hold entries, and each node points back to its parent so
 * BACK and paging can climb the tree. getItemAt turns a click height into the next menu or
 * dispatches a command, draw paints the entries as text rows, drawRow paints one trade-window
 * tile, and splitColumns pages a long list. Trade rows carry extra state (item key, mode, box,
 * location) and load their sprite on demand into a transient field, which dispose clears
 * recursively.
 */
package xaos.ui.popup;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import game.Game;
import xaos.hud.Layout;
import xaos.hud.SidePanel;
import xaos.hud.TradeWindow;
import xaos.map.Tile2;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.TextUtil;

/**
 * One node of a menu, and one row of a list. Kind 0 is a label (or a blank separator), kind 1 a
 * submenu that holds its entries, kind 2 a command sent to SidePanel.show with its three
 * parameters. The trade window uses rows of kind 2 with a key (p1), a label (p2, "xN") and an
 * Arc (p3: price, count, item id).
 */
public class MenuItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private int kind;
	private String text;
	private MenuItem parent;
	private String command;
	private String p1;
	private String p2;
	private Arc p3;
	private Color color;
	private ArrayList entries = new ArrayList();

	/** Definition key of the item a trade row stands for. */
	private String itemKey;
	/** 1 = a stock row of the trade window (goods on hand; dimmed once none are left), 0 = other. */
	private int mode;
	private Arc location;
	/** Largest size a trade row's sprite is drawn at (Layout.fit), 0 = its own size. */
	private int boxWidth;
	private int boxHeight;
	/** The sprite of itemKey, loaded when first drawn. */
	private transient Tile2 sprite;

	public MenuItem() {
		this(1, null, null, null, null, null, null, null);
	}

	public MenuItem(int kind, String text, MenuItem parent, String command, String p1) {
		this(kind, text, parent, command, p1, null, null, null);
	}

	public MenuItem(int kind, String text, MenuItem parent, String command, String p1, String p2) {
		this(kind, text, parent, command, p1, p2, null, null);
	}

	public MenuItem(int kind, String text, MenuItem parent, String command, String p1, String p2, Arc p3) {
		this(kind, text, parent, command, p1, p2, p3, null);
	}

	public MenuItem(int kind, String text, MenuItem parent, String command, String p1, String p2, Arc p3, Color color) {
		this.kind = kind;
		this.text = text;
		this.parent = parent;
		this.command = command;
		this.p1 = p1;
		this.p2 = p2;
		this.p3 = p3;
		this.color = color;
	}

	public final ArrayList getEntries() {
		return entries;
	}

	public final void addItem(MenuItem item) {
		entries.add(item);
	}

	public final MenuItem getParent() {
		return parent;
	}

	public final String getText() {
		return text;
	}

	/**
	 * Picks the row at y (relative to the menu's top) and returns the menu to show next: a
	 * submenu opens, BACK returns its parent, a label keeps this menu. CLOSECONTEXT closes the
	 * dialog; any other command closes it and goes to SidePanel.show (both return null).
	 */
	public final MenuItem getItemAt(int y) {
		// Rows start one pixel below the top: with charHeight 10, y 1 to 10 is row 0 and y 11 is
		// row 1.
		int row = (y - 1) / TextUtil.charHeight;
		// Clicks on the top border or below the last row keep the current menu.
		if (y < 1 || row >= entries.size()) {
			return this;
		}
		MenuItem item = (MenuItem) entries.get(row);
		if (item.kind == 1) {
			return item;
		}
		// Labels, separators and command rows without a command do nothing.
		if (item.kind != 2 || item.command == null) {
			return this;
		}
		if (item.command.equals("BACK")) {
			// A BACK row without a parent keeps this menu.
			return item.parent != null ? item.parent : this;
		}
		// The dialog closes first, so a command that starts a map action keeps its pending state.
		if (Game.getState() == 2) {
			Game.clearDialog();
		}
		if (!item.command.equals("CLOSECONTEXT")) {
			// The command and its three parameters pass on unchanged; the trailing null and 0 are
			// fixed here.
			SidePanel.show(item.command, item.p1, item.p2, item.p3, null, 0);
		}
		return null;
	}

	/**
	 * Draws the entries as text rows over the tooltip background, one row per charHeight. With
	 * hover set, the command or submenu row under the mouse is drawn highlighted.
	 */
	public final void draw(int x, int y, int w, int h, boolean hover) {
		int hovered = -1;
		if (hover) {
			int mx = Mouse.getX();
			// LWJGL counts mouse y up from the bottom edge, so it is flipped to the top-down
			// coordinates the menu uses.
			int my = GlUtil.getScreenHeight() - Mouse.getY() - 1;
			if (mx >= x && mx < x + w && my > y && my < y + h) {
				// Same row formula as getItemAt, so the highlighted row is the one a click would
				// pick. With y 100 and charHeight 10, a mouse at 115 is row 1.
				hovered = (my - y - 1) / TextUtil.charHeight;
			}
		}
		GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Layout.tooltipTexture.getTextureId());
		GlUtil.begin(GL11.GL_QUADS);
		GlUtil.drawQuad(x, y, x + w, y + h, Layout.tooltipTexture.getU1(), Layout.tooltipTexture.getV1(),
				Layout.tooltipTexture.getU2(), Layout.tooltipTexture.getV2());
		GlUtil.end();

		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Game.backgroundTexture);
		GlUtil.begin(GL11.GL_QUADS);
		for (int i = 0; i < entries.size(); i++) {
			MenuItem item = (MenuItem) entries.get(i);
			// Text-less rows, such as separators, still take up their row but draw nothing.
			if (item.text == null) {
				continue;
			}
			Color2 c;
			// Labels never highlight, submenu titles use the header colour, and other rows use
			// their own colour.
			if (i == hovered && item.kind != 0) {
				c = Color2.HIGHLIGHT;
			} else if (item.kind == 1) {
				c = Color2.HEADER;
			} else {
				c = new Color2(item.color);
			}
			GlUtil.drawText(item.text, x + 1, y + 1 + i * TextUtil.charHeight, c);
		}
		GlUtil.end();
	}

	/**
	 * Draws a trade row at x,y (w,h = the trade button's size): the button, the item's sprite on
	 * it, the unit price (arc x) in its upper left corner and the label ("xN") in its lower left
	 * corner; with hover set, the row's text above it.
	 */
	public final void drawRow(int x, int y, int w, int h, boolean hover) {
		Tile2 button = TradeWindow.tradeButton;
		// Stock rows whose count (arc y) is 0 or less are drawn at half brightness; other rows,
		// and rows without an arc, are unshaded.
		float shade = (mode == 1 && p3 != null && p3.y <= 0) ? 0.5F : 1.0F;
		GL11.glColor4f(shade, shade, shade, 1.0F);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, button.getTextureId());
		GlUtil.begin(GL11.GL_QUADS);
		GlUtil.drawQuad(x, y, x + w, y + h, button.getU1(), button.getV1(), button.getU2(), button.getV2());
		GlUtil.end();
		if (sprite == null && itemKey != null) {
			sprite = new Tile2(itemKey);
		}
		if (sprite != null) {
			int sw = sprite.getWidth();
			int sh = sprite.getHeight();
			// scaled down to the box, keeping its proportions
			if (boxWidth > 0 && boxHeight > 0 && (sw > boxWidth || sh > boxHeight)) {
				// One factor for both sides keeps the shape: a 64x32 sprite in a 32x32 box scales
				// by 0.5 to 32x16.
				float scale = Math.min((float) boxWidth / sw, (float) boxHeight / sh);
				sw = (int) (sw * scale);
				sh = (int) (sh * scale);
			}
			// Centred on the button; integer halving can shift it by a pixel.
			int sx = x + w / 2 - sw / 2;
			int sy = y + h / 2 - sh / 2;
			GL11.glBindTexture(GL11.GL_TEXTURE_2D, sprite.getTextureId());
			GlUtil.begin(GL11.GL_QUADS);
			GlUtil.drawQuad(sx, sy, sx + sw, sy + sh, sprite.getU1(), sprite.getV1(), sprite.getU2(), sprite.getV2());
			GlUtil.end();
		}
		// Reset so the shade applied to the button does not tint the text.
		GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Game.backgroundTexture);
		GlUtil.begin(GL11.GL_QUADS);
		if (p3 != null) {
			GlUtil.drawText(Integer.toString(p3.x), x + TextUtil.margin, y + TextUtil.margin, Color2.ITEM);
		}
		if (p2 != null) {
			GlUtil.drawText(p2, x + TextUtil.margin, y + h - TextUtil.lineHeight - TextUtil.margin, Color2.TEXT);
		}
		if (hover && text != null) {
			GlUtil.drawText(text, x, y - TextUtil.lineHeight, Color2.HIGHLIGHT);
		}
		GlUtil.end();
	}

	/**
	 * Splits a menu too tall for the view into about parts pages. Each page but the last ends in a
	 * submenu entry "..." that opens the next page; the next page's parent is the page before it,
	 * so Escape steps back. (Tooltip picks rows by y only, so the parts are pages, not columns.)
	 */
	public static MenuItem splitColumns(MenuItem menu, int parts) {
		int size = menu.entries.size();
		// A parts value below 1 becomes 1, which, with the +1 in rows, always returns the menu
		// unsplit.
		int pages = parts < 1 ? 1 : parts;
		// each page but the last holds rows - 1 entries and the "..." entry
		int rows = (size + pages - 1) / pages + 1;
		// Menus small enough for one page, including empty ones, come back unchanged.
		if (rows >= size || rows < 2) {
			return menu;
		}
		// The first page copies the original node's fields. The original keeps its full entry
		// list, and the entries themselves are shared between it and the pages.
		MenuItem page = new MenuItem(menu.kind, menu.text, menu.parent, menu.command, menu.p1, menu.p2, menu.p3,
				menu.color);
		MenuItem first = page;
		for (int i = 0; i < size; i++) {
			// A page gets "..." only while more than one entry remains, so a lone last entry fills
			// that slot instead of opening a page for one row.
			if (page.entries.size() == rows - 1 && size - i > 1) {
				MenuItem next = new MenuItem(1, "...", page, null, null);
				page.entries.add(next);
				page = next;
			}
			page.entries.add(menu.entries.get(i));
		}
		return first;
	}

	public final Arc getArc() {
		return p3;
	}

	public final void setArc(Arc arc) {
		p3 = arc;
	}

	public final String getKey() {
		return p1;
	}

	public final void setLabel(String label) {
		p2 = label;
	}

	public final void setItemKey(String key) {
		itemKey = key;
		// Dropping the sprite makes drawRow load the new key's sprite on the next draw.
		sprite = null;
	}

	public final String getTypeId() {
		return itemKey;
	}

	public final void setBox(int w, int h) {
		boxWidth = w;
		boxHeight = h;
	}

	public final void setMode(int mode) {
		this.mode = mode;
	}

	public final Arc getLocation() {
		return location;
	}

	public final void setLocation(Arc location) {
		this.location = location;
	}

	/**
	 * Drops the loaded sprites of this node and its entries; they are loaded again when drawn
	 * (after a saved game is read back).
	 */
	public final void dispose() {
		sprite = null;
		for (int i = 0; i < entries.size(); i++) {
			((MenuItem) entries.get(i)).dispose();
		}
	}
}
