/*
 * Lays out and draws the in-game HUD each frame, and routes its clicks and bound keys. relayout
 * derives every panel position from the screen size and the compact, sidebar and labels flags, and
 * render calls it again whenever the screen size changes. hitTest ranks the open trade window over
 * the popup, and both over the toolbar, right column and log; handleClick dispatches on that rank.
 * A toolbar entry either sends its command to SidePanel or opens a list built fresh from the
 * registries. The popup, the window and a pending rebind are static state shared with SidePanel
 * and KeyBindings, cleared by reset and dispose.
 */
package xaos.hud;

import java.awt.Point;
import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.GL11;

import game.Game;
import xaos.action.ActionItem;
import xaos.action.ActionStep;
import xaos.action.GameDataManager;
import xaos.building.BuildingInfo;
import xaos.building.Stats;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.data.CaravanData;
import xaos.data.ResourceCleaner;
import xaos.data.TemplateRegistry;
import xaos.map.Tile2;
import xaos.route.RouteType;
import xaos.route.Store;
import xaos.task.Task;
import xaos.ui.popup.MenuItem;
import xaos.ui.popup.Tooltip;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Strings;
import xaos.utils.TextUtil;

/**
 * The in-game HUD: the toolbar (left), the minimap and the side panel (right column), the message
 * log (bottom), the toolbar's popup list, the open trade window, the F2-F6 display flags and the
 * toolbar's key bindings. Game keeps one instance (Game.getToolbar()); the rest is static.
 */
public final class Layout {

	/** Edge-scroll margin (Game scrolls the map when the mouse is this close to an edge). */
	public static int sideWidth = 16;
	/** Top left corner and size of the message log panel. */
	public static int logX;
	public static int logY;
	public static int messagesPanelWidth;
	public static int messagesPanelHeight;
	/** Frame of the open window (the trade window). */
	public static Point origin = new Point(0, 0);
	public static int width;
	public static int height;

	/** The toolbar's open list, null = none (map clicks and the map tooltip wait while it is open). */
	public static Tooltip activePopup;
	/** The open window, null = none (the map keys wait while it is open). */
	public static TradeWindow current;
	/** Id of the toolbar entry waiting for a key (KeyBindings), null = none. */
	public static String rebindTarget;

	public static Tile2 panelTexture = new Tile2("ui_panel");
	public static Tile2 tooltipTexture = new Tile2("ui_tooltip");
	public static Tile2 slotTexture = new Tile2("ui_slot");
	public static Tile2 addTexture = new Tile2("ui_add");
	/** Top, bottom, left and right border of a panel. */
	public static Tile2[] panelBorders = { new Tile2("ui_border_top"), new Tile2("ui_border_bottom"),
			new Tile2("ui_border_left"), new Tile2("ui_border_right") };
	private static Tile2 buttonTexture = new Tile2("ui_button");

	/**
	 * compact shrinks the log from 8 lines to 3. It, sidebarShown and labelsShown all change panel
	 * sizes, so their setters call relayout; hudHidden only skips drawing and hit zones.
	 */
	private static boolean compact;
	private static boolean sidebarShown = true;
	private static boolean hudHidden;
	private static boolean labelsShown = true;

	/** Toolbar entries: id, task type (-1: none), command of a plain entry (null: opens a list). */
	private static final String[] TOOL_IDS = { "dig", "digbelow", "ladder", "cancel", "stockpile", "zone", "building",
			"item", "line", "action", "product", "road", "trade", "menu" };
	/**
	 * The three arrays are read at the same index, which is also the toolbar row from the top, so
	 * a click at y lands on entry y / buttonHeight. A non-null command makes the entry act at once
	 * instead of opening a list.
	 */
	private static final int[] TOOL_TYPES = { 4, 3, 7, 5, 50, 56, 25, 40, 45, 80, 82, 83, -1, -1 };
	private static final String[] TOOL_COMMANDS = { "ACTION", "ACTION", "ACTION", "ACTION", null, null, null, null,
			null, null, null, null, "TRADE", null };

	/** Key bindings of the toolbar entries: id -> {key code, shift 0/1}. */
	private static HashMap bindings = new HashMap();
	/** Bound keys held down at the last frame, so a held key acts once. */
	private static HashMap keysDown = new HashMap();

