/*
 * Holds one map cell's terrain state: its type, a sprite index derived from the type and a shape
 * key, remaining dig work, an orientation and an openness count. Digging calls dig once per work
 * step; when the count reaches zero it empties the terrain and spreads changes to neighbouring
 * cells, the levels below and above, structures, stockpiles, routes, the minimap and cluster data.
 * Sprite indices are laid out as terrainType times the length of Cleanup.SPRITE_KEYS plus a shape
 * frame, which updateShape and updateAllShapes recompute from which neighbours are marked and
 * explored. The static helpers also decide whether a cell can be dug up or down and build the
 * terrain context menu.
 */
package xaos.map.terrain;

import java.io.Serializable;
import java.util.ArrayList;

import app.world.terrain.Cleanup;
import xaos.action.ActionItem;
import xaos.action.GameDataManager;
import xaos.data.SoldierGroupData;
import game.Game;
import game.World;
import xaos.citizen.Citizen;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.route.Route;
import xaos.stockpile.Stockpile;
import xaos.hud.MiniMap;
import xaos.ui.popup.MenuItem;
import xaos.utils.Arc;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * This class stores a tile
 * 
 */
@SuppressWarnings("serial")
public final class Tile implements Serializable
{
	
	/**
	 * The terrain type
	 */
	private short	terrainType;
	
	/**
	 * The sprite type (transient)
	 */
	private transient short	spriteType;
	
	/** The remaining work steps before the terrain is removed */
	private short	workProgress;
	
	/** The tile's orientation */
	private short	orientation;
	
	/** The space openness level */
	private short	openness;
	
	/**
	 * Constructor
	 */
	public Tile(final String type)
	{
		// Stores the terrain index that Cleanup.lookup resolves from the type name.
		terrainType = (short)Cleanup.lookup(type).getIndex();
		// Starts on the first sprite of this terrain's block: each terrain owns SPRITE_KEYS.length
		// consecutive sprite indices, so with 16 keys terrain 3 begins at 48; updateShape later
		// adds a shape frame.
		spriteType = (short)(terrainType * Cleanup.SPRITE_KEYS.length);
	}
	
	/**
	 * Gets the work progress
	 * 
	 * @return int
	 */
	public int getWorkProgress()
	{
		return workProgress;
	}
	
	/**
	 * Sets the work progress
	 * 
	 * @param progress int
	 */
	public void setWorkProgress(int progress)
	{
		// Narrowed to short, so values above 32767 wrap around.
		workProgress = (short) progress;
	}
	
