/*
 * TerrainStoreA with base name cursorblocked, so cursorblocked_on and cursorblocked_off.
 */
package xaos.map.terrain.store;

/**
 * Cursor block over a blocked cell
 * 
 */
public final class TerrainStoreB extends TerrainStoreA
{
	
	/**
	 * Constructor
	 */
	public TerrainStoreB()
	{
		super("cursorblocked");
	}
}
