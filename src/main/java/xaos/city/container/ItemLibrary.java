/*
 * Loads item definitions from items.xml once, on the first call of any lookup, and keeps them in a
 * name map plus a list in file order. The lookups (by name, by group prefix, by workshop, and
 * random pick) all read those shared static collections. The same load also fills
 * TemplateRegistry: each template takes every grouped item whose group matches one of its listed
 * groups. Items are read before any template is applied, so templates may appear anywhere in the
 * file. After clear, the next lookup reads the file again.
 */
package xaos.city.container;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xaos.Towns;
import game.Game;
import xaos.action.GameDataManager;
import xaos.data.EntityFilter;
import xaos.data.TemplateRegistry;
import xaos.map.Tile2;
import xaos.utils.Utils;

/**
 * The item definitions, read from items.xml, and the stockpile and container templates made from
 * them.
 *
 * <pre>
 * &lt;items&gt;
 *   &lt;item&gt;
 *     &lt;name&gt;          item name, also its sprite name (required)
 *     &lt;description&gt;   shown name
 *     &lt;group&gt;         group, e.g. food; a dot makes a sub group (food.fruit). Items without one
 *                     are never stockpiled.
 *     &lt;width&gt; &lt;height&gt;   footprint in cells (default 1)
 *     &lt;cost&gt;          trade price, also the rank of equipment
 *     &lt;weight&gt;        weight for trade and the town's wealth
 *     &lt;lifetime&gt;      ticks until it expires (0 or none: never)
 *     &lt;nextItem&gt;      item that replaces it when it expires
 *     &lt;health&gt;        health, at least 1
 *     &lt;spawnItem&gt;     item or creature it spawns into a neighbour cell
 *     &lt;spawnLimit&gt;    no spawn while this many neighbours hold the spawned item (0: no limit)
 *     &lt;material&gt;      ticks between spawns for a spawning item; else the material a workshop
 *                     order of this item needs
 *     &lt;unitEffects&gt;   comma list of effects put on units standing on it (needs it locked and open)
 *     &lt;effectCooldown&gt; ticks between two rounds of effects
 *     &lt;effectUnits&gt;   comma list of living names the effects reach (none: all)
 *     &lt;cooldownSprite&gt; sprite shown while cooling down
 *     &lt;slot&gt;          HEAD, BODY, LEGS, FEET or WEAPON: equipment
 *     &lt;attack&gt; &lt;strength&gt; &lt;defense&gt; &lt;ranged&gt; &lt;magic&gt; &lt;prayer&gt; &lt;hitpoints&gt; &lt;speed&gt; &lt;tier&gt;
 *                     equipment stats (dice texts)
 *     &lt;container&gt;     true: it holds a container of other items
 *     &lt;capacity&gt;      container capacity (sum of the stored items' load)
 *     &lt;load&gt;          load of this item in a container
 *     &lt;storable&gt;      true: it may be put in a container
 *     &lt;food&gt;          true: citizens eat it
 *     &lt;nutrition&gt;     percent of the full food it gives (0: 100)
 *     &lt;eatTime&gt;       ticks to eat it (0: 120)
 *     &lt;bed&gt; &lt;table&gt;   true: citizens sleep in it / eat at it
 *     &lt;comfort&gt;       morale gained when sleeping in or eating at it
 *     &lt;shelter&gt;       true: covers the cells below it
 *     &lt;workSpeed&gt;     work speed on its cell, 100 neutral (default 100)
 *     &lt;accessPositions&gt; true: placed from a cell next to its spot
 *     &lt;needsSupport&gt;  true: must be built next to something
 *     &lt;building&gt;      workshop that makes it
 *     &lt;components&gt;    comma list of items a workshop uses to make it
 *     &lt;durability&gt;    ticks a workshop needs before it queues it again
 *     &lt;locked&gt;        true: placed locked
 *     &lt;usable&gt;        true: stays open when it moves up
 *     &lt;lockable&gt;      true: offers the lock, open and close orders
 *     &lt;closed&gt;        true: starts in the closed lock mode
 *     &lt;solid&gt;         true: blocks passage while locked and open
 *     &lt;ladder&gt;        true: a way between levels while locked and open
 *     &lt;platform&gt;      true: other items may be placed against it and do not move off it
 *     &lt;stackable&gt; &lt;noteable&gt; &lt;lootable&gt;  true: flags read by support, sprite and path code
 *     &lt;onOpenCell&gt;    false: refused on a cell whose z+1 cell is open, unless a platform is there
 *                     (default true)
 *     &lt;onClosedCell&gt;  false: refused on a cell whose z+1 cell is closed (default true)
 *     &lt;twoHanded&gt;     true: two-handed weapon
 *     &lt;range&gt;         range given to citizens near it
 *     &lt;condition&gt;     1..99 links its sprite to neighbours (default 100: no link)
 *     &lt;minDepth&gt; &lt;maxDepth&gt;  levels below the current one it may be placed (default -1: any)
 *     &lt;zones&gt;         comma list of terrain names the level above must have
 *     &lt;routes&gt;        comma list of zone types it may be placed in
 *     &lt;actions&gt;       comma list of custom actions done on it
 *     &lt;effects&gt;       comma list of custom actions in its menu; effects of eating it
 *     &lt;options&gt;       comma list of options
 *     &lt;icon&gt;          sprite shown when it is highlighted
 *     &lt;plural&gt;        plural name
 *   &lt;/item&gt;
 *   &lt;template&gt;       a stockpile or container template
 *     &lt;name&gt;          template name
 *     &lt;groups&gt;        comma list of groups it takes (none: every item with a group)
 *   &lt;/template&gt;
 * &lt;/items&gt;
 * </pre>
 */