	/**
	 * Does work on a terrain tile.
	 * Marks surrounding tiles.
	 * 
	 * @param xpos short
	 * @param ypos short
	 * @param depth short
	 * @param sneak boolean
	 */
	public void dig(short xpos, short ypos, short depth, boolean sneak)
	{
		// Zero or negative progress means nothing is left to dig, so calls after the tile has
		// cleared do nothing.
		if (workProgress > 0)
		{
			--workProgress;
			
			// Checked after the decrement, so the sound plays on every fifth remaining step:
			// starting from 12, it plays when progress reaches 10, 5 and 0.
			if (workProgress % 5 == 0)
			{	
				GameDataManager.playIfActive("fxmine", depth);
			}
				
			//done, so clear the tile
			if (workProgress <= 0)
			{
				xaos.map.Tile tile = World.getTile(xpos, ypos, depth);
				xaos.map.Tile below = null;
				tile.setExplored(true);
				tile.setReachable(false);
						
				//add an item at this position
				if (depth > 0)
				{
					// below is only assigned when depth > 0, and its later uses at the end of this
					// method sit behind the same check, so it is never read while still null.
					below = World.getTile(xpos, ypos, depth-1);
					below.setMarked(true);
					below.setVisible(true);
					
					if (!sneak)
					{
						Tile zone = tile.getTerrain();
						Building item = null;
						TerrainType type = null;
						
						// An item drops only when the terrain type resolves, names an item, and a
						// roll from 1 to 100 is at most its chance, so a chance of 30 passes on
						// rolls up to 30; sneak digs skip this entirely.
						if ((type = Cleanup.lookup(zone.terrainType)) != null
							&& type.getItemName() != null
							&& Utils.randomInRange(1, 100) <= type.getChance())
						{
							item = Building.createFrom(ItemLibrary.getDefinition(type.getItemName()));
						}
						
						if (item != null)
						{
							item.placeAt(xpos, ypos, depth);
							item.setOpen(true);
							tile.setAnimated(item);
						}
					}							
				}
				
				//update and queue all neighbours (3x3x2)
				for (short i = -1; i <= 1; i++)
				{
					for (short j = -1; j <= 1; j++)
					{
						for (short k=0; k <= 1; k++)
						{
							updateShape(World.getTiles(), (short)(xpos + i),(short) (ypos + j),(short) (depth + k));
							Game.getSession().queueCell(xpos + i, ypos + j, depth + k);
						}
					}
				}
				
				Game.getSession().queueCell(xpos, ypos, depth - 1);
				
				// Neighbour marking runs at this depth, at the one below when depth > 0, and at
				// the one above when it exists, where the cell directly above is marked too.
				markNeighbors(xpos, ypos, depth);
				
				if (depth > 0)
				{
					markNeighbors(xpos, ypos, depth - 1);
				}
				
				if (depth < World.levelCount - 1)
				{
					xaos.map.Tile above = World.getTile(xpos, ypos, depth + 1);
					above.setMarked(true);
					markNeighbors(xpos, ypos, depth + 1);
				}
				
				// A structure on the cell below is scheduled for removal, as are structures on the
				// four orthogonal neighbours at this depth; 199 is the last index of the 200-wide
				// grid.
				if (depth > 0)
				{
					below.notifyChange();
				
					Building structure = below.getStructure();
					if (structure != null)
					{
						World.scheduleRemoval(structure.getId());
					}
				}
				
				Building neighbour;
				
				if (xpos > 0 && (neighbour = World.getTile(xpos - 1, ypos, depth).getStructure()) != null)
				{
					World.scheduleRemoval(neighbour.getId());
				}
				
				if (xpos < 199 && (neighbour = World.getTile(xpos + 1, ypos, depth).getStructure()) != null)
				{
					World.scheduleRemoval(neighbour.getId());
				}
				
				if (ypos > 0 && (neighbour = World.getTile(xpos, ypos - 1, depth).getStructure()) != null)
				{
					World.scheduleRemoval(neighbour.getId());
				}
				
				if (ypos < 199 && (neighbour = World.getTile(xpos, ypos + 1, depth).getStructure()) != null)
				{
					World.scheduleRemoval(neighbour.getId());
				}
				
				// Digging at depth d keeps the session level limit at least d + 2; digging at
				// depth 4 with a limit of 5 raises it to 6 and then marks every open-terrain cell
				// of the 200 by 200 layer at depth 4.
				if (Game.getSession().getLevelLimit() < depth + 2)
				{
					Game.getSession().setLevelLimit(depth + 2);
					
					for (int i = 0; i < 200; i++)
					{
						for (int j = 0; j < 200; j++)
						{
							if (World.getTile(i, j, depth).getTerrain().isOpen())
							{
								World.getTile(i, j, depth).setMarked(true);
							}
						}
					}
				}
				
				if (depth > 0)
				{
					// Stockpile and route data for the cell below are refreshed once it has been
					// opened from above.
					Stockpile.addItemAt(xpos, ypos, (short)(depth - 1));
					Route.refreshTile(xpos, ypos, depth - 1);
				}
				
				MiniMap.markDirty(depth);
				MiniMap.markDirty(depth - 1);
					
				ItemDefinition ladderDefinition;
				String itemName;
				
				//add the terrain's ladder item
				if (sneak && (itemName = Cleanup.lookup(tile.getTerrain().terrainType).getLadderItem()) != null && Building.canPlaceAt(ladderDefinition = ItemLibrary.getDefinition(itemName), xpos, ypos, depth, true, true))
				{
					Building ladder = Building.createFrom(ladderDefinition);
					ladder.setOpen(true);
					ladder.setLocked(true);
					ladder.placeAt(xpos, ypos, depth);
					tile.setAnimated(ladder);
				}	
				
				//empty the terrain tile
				terrainType = 0;
				spriteType = (short)(terrainType * Cleanup.SPRITE_KEYS.length);
				Game.getSession().getTimeline().setPaused(true);					
				xaos.map.Tile.refreshTile(World.getTiles(), xpos, ypos, depth);
				xaos.map.Tile.markShadowFrom(xpos, ypos, depth);
				
				if (depth < World.levelCount - 1)
				{
					xaos.map.Tile.refreshTile(World.getTiles(), xpos, ypos, (short)(depth + 1));
				}	
				
				if (depth > 0)
				{
					// The lower cell's cluster id is reset to -1 before mergeClusters runs on this
					// position.
					below.setClusterId(-1);
					
					World.setTurbo(true);
				}
					
				xaos.map.Tile.mergeClusters(xpos, ypos, depth, false);
			}
		}
	}

