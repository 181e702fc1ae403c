package xaos.stockpile;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

import xaos.data.ResourceCleaner;
import xaos.data.TemplateRegistry;
import game.Game;
import game.World;
import xaos.map.Tile;
import xaos.tiles.animated.AnimatedTile;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.hud.MiniMap;
import xaos.ui.popup.MenuItem;
import xaos.utils.Position;
import xaos.utils.Strings;

/**
 * The stockpile logic.
 */
public final class Stockpile implements Serializable {

    /**
     * The constructor increments before assigning, so the first stockpile of a run gets id 1.
     */
    private static int nextId = 0;

    private int id;
    /**
     * Item names are keys and their values are the per-item enable flags; the template name is
     * also kept here.
     */
    private ResourceCleaner settings; // enable/disable flags
    private ArrayList items; // list of items
    /**
     * Counts positions whose tile already has something placed; setCursor keeps it at or below
     * items.size().
     */
    private int cursor; // number of filled items

    /**
     * Constructs new empty stockpile based on a template.
     * @param templateName the template name
     */
    public Stockpile(String templateName) {
        nextId++;
        this.id = nextId;
        this.settings = TemplateRegistry.copyTemplate(templateName);
        this.setItems(new ArrayList());
    }

    /**
     * Returns the stockpile id.
     */
    public final int getId() {
        return this.id;
    }

    /**
     * Returns the stockpile settings.
     */
    public final ResourceCleaner getSettings() {
        return this.settings;
    }

    /**
     * Returns the stockpile items.
     */
    public final ArrayList getItems() {
        return this.items;
    }

    /**
     * Sets new items list.
     */
    private void setItems(ArrayList items) {
        // Assigned before counting, because setCursor clamps against this.items and would
        // otherwise clamp to the old list.
        this.items = items;

        if (items != null && items.size() > 0) {
            // Only the level of the first position is marked dirty here.
            MiniMap.markDirty(((Position)items.get(0)).z);
        }

        for (int i = 0; i < items.size(); i++) {
            if (World.getTile((Position)items.get(i)).getPlaced() != null) {
                // count the items that are already filled
                this.setCursor(this.cursor + 1);
            }
        }
    }

    /**
     * Adds single item to the stockpile.
     * @param location the item position
     */
    public final void addItem(Position location) {
        this.items.add(location);
        MiniMap.markDirty(location.z);

        // A tile that already holds something counts as filled at once, so the cursor moves with
        // the list.
        if (World.getTile(location).getPlaced() != null) {
            // count the item if it is already filled
            this.setCursor(this.cursor + 1);
        }
    }

    /**
     * Sets cursor position.
     * @param value the cursor position (number of filled items)
     */
    public final void setCursor(int value) {
        this.cursor = value;

        // Only the upper bound is enforced, e.g. 4 items and value 6 store 4; lower values are
        // stored as given.
        if (this.cursor > this.items.size()) {
            this.cursor = this.items.size();
        }
    }

    /**
     * Returns cursor position.
     */
    public final int getCursor() {
        return this.cursor;
    }

    /**
     * Is cursor at end (all items stacked)?
     */
    public final boolean isAtEnd() {
        // An empty stockpile is at the end and at the start at the same time (0 >= 0 and 0 == 0).
        if (this.cursor >= this.items.size()) {
            return true;
        }
        return false;
    }

    /**
     * Is cursor at start (no item stacked)?
     */
    public final boolean isAtStart() {
        if (this.cursor == 0) {
            return true;
        }
        return false;
    }

    /**
     * Has setting?
     * @param name the item name
     */
    public final boolean hasSetting(String name) {
        return this.settings.isEnabled(name);
    }

    /**
     * Deletes stockpile.
     * @param id the id of stockpile to be deleted
     */
    public static void deleteStockpile(int id) {
        ArrayList stockpiles = Game.getSession().getStockpiles();

        for (int i = 0; i < stockpiles.size(); i++) {
            Stockpile sp = (Stockpile)stockpiles.get(i);

            if (sp.id == id) {
                // drop items' demand
                for (int k = 0; k < sp.items.size(); k++) {
                    // A tile's demand holds the owning stockpile id, and removeItem and buildMenu
                    // skip tiles without demand, so this releases each tile.
                    World.getTile((Position)sp.items.get(k)).setStockpileId(0);
                    MiniMap.markDirty(((Position)sp.items.get(k)).z);
                }

                // Removing inside the loop is followed by break, so the index shift never skips an
                // element.
                stockpiles.remove(i);
                break;
            }
        }
    }

