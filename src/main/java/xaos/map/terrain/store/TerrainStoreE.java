/*
 * TerrainStoreA with base name designation, so designation_on and designation_off.
 */
package xaos.map.terrain.store;

/**
 * Marker of a cell designated for a task
 * 
 */
public final class TerrainStoreE extends TerrainStoreA
{
	
	/**
	 * Constructor
	 */
	public TerrainStoreE()
	{
		super("designation");
	}
}
