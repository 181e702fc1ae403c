/*
 * Holds the living definitions, which load() reads from living.xml the first time any lookup runs.
 * Each child of the root becomes a LivingEntityManagerItem named by its tag, stored both in a map
 * by name and in a list in file order. getDefinition looks up the map. The find methods filter the
 * ordered list by allegiance, caravan icon, rank, target lists or spawner group, and pick returns
 * a random match or null. clear() drops both collections so the next call reads the file again.
 */
package xaos.citizen;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;
import xaos.data.ResourceEntry;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * The living definitions, read from living.xml on first use.
 * <p>
 * File: root element with one child per definition; the child's tag is the definition name (the
 * sprite name too). Its child tags, all optional except allegiance:
 * allegiance (CITIZEN, ENEMY, FRIENDLY or HERO), label, tooltip and portrait (name lists of the
 * first name and surname), displayName (food, squared: 1000000 gives 1000 ticks) and fullName
 * (sleep, squared), health, weapon (attack dice), armor (damage dice), mount (speed dice, 100 =
 * one cell per tick), radius (sight), depth (morale: idle ticks), cost (spawn time, kill
 * experience), rank (siege level), attackSound, deathSound, iconId (caravan id), behavior (hero
 * key in heroes.xml), group (spawner building id), foodRoute (zone type to eat in), spells,
 * items, targetItems, targetEntities (comma lists of action ids, item names, item names, living
 * names), requiredItems and excludedItems (comma lists of effect ids), passive, mirrored (true or
 * false) and nameOverride.
 */
public final class DefinitionRegistry
{
	private static HashMap definitions;
	// definitions in file order
	private static ArrayList ordered;