	/**
	 * Marks the eight horizontal neighbours of a position
	 * 
	 * @param x int
	 * @param y int
	 * @param z int
	 */
	private static void markNeighbors(int x, int y, int z)
	{
		// Each of the eight neighbours is marked only if it lies inside the 0..199 grid, so a
		// corner cell marks three and an edge cell five.
		if (x > 0)
		{
			World.getTile(x - 1, y, z).setMarked(true);
					
			if (y > 0)
			{
				World.getTile(x - 1, y - 1, z).setMarked(true);
			}
			if (y < 199)
			{
				World.getTile(x - 1, y + 1, z).setMarked(true);
			}
		}
				
		if (y > 0)
		{
			World.getTile(x, y - 1, z).setMarked(true);
		}
		if (y < 199)
		{
			World.getTile(x, y + 1, z).setMarked(true);
		}
				
		if (x < 199)
		{
			World.getTile(x + 1, y, z).setMarked(true);
			
			if (y > 0)
			{
				World.getTile(x + 1, y - 1, z).setMarked(true);
			}
			if (y < 199)
			{
				World.getTile(x + 1, y + 1, z).setMarked(true);
			}
		}
	}

	/**
	 * Gets the orientation
	 * 
	 * @return int
	 */
	public int getType()
	{
		// Returns the orientation field despite the method name; setType stores it narrowed to
		// short.
		return orientation;
	}

	/**
	 * Sets the orientation
	 * 
	 * @param orientation int
	 */
	public void setType(int orientation)
	{
		this.orientation = (short) orientation;
	}

	/**
	 * Gets the openness
	 * 
	 * @return int
	 */
	public int getCount()
	{
		// Returns the openness count; isOpen treats any nonzero value, negative included, as open.
		return openness;
	}

	/**
	 * Sets the openness
	 * 
	 * @param openness int
	 */
	public void setCount(int openness)
	{
		this.openness = (short) openness;
	}
	
	/**
	 * Returns true if this tile is open
	 * 
	 * @return boolean
	 */
	public boolean isOpen()
	{
		return openness != 0;
	}
	
	/**
	 * Sets the terrain type
	 * 
	 * @param type int
	 */
	public void setTerrainType(int type)
	{
		// Only the terrain index changes here; spriteType is not recomputed, so it keeps pointing
		// into the old terrain's block until setSpriteIndex or updateShape sets it.
		terrainType = (short) type;
	}
	
	/**
	 * Gets the terrain type
	 * 
	 * @return int
	 */
	public int getTerrainType()
	{	
		return terrainType;
	}
	
	/**
	 * Sets the sprite type
	 * 
	 * @param type int
	 */
	public void setSpriteIndex(int type)
	{
		// spriteType is transient, so it is not serialized and reads as 0 after deserialization
		// until it is set again.
		this.spriteType = (short) type;
	}
	
	/**
	 * Gets the sprite type
	 * 
	 * @return int
	 */
	public int getSpriteIndex()
	{	
		return spriteType;
	}

