/*
 * Keeps the priority order as a list of ids, which getOrder reads from priorities.xml the first
 * time it is needed. A priority's rank is its position in that list, so indexOf, getCount and
 * priorityOf all give their results from it. addMarkers makes sure both markers are in the list
 * after a read from the file and after a read from a save. release() drops the list, so the next
 * call reads the file again.
 */
package xaos.action;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;

/**
 * Action priorities in player order, read from priorities.xml on first use and kept in saves.
 * TaskManager hands out custom actions priority by priority; the two markers place the dig pass
 * and the hauling pass among them.
 * <pre>
 * &lt;priorities&gt;
 *   &lt;priority&gt;work&lt;/priority&gt;        a priority id (actions name it in priorityID)
 *   &lt;priority&gt;PRE_TASKS&lt;/priority&gt;   marker: digging goes here
 *   &lt;priority&gt;POST_TASKS&lt;/priority&gt;  marker: hauling goes here
 * &lt;/priorities&gt;
 * </pre>
 * A marker missing from the file is appended.
 */
public final class AudioCleaner {

	public static final String PRE_TASKS = "PRE_TASKS";
	public static final String POST_TASKS = "POST_TASKS";

	/**
	 * Stays null until the first getOrder call or until readFrom sets it.
	 */
	private static ArrayList order = null;

	private static ArrayList getOrder() {
		if (order == null) {
			order = load("priorities.xml");
		}
		return order;
	}

	private static ArrayList load(String file) {
		ArrayList list = new ArrayList();
		try {
			Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + file);
			NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				Node n = nl.item(i);
				// Only elements with a child node count, and the id is taken from that first
				// child's value.
				if (n.getNodeType() == Node.ELEMENT_NODE && n.getFirstChild() != null) {
					String id = n.getFirstChild().getNodeValue().trim();
					// Blank ids are skipped, and a repeated id keeps its first position, so every
					// id has a single rank.
					if (id.length() > 0 && !list.contains(id)) {
						list.add(id);
					}
				}
			}
		} catch (Exception e) {
			GameDataManager.log(2, "Bad priority file [" + file + "] [" + e.toString() + "]", "AudioCleaner");
			Game.exitGame();
		}
		// Markers missing from the file are appended at the end, even after a failed read.
		// Example: a file listing work and then PRE_TASKS gives [work, PRE_TASKS, POST_TASKS], so
		// POST_TASKS gets rank 2.
		addMarkers(list);
		return list;
	}

	private static void addMarkers(ArrayList list) {
		if (!list.contains(PRE_TASKS)) {
			list.add(PRE_TASKS);
		}
		if (!list.contains(POST_TASKS)) {
			list.add(POST_TASKS);
		}
	}

	/**
	 * The position of the priority id, or -1 for an unknown one.
	 */
	public static int indexOf(String id) {
		return getOrder().indexOf(id);
	}

	public static int getCount() {
		return getOrder().size();
	}

	/**
	 * The priority of the named action, or -1 when the action or its priority is unknown.
	 */
	public static int priorityOf(String actionName) {
		ActionItem action = GameDataManager.getAction(actionName);
		// The rank comes from indexOf on the action's key, so an action whose key is not in the
		// list gets -1, the same as an unknown action.
		return action != null ? indexOf(action.getKey()) : -1;
	}

	/**
	 * The priority id itself when it is known, else null.
	 */
	public static Object lookup(String id) {
		// The same String is returned, not a copy, so callers get either the id they passed in or
		// null.
		return indexOf(id) != -1 ? id : null;
	}

	public static void writeTo(ObjectOutputStream out) throws IOException {
		// getOrder reads the file first if nothing is loaded yet, so a save always holds a full
		// list.
		out.writeObject(getOrder());
	}

	public static void readFrom(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// The saved list replaces the current one without reading the file, and a marker missing
		// from it is appended at the end.
		order = (ArrayList) in.readObject();
		addMarkers(order);
	}

	public static void release() {
		order = null;
	}
}
