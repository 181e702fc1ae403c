/*
 * Holds the terrain registry and its texture caches. The first lookup reads terrain.xml into two
 * collections: a list whose order gives each terrain's index and a map keyed by id. parseList
 * turns id lists into indices. getTexture and getHighlightTexture build Tile2 objects from a
 * terrain's key and cache them for reuse. run() empties all four collections, so the next lookup
 * reads the file again; the texture caches must be cleared with it, because a reload can give the
 * same index to a different terrain.
 */
package app.world.terrain;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;
import xaos.map.Tile2;
import xaos.map.terrain.TerrainType;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * Terrain registry, read from DATA_FOLDER/terrain.xml on first use. A terrain's index is its
 * position in the file; index 0 must be air, because a dug cell becomes terrain 0.
 * 
 * terrain.xml: root <terrains>, one <terrain> per type with the children
 *   id        (required) name used by data files and as texture name
 *   name      display name
 *   workSteps work needed to dig one cell (0 = open space)
 *   item      item id dropped when a cell is dug
 *   chance    drop chance in percent
 *   ladder    item id placed by a ladder dig
 *   actions   comma list of action ids (actions.xml) offered on this terrain
 *   passable  true for solid terrain: an unexplored cell of it hides what lies beyond
 * 
 * Each terrain has SPRITE_KEYS.length sprites, one per set of open sides.
 */
public final class Cleanup
{
	
	/**
	 * "_" followed by the open sides in N, S, E, W order. Sprite index = terrain index * 16 + key index.
	 */
	public static final String[] SPRITE_KEYS = {"_", "_N", "_S", "_E", "_W", "_NS", "_NE", "_NW", "_SE", "_SW", "_EW", "_NSE", "_NSW", "_NEW", "_SEW", "_NSEW"};
	
	/** Terrains by index */
	private static ArrayList terrains;
	
	/** Terrains by id */
	private static HashMap names;
	
	/** Textures by sprite index */
	private static HashMap textures = new HashMap();
	
	/** Highlight textures by terrain index */
	private static HashMap highlights = new HashMap();
	