	/**
	 * Builds a tile submenu
	 * 
	 * @param tile Tile
	 * @param menu MenuItem
	 */
	public static void buildMenu(xaos.map.Tile tile, MenuItem menu)
	{
		// The fluid submenu is built and added to menu before any check, so the early returns
		// further down never remove it.
		MenuItem submenu = new MenuItem(1, Strings.get("Terrain.4"), menu, null, null);
		
		Tile zone = tile.getTerrain();
		
		// The remove-fluid entry only appears when this terrain's openness count is nonzero.
		if (zone.openness != 0)
		{
			submenu.addItem(new MenuItem(2, Strings.get("Terrain.5"), null, "TERRAINREMOVEFLUID", null, null, tile.getPosition().toArc()));
			submenu.addItem(new MenuItem(0, null, null, null, null));
		}
		
		submenu.addItem(new MenuItem(2, Strings.get("Terrain.6"), null, "TERRAINADDFLUID", Integer.toString(1), Integer.toString(6), tile.getPosition().toArc()));
		submenu.addItem(new MenuItem(2, Strings.get("Terrain.7"), null, "TERRAINADDFLUID", Integer.toString(2), Integer.toString(6), tile.getPosition().toArc()));
		submenu.addItem(new MenuItem(0, null, null, null, null));
		submenu.addItem(new MenuItem(2, Strings.get("Terrain.8"), menu, "BACK", null));
		
		menu.addItem(submenu);
		menu.addItem(new MenuItem(0, null, null, null, null));
		
		// Patrol, mining and action entries are offered only when the terrain is not open.
		if (!tile.getTerrain().isOpen())
		{
			ArrayList<Citizen> warriors = new ArrayList<Citizen>();
			ArrayList<Integer> groups = new ArrayList<Integer>();
			Citizen soldier = null;
			
			// Collects citizens from the villages list whose occupation state is 2; ids that
			// World.getObject does not resolve are skipped.
			for (int i = 0; i < World.getVillages().size(); i++)
			{
				if ((soldier = (Citizen) World.getObject((Integer)World.getVillages().get(i))) != null && soldier.getOccupation().getState() == 2)
				{
					warriors.add(soldier);
				}
			}
			
			// Checks the eight group slots 0 to 7 and keeps those whose status is 1.
			for (int i = 0; i < 8; i++)
			{
				if (Game.getSession().getEvents().getGroup(i).getStatus() == 1)
				{
					groups.add(i);
				}
			}
			
			// The patrol-point submenu appears when there is at least one such citizen or group,
			// with one entry per citizen followed by one per group.
			if (warriors.size() > 0 || groups.size() > 0)
			{		
				MenuItem control = new MenuItem(1, Strings.get("Terrain.9"), menu, null, null);
				
				for (int i = 0; i < warriors.size(); i++)
				{
					control.addItem(new MenuItem(2, warriors.get(i).getCitizenData().getName(), null, "ADDPATROLPOINT", Integer.toString(warriors.get(i).getId()), null, tile.getPosition().toArc()));
				}
				
				for (int i = 0; i < groups.size(); i++)
				{
					control.addItem(new MenuItem(2,
												Game.getSession().getEvents().getGroup(groups.get(i)).getName(),
												null,
												"ADDPATROLPOINTGROUP",
												Integer.toString(groups.get(i)),
												null,
												tile.getPosition().toArc()));
				}
				
				control.addItem(new MenuItem(0, null, null, null, null));
				control.addItem(new MenuItem(2, Strings.get("Terrain.8"), menu, "BACK", null));
				
				menu.addItem(control);
			}
			
			// The removal submenu lists only citizens and groups whose patrol lists already
			// contain this position, and it is added even when none match.
			if (tile.isUnderConstruction())
			{
				MenuItem uncontrol = new MenuItem(1, Strings.get("Terrain.10"), menu, null, null);
				
				for (int i = 0; i < warriors.size(); i++)
				{
					if (warriors.get(i).getOccupation().getMembers().contains(tile.getPosition()))
					{
						uncontrol.addItem(new MenuItem(2, warriors.get(i).getCitizenData().getName(), null, "REMOVEPATROLPOINT", Integer.toString(warriors.get(i).getId()), null, tile.getPosition().toArc()));
					}
				}
				
				for (int i = 0; i < groups.size(); i++)
				{
					SoldierGroupData group = null;
					if ((group = Game.getSession().getEvents().getGroup(groups.get(i))).getPending().contains(tile.getPosition()))
					{
						uncontrol.addItem(new MenuItem(2,
													group.getName(),
													null,
													"REMOVEPATROLPOINTGROUP",
													Integer.toString(groups.get(i)),
													null,
													tile.getPosition().toArc()));
					}
				}
				
				uncontrol.addItem(new MenuItem(0, null, null, null, null));
				uncontrol.addItem(new MenuItem(2, Strings.get("Terrain.8"), menu, "BACK", null));
				
				menu.addItem(uncontrol);
			}
			
			ItemDefinition definition;
			Building structure;
			
			// An open structure with a stackable definition, a building found at an order
			// position, or a zone ends the menu here, before the mining and action entries.
			if (tile.isStructure() && (structure = (Building)tile.getPlaced()) != null && structure.isOpen() && (definition = ItemLibrary.getDefinition(structure.getTypeId())).isStackable())
			{
				return;
			}
			
			xaos.map.tiles.building.Building under;
			
			if (tile.hasOrderPos() && (under = xaos.map.tiles.building.Building.buildingAtTile(tile.getPosition())) != null)
			{
				return;
			}
			
			if (tile.hasZone())
			{
				return;
			}
			
			Tile tileZone = tile.getTerrain();
			TerrainType type = Cleanup.lookup(tileZone.terrainType);
			
			// Unexplored cells get a mine entry and, when the terrain type names a ladder item, a
			// mine-with-ladder entry.
			if (!tile.isExplored())
			{
				menu.addItem(new MenuItem(2, Strings.get("Task.3"), null, "MINE", Boolean.FALSE.toString(), null, tile.getPosition().toArc()));
				
				if (type != null && type.getLadderItem() != null)
				{
					menu.addItem(new MenuItem(2, Strings.get("Task.41"), null, "MINELADDER", Boolean.FALSE.toString(), null, tile.getPosition().toArc()));
				}
				
				menu.addItem(new MenuItem(0, null, null, null, null));
			}
			
			// For a build site the mine entries target the cell one level up, z + 1, and the
			// ladder option depends on that cell's terrain type.
			if (xaos.map.Tile.isBuildSite(tile))
			{
				menu.addItem(new MenuItem(2, Strings.get("Task.2"), null, "MINE", null, null, new Arc(tile.getPosition().x, tile.getPosition().y, tile.getPosition().z + 1)));
				Tile aboveZone = World.getTile(tile.getPosition().x, tile.getPosition().y, tile.getPosition().z + 1).getTerrain();
				
				if ((type = Cleanup.lookup(aboveZone.terrainType)) != null && type.getLadderItem() != null)
				{
					menu.addItem(new MenuItem(2, Strings.get("Task.40"), null, "MINELADDER", null, null, new Arc(tile.getPosition().x, tile.getPosition().y, tile.getPosition().z + 1)));
				}
				
				menu.addItem(new MenuItem(0, null, null, null, null));
			}
			
			Position pos;
			xaos.map.Tile above;
			Tile aboveZone;
			
			// Explored cells below the top level list one entry per action of the terrain type
			// above, labelled with the action label and the lower-cased terrain name; the chained
			// assignments in this condition set pos, above, aboveZone and type.
			if (tile.isExplored() && tile.getPosition().z < World.levelCount - 1 && (type = Cleanup.lookup((aboveZone = (above = World.getTile((pos = tile.getPosition()).x, pos.y, pos.z + 1)).getTerrain()).terrainType)).hasActions())
			{
				for (int i = 0; i < type.getActions().size(); i++)
				{
					ActionItem action = GameDataManager.getAction((String)type.getActions().get(i));
					
					menu.addItem(new MenuItem(2, action.getLabel() + " " + type.getName().toLowerCase(), null, "CUSTOMACTION", action.getName(), null, tile.getPosition().toArc()));
				}
				
				menu.addItem(new MenuItem(0, null, null, null, null));
			}
		}
	}
	
