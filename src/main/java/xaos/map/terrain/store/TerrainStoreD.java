/*
 * The TerrainStoreC level textures with base name lava and a static current of its own.
 * TerrainStoreD.reset animates the lava store, while TerrainStoreC.reset animates only a store
 * built by C's public constructor.
 */
package xaos.map.terrain.store;

import xaos.utils.Strings;

/**
 * Other fluid (fluid type 2): one texture per fluid level 0 to 7
 * 
 */
public final class TerrainStoreD extends TerrainStoreC
{
	
	/** The store in use, animated by reset */
	private static TerrainStoreD current;
	
	/**
	 * Constructor. Textures are lava0 to lava7; missing ones fall back to lava.
	 */
	public TerrainStoreD()
	{
		super("lava");
		current = this;
	}
	
	/**
	 * Advances the animation of every level
	 */
	public static void reset()
	{
		animate(current);
	}
	
	/**
	 * @return String the fluid's display name
	 */
	public static String getName()
	{
		return Strings.get("Fluid.2");
	}
}
