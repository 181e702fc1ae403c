/*
 * Loads the zone types once from the data folder's zones.xml and serves them from a static list.
 * find matches on exact type name, getTypes loads on first use, and reset forces a reload on the
 * next call. Any malformed entry aborts the whole load, logs the error and exits the game.
 */
package xaos.route;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;

/**
 * Zone-type registry, read from zones.xml on first use.
 * <pre>
 * &lt;zones&gt;
 *   &lt;zone&gt;
 *     &lt;id&gt;bedroom&lt;/id&gt;          type name; also the floor sprite name
 *     &lt;name&gt;bedroom&lt;/name&gt;      label (optional)
 *     &lt;kind&gt;citizen&lt;/kind&gt;      owner: none, citizen, hero or group (optional, none)
 *     &lt;category&gt;rest&lt;/category&gt; none, rest or healing (optional, none)
 *   &lt;/zone&gt;
 * &lt;/zones&gt;
 * </pre>
 */
public final class Store {

	/**
	 * Null means not loaded yet; an empty list means loaded but holding no zones.
	 */
	private static ArrayList types = null;

	public static RouteType find(String name) {
		if (name == null) {
			return null;
		}
		ArrayList list = getTypes();
		for (int i = 0; i < list.size(); i++) {
			// Exact, case-sensitive match against the trimmed id from the file; among duplicate
			// ids the first one wins.
			if (((RouteType) list.get(i)).getName().equals(name)) {
				return (RouteType) list.get(i);
			}
		}
		return null;
	}

	/**
	 * All zone types in file order.
	 */
	public static ArrayList getTypes() {
		if (types == null) {
			types = load("zones.xml");
		}
		return types;
	}

	public static void reset() {
		types = null;
	}

	private static ArrayList load(String file) {
		ArrayList list = new ArrayList();
		try {
			Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + file);
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				// Only element children count, so whitespace text between zone elements is
				// skipped. The element's own tag name is not checked.
				if (n.getNodeType() != Node.ELEMENT_NODE) {
					continue;
				}
				String id = GameDataManager.getNodeText(n.getChildNodes(), "id");
				if (id == null || id.trim().length() == 0) {
					throw new Exception("zone without id");
				}
				// Word order sets the value: none 0, citizen 1, hero 2, group 3, matching
				// RouteType's NONE, CITIZEN, SPECIAL and GROUP. Likewise rest maps to 1 and
				// healing to 2.
				int kind = parse(GameDataManager.getNodeText(n.getChildNodes(), "kind"),
					new String[] { "none", "citizen", "hero", "group" });
				int category = parse(GameDataManager.getNodeText(n.getChildNodes(), "category"),
					new String[] { "none", "rest", "healing" });
				list.add(new RouteType(id.trim(), GameDataManager.getNodeText(n.getChildNodes(), "name"), kind, category));
			}
		} catch (Exception e) {
			GameDataManager.log(2, "Bad zone file [" + file + "] [" + e.toString() + "]", "Store");
			Game.exitGame();
		}
		return list;
	}

	/**
	 * The index of the word in the list; a missing word is 0.
	 */
	private static int parse(String word, String[] words) throws Exception {
		if (word == null) {
			return 0;
		}
		for (int i = 0; i < words.length; i++) {
			// Case and surrounding spaces are ignored, so " Citizen " gives 1; an unlisted word
			// throws and fails the whole load.
			if (words[i].equalsIgnoreCase(word.trim())) {
				return i;
			}
		}
		throw new Exception("unknown value [" + word + "]");
	}
}