    /**
     * Applies template to the existing stockpile.
     * @param stockpileId the stockpile id
     * @param group optional - specific group to be applied
     */
    public static void applyStockpile(int stockpileId, String group) {
        // A null or empty group means the whole stockpile; anything else is matched against each
        // item's image path.
        if (group == null || group.length() == 0) {
            // apply default template
            ArrayList stockpiles = Game.getSession().getStockpiles();

            for (int i = 0; i < stockpiles.size(); i++) {
                Stockpile stockpile = (Stockpile)stockpiles.get(i);

                if (stockpile.id == stockpileId) {
                    // clear stockpile settings
                    stockpile.settings.clear();

                    // apply default template
                    ResourceCleaner settings = TemplateRegistry.copyTemplate(stockpile.settings.getName());

                    // Keys and values are parallel lists, so index k pairs a name with its
                    // template value.
                    for (int k = 0; k < settings.getKeys().size(); k++) {
                        // Runs after clear(), and the template name used above is read from the
                        // cleared settings, so the name must survive clear().
                        stockpile.settings.put((String)settings.getKeys().get(k), (String)settings.getValues().get(k));
                    }

                    break;
                }
            }
        }
        else {
            // apply to one group
            ArrayList stockpiles = Game.getSession().getStockpiles();

            for (int i = 0; i < stockpiles.size(); i++) {
                Stockpile stockpile = (Stockpile)stockpiles.get(i);

                if (stockpile.id == stockpileId) {
                    // apply default template
                    ResourceCleaner settings = TemplateRegistry.copyTemplate(stockpile.settings.getName());

                    for (int k = 0; k < settings.getKeys().size(); k++) {
                        ItemDefinition elem = ItemLibrary.getDefinition((String)settings.getKeys().get(k));

                        // The group is compared with the item's image path for an exact match.
                        if (elem.getImagePath() != null && elem.getImagePath().equals(group)) {
                            // Only items that are currently disabled get the template value;
                            // enabled items keep theirs.
                            if (!stockpile.settings.isEnabled(elem.getName())) {
                                // apply item settings
                                stockpile.settings.put((String)settings.getKeys().get(k), (String)settings.getValues().get(k));
                            }
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Clears all settings of the existing stockpile.
     * @param stockpileId the stockpile id
     * @param group optional - specific group to be clean
     */
    public static void clearStockpile(int stockpileId, String group) {
        if (group == null || group.length() == 0) {
            // clear all settings
            ArrayList stockpiles = Game.getSession().getStockpiles();

            for (int i = 0; i < stockpiles.size(); i++) {
                Stockpile stockpile = (Stockpile)stockpiles.get(i);

                if (stockpile.id == stockpileId) {
                    // clear stockpile settings
                    stockpile.settings.clear();
                    break;
                }
            }
        }
        else {
            // clear one group
            ArrayList stockpiles = Game.getSession().getStockpiles();

            for (int i = 0; i < stockpiles.size(); i++) {
                Stockpile stockpile = (Stockpile)stockpiles.get(i);

                if (stockpile.id == stockpileId) {
                    // items of the default template
                    ResourceCleaner settings = TemplateRegistry.copyTemplate(stockpile.settings.getName());

                    // Only items named in the template are removed; other entries in the settings
                    // stay.
                    for (int k = 0; k < settings.getKeys().size(); k++) {
                        ItemDefinition elem = ItemLibrary.getDefinition((String)settings.getKeys().get(k));

                        if (elem.getImagePath() != null && elem.getImagePath().equals(group)) {
                            stockpile.settings.remove(elem.getName());
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Resets stockpile settings.
     */
    public final void resetSettings() {
        this.settings.clear();
    }

    /**
     * Removes item from stockpile.
     * @param location item position
     */
    public static void removeItem(Position location) {
        Tile tile = World.getTile(location);
        // A tile without demand belongs to no stockpile, so nothing changes and the minimap is not
        // marked.
        if (!tile.hasStockpile()) {
            return;
        }
        // Demand equals the id of the stockpile that owns the tile.
        int id = tile.getStockpileId();
        Stockpile stockpile = null;

        ArrayList stockpiles = Game.getSession().getStockpiles();

        for (int i = 0; i < stockpiles.size(); i++) {
            Stockpile sp = (Stockpile)stockpiles.get(i);

            if (sp.id == id) {
                stockpile = sp;
                break;
            }
        }

        if (stockpile != null) {
            // Removes the first entry equal to the location.
            stockpile.items.remove(location);

            tile.setStockpileId(0);

            // Only a non-empty tile was counted as filled, so only then does the cursor step back.
            if (!tile.isEmptyTile()) {
                // move stockpile cursor one step backward
                stockpile.setCursor(stockpile.cursor - 1);
            }

            // Demand is already reset, so deleting the now empty stockpile only drops it from the
            // session list.
            if (stockpile.items.size() == 0) {
                deleteStockpile(id);
            }
        }

        MiniMap.markDirty(location.z);
    }

    /**
     * Removes the item at the given coordinates from its stockpile.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param level the level
     */
    public static void addItemAt(short x, short y, short level) {
        removeItem(new Position(x, y, level));
    }

    /**
     * Stockpile can be created at the given location based on various conditions.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param level the level
     */
    public static boolean canStockpileAt(int x, int y, int level) {
        // position's validity
        if (x < 0 || x >= 200 || y < 0 || y >= 200 || level < 0 || level >= World.levelCount) return false;
        Tile tile = World.getTile(x, y, level);

        // must be marked and explored, another stockpile/order not possible
        boolean cond = false;
        // All five conditions must hold: marked, explored, no distance, zone not blocked and not
        // already claimed by a stockpile.
        if (tile.isMarked() && tile.isExplored() && !tile.hasZone() && !tile.getTerrain().isOpen() && !tile.hasStockpile()) {
            cond = true;
        }
        if (!cond) {
            // those tiles which doesn't meet the conditions refuse stockpile
            return false;
        }
        // can't stockpile over order position
        if (tile.hasOrderPos()) return false;

        // check the placed building, if any
        if (!tile.isEmptyTile()) {
            AnimatedTile placed = tile.getPlaced();
            if (placed != null && placed instanceof Building) {
                // a locked building or one without a group refuses stockpile
                if (((Building)placed).isLocked()) return false;
                ItemDefinition item = ItemLibrary.getDefinition(placed.getTypeId());
                // A building whose item is unknown or has no group (image path) refuses a
                // stockpile.
                if (item == null || item.getImagePath() == null) return false;
            }
        }

        // any structure above
        if (tile.isVisible()) {
            // if area above is from the last level, don't allow stockpile
            if (level >= World.levelCount - 1) return false;
            // get structure on the level above
            Building structure = World.getTile(x, y, level + 1).getStructure();
            // A visible tile needs a structure on the level above, and it must be destroyable.
            if (structure == null) return false;
            // if item is non-destroyable, don't allow stockpile
            if (!ItemLibrary.getDefinition(structure.getTypeId()).isDestroyable()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Finds stockpile by specified item position.
     * @param location the item position
     */
    public static Stockpile findByItem(Position location) {
        ArrayList stockpiles = Game.getSession().getStockpiles();

        for (int i = 0; i < stockpiles.size(); i++) {
            Stockpile sp = (Stockpile)stockpiles.get(i);

            ArrayList items = sp.items;
            // Matches by equals(); the first stockpile holding the position wins.
            if (items.contains(location)) {
                return (Stockpile)stockpiles.get(i);
            }
        }
        return null;
    }

    /**
     * Finds stockpile by specified item position coordinates.
     * @param x the x-coordinate
     * @param y the y-coordinate
     * @param level the level
     */
    public static Stockpile findAt(int x, int y, int level) {
        return findByItem(new Position(x, y, level));
    }

    /**
     * Updates static variable with next stockpile id.
     */
    public static void updateNextId() {
        ArrayList stockpiles = Game.getSession().getStockpiles();
        // Starting at -1 gives nextId 0 for an empty session; with ids 3 and 7 present nextId
        // becomes 8, and the constructor then hands out 9.
        int id = -1;

        for (int i = 0; i < stockpiles.size(); i++) {
            Stockpile sp = (Stockpile)stockpiles.get(i);

            if (sp.id > id) {
                id = sp.id;
            }
        }

        nextId = id + 1;
    }

    /**
     * Builds stockpile menu.
     * @param tile the tile under mouse pointer
     * @param parent the parent menu
     */
    public static void buildMenu(Tile tile, MenuItem parent) {
        if (!tile.hasStockpile()) {
            return;
        }

        Position location = tile.getPosition();
        // The owner is found by position, not by the tile's demand value.
        Stockpile stockpile = findByItem(location);

        if (stockpile == null) {
            return;
        }

        MenuItem menu = new MenuItem(1, Strings.get("Stockpile.6"), parent, null, null);

        // add enable/disable all
        menu.addItem(new MenuItem(2, Strings.get("Stockpile.4"), null,
            "STOCKPILEENABLEALL", Integer.toString(stockpile.id), null, null, Color.GREEN));
        menu.addItem(new MenuItem(2, Strings.get("Stockpile.5"), null,
            "STOCKPILEDISABLEALL", Integer.toString(stockpile.id), null, null, Color.ORANGE));
        menu.addItem(new MenuItem(0, null, null, null, null));

        ResourceCleaner settings = stockpile.settings;
        // Entries follow the template's order; enabled names that are not in the template are not
        // listed.
        ResourceCleaner def = TemplateRegistry.copyTemplate(stockpile.settings.getName());

        FlaggedNames noImage = new FlaggedNames();

        // items whose group contains a dot are grouped into submenus
        ArrayList type = new ArrayList();
        ArrayList group = new ArrayList();

        for (int i = 0; i < def.getKeys().size(); i++) {
            String item = (String)def.getKeys().get(i);
            ItemDefinition elem = ItemLibrary.getDefinition(item);

            String defGroup = elem.getImagePath();
            // A dot in the group sends the item to a submenu for that group; otherwise, or without
            // a group, it goes straight into this menu.
            int dotIndex = defGroup == null ? -1 : defGroup.indexOf('.');
            if (dotIndex != -1) {
                // type and group are parallel lists: type holds the group string, group the
                // FlaggedNames at the same index.
                int index = type.indexOf(defGroup);
                if (index != -1) {
                    FlaggedNames fn = (FlaggedNames)group.get(index);
                    fn.addEntry((String)def.getKeys().get(i), settings.isEnabled((String)def.getKeys().get(i)));
                }
                else {
                    FlaggedNames fn = new FlaggedNames();
                    fn.addEntry((String)def.getKeys().get(i), settings.isEnabled((String)def.getKeys().get(i)));

                    type.add(defGroup);
                    group.add(fn);
                }
            }
            else {
                // other items go directly into the menu
                noImage.addEntry((String)def.getKeys().get(i), settings.isEnabled((String)def.getKeys().get(i)));
            }
        }

        // add submenu for each group
        for (int i = 0; i < type.size(); i++) {
            // Each group gets its own enable-all and disable-all entries carrying both the
            // stockpile id and the group string.
            MenuItem submenu = new MenuItem(1, ResourceCleaner.getGroupName((String)type.get(i)), menu, null, null);
            // add enable/disable all
            submenu.addItem(new MenuItem(2, Strings.get("Stockpile.4"), null,
                "STOCKPILEENABLEALL", Integer.toString(stockpile.id), (String)type.get(i), null, Color.GREEN));
            submenu.addItem(new MenuItem(2, Strings.get("Stockpile.5"), null,
                "STOCKPILEDISABLEALL", Integer.toString(stockpile.id), (String)type.get(i), null, Color.ORANGE));
            submenu.addItem(new MenuItem(0, null, null, null, null));

            ArrayList elem = ((FlaggedNames)group.get(i)).getNames();
            ArrayList flag = ((FlaggedNames)group.get(i)).getFlags();
            for (int k = 0; k < elem.size(); k++) {
                ItemDefinition def2 = ItemLibrary.getDefinition((String)elem.get(k));
                String displayName = def2.getDescription();
                // An enabled item offers disable (green); a disabled one offers enable (orange),
                // both keyed by the tile position.
                if ((Boolean)flag.get(k)) {
                    submenu.addItem(new MenuItem(2, Strings.get("Stockpile.1") + displayName, null,
                        "STOCKPILEDISABLEITEM", (String)elem.get(k), null, location.toArc(), Color.GREEN));
                }
                else {
                    submenu.addItem(new MenuItem(2, Strings.get("Stockpile.2") + displayName, null,
                        "STOCKPILEENABLEITEM", (String)elem.get(k), null, location.toArc(), Color.ORANGE));
                }
            }
            submenu.addItem(new MenuItem(0, null, null, null, null));
            submenu.addItem(new MenuItem(2, Strings.get("Building.4"), parent, "BACK", null));
            menu.addItem(submenu);
        }

        // add ungrouped items directly into menu
        for (int i = 0; i < noImage.getNames().size(); i++) {
            ItemDefinition def2 = ItemLibrary.getDefinition((String)noImage.getNames().get(i));
            String displayName = def2.getDescription();

            if ((Boolean)noImage.getFlags().get(i)) {
                menu.addItem(new MenuItem(2, Strings.get("Stockpile.1") + displayName, null,
                    "STOCKPILEDISABLEITEM", (String)noImage.getNames().get(i), null, location.toArc(), Color.GREEN));
            }
            else {
                menu.addItem(new MenuItem(2, Strings.get("Stockpile.2") + displayName, null,
                    "STOCKPILEENABLEITEM", (String)noImage.getNames().get(i), null, location.toArc(), Color.ORANGE));
            }
        }

        menu.addItem(new MenuItem(0, null, null, null, null));
        menu.addItem(new MenuItem(2, Strings.get("Building.4"), parent, "BACK", null));

        parent.addItem(menu);

        // add delete stockpile item into the top menu
        parent.addItem(new MenuItem(2, Strings.get("Stockpile.3"), null,
            "DELETESTOCKPILE", Integer.toString(stockpile.id), null, null, Color.ORANGE));
        parent.addItem(new MenuItem(0, null, null, null, null));
    }

}
