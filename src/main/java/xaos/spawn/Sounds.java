package xaos.spawn;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;
import xaos.data.ResourceEntry;
import xaos.dungeon.DungeonEvent;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * World-generation data, read from DATA_FOLDER/spawns.xml on first use.
 * 
 * spawns.xml: root <spawns> with
 *   <group>   creatures placed on a level: <level>, and one <entry> per kind with
 *             <name> (living definition) and <count> (number or dice, e.g. 2d3)
 *   <dungeon> a dungeon carved on a level: <level>, <type> (__CAVE__ or __ROOMS__)
 * An empty <spawns/> gives no creatures and no dungeons.
 */
public final class Sounds {

	/** the spawn groups */
	private static ArrayList spawnGroups = null;

	/** the dungeon events */
	private static ArrayList events = null;

	public static ArrayList getSpawnGroups() {
		if (spawnGroups == null)
			load();
		return spawnGroups;
	}

	public static ArrayList getEvents() {
		if (events == null)
			load();
		return events;
	}

	private static void load() {
		String defFile = "spawns.xml";
		spawnGroups = new ArrayList();
		events = new ArrayList();
		try {
			Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + defFile);
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				short level = (short) Integer.parseInt(GameDataManager.getNodeText(n.getChildNodes(), "level").trim());
				if (n.getNodeName().equals("group")) {
					SpawnGroup group = new SpawnGroup(level);
					NodeList entries = n.getChildNodes();
					for (int k = 0; k < entries.getLength(); k++) {
						Node e = entries.item(k);
						if (e.getNodeType() == Node.ELEMENT_NODE && e.getNodeName().equals("entry")) {
							ResourceEntry entry = new ResourceEntry();
							entry.setName(GameDataManager.getNodeText(e.getChildNodes(), "name"));
							entry.setCount(Utils.parseDiceExpression(GameDataManager.getNodeText(e.getChildNodes(), "count")));
							group.getEntries().add(entry);
						}
					}
					spawnGroups.add(group);
				} else if (n.getNodeName().equals("dungeon")) {
					events.add(new DungeonEvent(level, GameDataManager.getNodeText(n.getChildNodes(), "type")));
				} else {
					throw new Exception(n.getNodeName());
				}
			}
		} catch (Exception e) {
			GameDataManager.log(2, Strings.get("Sounds.0") + defFile + "] [" + e.toString() + "]", "Sounds");
			Game.exitGame();
		}
	}
}
