/*
 * Loads every list into a static map on the first get call, and each call after that picks a
 * random name from one list.
 */
package xaos.utils;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;

/**
 * Name lists for citizens, read from names.xml on first use.
 * <p>
 * File: root element with one child per list; the child's tag is the list key (a definition's
 * tooltip or portrait, or "nick") and its text a comma list of names.
 */
public final class Nicknames
{
	private static HashMap lists;

	private static void load()
	{
		// The map is assigned before parsing, so a failure, which logs and calls Game.exitGame,
		// does not make later calls load again.
		lists = new HashMap();
		try
		{
			final Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + "names.xml");
			final NodeList nl = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nl.getLength(); i++)
			{
				final Node n = nl.item(i);
				// Text and comment nodes between the list elements are skipped.
				if (n.getNodeType() == Node.ELEMENT_NODE)
				{
					final ArrayList names = Utils.splitList(n.getTextContent());
					if (names == null)
					{
						throw new Exception(Strings.get("Nicknames.1") + n.getNodeName() + "]");
					}
					for (int j = 0; j < names.size(); j++)
					{
						// Trimming drops the spaces that follow the commas.
						names.set(j, ((String)names.get(j)).trim());
					}
					// A tag that occurs twice keeps only its last list.
					lists.put(n.getNodeName(), names);
				}
			}
		}
		catch (Exception e)
		{
			GameDataManager.log(2, Strings.get("Nicknames.0") + e.toString() + "]", "Nicknames");
			Game.exitGame();
		}
	}

	/**
	 * A random name of the list; an unknown list gives its key.
	 */
	public static String get(String key)
	{
		if (lists == null)
		{
			load();
		}
		final ArrayList names = (ArrayList)lists.get(key);
		if (names == null)
		{
			return key;
		}
		// Picks an index through Utils.randomInRange, from 0 to the last index of the list.
		return (String)names.get(Utils.randomInRange(0, names.size() - 1));
	}
}
