/*
 * Keeps the items stored in one building, a per-container set of enabled item keys copied from a
 * template, and a dirty flag that reports whether any stored item is no longer allowed. canAddItem
 * checks type flags, the filter and a load limit taken from the owner's definition. addItem does
 * none of those checks itself and raises the world difficulty. Each remove method releases the
 * removed item's id, lowers difficulty by the same amount and recomputes dirty, as do the filter
 * edits. activate revalidates the owner, including when it is carried by a citizen, and buildMenu
 * turns the filter template into a nested enable/disable menu whose actions carry the building id.
 */
package xaos.city.container;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;

import xaos.caravan.UnitTypeResolver;
import xaos.data.ResourceCleaner;
import xaos.data.TemplateRegistry;
import game.Game;
import game.World;
import xaos.citizen.Citizen;
import xaos.city.container.stack.MilitaryItem;
import xaos.stockpile.FlaggedNames;
import xaos.ui.popup.MenuItem;
import xaos.utils.Strings;

/**
 * Tied to its owner only through buildingId; the owner is looked up again on each use, and a
 * missing owner is handled per method: activate searches citizens, canAddItem refuses, and addItem
 * skips positioning.
 */
public final class Container implements Serializable {

    /**
     * Key of the owning building; when no building has this key, activate matches it against the
     * ids of items carried by citizens.
     */
    private int buildingId;
    /**
     * Stored items, cast to Building on access; order matters, because removals take the earliest
     * match and getItemNames lists labels in first-seen order.
     */
    private ArrayList items;
    //Set of filters applied to this container
    private ResourceCleaner filters;
    //True while some stored item is not allowed by the filters
    private boolean dirty;

    /**
     * The owner building must exist here, since its definition is read at once. Its image path
     * names the filter template to copy, and its attack speed sets the list's initial capacity,
     * the same value canAddItem uses as the load limit.
     */
    public Container(int buildingId) {
        ItemDefinition definition = ItemLibrary.getDefinition(Building.findByKey(buildingId).getTypeId());
        this.filters = TemplateRegistry.copyTemplate(definition.getImagePath());
        this.buildingId = buildingId;
        // Items must be assigned before either reset call below, because resetState reads
        // items.size().
        this.items = new ArrayList(definition.getAttackSpeed());
        // When Game.isDisabledItems() is true the container starts with no filter entries;
        // otherwise every non-magic template key is enabled.
        if (Game.isDisabledItems()) {
            resetState();
        } else {
            resetFilters();
        }
    }

    /**
     * Checks that the owner of this container still exists and updates the stored items
     * 
     * @return true on success
     */
    public final boolean activate() {
        boolean found = false;
        // With the owner building gone, the container may belong to an item a citizen carries, so
        // both citizen id lists are scanned for a carried item with this key.
        if (Building.findByKey(buildingId) == null) {
            // look if its carried by a citizen	  
            for (int i = 0; i < World.getCities().size(); i++) {
                // Entries of the cities list are object ids, resolved through World.getObject and
                // cast to Citizen.
                Citizen c = (Citizen) World.getObject((Integer) World.getCities().get(i));
                if (c.getCarriedItem() != null && c.getCarriedItem().getId() == buildingId) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                // Villages are searched only when no city citizen matched.
                for (int i = 0; i < World.getVillages().size(); i++) {
                    Citizen c = (Citizen) World.getObject((Integer) World.getVillages().get(i));
                    if (c.getCarriedItem() != null && c.getCarriedItem().getId() == buildingId) {
                        found = true;
                        break;
                    }
                }
            }
        } else {
            found = true;
        }
        if (!found) {
            return false;
        }
        // Reached only when the owner was found; each stored item is reloaded and passed to
        // Building.countOf again.
        for (int i = 0; i < items.size(); i++) {
            ((Building) items.get(i)).reload();
            Building.countOf((Building) items.get(i));
        }
        return true;
    }

    public final int getBuildingId() {
        return buildingId;
    }

    public final ArrayList getItems() {
        return items;
    }