public final class ItemLibrary {
	/**
	 * Name to ItemDefinition; null means nothing is loaded yet, which every lookup uses as its cue
	 * to call load.
	 */
	private static HashMap definitions;
	// Definitions in file order.
	private static ArrayList order;
	/**
	 * Cache of highlight sprites by item name, so each Tile2 is built only once per load.
	 */
	private static HashMap highlights;

	/**
	 * Only static members, so the class is never instantiated.
	 */
	private ItemLibrary() {
	}

	/**
	 * The definition of the named item, null if unknown. Reads the file on first use.
	 */
	public static ItemDefinition getDefinition(String name) {
		// The lazy load runs here, so callers need no separate setup step.
		if (definitions == null) {
			load();
		}
		return (ItemDefinition) definitions.get(name);
	}

	/**
	 * Names of the items of a group or of its sub groups, never null.
	 */
	public static ArrayList getGroup(String group) {
		if (definitions == null) {
			load();
		}
		ArrayList result = new ArrayList();
		for (int i = 0; i < order.size(); i++) {
			ItemDefinition def = (ItemDefinition) order.get(i);
			if (inGroup(def, group)) {
				result.add(def.getName());
			}
		}
		return result;
	}

	/**
	 * A random item name of the group, null for an empty group.
	 */
	public static String getRandomType(String group) {
		ArrayList names = getGroup(group);
		if (names.size() == 0) {
			return null;
		}
		// The index is drawn from 0 to size - 1, so every name of the group can be picked.
		return (String) names.get(Utils.randomInRange(0, names.size() - 1));
	}

	/**
	 * Definitions of the items made in the given workshop, never null.
	 */
	public static ArrayList getCraftable(String buildingId) {
		if (definitions == null) {
			load();
		}
		ArrayList result = new ArrayList();
		for (int i = 0; i < order.size(); i++) {
			ItemDefinition def = (ItemDefinition) order.get(i);
			// The comparison is made on the definition's value, so a null buildingId matches
			// nothing and gives an empty list.
			if (def.getBuildingId() != null && def.getBuildingId().equals(buildingId)) {
				result.add(def);
			}
		}
		return result;
	}

	/**
	 * The highlight sprite of the named item, null if it has none.
	 */
	public static Tile2 getHighlightSprite(String name) {
		// getDefinition runs load first, so highlights is already non-null below.
		ItemDefinition def = getDefinition(name);
		if (def == null || def.getIcon() == null) {
			return null;
		}
		// The sprite is made from the icon text on first request and reused after that.
		Tile2 sprite = (Tile2) highlights.get(name);
		if (sprite == null) {
			sprite = new Tile2(def.getIcon());
			highlights.put(name, sprite);
		}
		return sprite;
	}

