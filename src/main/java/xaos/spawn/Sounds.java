/*
 * Reads the current world's spawn file into two static lists, creature groups and dungeon events,
 * and rereads only when the resolved file path changes. Both getters run that check, so every call
 * costs a path resolution. Each element has its level read first. Any unknown element or bad value
 * logs the file and exits the game.
 */
package xaos.spawn;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import game.World;
import xaos.action.GameDataManager;
import xaos.data.ResourceEntry;
import xaos.dungeon.DungeonEvent;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * World-generation data: the current world's spawns.xml, the mission's own when it has one
 * (Utils.resolveCampaignPath), else DATA_FOLDER's.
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

	/** the file the lists were read from */
	private static String loadedFile = null;

	public static ArrayList getSpawnGroups() {
		load();
		return spawnGroups;
	}

	public static ArrayList getEvents() {
		load();
		return events;
	}

	/**
	 * Reads the spawns file of the current world, unless it is the one read last.
	 */
	private static void load() {
		String defFile = Utils.resolveCampaignPath("spawns.xml", World.getWorldName(), World.getWorldPath());
		// Same path as last time: the lists already in memory are kept.
		if (defFile.equals(loadedFile))
			return;
		// The path is recorded before parsing, so a file that failed is not parsed again on the
		// next call.
		loadedFile = defFile;
		// Fresh lists replace the old ones, so entries from a previous world never mix in.
		spawnGroups = new ArrayList();
		events = new ArrayList();
		try {
			Document doc = GameDataManager.parseXml(defFile);
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				if (n.getNodeType() != Node.ELEMENT_NODE)
					continue;
				// Every element needs a numeric level before its tag is even checked. A non-number
				// fails through parseInt, and the short cast keeps only the low 16 bits of large
				// values.
				short level = (short) Integer.parseInt(GameDataManager.getNodeText(n.getChildNodes(), "level").trim());
				if (n.getNodeName().equals("group")) {
					SpawnGroup group = new SpawnGroup(level);
					NodeList entries = n.getChildNodes();
					for (int k = 0; k < entries.getLength(); k++) {
						Node e = entries.item(k);
						// Only entry elements inside a group count; other children, such as level,
						// are skipped.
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