	/**
	 * Returns true if a tile can be dug down
	 * 
	 * @param x int
	 * @param y int
	 * @param z int
	 * @return boolean
	 */
	public static boolean canDigDown(int x, int y, int z)
	{
		// Level 0 has nothing below it, so digging down from it is refused.
		if (z <= 0)
		{
			return false;
		}
		
		xaos.map.Tile lower = World.getTile(x, y, z - 1);
		
		// Every check must pass: the cell below marked and visible, this cell marked, and this
		// cell's structure open, locked and of a consumable definition; any failure returns false.
		if (!lower.isMarked() || !lower.isVisible())
		{
			return false;
		}
		
		Building structure;
		xaos.map.Tile tile = World.getTile(x, y, z);
		
		if (!tile.isMarked())
		{
			return false;
		}
		
		if ((structure = tile.getStructure()) == null || !structure.isOpen() || !structure.isLocked() || !ItemLibrary.getDefinition(structure.getTypeId()).isConsumable())
		{
			return false;	
		}
		
		return true;
	}
	
	/**
	 * Returns true if a tile can be dug down
	 * 
	 * @param pos Position
	 * @return boolean
	 */
	public static boolean canDigDown(Position pos)
	{
		return canDigDown(pos.x, pos.y, pos.z);
	}
	