	/**
	 * Reads items.xml unless it is already read, and fills the templates.
	 */
	public static void load() {
		// The guard makes repeated calls cheap; only clear makes a new read possible.
		if (definitions != null) {
			return;
		}
		// The maps are set before parsing, so a lookup made during the load sees a non-null map
		// and does not start a second load.
		definitions = new HashMap();
		order = new ArrayList();
		highlights = new HashMap();
		String file = "items.xml";
		try {
			// The setting text is joined directly to the file name, so it must end with a path
			// separator.
			Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + file);
			NodeList list = doc.getDocumentElement().getChildNodes();
			ArrayList templates = new ArrayList();
			for (int i = 0; i < list.getLength(); i++) {
				Node n = list.item(i);
				// Text and comment nodes between the elements, such as whitespace, are skipped.
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				// Templates are only collected here and applied after the loop, once every item is
				// known. Any other element tag is read as an item.
				if (n.getNodeName().equals("template")) {
					templates.add(n);
				} else {
					ItemDefinition def = readItem(n.getChildNodes());
					// A repeated name replaces the earlier map entry, but order keeps both
					// definitions, so group lists and templates can hold that name twice.
					definitions.put(def.getName(), def);
					order.add(def);
				}
			}
			// Templates take the items in file order; the value of each entry is its description.
			for (int t = 0; t < templates.size(); t++) {
				NodeList c = ((Node) templates.get(t)).getChildNodes();
				String name = GameDataManager.getNodeText(c, "name");
				ArrayList groups = Utils.splitList(GameDataManager.getNodeText(c, "groups"));
				for (int i = 0; i < order.size(); i++) {
					ItemDefinition def = (ItemDefinition) order.get(i);
					// Items for which getImagePath is null are never added to a template, matching
					// the rule that ungrouped items are never stockpiled.
					if (def.getImagePath() == null) {
						continue;
					}
					// With no groups list, take starts true and the loop below never runs, so
					// groups is never read while null.
					boolean take = groups == null;
					for (int g = 0; !take && g < groups.size(); g++) {
						take = inGroup(def, (String) groups.get(g));
					}
					if (take) {
						// An item is added at most once per template; the first matching group
						// ends the inner loop.
						TemplateRegistry.addEntry(name, def.getName(), def.getDescription());
					}
				}
			}
		} catch (Exception e) {
			// Any read error, including an item with no name, is logged and ends the game.
			GameDataManager.log(2, "Cannot load [" + file + "] [" + e.toString() + "]", "ItemLibrary");
			Game.exitGame();
		}
	}

	/**
	 * Dropping the maps makes the next lookup read the file again. Sprites cached in highlights
	 * are dropped with them.
	 */
	public static void clear() {
		definitions = null;
		order = null;
		highlights = null;
	}

	/**
	 * Group test used by both getGroup and the templates: an exact match, or a prefix followed by
	 * a dot.
	 */
	private static boolean inGroup(ItemDefinition def, String group) {
		String g = def.getImagePath();
		return g != null && (g.equals(group) || g.startsWith(group + "."));
	}

	/**
	 * Builds one definition from the children of an item element. A missing name throws, and load
	 * turns that into a logged exit.
	 */
	private static ItemDefinition readItem(NodeList c) throws Exception {
		String name = GameDataManager.getNodeText(c, "name");
		if (name == null) {
			throw new Exception("item without name");
		}
		// Width and height default to 1 cell when absent.
		ItemDefinition def = new ItemDefinition(name, num(c, "width", 1), num(c, "height", 1), GameDataManager.getNodeText(c, "group"));
		def.setDescription(GameDataManager.getNodeText(c, "description"));
		def.setCost(num(c, "cost", 0));
		def.setWeight(num(c, "weight", 0));
		def.setFlavorText(GameDataManager.getNodeText(c, "lifetime"));
		def.setCategory(GameDataManager.getNodeText(c, "nextItem"));
		def.setSubCategory(GameDataManager.getNodeText(c, "health"));
		def.setRarityName(GameDataManager.getNodeText(c, "spawnItem"));
		def.setRarity(num(c, "spawnLimit", 0));
		def.setMaterial(GameDataManager.getNodeText(c, "material"));
		// The effect list is checked against the flag, so the flag goes first.
		ArrayList unitEffects = Utils.splitList(GameDataManager.getNodeText(c, "unitEffects"));
		def.setRequiresOptions(unitEffects != null);
		def.setOptionItems(unitEffects);
		def.setSkillName(GameDataManager.getNodeText(c, "effectCooldown"));
		// When effectUnits is absent the filter gets a null list, and EntityFilter.matches then
		// accepts every entity.
		def.setGraphic(new EntityFilter(Utils.splitList(GameDataManager.getNodeText(c, "effectUnits"))));
		def.setQuestName(GameDataManager.getNodeText(c, "cooldownSprite"));
		def.setEquipSlot(GameDataManager.getNodeText(c, "slot"));
		def.setExamineText(GameDataManager.getNodeText(c, "attack"));
		def.setUseText(GameDataManager.getNodeText(c, "strength"));
		def.setAttackAnimation(GameDataManager.getNodeText(c, "defense"));
		def.setBlockAnimation(GameDataManager.getNodeText(c, "ranged"));
		def.setStandAnimation(GameDataManager.getNodeText(c, "magic"));
		def.setWalkAnimation(GameDataManager.getNodeText(c, "prayer"));
		def.setRunAnimation(GameDataManager.getNodeText(c, "hitpoints"));
		def.setModelName(GameDataManager.getNodeText(c, "speed"));
		def.setDuration(GameDataManager.getNodeText(c, "tier"));
		def.setMagic(flag(c, "container"));
		def.setAttackSpeed(num(c, "capacity", 0));
		def.setRequiredLevel(num(c, "load", 0));
		def.setFillable(flag(c, "storable"));
		def.setBound(flag(c, "food"));
		def.setHealthBonus(num(c, "nutrition", 0));
		def.setEatTime(num(c, "eatTime", 0));
		def.setBed(flag(c, "bed"));
		def.setTable(flag(c, "table"));
		def.setComfort(num(c, "comfort", 0));
		def.setShelter(flag(c, "shelter"));
		// 100 is the neutral work speed, so an item without the tag leaves the work speed of its
		// cell unchanged.
		def.setWorkSpeed(num(c, "workSpeed", 100));
		def.setAccessPositions(flag(c, "accessPositions"));
		def.setNeedsSupport(flag(c, "needsSupport"));
		def.setBuildingId(GameDataManager.getNodeText(c, "building"));
		def.setTags(list(c, "components"));
		def.setDurability(num(c, "durability", 0));
		def.setUnique(flag(c, "locked"));
		def.setUsable(flag(c, "usable"));
		def.setDroppable(flag(c, "lockable"));
		def.setTradeable(flag(c, "closed"));
		def.setWieldable(flag(c, "solid"));
		def.setStackable(flag(c, "stackable"));
		def.setConsumable(flag(c, "ladder"));
		def.setDestroyable(flag(c, "platform"));
		// Absent text gives true, because only the text "false" in any case turns these off. For
		// example, "False" gives false and "no" gives true.
		def.setHidden(!"false".equalsIgnoreCase(GameDataManager.getNodeText(c, "onClosedCell")));
		def.setMembersOnly(!"false".equalsIgnoreCase(GameDataManager.getNodeText(c, "onOpenCell")));
		def.setNoteable(flag(c, "noteable"));
		def.setLootable(flag(c, "lootable"));
		def.setTwoHanded(flag(c, "twoHanded"));
		def.setAmmoCapacity(num(c, "range", 0));
		// The default 100 is outside the 1..99 linking range, so an item without the tag has no
		// sprite link.
		def.setCondition(num(c, "condition", 100));
		// -1 is kept for both depths when they are absent, meaning any depth.
		def.setStrength(num(c, "minDepth", -1));
		def.setAgility(num(c, "maxDepth", -1));
		// Without a zones tag, setClassIndices is not called and the definition keeps whatever
		// list it already had. In contrast, routes, actions and effects always get a list, empty
		// when absent.
		if (GameDataManager.getNodeText(c, "zones") != null) {
			def.setClassIndices(list(c, "zones"));
		}
		def.setRewards(list(c, "routes"));
		def.setActions(list(c, "actions"));
		def.setEffects(list(c, "effects"));
		// Unlike the fields filled through list, options stays null when the tag is absent.
		def.setOptionsList(Utils.splitList(GameDataManager.getNodeText(c, "options")));
		def.setIcon(GameDataManager.getNodeText(c, "icon"));
		def.setPluralName(GameDataManager.getNodeText(c, "plural"));
		return def;
	}

	private static int num(NodeList c, String tag, int defaultValue) {
		// The given default is used when the tag is absent, for example 100 for workSpeed.
		return Utils.parseIntOrDefault(GameDataManager.getNodeText(c, tag), defaultValue);
	}

	private static boolean flag(NodeList c, String tag) {
		// Only the text "true", in any case, gives true; an absent tag gives false.
		return Boolean.parseBoolean(GameDataManager.getNodeText(c, tag));
	}

	// A comma list, empty (never null) when absent.
	private static ArrayList list(NodeList c, String tag) {
		ArrayList l = Utils.splitList(GameDataManager.getNodeText(c, tag));
		// The null from an absent tag becomes a new empty list, so callers can iterate without a
		// null check.
		return l == null ? new ArrayList() : l;
	}
}