	/**
	 * Screen size at the last relayout; render compares it with the live size to catch a resize.
	 */
	private static int screenW;
	private static int screenH;
	private static int toolbarWidth;
	private static int buttonHeight;
	private static int sideX;
	private static int tabY;
	/**
	 * channel is the log tab shown, 0 to 3. captions is filled once by getCaption and kept from
	 * then on.
	 */
	private static int channel;
	private static String[] captions;

	public Layout() {
		// Laying out at once makes the zone tests valid before the first frame.
		relayout();
	}

	/**
	 * A game starts: the popup and the window close and the panels follow the screen size.
	 */
	public final void reset() {
		// Unlike dispose, this also recomputes the layout.
		activePopup = null;
		current = null;
		rebindTarget = null;
		relayout();
	}

	/**
	 * The game is left: the popup, the window and a waiting key binding are dropped.
	 */
	public static void dispose() {
		activePopup = null;
		current = null;
		rebindTarget = null;
	}

	// Places every panel for the current screen size and flags.
	private static void relayout() {
		screenW = GlUtil.getScreenWidth();
		screenH = GlUtil.getScreenHeight();
		// A button is one text line plus a margin above and below it.
		buttonHeight = TextUtil.lineHeight + 2 * TextUtil.margin;
		int widest = 0;
		for (int i = 0; i < TOOL_IDS.length; i++) {
			widest = Math.max(widest, TextUtil.getTextWidth(getCaption(TOOL_IDS[i])));
		}
		// With labels hidden the toolbar is two characters wide, matching the two-character
		// captions that render draws.
		toolbarWidth = (labelsShown ? widest : 2 * TextUtil.charWidth) + 2 * TextUtil.margin;
		SidePanel side = Game.getSidePanel();
		// Until a side panel exists, the right column is taken as the last 200 pixels.
		sideX = side != null ? side.getX() : screenW - 200;
		int lines = compact ? 3 : 8;
		// Example: 8 lines at a line height of 16 give 128 + 8 plus twice the bottom border
		// height.
		messagesPanelHeight = lines * TextUtil.lineHeight + TextUtil.lineHeight / 2 + 2 * panelBorders[1].getHeight();
		// The log ends where the right column begins, unless the sidebar is hidden.
		messagesPanelWidth = sidebarShown ? sideX : screenW;
		logX = 0;
		logY = screenH - messagesPanelHeight;
		// The log's tab strip sits one button height above the log.
		tabY = logY - buttonHeight;
		// The trade window is at most 920 by 600 with at least 40 px around it; on a 1024 x 768
		// screen it is 920 x 600 at (52, 84).
		width = Math.min(screenW - 80, 920);
		height = Math.min(screenH - 80, 600);
		origin = new Point((screenW - width) / 2, (screenH - height) / 2);
		MiniMap.setBounds(sideX, 0, screenW - sideX, side != null ? side.getY() : 200);
		MessageLog.relayout();
		// An open trade window is laid out again for the new size.
		if (current != null && Game.getSession() != null && Game.getSession().getSelectedCaravan() != null) {
			current.layout(Game.getSession().getSelectedCaravan());
		}
	}

	public static boolean isCompact() {
		return compact;
	}

	public static void setCompact(boolean value) {
		compact = value;
		relayout();
	}

	public static boolean isSidebarShown() {
		return sidebarShown;
	}

	public static void setSidebarShown(boolean value) {
		sidebarShown = value;
		relayout();
	}

	public static boolean isHudHidden() {
		return hudHidden;
	}

	public static void setHudHidden(boolean value) {
		hudHidden = value;
	}

	public static boolean isLabelsShown() {
		return labelsShown;
	}

	public static void setLabelsShown(boolean value) {
		labelsShown = value;
		relayout();
	}

	/** The grid flag is MapRenderer's (G toggles the same flag). */
	public static boolean isGridShown() {
		return MapRenderer.gridVisible;
	}

	public static void setGridShown(boolean value) {
		MapRenderer.gridVisible = value;
	}

	public static boolean inLeftZone(int x, int y) {
		// The toolbar zone ends below its last entry, so clicks further down reach the map.
		return !hudHidden && x < toolbarWidth && y < TOOL_IDS.length * buttonHeight;
	}

