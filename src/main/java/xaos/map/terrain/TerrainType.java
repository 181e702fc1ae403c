/*
 * A mutable record of one terrain kind. index and key are fixed at construction; the name starts
 * as the key until setName; the other fields stay 0, false or null until set. getColor uses the
 * index to find the terrain's first texture in Cleanup's table.
 */
package xaos.map.terrain;

import java.util.ArrayList;

import app.world.terrain.Cleanup;
import xaos.utils.Color2;

/**
 * One terrain definition from terrain.xml, as read by Cleanup
 * 
 */
public final class TerrainType
{
	
	/** Position in terrain.xml; 0 is air */
	private int index;
	
	/** The id used in data files and as texture name */
	private String key;
	
	/** The display name */
	private String name;
	
	/** Work steps needed to dig one cell */
	private int workSteps;
	
	/** Item dropped when a cell is dug, or null */
	private String itemName;
	
	/** Drop chance in percent */
	private int chance;
	
	/** Ladder item placed by a ladder dig, or null */
	private String ladderItem;
	
	/** Custom action ids offered on this terrain */
	private ArrayList actions;
	
	/** True for solid terrain: unexplored cells of it cannot be seen through */
	private boolean passable;
	
	/**
	 * Constructor
	 * 
	 * @param index int
	 * @param key String
	 */
	public TerrainType(int index, String key)
	{
		this.index = index;
		this.key = key;
		this.name = key;
		// Starts empty, so hasActions is false until setActions supplies entries.
		this.actions = new ArrayList();
	}
	
	public int getIndex()
	{
		return index;
	}
	
	public String getKey()
	{
		return key;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public int getWorkSteps()
	{
		return workSteps;
	}
	
	public void setWorkSteps(int workSteps)
	{
		this.workSteps = workSteps;
	}
	
	public String getItemName()
	{
		return itemName;
	}
	
	public void setItemName(String itemName)
	{
		this.itemName = itemName;
	}
	
	public int getChance()
	{
		return chance;
	}
	
	public void setChance(int chance)
	{
		this.chance = chance;
	}
	
	public String getLadderItem()
	{
		return ladderItem;
	}
	
	public void setLadderItem(String ladderItem)
	{
		this.ladderItem = ladderItem;
	}
	
	public boolean hasActions()
	{
		return actions.size() > 0;
	}
	
	public ArrayList getActions()
	{
		return actions;
	}
	
	public void setActions(ArrayList actions)
	{
		this.actions = actions;
	}
	
	public boolean isPassable()
	{
		return passable;
	}
	
	public void setPassable(boolean passable)
	{
		this.passable = passable;
	}
	
	/**
	 * The minimap colour is the one set for the terrain's texture
	 * 
	 * @return Color2, null if none is set
	 */
	public Color2 getColor()
	{
		// Each terrain owns a block of Cleanup.SPRITE_KEYS.length textures and takes its colour
		// from the first of its block; with 4 keys, index 3 reads texture 12.
		return Cleanup.getTexture(index * Cleanup.SPRITE_KEYS.length).getMinimapColor();
	}
}