	private static void load()
	{
		String defFile = "terrain.xml";
		// Both collections are replaced before parsing, so terrains is non-null from here on and
		// no later lookup calls load again, even when reading fails.
		terrains = new ArrayList();
		names = new HashMap();
		try
		{
			Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + defFile);
			NodeList nl = doc.getDocumentElement().getChildNodes();
			// Only element children count, so whitespace and comments between the terrain elements
			// do not shift the indices.
			for (int i = 0; i < nl.getLength(); i++)
			{
				Node n = nl.item(i);
				if (n.getNodeType() == Node.ELEMENT_NODE)
				{
					String id = GameDataManager.getNodeText(n.getChildNodes(), "id");
					// A missing or blank id throws, which aborts the rest of the file through the
					// catch below.
					if (id == null || id.trim().length() == 0)
					{
						throw new Exception(Strings.get("Cleanup.1") + id + "]");
					}
					// The index is the list size before the add, so the first terrain element gets
					// 0, the second 1, and so on.
					TerrainType type = new TerrainType(terrains.size(), id);
					String value = GameDataManager.getNodeText(n.getChildNodes(), "name");
					if (value != null)
					{
						type.setName(value);
					}
					// workSteps and chance go through parseIntOrDefault with 0 and 100 as the
					// second argument, so a terrain with neither element gets 0 work steps and a
					// 100 percent drop chance.
					type.setWorkSteps(Utils.parseIntOrDefault(GameDataManager.getNodeText(n.getChildNodes(), "workSteps"), 0));
					type.setItemName(GameDataManager.getNodeText(n.getChildNodes(), "item"));
					type.setChance(Utils.parseIntOrDefault(GameDataManager.getNodeText(n.getChildNodes(), "chance"), 100));
					type.setLadderItem(GameDataManager.getNodeText(n.getChildNodes(), "ladder"));
					ArrayList actions = Utils.splitList(GameDataManager.getNodeText(n.getChildNodes(), "actions"));
					// When there is no actions element, setActions is not called and the
					// TerrainType keeps whatever action list it was created with.
					if (actions != null)
					{
						type.setActions(actions);
					}
					// Boolean.parseBoolean gives false for null and for any text other than "true"
					// in any case, so an absent passable element means not passable.
					type.setPassable(Boolean.parseBoolean(GameDataManager.getNodeText(n.getChildNodes(), "passable")));
					terrains.add(type);
					// For a duplicate id the map keeps the later terrain while the list keeps
					// both, so lookup(String) finds only the second one even though both indices
					// exist.
					names.put(id, type);
				}
			}
		}
		catch (Exception e)
		{
			GameDataManager.log(2, Strings.get("Cleanup.0") + defFile + "] [" + e.toString() + "]", "Cleanup");
			Game.exitGame();
		}
	}
	
	/**
	 * @param id String
	 * @return TerrainType, null if unknown
	 */
	public static TerrainType lookup(String id)
	{
		if (terrains == null)
		{
			load();
		}
		// An unknown id, or null, gives null because HashMap.get returns null for a missing key.
		return (TerrainType) names.get(id);
	}
	
	/**
	 * @param index int
	 * @return TerrainType, null if out of range
	 */
	public static TerrainType lookup(int index)
	{
		if (terrains == null)
		{
			load();
		}
		if (index < 0 || index >= terrains.size())
		{
			return null;
		}
		return (TerrainType) terrains.get(index);
	}
	
	/**
	 * Turns a comma list of terrain ids into their indices. Unknown ids are logged and skipped.
	 * 
	 * @param value String
	 * @return ArrayList of Integer
	 */
	public static ArrayList parseList(String value)
	{
		ArrayList result = new ArrayList();
		ArrayList ids = Utils.splitList(value);
		if (ids != null)
		{
			for (int i = 0; i < ids.size(); i++)
			{
				// Each id is trimmed, so "stone, dirt" resolves both names, and the lookup reads
				// the file if it has not been read yet.
				TerrainType type = lookup(((String) ids.get(i)).trim());
				if (type == null)
				{
					GameDataManager.log(2, Strings.get("Cleanup.1") + ids.get(i) + "]", "Cleanup");
				}
				else
				{
					// The int index is autoboxed, so the list holds Integer objects.
					result.add(type.getIndex());
				}
			}
		}
		return result;
	}
	
	/**
	 * The texture of a sprite index: the terrain's id with the open-sides key, e.g. "stone_NE".
	 * Keys without their own texture fall back to the terrain's id.
	 * 
	 * @param spriteIndex int
	 * @return Tile2
	 */
	public static Tile2 getTexture(int spriteIndex)
	{
		// The cache is keyed by the boxed sprite index, so each index builds its Tile2 only once
		// until run() clears it.
		Tile2 texture = (Tile2) textures.get(spriteIndex);
		if (texture == null)
		{
			// Example with 16 keys: sprite index 35 gives terrain 35 / 16 = 2 and key index 35 %
			// 16 = 3, which is "_E". The quotient must be a loaded terrain index, because the
			// result of lookup is used without a null check.
			String id = lookup(spriteIndex / SPRITE_KEYS.length).getKey();
			texture = new Tile2(id);
			// Key index 0 is the "_" key, so it keeps the texture made from the plain id and load
			// is never called for it.
			if (spriteIndex % SPRITE_KEYS.length != 0)
			{
				texture.load(id + SPRITE_KEYS[spriteIndex % SPRITE_KEYS.length]);
			}
			textures.put(spriteIndex, texture);
		}
		return texture;
	}
	
	/**
	 * The detail-mode texture of a terrain, "<id>_highlight"
	 * 
	 * @param terrainIndex int
	 * @return Tile2
	 */
	public static Tile2 getHighlightTexture(int terrainIndex)
	{
		Tile2 texture = (Tile2) highlights.get(terrainIndex);
		if (texture == null)
		{
			String id = lookup(terrainIndex).getKey();
			texture = new Tile2(id);
			// Unlike getTexture, every terrain loads its "_highlight" name, with no case that
			// keeps the plain texture.
			texture.load(id + "_highlight");
			highlights.put(terrainIndex, texture);
		}
		return texture;
	}
	
	/**
	 * Drops the terrains and their textures; the next use reads terrain.xml again
	 */
	public static void run()
	{
		// Setting terrains to null is what makes the next lookup call load.
		terrains = null;
		names = null;
		textures.clear();
		highlights.clear();
	}
}