	public static boolean inRightZone(int x, int y) {
		return !hudHidden && sidebarShown && x >= sideX;
	}

	public static boolean inBottomZone(int x, int y) {
		// This zone also covers the tab strip above the log.
		return !hudHidden && y >= tabY && x < logX + messagesPanelWidth;
	}

	/**
	 * 0 when the point is on the map; otherwise 1 toolbar, 2 right column, 3 message log, 4 the
	 * popup is open (every click goes to it or closes it), 5 the window is open.
	 */
	public final int hitTest(int x, int y) {
		if (hudHidden) {
			return 0;
		}
		// The window outranks the popup, and both outrank the zones, so while either is open every
		// click goes to it wherever it lands.
		if (current != null) {
			return 5;
		}
		if (activePopup != null) {
			return 4;
		}
		if (inLeftZone(x, y)) {
			return 1;
		}
		if (inRightZone(x, y)) {
			return 2;
		}
		if (inBottomZone(x, y)) {
			return 3;
		}
		return 0;
	}

	/**
	 * button 0 = left, 1 = right (a right click closes the popup or the window).
	 */
	public final void handleClick(int x, int y, int button) {
		// Any click while a binding waits cancels the binding and does nothing else.
		if (rebindTarget != null) {
			rebindTarget = null;
			MessageLog.addMessage(3, Strings.get("Layout.31"), Color2.INFO);
			return;
		}
		int hit = hitTest(x, y);
		if (hit == 5) {
			if (button == 1) {
				current = null;
			} else {
				tradeClick(x, y);
			}
			return;
		}
		if (hit == 4) {
			Tooltip popup = activePopup;
			// Only a left click inside the popup selects an entry; any other click closes the
			// popup.
			if (button == 0 && x >= popup.getX() && x < popup.getX() + popup.getWidth() && y >= popup.getY()
					&& y < popup.getY() + popup.getHeight()) {
				popup.selectAt(x - popup.getX(), y - popup.getY());
				// The popup closes after a selection that left it without a panel, unless the
				// selection already put a different popup in place.
				if (popup.getPanel() == null && activePopup == popup) {
					activePopup = null;
				}
			} else {
				activePopup = null;
			}
			return;
		}
		// The zones react to the left button only.
		if (button != 0) {
			return;
		}
		if (hit == 1) {
			activate(y / buttonHeight);
		} else if (hit == 2) {
			// The minimap takes clicks above the side panel's top edge, in coordinates relative to
			// the column.
			if (y < Game.getSidePanel().getY() && MiniMap.isOnMap(x - sideX, y)) {
				MiniMap.centerOn(x - sideX, y);
			}
		} else if (hit == 3) {
			// Above logY lies the tab strip. The first four tab widths pick a channel, and the two
			// squares at its right end scroll: with a log 800 wide and buttons 24 high, up covers
			// 752 to 775 and down covers 776 to 799.
			if (y < logY) {
				int tab = (x - logX) / tabWidth();
				if (tab < 4) {
					channel = tab;
				} else if (x >= logX + messagesPanelWidth - 2 * buttonHeight && x < logX + messagesPanelWidth - buttonHeight) {
					MessageLog.scrollUp(channel);
				} else if (x >= logX + messagesPanelWidth - buttonHeight) {
					MessageLog.scrollDown(channel);
				}
			} else {
				// Clicks inside the log go to MessageLog with the selected channel and the text
				// origin inset by the border sizes.
				MessageLog.handleClick(x, y, channel, logX + panelBorders[3].getWidth(), logY + panelBorders[1].getHeight());
			}
		}
	}

	private static int tabWidth() {
		// All four tabs share the widest caption's width, so a tab index is a plain division.
		int w = 0;
		for (int i = 0; i < 4; i++) {
			w = Math.max(w, TextUtil.getTextWidth(Strings.get("Layout.2" + i)));
		}
		return w + 2 * TextUtil.margin;
	}