	private static void load()
	{
		// Both collections are replaced before parsing, so after a failed read, lookups see the
		// definitions read before the error.
		definitions = new HashMap();
		ordered = new ArrayList();
		try
		{
			final Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + "living.xml");
			final NodeList list = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < list.getLength(); i++)
			{
				final Node n = list.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				final NodeList c = n.getChildNodes();
				final LivingEntityManagerItem d = new LivingEntityManagerItem();
				// The element's tag becomes the definition name and the map key.
				d.setName(n.getNodeName());
				d.setAllegiance(GameDataManager.getNodeText(c, "allegiance"));
				d.setLabel(GameDataManager.getNodeText(c, "label"));
				d.setTooltip(GameDataManager.getNodeText(c, "tooltip"));
				d.setPortrait(GameDataManager.getNodeText(c, "portrait"));
				// displayName and fullName are set only when present, so a definition without them
				// keeps the item's own values.
				if (GameDataManager.getNodeText(c, "displayName") != null)
				{
					d.setDisplayName(GameDataManager.getNodeText(c, "displayName"));
				}
				if (GameDataManager.getNodeText(c, "fullName") != null)
				{
					d.setFullName(GameDataManager.getNodeText(c, "fullName"));
				}
				// A missing health gives 1. radius, depth, cost and rank default to 0.
				d.setHealth(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "health"), 1));
				d.setWeapon(GameDataManager.getNodeText(c, "weapon"));
				d.setArmor(GameDataManager.getNodeText(c, "armor"));
				d.setMount(GameDataManager.getNodeText(c, "mount"));
				d.setRadius(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "radius"), 0));
				d.setDepth(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "depth"), 0));
				d.setCost(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "cost"), 0));
				d.setRank(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "rank"), 0));
				d.setAttackSound(GameDataManager.getNodeText(c, "attackSound"));
				d.setDeathSound(GameDataManager.getNodeText(c, "deathSound"));
				d.setIconId(GameDataManager.getNodeText(c, "iconId"));
				d.setBehavior(GameDataManager.getNodeText(c, "behavior"));
				d.setGroup(GameDataManager.getNodeText(c, "group"));
				d.setFoodRoute(GameDataManager.getNodeText(c, "foodRoute"));
				// spells and items go through list(), so they are never null. The four lists below
				// take splitList's result directly and may not be set to a list.
				d.setSpells(list(GameDataManager.getNodeText(c, "spells")));
				d.setItems(list(GameDataManager.getNodeText(c, "items")));
				d.setSkillIds(Utils.splitList(GameDataManager.getNodeText(c, "targetItems")));
				d.setItemIds(Utils.splitList(GameDataManager.getNodeText(c, "targetEntities")));
				d.setRequiredItems(Utils.splitList(GameDataManager.getNodeText(c, "requiredItems")));
				d.setExcludedItems(Utils.splitList(GameDataManager.getNodeText(c, "excludedItems")));
				d.setPassive(Boolean.parseBoolean(GameDataManager.getNodeText(c, "passive")));
				d.setMirrored(Boolean.parseBoolean(GameDataManager.getNodeText(c, "mirrored")));
				d.setNameOverride(GameDataManager.getNodeText(c, "nameOverride"));
				// A repeated name leaves the later definition in the map, while the ordered list
				// keeps both, so the find methods can still pick either one.
				definitions.put(d.getName(), d);
				ordered.add(d);
			}
		}
		catch (Exception e)
		{
			// Logs the error at level 2 and calls Game.exitGame().
			GameDataManager.log(2, Strings.get("DefinitionRegistry.0") + e.toString() + "]", "DefinitionRegistry");
			Game.exitGame();
		}
	}

	// a comma list, empty when absent
	private static ArrayList list(String text)
	{
		final ArrayList l = Utils.splitList(text);
		return l == null ? new ArrayList() : l;
	}

	/**
	 * Checks only definitions, because load always assigns both collections together.
	 */
	private static ArrayList all()
	{
		if (definitions == null)
		{
			load();
		}
		return ordered;
	}

	/**
	 * The definition of that name, or null.
	 */
	public static LivingEntityManagerItem getDefinition(String name)
	{
		if (definitions == null)
		{
			load();
		}
		return name == null ? null : (LivingEntityManagerItem)definitions.get(name);
	}

	/**
	 * A random definition of the allegiance (1 citizen, 2 enemy, 3 friendly, 4 hero), or null.
	 */
	public static LivingEntityManagerItem findByIndex(int allegiance)
	{
		final ArrayList found = new ArrayList();
		// all() is called on every pass, but after the first call it only returns the cached list.
		for (int i = 0; i < all().size(); i++)
		{
			if (((LivingEntityManagerItem)all().get(i)).getAllegiance() == allegiance)
			{
				found.add(all().get(i));
			}
		}
		return pick(found);
	}

	/**
	 * A random caravan beast (a definition with a caravan icon id), or null.
	 */
	public static LivingEntityManagerItem findRandom()
	{
		final ArrayList found = new ArrayList();
		for (int i = 0; i < all().size(); i++)
		{
			// Any definition with an iconId counts as a caravan beast.
			if (((LivingEntityManagerItem)all().get(i)).getIconId() != null)
			{
				found.add(all().get(i));
			}
		}
		return pick(found);
	}

	/**
	 * A random definition of the allegiance whose rank is the level. With needsTargets it must
	 * name target items or target entities.
	 */
	public static LivingEntityManagerItem findByLevel(int level, int allegiance, boolean needsTargets)
	{
		final ArrayList found = new ArrayList();
		for (int i = 0; i < all().size(); i++)
		{
			final LivingEntityManagerItem d = (LivingEntityManagerItem)all().get(i);
			// The target test is grouped, so allegiance and rank always have to match. Example:
			// with needsTargets true, null skill ids and two item ids, the definition still
			// qualifies.
			if (d.getAllegiance() == allegiance && d.getRank() == level
				&& (!needsTargets || (d.getSkillIds() != null && d.getSkillIds().length > 0)
				|| (d.getItemIds() != null && d.getItemIds().length > 0)))
			{
				found.add(d);
			}
		}
		return pick(found);
	}

	/**
	 * The definition a spawn entry names. The allegiance the caller places it with is not checked.
	 */
	public static LivingEntityManagerItem findDefinition(ResourceEntry entry, int allegiance)
	{
		return getDefinition(entry.getName());
	}

	/**
	 * The definitions a spawner building makes (definition group = building id), in file order.
	 */
	public static ArrayList getDefinitionsForBuilding(String buildingId)
	{
		final ArrayList found = new ArrayList();
		for (int i = 0; i < all().size(); i++)
		{
			final LivingEntityManagerItem d = (LivingEntityManagerItem)all().get(i);
			// The group must equal the building id exactly, and definitions without a group never
			// match.
			if (d.getGroup() != null && d.getGroup().equals(buildingId))
			{
				found.add(d);
			}
		}
		// Returns an empty list, not null, when no definition matches.
		return found;
	}

	public static void clear()
	{
		definitions = null;
		ordered = null;
	}

	private static LivingEntityManagerItem pick(ArrayList list)
	{
		// An empty list returns null without drawing a random number.
		if (list.size() == 0)
		{
			return null;
		}
		// The upper bound is size - 1, the last valid index: three matches give a range of 0 to 2.
		return (LivingEntityManagerItem)list.get(Utils.randomInRange(0, list.size() - 1));
	}
}
