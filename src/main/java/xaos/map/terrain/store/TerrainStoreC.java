/*
 * Holds eight level textures built from one base name, plus a static current store that reset
 * animates. Only the public constructor sets current; the protected one used by subclasses does
 * not. The most recently built store therefore wins.
 */
package xaos.map.terrain.store;

import xaos.map.Tile2;
import xaos.utils.Strings;

/**
 * Main fluid (fluid type 1): one texture per fluid level 0 to 7
 * 
 */
public class TerrainStoreC
{
	
	/** The store in use, animated by reset */
	private static TerrainStoreC current;
	
	/** Textures by level */
	private Tile2[] levels = new Tile2[8];
	
	/**
	 * Constructor. Textures are water0 to water7; missing ones fall back to water.
	 */
	public TerrainStoreC()
	{
		this("water");
		current = this;
	}
	
	/**
	 * Textures are name0 to name7; missing ones fall back to name.
	 * 
	 * @param name String
	 */
	protected TerrainStoreC(String name)
	{
		for (int i = 0; i < levels.length; i++)
		{
			levels[i] = new Tile2(name);
			levels[i].load(name + i);
		}
	}
	
	public Tile2 getTile(int level)
	{
		// level must be 0 to 7; any other value throws ArrayIndexOutOfBoundsException.
		return levels[level];
	}
	
	/**
	 * Advances the animation of every level
	 */
	public static void reset()
	{
		animate(current);
	}
	
	protected static void animate(TerrainStoreC store)
	{
		// Before any store is built, current is null and reset does nothing.
		if (store != null)
		{
			for (int i = 0; i < store.levels.length; i++)
			{
				store.levels[i].animate();
			}
		}
	}
	
	/**
	 * @return String the fluid's display name
	 */
	public static String getName()
	{
		return Strings.get("Fluid.1");
	}
}
