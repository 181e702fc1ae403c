package xaos.map.terrain.store;

import xaos.map.Tile2;
import xaos.utils.Strings;

/**
 * Main fluid (fluid type 1): one texture per fluid level 0 to 7
 * 
 */
public final class TerrainStoreC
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
		for (int i = 0; i < levels.length; i++)
		{
			levels[i] = new Tile2("water");
			levels[i].load("water" + i);
		}
		current = this;
	}
	
	public Tile2 getTile(int level)
	{
		return levels[level];
	}
	
	/**
	 * Advances the animation of every level
	 */
	public static void reset()
	{
		if (current != null)
		{
			for (int i = 0; i < current.levels.length; i++)
			{
				current.levels[i].animate();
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