	/**
	 * Runs toolbar entry i: a plain entry sends its command, the others open their list as the
	 * popup beside the toolbar.
	 */
	private static void activate(int i) {
		if (i < 0 || i >= TOOL_IDS.length) {
			return;
		}
		if (TOOL_COMMANDS[i] != null) {
			SidePanel.show(TOOL_COMMANDS[i], TOOL_TYPES[i] >= 0 ? Integer.toString(TOOL_TYPES[i]) : null, null, null, null, 0);
			return;
		}
		MenuItem list = buildList(i);
		// An empty list is not opened; a message in log channel 3 reports it instead.
		if (list.getEntries().size() == 0) {
			MessageLog.addMessage(3, Strings.get("Layout.30") + getCaption(TOOL_IDS[i]), Color2.INFO);
			return;
		}
		Tooltip popup = new Tooltip();
		// The popup opens just right of the toolbar, level with the entry's button.
		popup.setX(toolbarWidth + 2);
		popup.setY(i * buttonHeight);
		popup.setPanel(list);
		activePopup = popup;
	}

	// The list of toolbar entry i, made from the registries each time it opens.
	private static MenuItem buildList(int i) {
		MenuItem list = new MenuItem();
		// Every entry of these lists carries the ACTION command, the toolbar entry's type as a
		// string and the chosen name.
		String type = Integer.toString(TOOL_TYPES[i]);
		String id = TOOL_IDS[i];
		if (id.equals("stockpile")) {
			ArrayList names = TemplateRegistry.getNames();
			for (int k = 0; k < names.size(); k++) {
				list.addItem(new MenuItem(2, ResourceCleaner.getGroupName((String) names.get(k)), null, "ACTION", type, (String) names.get(k)));
			}
		} else if (id.equals("zone")) {
			ArrayList types = Store.getTypes();
			for (int k = 0; k < types.size(); k++) {
				RouteType rt = (RouteType) types.get(k);
				list.addItem(new MenuItem(2, rt.toString(), null, "ACTION", type, rt.getName()));
			}
		} else if (id.equals("building")) {
			ArrayList ids = Stats.getIds();
			for (int k = 0; k < ids.size(); k++) {
				BuildingInfo info = Stats.getInfo((String) ids.get(k));
				list.addItem(new MenuItem(2, info.getName() != null ? info.getName() : info.getId(), null, "ACTION", type, info.getId()));
			}
		} else if (id.equals("item") || id.equals("line")) {
			// the items a workshop makes (what a placement order can be filled with)
			ArrayList ids = Stats.getIds();
			for (int k = 0; k < ids.size(); k++) {
				// Walks each building's craftable items, so an item appears once for every
				// building that lists it.
				ArrayList made = ItemLibrary.getCraftable((String) ids.get(k));
				for (int m = 0; m < made.size(); m++) {
					ItemDefinition def = (ItemDefinition) made.get(m);
					list.addItem(new MenuItem(2, def.getDescription() != null ? def.getDescription() : def.getName(), null, "ACTION", type, def.getName()));
				}
			}
		} else if (id.equals("action") || id.equals("product") || id.equals("road")) {
			// every custom action; for products and roads only those whose steps create an item
			ArrayList ids = GameDataManager.getActionIds();
			for (int k = 0; k < ids.size(); k++) {
				ActionItem ai = GameDataManager.getAction((String) ids.get(k));
				boolean creates = false;
				// A null step list counts as creating nothing.
				for (int m = 0; ai.getItems() != null && m < ai.getItems().size(); m++) {
					if (((ActionStep) ai.getItems().get(m)).getType() == 6) {
						creates = true;
					}
				}
				if (id.equals("action") || creates) {
					list.addItem(new MenuItem(2, ai.getLabel() != null ? ai.getLabel() : ai.getName(), null, "ACTION", type, ai.getName()));
				}
			}
		} else if (id.equals("menu")) {
			list.addItem(new MenuItem(2, Strings.get("Layout.14"), null, "SAVE", null));
			// The key submenu names list as its parent, which back() uses to step out to it.
			MenuItem keys = new MenuItem(1, Strings.get("Layout.15"), list, null, null);
			// Every entry except the last one, menu, can be rebound, and each row shows its
			// current key.
			for (int k = 0; k < TOOL_IDS.length - 1; k++) {
				keys.addItem(new MenuItem(2, getCaption(TOOL_IDS[k]) + " [" + getKeyName(TOOL_IDS[k]) + "]", null, "REBIND", TOOL_IDS[k]));
			}
			keys.addItem(new MenuItem(0, null, null, null, null));
			keys.addItem(new MenuItem(2, Strings.get("Layout.16"), list, "BACK", null));
			list.addItem(keys);
			list.addItem(new MenuItem(0, null, null, null, null));
			list.addItem(new MenuItem(2, Strings.get("Layout.17"), null, "QUIT", null, null, null, java.awt.Color.ORANGE));
		}
		return list;
	}

