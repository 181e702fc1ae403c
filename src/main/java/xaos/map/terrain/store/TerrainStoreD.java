package xaos.map.terrain.store;

import xaos.map.Tile2;
import xaos.utils.Strings;

/**
 * Other fluid (fluid type 2): one texture per fluid level 0 to 7
 * 
 */
public final class TerrainStoreD
{
	
	/** The store in use, animated by reset */
	private static TerrainStoreD current;
	
	/** Textures by level */
	private Tile2[] levels = new Tile2[8];
	
	/**
	 * Constructor. Textures are lava0 to lava7; missing ones fall back to lava.
	 */
	public TerrainStoreD()
	{
		for (int i = 0; i < levels.length; i++)
		{
			levels[i] = new Tile2("lava");
			levels[i].load("lava" + i);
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
		return Strings.get("Fluid.2");
	}
}