	/**
	 * Returns true if a tile can be dug up
	 * 
	 * @param x int
	 * @param y int
	 * @param z int
	 * @return boolean
	 */
	public static boolean canDigUp(int x, int y, int z)
	{
		// The top level has nothing above it, so digging up from it is refused.
		if (z >= World.levelCount - 1)
		{
			return false;
		}
		
		xaos.map.Tile tile = World.getTile(x, y, z);
		
		if (!tile.isMarked() || !tile.isVisible())
		{
			return false;
		}
		
		xaos.map.Tile above = World.getTile(x, y, z + 1);
		
		if (!above.isMarked())
		{
			return false;
		}
		
		Building structure;
		
		// Mirrors canDigDown one level higher: the structure on the cell above must be open,
		// locked and consumable, with its definition found through the placed object's type id.
		if ((structure = above.getStructure()) == null || !structure.isOpen() || !structure.isLocked() || !ItemLibrary.getDefinition(above.getPlaced().getTypeId()).isConsumable())
		{
			return false;	
		}
		
		return true;
	}
	
	/**
	 * Returns true if a tile can be dug up
	 * 
	 * @param pos Position
	 * @return boolean
	 */
	public static boolean canDigUp(Position pos)
	{
		return canDigUp(pos.x, pos.y, pos.z);
	}
	
	/**
	 * Picks the sprite of a tile from its open sides
	 * 
	 * @param tiles xaos.map.Tile[][][]
	 * @param x short
	 * @param y short
	 * @param depth short
	 */
	private static void updateShape(xaos.map.Tile[][][] tiles, short x, short y, short depth)
	{
		// Off-map positions, such as those produced by the neighbour loop in dig, are ignored.
		if(!Utils.isValid(x, y, depth))
		{
			return;
		}

		xaos.map.Tile cell = tiles[x][y][depth];

		// Explored cells keep their current sprite.
		if(cell.isExplored())
		{
			return;
		}

		// The key starts with an underscore and gains N, S, E, W in that order for each side whose
		// neighbour is not both marked and explored, or that lies on the grid edge; a cell at y =
		// 0 whose east neighbour is unmarked and whose other neighbours are marked and explored
		// gives "_NE".
		StringBuffer key = new StringBuffer("_");

		if (y > 0 && (!tiles[x][y-1][depth].isMarked() || !tiles[x][y-1][depth].isExplored()))
		{
			key.append('N');
		}
		else if (y <= 0)
		{
			key.append('N');
		}
		
		if (y < 199 && (!tiles[x][y+1][depth].isMarked() || !tiles[x][y+1][depth].isExplored()))
		{
			key.append('S');
		}
		else if (y >= 199)
		{
			key.append('S');
		}
		
		if (x < 199 && (!tiles[x + 1][y][depth].isMarked() || !tiles[x + 1][y][depth].isExplored()))
		{
			key.append('E');	
		}
		else if (x >= 199)
		{
			key.append('E');
		}
		
		if (x > 0 && (!tiles[x - 1][y][depth].isMarked() || !tiles[x - 1][y][depth].isExplored()))
		{
			key.append('W');	
		}
		else if (x <= 0)
		{
			key.append('W');
		}

		String seekThis = key.toString();
		int frame = 0;
		
		// Index 0 of SPRITE_KEYS is never matched, so frame 0 signals that no key matched.
		for(int i = 1 ; i < Cleanup.SPRITE_KEYS.length; i++)
		{
			if(seekThis.equals(Cleanup.SPRITE_KEYS[i]))
			{
				frame = i;
				break;
			}
		}

		// With no matching key the sprite index is left unchanged; otherwise it becomes the
		// terrain's block start plus the frame, so frame 5 of terrain 3 with 16 keys gives 53.
		if(frame != 0)
		{
			Tile zone = cell.getTerrain();
			frame = frame + (cell.getTerrain()).terrainType * Cleanup.SPRITE_KEYS.length;
			zone.spriteType = (short)frame;
		
			return;
		}
	}
	
	/**
	 * @param grid xaos.map.Tile[][][]
	 */
	public static void updateAllShapes(xaos.map.Tile[][][] grid)
	{
		// Covers every x and y of the 200 by 200 grid but only levels 1 up to currentLevel - 1;
		// level 0 and levels at or above currentLevel are not reshaped.
		for (short x = 0; x < 200; x++)
		{
			for (short y = 0; y < 200; y++)
			{
				for (short z = 1; z < World.currentLevel; z++)
				{
					updateShape(grid, x, y, z);
				}
			}
		}
	}	
}