	/**
	 * The shown name of a toolbar entry: the task's own name where it has one, else Layout.i.
	 */
	public static String getCaption(String id) {
		// Captions are built on the first call and reused by every later call.
		if (captions == null) {
			captions = new String[TOOL_IDS.length];
			for (int i = 0; i < TOOL_IDS.length; i++) {
				if (TOOL_IDS[i].equals("digbelow")) {
					captions[i] = Strings.get("Task.2");
				} else if (TOOL_TYPES[i] >= 0 && TOOL_TYPES[i] != 45 && TOOL_TYPES[i] < 80) {
					captions[i] = new Task(TOOL_TYPES[i]).toString();
				} else {
					captions[i] = Strings.get("Layout." + i);
				}
			}
		}
		for (int i = 0; i < TOOL_IDS.length; i++) {
			if (TOOL_IDS[i].equals(id)) {
				return captions[i];
			}
		}
		// An unknown id comes back as its own caption.
		return id;
	}

	private static String getKeyName(String id) {
		int[] key = (int[]) bindings.get(id);
		if (key == null) {
			return "-";
		}
		// Example: the A key with shift set reads Shift+A; an unbound entry reads -.
		return (key[1] != 0 ? "Shift+" : "") + Keyboard.getKeyName(key[0]);
	}

	/**
	 * The key KeyBindings accepted (lastKey, lastShift) now runs the toolbar entry rebindTarget.
	 */
	public static void finishRebind() {
		if (rebindTarget == null) {
			return;
		}
		bindings.put(rebindTarget, new int[] { KeyBindings.lastKey, KeyBindings.lastShift ? 1 : 0 });
		// Marking the new key as already held stops pollKeys from running the entry off the same
		// press that bound it.
		keysDown.put(rebindTarget, Boolean.TRUE);
		MessageLog.addMessage(3, getCaption(rebindTarget) + Strings.get("Layout.32") + getKeyName(rebindTarget), Color2.INFO);
		rebindTarget = null;
	}

	/**
	 * Escape with nothing pending (SidePanel "BACK"): the popup steps back to its parent list or
	 * closes; else the window closes.
	 */
	static void back() {
		// A nested list steps back to its parent; a top-level list closes.
		if (activePopup != null) {
			MenuItem parent = activePopup.getPanel().getParent();
			if (parent == null) {
				activePopup = null;
			} else {
				activePopup.setPanel(parent);
			}
		} else if (current != null) {
			current = null;
		}
	}

	/**
	 * Opens the trade window of a caravan that waits in its zone (state 2).
	 */
	public static void showCaravan(CaravanData caravan) {
		// A null caravan or any other state is ignored.
		if (caravan == null || caravan.getState() != 2) {
			return;
		}
		TradeWindow window = new TradeWindow(caravan);
		// the constructor lays nothing out when the caravan's unit or definition is gone
		if (window.getConfirmPoint() != null) {
			activePopup = null;
			current = window;
		}
	}

	/**
	 * Sprites of the list's entries are drawn at most w x h.
	 */
	public static void fit(MenuItem list, int w, int h) {
		// Applies the box to every direct entry only, not to nested lists.
		for (int i = 0; i < list.getEntries().size(); i++) {
			((MenuItem) list.getEntries().get(i)).setBox(w, h);
		}
	}