    /**
     * Leaves dirty unchanged, so a disallowed item added here is not reported until the next
     * removal or filter change recomputes the flag.
     */
    public final void addItem(Building b) {
        items.add(b);
        Building.countOf(b);
        // Every removal path subtracts the same resolve value, so the world difficulty stays balanced
        // only while each add has exactly one matching removal.
        World.setDifficulty(World.getDifficulty() + UnitTypeResolver.resolve(b));
        // The stored item takes the owner's position when the owner building exists; when the
        // owner is carried, no position is set.
        Building owner = Building.findByKey(buildingId);
        if (owner != null) {
            b.setOrderPos(owner.getPosition());
        }
    }

    /**
     * Check if there are disabled items in this container
     * 
     * @return true if some item is not allowed by the filters
     */
    private boolean checkFilters() {
        // Matches on the definition name and returns at the first disallowed item; an empty
        // container yields false.
        for (int i = 0; i < items.size(); i++) {
            ItemDefinition item = ItemLibrary.getDefinition(((Building) items.get(i)).getTypeId());
            if (!filters.isEnabled(item.getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only the first item with this id; when none matches it returns null and leaves dirty
     * and difficulty untouched.
     */
    public final Building removeItemById(int itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (((Building) items.get(i)).getId() == itemId) {
                Building b = (Building) items.remove(i);
                // Releasing the id and undoing the difficulty from addItem come before recomputing
                // dirty, since the removed item may have been the only disallowed one.
                Building.releaseId(b);
                World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve(b));
                dirty = checkFilters();
                return b;
            }
        }
        return null;
    }

    /**
     * Removes the first stored item whose type id appears in keys, so list order decides which one
     * goes when several match; no match returns null.
     */
    public final Building removeItemByKey(ArrayList keys) {
        for (int i = 0; i < items.size(); i++) {
            if (keys.contains(((Building) items.get(i)).getTypeId())) {
                Building b = (Building) items.remove(i);
                Building.releaseId(b);
                World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve(b));
                dirty = checkFilters();
                return b;
            }
        }
        return null;
    }

    public final Building removeTopItem() {
        // Only bound item types are candidates, and the highest health bonus wins. Strict
        // comparison keeps the earliest on ties: bound bonuses 3, 5, 5 at indices 0, 1, 2 pick
        // index 1, and an unbound item is skipped whatever its bonus.
        int power = -1, index = -1;
        for (int i = 0; i < items.size(); i++) {
            ItemDefinition item = ItemLibrary.getDefinition(((Building) items.get(i)).getTypeId());
            if (!item.isBound()) {
                continue;
            }
            // An index of -1 means no candidate yet, so the first bound item is taken
            // unconditionally, even with a bonus below the starting power of -1.
            if (index == -1) {
                power = item.getHealthBonus();
                index = i;
            } else {
                if (item.getHealthBonus() > power) {
                    power = item.getHealthBonus();
                    index = i;
                }
            }
        }
        // No bound item means nothing is removed and null is returned.
        if (index != -1) {
            Building b = (Building) items.remove(index);
            Building.releaseId(b);
            World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve(b));
            dirty = checkFilters();
            return b;
        }
        return null;
    }

