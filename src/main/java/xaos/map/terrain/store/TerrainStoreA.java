/*
 * Keeps three textures built from one base name. normal is the plain tile; on and off are tiles
 * that then load name_on and name_off. getTile(boolean) picks on or off and getTile() returns
 * normal; subclasses only choose the base name.
 */
package xaos.map.terrain.store;

import xaos.map.Tile2;

/**
 * Cursor block: one texture for detail mode and one for each state of a flag
 * 
 */
public class TerrainStoreA
{
	
	/** Detail-mode texture */
	private Tile2 normal;
	
	/** Texture while the flag is set */
	private Tile2 on;
	
	/** Texture while the flag is clear */
	private Tile2 off;
	
	/**
	 * Constructor
	 */
	public TerrainStoreA()
	{
		// The plain set uses the base name cursor.
		this("cursor");
	}
	
	/**
	 * Textures are name, name_on and name_off; missing ones fall back to name.
	 * 
	 * @param name String
	 */
	protected TerrainStoreA(String name)
	{
		normal = new Tile2(name);
		on = new Tile2(name);
		on.load(name + "_on");
		off = new Tile2(name);
		off.load(name + "_off");
	}
	
	public Tile2 getTile(boolean flag)
	{
		return flag ? on : off;
	}
	
	public Tile2 getTile()
	{
		return normal;
	}
}