	/**
	 * Draws the HUD (after the map) and runs the bound keys.
	 */
	public final void render() {
		// A resize is caught here, before anything is drawn.
		if (GlUtil.getScreenWidth() != screenW || GlUtil.getScreenHeight() != screenH) {
			relayout();
		}
		// The window closes on its own once no caravan is selected or the selected one leaves
		// state 2.
		if (current != null && (Game.getSession().getSelectedCaravan() == null || Game.getSession().getSelectedCaravan().getState() != 2)) {
			current = null;
		}
		// Polled before the hidden-HUD return, but pollKeys itself does nothing while the HUD is
		// hidden.
		pollKeys();
		if (hudHidden) {
			return;
		}
		int mx = Mouse.getX();
		int my = screenH - Mouse.getY() - 1;

		// toolbar
		for (int i = 0; i < TOOL_IDS.length; i++) {
			int y = i * buttonHeight;
			drawSprite(buttonTexture, 0, y, toolbarWidth, buttonHeight);
			String caption = getCaption(TOOL_IDS[i]);
			// Without labels each caption is cut to two characters to fit the narrow toolbar.
			if (!labelsShown && caption.length() > 2) {
				caption = caption.substring(0, 2);
			}
			// There is no hover highlight while a popup or the window takes the clicks.
			boolean over = mx < toolbarWidth && my >= y && my < y + buttonHeight && activePopup == null && current == null;
			drawText(caption, TextUtil.margin, y + TextUtil.margin, over ? Color2.HIGHLIGHT : Color2.TEXT);
		}

		// right column: minimap and side panel
		if (sidebarShown) {
			SidePanel side = Game.getSidePanel();
			drawSprite(panelTexture, sideX, 0, screenW - sideX, side.getY());
			MiniMap.render();
			side.draw();
		}

		// message log with its channel tabs and scroll buttons
		int tw = tabWidth();
		boolean[] unread = MessageLog.getDirty();
		for (int i = 0; i < 4; i++) {
			drawSprite(buttonTexture, logX + i * tw, tabY, tw, buttonHeight);
			drawText(Strings.get("Layout.2" + i), logX + i * tw + TextUtil.margin, tabY + TextUtil.margin,
					i == channel ? Color2.HIGHLIGHT : (unread[i] ? Color2.NOTICE : Color2.TEXT));
		}
		int right = logX + messagesPanelWidth;
		drawSprite(buttonTexture, right - 2 * buttonHeight, tabY, buttonHeight, buttonHeight);
		drawSprite(buttonTexture, right - buttonHeight, tabY, buttonHeight, buttonHeight);
		drawText("^", right - 2 * buttonHeight + TextUtil.margin, tabY + TextUtil.margin, Color2.TEXT);
		drawText("v", right - buttonHeight + TextUtil.margin, tabY + TextUtil.margin, Color2.TEXT);
		String page = MessageLog.getScrollPagesAt(channel) + "/" + MessageLog.getPageCountAt(channel);
		// The page indicator is right-aligned just left of the up button.
		drawText(page, right - 2 * buttonHeight - TextUtil.getTextWidth(page) - TextUtil.margin, tabY + TextUtil.margin, Color2.TEXT);
		drawPanel(logX, logY, messagesPanelWidth, messagesPanelHeight);
		MessageLog.draw(mx, my, channel, logX + panelBorders[3].getWidth(), logY + panelBorders[1].getHeight());

		// The popup and the window are drawn last, over every panel.
		if (activePopup != null) {
			activePopup.draw();
		}
		if (current != null) {
			drawTrade(mx, my);
		}
	}