    public final Building removeFirstDisallowed() {
        // Takes the first item the filters disallow; after a removal, dirty is rescanned because
        // more may remain.
        for (int i = 0; i < items.size(); i++) {
            ItemDefinition item = ItemLibrary.getDefinition(((Building) items.get(i)).getTypeId());
            if (!filters.isEnabled(item.getName())) {
                Building b = (Building) items.remove(i);
                Building.releaseId(b);
                World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve(b));
                dirty = checkFilters();
                return b;
            }
        }
        // Finding no disallowed item proves the container clean, so dirty is cleared without a
        // rescan.
        dirty = false;
        return null;
    }

    public final boolean canAddItem(Building b) {
        ItemDefinition item = ItemLibrary.getDefinition(b.getTypeId());
        // Magic or non-fillable item types are never accepted, whatever the filters say.
        if (item.isMagic() || !item.isFillable()) {
            return false;
        }
        Building owner = Building.findByKey(buildingId);
        if (owner == null) {
            return false;
        }
        ItemDefinition parent = ItemLibrary.getDefinition(owner.getTypeId());
        // An owner definition without an image path is refused; the constructor uses that same
        // path to name the filter template.
        if (parent.getImagePath() == null) {
            return false;
        }

        // storedLevels is the summed required level of everything stored, used as the current load.
        int storedLevels = 0;
        for (int i = 0; i < items.size(); i++) {
            storedLevels += ItemLibrary.getDefinition(((Building) items.get(i)).getTypeId()).getRequiredLevel();
        }

        // The filter is queried with the candidate's type id.
        if (!filters.isEnabled(b.getTypeId())) {
            return false;
        }
        // Load check, equality allowed: stored levels 2 and 3 sum to 5, so a level-4 item fits a
        // limit of 9 or more and is refused at 8.
        if (storedLevels + item.getRequiredLevel() <= parent.getAttackSpeed()) {
            return true;
        }
        return false;
    }

    /**
     * Check if some item has priority type.
     * 
     * @param priority type array
     * @return result
     */
    public final boolean containsAnyType(int[] priority) {
        // Compares every stored item's name hash with every priority value; an empty array or an
        // empty container yields false.
        for (int i = 0; i < items.size(); i++) {
            for (int j = 0; j < priority.length; j++) {
                if (priority[j] == ((Building) items.get(i)).getNameHash()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if this container has some specific item
     * 
     * @param itemId ID to check
     * @return boolean result
     */
    public final boolean hasItemWithId(int itemId) {
        for (int i = 0; i < items.size(); i++) {
            if (((Building) items.get(i)).getId() == itemId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collapses duplicates into counted labels in first-seen order: sword, shield, sword become
     * "2x sword" and "shield", and a single item keeps its plain name.
     */
    public final ArrayList getItemNames() {
        String name;
        ArrayList names = new ArrayList(items.size());
        // qty is indexed like names, and names never has more entries than items, so items.size()
        // slots suffice.
        int[] qty = new int[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Military items are labelled by buildDescription, so two of the same type count
            // separately when their descriptions differ.
            if (items.get(i) instanceof MilitaryItem) {
                name = ((MilitaryItem) items.get(i)).buildDescription();
            } else {
                name = ((Building) items.get(i)).getTypeName();
            }
            int pos;
            if ((pos = names.indexOf(name)) != -1) {
                qty[pos]++;
            } else {
                names.add(name);
                qty[names.size() - 1] = 1;
            }
        }
        for (int i = 0; i < names.size(); i++) {
            if (qty[i] > 1) {
                names.set(i, new StringBuilder(String.valueOf(qty[i])).append("x ").append((String) names.get(i)).toString());
            }
        }
        return names;
    }

    /**
     * Enable all elements in specified group, or all items if no group is given
     * 
     * @param name group to process
     */
    public final void applyFilter(String name) {
        // An empty or null group falls back to enabling every non-magic key.
        if (name == null || name.length() == 0) {
            resetFilters();
            return;
        }
        // The template copy supplies every key and its default value. Only keys whose definition
        // path equals the group are touched, and keys already enabled keep their current value.
        // Unlike resetFilters, magic keys in the group are enabled too.
        ResourceCleaner temp = TemplateRegistry.copyTemplate(filters.getName());
        for (int i = 0; i < temp.getKeys().size(); i++) {
            ItemDefinition item = ItemLibrary.getDefinition((String) temp.getKeys().get(i));
            if (item.getImagePath() != null && item.getImagePath().equals(name)) {
                if (!filters.isEnabled((String) temp.getKeys().get(i))) {
                    filters.put((String) temp.getKeys().get(i), (String) temp.getValues().get(i));
                }
            }
        }
        dirty = checkFilters();
    }

    /**
     * Enable all items, except magical one
     */
    private void resetFilters() {
        // Clearing first means the keys skipped below, the magic ones, end up disabled even if
        // they were enabled before.
        resetState();
        // enable all
        ResourceCleaner temp = TemplateRegistry.copyTemplate(filters.getName());
        for (int i = 0; i < temp.getKeys().size(); i++) {
            String name = (String) temp.getKeys().get(i);
            // don't include magical items by default
            ItemDefinition item = ItemLibrary.getDefinition(name);
            // Keys without a definition are still enabled; only a definition marked magic is
            // skipped.
            if (item != null && item.isMagic()) {
                continue;
            }
            filters.put(name, (String) temp.getValues().get(i));
        }
        dirty = checkFilters();
    }

    /**
     * Disable all filters
     */
    private void resetState() {
        // Emptying the filters marks a non-empty container dirty without scanning; for an empty
        // one, dirty keeps its previous value.
        filters.clear();
        if (items.size() > 0) {
            dirty = true;
        }
    }

    /**
     * clear filter for selected group, or all filters if no group is given
     * 
     * @param name group to process
     */
    public final void clearFilter(String name) {
        // An empty or null group clears every filter entry.
        if (name == null || name.length() == 0) {
            resetState();
            return;
        }
        // Removes the template keys whose definition path equals the group, whether or not they
        // were enabled, then rescans the stored items.
        ResourceCleaner temp = TemplateRegistry.copyTemplate(filters.getName());
        for (int i = 0; i < temp.getKeys().size(); i++) {
            ItemDefinition item = ItemLibrary.getDefinition((String) temp.getKeys().get(i));
            if (item.getImagePath() != null && item.getImagePath().equals(name)) {
                filters.remove((String) temp.getKeys().get(i));
            }
        }
        dirty = checkFilters();
    }

    /**
     * Enables a single key, storing its definition's description as the value; a null or unknown
     * name changes no filter, but dirty is still recomputed.
     */
    public final void resetToDefault(String name) {
        ItemDefinition item;
        if (name != null && (item = ItemLibrary.getDefinition(name)) != null) {
            filters.put(name, item.getDescription());
        }
        dirty = checkFilters();
    }

    /**
     * Disable a single item in the list
     * 
     * @param name item key to disable
     */
    public final void disableFilter(String name) {
        // A null name leaves the filters as they are, but dirty is still recomputed.
        if (name != null) {
            filters.remove(name);
        }
        dirty = checkFilters();
    }

    /**
     * Builds a menu under parent from the template keys: top-level enable-all and disable-all
     * actions, one submenu per dotted definition path, then the ungrouped keys, then a back entry.
     * Each action carries the building id as a string, and group or key actions also carry the
     * category or key.
     */
    public final void buildMenu(MenuItem parent) {

        MenuItem option = new MenuItem(1, Strings.get("Container.2"), parent, null, null);
        option.addItem(new MenuItem(2, Strings.get("Container.3"), null, "CONTAINERENABLEALL", Integer.toString(buildingId), null, null, Color.GREEN));
        option.addItem(new MenuItem(2, Strings.get("Container.4"), null, "CONTAINERDISABLEALL", Integer.toString(buildingId), null, null, Color.ORANGE));
        option.addItem(new MenuItem(0, null, null, null, null));
        ResourceCleaner temp = TemplateRegistry.copyTemplate(filters.getName());
        FlaggedNames ungrouped = new FlaggedNames();
        // categories and groups are parallel lists: the group at index i holds the keys whose path is
        // categories[i].
        ArrayList categories = new ArrayList();
        ArrayList groups = new ArrayList();
        // Enabled flags are captured while grouping, so the menu reflects the filters as they
        // stood when it was built.
        for (int i = 0; i < temp.getKeys().size(); i++) {
            ItemDefinition def = ItemLibrary.getDefinition((String) temp.getKeys().get(i));
            String name = def == null ? null : def.getImagePath();
            // Only paths containing a dot form a submenu; all other keys, those without a
            // definition or a path included, are listed directly under the main option.
            if (name != null && name.indexOf('.') != -1) {
                int pos;
                // The first key with a new path creates its group and later keys with that path
                // join it, so submenus appear in the order their paths are first met.
                if ((pos = categories.indexOf(name)) != -1) {
                    ((FlaggedNames) groups.get(pos)).addEntry((String) temp.getKeys().get(i), filters.isEnabled((String) temp.getKeys().get(i)));
                } else {
                    FlaggedNames newGroup = new FlaggedNames();
                    newGroup.addEntry((String) temp.getKeys().get(i), filters.isEnabled((String) temp.getKeys().get(i)));
                    categories.add(name);
                    groups.add(newGroup);
                }
            } else {
                ungrouped.addEntry((String) temp.getKeys().get(i), filters.isEnabled((String) temp.getKeys().get(i)));
            }
        }
        for (int i = 0; i < categories.size(); i++) {
            // The submenu title comes from ResourceCleaner.getGroupName applied to the path, and
            // its bulk actions pass the path as the group.
            MenuItem newGroup = new MenuItem(1, ResourceCleaner.getGroupName((String) categories.get(i)), option, null, null);
            newGroup.addItem(new MenuItem(2, Strings.get("Container.3"), null, "CONTAINERENABLEALL", Integer.toString(buildingId), (String) categories.get(i), null, Color.GREEN));
            newGroup.addItem(new MenuItem(2, Strings.get("Container.4"), null, "CONTAINERDISABLEALL", Integer.toString(buildingId), (String) categories.get(i), null, Color.ORANGE));
            newGroup.addItem(new MenuItem(0, null, null, null, null));
            ArrayList names = ((FlaggedNames) groups.get(i)).getNames();
            ArrayList flags = ((FlaggedNames) groups.get(i)).getFlags();
            for (int j = 0; j < names.size(); j++) {
                ItemDefinition item = ItemLibrary.getDefinition((String) names.get(j));
                // Magic, non-fillable and undefined keys are grouped but not listed, so a submenu
                // can hold only its bulk actions and back entry.
                if (item == null || item.isMagic() || !item.isFillable()) {
                    continue;
                }
                String name = item.getDescription();
                // An enabled key shows the Container.5 label in green and offers to disable it; a
                // disabled one shows Container.6 in orange and offers to enable it.
                if ((Boolean) flags.get(j)) {
                    newGroup.addItem(new MenuItem(2, Strings.get("Container.5") + name, null, "CONTAINERDISABLEITEM", Integer.toString(this.buildingId), (String) names.get(j), null, Color.GREEN));
                } else {
                    newGroup.addItem(new MenuItem(2, Strings.get("Container.6") + name, null, "CONTAINERENABLEITEM", Integer.toString(this.buildingId), (String) names.get(j), null, Color.ORANGE));
                }
            }
            newGroup.addItem(new MenuItem(0, null, null, null, null));
            newGroup.addItem(new MenuItem(2, Strings.get("Building.4"), parent, "BACK", null));
            option.addItem(newGroup);
        }
        // Ungrouped keys follow all submenus directly under the main option, with the same skip
        // rules and toggle labels.
        for (int i = 0; i < ungrouped.getNames().size(); i++) {
            ItemDefinition item = ItemLibrary.getDefinition((String) ungrouped.getNames().get(i));
            if (item == null || item.isMagic() || !item.isFillable()) {
                continue;
            }
            String name = item.getDescription();
            if ((Boolean) ungrouped.getFlags().get(i)) {
                option.addItem(new MenuItem(2, Strings.get("Container.5") + name, null, "CONTAINERDISABLEITEM", Integer.toString(buildingId), (String) ungrouped.getNames().get(i), null, Color.GREEN));
            } else {
                option.addItem(new MenuItem(2, Strings.get("Container.6") + name, null, "CONTAINERENABLEITEM", Integer.toString(buildingId), (String) ungrouped.getNames().get(i), null, Color.ORANGE));
            }
        }
        option.addItem(new MenuItem(0, null, null, null, null));
        option.addItem(new MenuItem(2, Strings.get("Building.4"), parent, "BACK", null));
        // The option is attached to parent only after it is fully populated.
        parent.addItem(option);
    }

    /**
     * Reflects the last recomputation, made after a removal or a filter change.
     */
    public final boolean getDirty() {
        return dirty;
    }
}
