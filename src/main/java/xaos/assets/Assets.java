/*
 * Holds the effect definitions, which get() reads from effects.xml into a map the first time it is
 * called. Each child element becomes a UnitType named by its tag and filled from the optional
 * child tags. Missing stat percentages default to 100, and missing armor and duration default to
 * 0. unloadAll drops the map so that the next get reads the file again.
 */
package xaos.assets;

import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;
import xaos.data.UnitType;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * The effect (condition) definitions, read from effects.xml on first use.
 * <p>
 * File: root element with one child per effect; the child's tag is the effect id. Its child tags,
 * all optional: description (shown name), attack, defense, speed, hitPoints, accuracy, evasion
 * (percentages, 100 = no change), armor, mounted (true: the unit's equipment is not drawn),
 * duration (ticks, 0 = until removed) and icon (sprite name of the condition icon).
 */
public final class Assets
{
	private static HashMap effects;

	private static void load()
	{
		effects = new HashMap();
		try
		{
			final Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + "effects.xml");
			final NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				final Node n = nl.item(i);
				// Whitespace and comment nodes between the effect elements are skipped.
				if (n.getNodeType() != Node.ELEMENT_NODE)
				{
					continue;
				}
				final NodeList c = n.getChildNodes();
				final UnitType e = new UnitType(n.getNodeName());
				e.setDescription(GameDataManager.getNodeText(c, "description"));
				// 100 is the default for every percentage stat, so an effect that lists only
				// attack leaves all the other stats unchanged.
				e.setAttack(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "attack"), 100));
				e.setDefense(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "defense"), 100));
				e.setSpeed(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "speed"), 100));
				e.setHitPoints(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "hitPoints"), 100));
				e.setAccuracy(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "accuracy"), 100));
				e.setEvasion(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "evasion"), 100));
				e.setArmor(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "armor"), 0));
				e.setMounted(Boolean.parseBoolean(GameDataManager.getNodeText(c, "mounted")));
				// The duration text is stored through setBuildTime, and a missing value gives 0.
				e.setBuildTime(Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "duration"), 0));
				e.setIcon(GameDataManager.getNodeText(c, "icon"));
				// The key is e.getName(), so two elements with the same tag leave only the later
				// one.
				effects.put(e.getName(), e);
			}
		}
		catch (Exception e)
		{
			// effects was assigned before the try, so any effects read before the error stay in
			// the map.
			GameDataManager.log(2, Strings.get("Assets.0") + e.toString() + "]", "Assets");
			Game.exitGame();
		}
	}

	/**
	 * The effect of that id, or null.
	 */
	public static UnitType get(String id)
	{
		if (effects == null)
		{
			load();
		}
		// A null id returns null without a map lookup.
		return id == null ? null : (UnitType)effects.get(id);
	}

	/**
	 * Drops the table; the next get reads the file again.
	 */
	public static void unloadAll()
	{
		effects = null;
	}
}