	// Runs the toolbar entries whose bound key went down this frame.
	private static void pollKeys() {
		// Bound keys do nothing while a binding waits, the window is open, the HUD is hidden or
		// the game state is 2 or more.
		if (rebindTarget != null || Game.getState() >= 2 || current != null || hudHidden) {
			return;
		}
		boolean shift = Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT);
		for (int i = 0; i < TOOL_IDS.length; i++) {
			int[] key = (int[]) bindings.get(TOOL_IDS[i]);
			if (key == null) {
				continue;
			}
			// Shift must match exactly, so a binding without shift does not fire while shift is
			// held.
			boolean down = Keyboard.isKeyDown(key[0]) && shift == (key[1] != 0);
			boolean was = keysDown.get(TOOL_IDS[i]) != null;
			// Only the frame in which the key goes down runs the entry; keysDown holds it until
			// release.
			if (down && !was) {
				activate(i);
			}
			if (down) {
				keysDown.put(TOOL_IDS[i], Boolean.TRUE);
			} else {
				keysDown.remove(TOOL_IDS[i]);
			}
		}
	}

	// The trade window: frame, headers, the four columns with their scroll slots, and confirm.
	private static void drawTrade(int mx, int my) {
		TradeWindow w = current;
		CaravanData caravan = Game.getSession().getSelectedCaravan();
		drawSprite(panelTexture, origin.x, origin.y, width, height);
		drawSprite(TradeWindow.tradeCCoinsLabel, w.getLeftHeaderPoint());
		drawText(Integer.toString(caravan.getLoad()), w.getLeftHeaderPoint().x + TradeWindow.tradeCCoinsLabel.getWidth() + TextUtil.margin,
				w.getLeftHeaderPoint().y, Color2.ITEM);
		drawSprite(TradeWindow.tradeTCoinsLabel, w.getRightHeaderPoint());
		drawText(Integer.toString(Game.getSession().getGameSpeed()), w.getRightHeaderPoint().x + TradeWindow.tradeTCoinsLabel.getWidth()
				+ TextUtil.margin, w.getRightHeaderPoint().y, Color2.ITEM);
		drawSprite(TradeWindow.tradeCostLabel, w.getCostPoint());
		drawText(Integer.toString(w.getBalance()), w.getCostPoint().x + TradeWindow.tradeCostLabel.getWidth() + TextUtil.margin,
				w.getCostPoint().y, w.getBalance() > 0 ? Color2.WARNING : Color2.GOOD);
		drawSprite(TradeWindow.tradeBuyButton, w.getLeftBuyPoint());
		drawSprite(TradeWindow.tradeSellButton, w.getLeftSellPoint());

		// Columns draw in the order offer, caravan outbound, caravan inbound and receive, each
		// with its own rows, scroll offset and slots.
		drawColumn(w.getOfferList().getEntries(), w.getOfferRows(), w.getOfferScroll(), w.getOfferAddPoint(), w.getOfferActionPoint(), mx, my);
		drawColumn(caravan.getOutbound().getEntries(), w.getLeftRows(), w.getLeftScroll(), w.getLeftAddPoint(), w.getLeftActionPoint(), mx, my);
		drawColumn(caravan.getInbound().getEntries(), w.getThirdRows(), w.getThirdScroll(), w.getThirdAddPoint(), w.getThirdActionPoint(), mx, my);
		drawColumn(w.getReceiveList().getEntries(), w.getReceiveRows(), w.getReceiveScroll(), w.getReceiveAddPoint(), w.getReceiveActionPoint(), mx, my);

		drawSprite(w.isValid() ? TradeWindow.tradeConfirm : TradeWindow.tradeConfirmDisabled, w.getConfirmPoint());
	}

	private static void drawColumn(ArrayList entries, ArrayList rows, int scroll, Point up, Point down, int mx, int my) {
		drawSprite(slotTexture, up);
		drawText("^", up.x + slotTexture.getWidth() / 2 - TextUtil.charWidth / 2, up.y + slotTexture.getHeight() / 2 - TextUtil.lineHeight / 2, Color2.TEXT);
		int bw = TradeWindow.tradeButton.getWidth();
		int bh = TradeWindow.tradeButton.getHeight();
		// Rows show entries from scroll onward and stop when the entries run out: 5 rows, 7
		// entries and scroll 4 draw entries 4 to 6 in rows 0 to 2.
		for (int i = 0; i < rows.size() && scroll + i < entries.size(); i++) {
			Point p = (Point) rows.get(i);
			((MenuItem) entries.get(scroll + i)).drawRow(p.x, p.y, bw, bh, mx >= p.x && mx < p.x + bw && my >= p.y && my < p.y + bh);
		}
		drawSprite(addTexture, down);
		drawText("v", down.x + addTexture.getWidth() / 2 - TextUtil.charWidth / 2, down.y + addTexture.getHeight() / 2 - TextUtil.lineHeight / 2, Color2.TEXT);
	}

	// A left click in the trade window: a row moves one unit across, a slot scrolls, confirm trades.
	private static void tradeClick(int x, int y) {
		TradeWindow w = current;
		int row;
		// Tests run in order and the first hit wins; a row index becomes a list index by adding
		// that column's scroll.
		if ((row = rowAt(w.getOfferRows(), x, y)) != -1) {
			w.moveOfferItemToLeft(w.getOfferScroll() + row);
		} else if ((row = rowAt(w.getLeftRows(), x, y)) != -1) {
			w.moveLeftItemToOffer(w.getLeftScroll() + row);
		} else if ((row = rowAt(w.getThirdRows(), x, y)) != -1) {
			w.moveThirdItemToReceive(w.getThirdScroll() + row);
		} else if ((row = rowAt(w.getReceiveRows(), x, y)) != -1) {
			w.moveReceiveItemToThird(w.getReceiveScroll() + row);
		} else if (on(slotTexture, w.getOfferAddPoint(), x, y)) {
			w.scrollOfferUp();
		} else if (on(addTexture, w.getOfferActionPoint(), x, y)) {
			w.scrollOfferDown();
		} else if (on(slotTexture, w.getLeftAddPoint(), x, y)) {
			w.scrollLeftUp();
		} else if (on(addTexture, w.getLeftActionPoint(), x, y)) {
			w.scrollLeftDown();
		} else if (on(slotTexture, w.getThirdAddPoint(), x, y)) {
			w.scrollThirdUp();
		} else if (on(addTexture, w.getThirdActionPoint(), x, y)) {
			w.scrollThirdDown();
		} else if (on(slotTexture, w.getReceiveAddPoint(), x, y)) {
			w.scrollReceiveUp();
		} else if (on(addTexture, w.getReceiveActionPoint(), x, y)) {
			w.scrollReceiveDown();
		} else if (w.isValid() && masked(TradeWindow.tradeConfirmMask, TradeWindow.tradeConfirm, w.getConfirmPoint(), x, y)) {
			Game.getSession().getSelectedCaravan().beginJourney();
			current = null;
		}
	}

	private static int rowAt(ArrayList rows, int x, int y) {
		for (int i = 0; i < rows.size(); i++) {
			// Rows are hit-tested against the button mask, not just its rectangle.
			if (masked(TradeWindow.tradeButtonMask, TradeWindow.tradeButton, (Point) rows.get(i), x, y)) {
				return i;
			}
		}
		return -1;
	}

	private static boolean on(Tile2 sprite, Point p, int x, int y) {
		return x >= p.x && x < p.x + sprite.getWidth() && y >= p.y && y < p.y + sprite.getHeight();
	}

	private static boolean masked(boolean[][] mask, Tile2 sprite, Point p, int x, int y) {
		// on() is tested first, so the mask, indexed [x][y], is only read inside the sprite's
		// bounds.
		return on(sprite, p, x, y) && mask[x - p.x][y - p.y];
	}

	// A panel: the background, then the four borders over its edges.
	private static void drawPanel(int x, int y, int w, int h) {
		// The background comes first so the four borders draw over its edges.
		drawSprite(panelTexture, x, y, w, h);
		drawSprite(panelBorders[0], x, y, w, panelBorders[0].getHeight());
		drawSprite(panelBorders[1], x, y + h - panelBorders[1].getHeight(), w, panelBorders[1].getHeight());
		drawSprite(panelBorders[2], x, y, panelBorders[2].getWidth(), h);
		drawSprite(panelBorders[3], x + w - panelBorders[3].getWidth(), y, panelBorders[3].getWidth(), h);
	}

	private static void drawSprite(Tile2 sprite, Point p) {
		drawSprite(sprite, p.x, p.y, sprite.getWidth(), sprite.getHeight());
	}

	private static void drawSprite(Tile2 sprite, int x, int y, int w, int h) {
		// The colour is reset to white so an earlier text colour does not tint the sprite under
		// modulate.
		GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, sprite.getTextureId());
		GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GlUtil.begin(GL11.GL_QUADS);
		GlUtil.drawQuad(x, y, x + w, y + h, sprite.getU1(), sprite.getV1(), sprite.getU2(), sprite.getV2());
		GlUtil.end();
	}

	private static void drawText(String text, int x, int y, Color2 color) {
		// Text is drawn with Game.backgroundTexture bound, as GameView does.
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Game.backgroundTexture);
		GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GlUtil.begin(GL11.GL_QUADS);
		GlUtil.drawText(text, x, y, color);
		GlUtil.end();
	}
}
