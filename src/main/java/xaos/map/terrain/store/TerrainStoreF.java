/*
 * A Tile2 with base name stockpile and no behaviour of its own.
 */
package xaos.map.terrain.store;

import xaos.map.Tile2;

/**
 * Floor of a stockpile cell
 * 
 */
@SuppressWarnings("serial")
public final class TerrainStoreF extends Tile2
{
	
	/**
	 * Constructor
	 */
	public TerrainStoreF()
	{
		super("stockpile");
	}
}
