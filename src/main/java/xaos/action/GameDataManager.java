/*
 * Loads game definitions from XML files in the configured data folder into static caches: actions,
 * item prefixes and suffixes, and per-hero prerequisites, behaviours and skills. Each cache is
 * filled by the first getter call that finds it null and is reused after that. It also carves
 * dungeon levels into the live world tiles, either as a cellular-automaton cave or as rooms and
 * corridors grown by placeBranches and tryPlaceRoom, which call each other recursively. Audio
 * clips listed in audio.ini are loaded once on first use and then played or stopped by id.
 * Messages go to stderr and are appended to error.log, and a failed data or audio load calls
 * Game.exitGame.
 */
package xaos.action;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.newdawn.slick.openal.Audio;
import org.newdawn.slick.openal.AudioLoader;
import org.newdawn.slick.util.Log;
import org.newdawn.slick.util.ResourceLoader;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import xaos.Towns;
import xaos.data.Requirement;
import xaos.dungeon.DungeonEvent;
import xaos.spawn.Sounds;
import game.Game;
import game.World;
import xaos.map.Tile;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.PrefixSuffixData;
import xaos.map.entity.living.hero.BehaviourSet;
import xaos.map.entity.living.hero.SkillSet;
import app.world.terrain.Cleanup;
import xaos.utils.Strings;
import xaos.utils.Utils;

public class GameDataManager
{
	/**
	 * Maps action id to ActionItem in XML file order, because loadActions fills a LinkedHashMap.
	 * It stays null until getAction or getActionIds first runs, and clearActions sets it back to
	 * null.
	 */
	private static HashMap actionCache = null;
	
	public static int dungeonSize;

	public static ArrayList heroList = null;

	public static ArrayList itemList = null;
	
	
	public static ArrayList pendingList = null;
	public static ArrayList eventList = null;
	
	
	/**
	 * Both lists are created together by loadPrefixSuffixes, which skips loading only when both
	 * are non-null.
	 */
	private static ArrayList prefixList = null;
	private static ArrayList suffixList = null;
	
	
	/**
	 * All four hero maps are keyed by hero element name and are created together at the start of
	 * loadHeroes, so whichever getter runs first loads data for all four.
	 */
	private static HashMap comePrerequisites = null;
	private static HashMap stayPrerequisites = null;
	
	private static HashMap behaviours = null;
	private static HashMap skills = null;
	
	/**
	 * Maps clip id to Audio. An id whose filename is blank maps to null. The map stays null until
	 * loadAudio runs, and the stop methods and hasClip test for that.
	 */
	private static HashMap audioClips = null;
	/**
	 * initAudio sets this after its load attempt so that later calls do not read audio.ini again.
	 */
	private static boolean audioInitialized = false;

	/**
	 * The first call loads actions.xml. An unknown id returns null.
	 */
	public static ActionItem getAction(String id) 
	{
		if (actionCache == null) 
		{
			actionCache = loadActions("actions.xml");
		}
		return (ActionItem)actionCache.get(id);
	}
	
	/**
	 * Each element child of the root becomes an ActionItem keyed by the text of its id tag. A
	 * duplicate id is logged and then replaces the earlier item, keeping the earlier item's
	 * position in iteration order. Any exception, such as a missing file or an effect that cannot
	 * be resolved, is logged and ends the game. The map returned holds whatever was parsed before
	 * the failure.
	 */
	private static HashMap loadActions(String defFile)
	{
		HashMap map = new LinkedHashMap();
		try 
		{
			Document doc = parseXml(Towns.getSetting("DATA_FOLDER") + defFile);

			NodeList actions = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < actions.getLength(); i++) 
			{
				ActionItem action = null;
				Node node = actions.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					String id = getNodeText(node.getChildNodes(), "id");
					if (map.containsKey(id)) 
					{
						log(2, Strings.get("ActionManager.1") + id + "]", "ActionManager");
					}
					action = new ActionItem(id);
					action.setLabel(getNodeText(node.getChildNodes(), "name"));
					action.setKey(getNodeText(node.getChildNodes(), "priorityID"));
					String value = getNodeText(node.getChildNodes(), "turns");
					// the parsed turn count is not stored
					Utils.parseIntOrDefault(value, 0);
					value = getNodeText(node.getChildNodes(), "effect");
					// A present effect must resolve either as an item definition or through
					// Cleanup.lookup, otherwise the whole load fails. A missing effect tag gives
					// null and passes.
					if(value != null && ItemLibrary.getDefinition(value) == null && Cleanup.lookup(value) == null)
						throw new Exception(Strings.get("ActionManagerItem.1") + value + "]");
					value = getNodeText(node.getChildNodes(), "killsSource");
					// the parsed flag is not stored
					Boolean.parseBoolean(value);
					value = getNodeText(node.getChildNodes(), "generatedItem");
					// An empty generatedItem text is treated the same as a missing one.
					if (value != null && value.length() > 0) 
					{
						action.setResourceKey(value);
					}
					// The steps come from the first non-empty queue element. The item gets null
					// when there is none.
					action.setItems(parseActionQueue(node.getChildNodes()));
					map.put(id, action);
				}
			}
		} 
		catch (Exception e) 
		{
			log(2, Strings.get("ActionManager.0") + defFile + "] [" + e.toString() + "]", "ActionManager");
			Game.exitGame();
		}
		
		return map;
	}
	
	/**
	 * Scans the action's children for the first queue element that has any child node, then turns
	 * each element inside it into an ActionStep named by its tag. It returns null when no such
	 * queue exists, and any failure is rethrown with a localized prefix.
	 */
	private static ArrayList parseActionQueue(NodeList nodes) throws Exception
	{
		ArrayList list = null;
		try 
		{
			for (int i = 0; i < nodes.getLength(); i++) 
			{
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					if (node.getNodeName().equals("queue") && node.getChildNodes().item(0) != null) 
					{
						list = new ArrayList();
						NodeList steps = node.getChildNodes();
						for (int j = 0; j < steps.getLength(); j++) 
						{
							Node step = steps.item(j);
							if(step.getNodeType() == Node.ELEMENT_NODE) 
							{
								ActionStep actionStep = new ActionStep();
								actionStep.setName(step.getNodeName());
								if (step.getChildNodes().item(0) != null) 
								{
									// Only the first child's node value is used. For a step whose
									// content begins with a nested element rather than text, the
									// value is therefore null.
									actionStep.setValue(step.getChildNodes().item(0).getNodeValue());
								}
								if (step.getAttributes() != null) 
								{
									// useSource is set only when the attribute reads TRUE in any
									// letter case. fx and fxTurns are copied as raw strings.
									if (step.getAttributes().getNamedItem("useSource") != null && step.getAttributes().getNamedItem("useSource").getNodeValue() != null && step.getAttributes().getNamedItem("useSource").getNodeValue().equalsIgnoreCase("TRUE")) 
									{
										actionStep.setUseSource(true);
									}
									if (step.getAttributes().getNamedItem("fx") != null) 
									{
										actionStep.setFx(step.getAttributes().getNamedItem("fx").getNodeValue());
									}
									if (step.getAttributes().getNamedItem("fxTurns") != null) 
									{
										actionStep.setFxTurns(step.getAttributes().getNamedItem("fxTurns").getNodeValue());
									}
								}
								list.add(actionStep);
							}
						}
						// Stops at the first queue, so any later queue elements are ignored.
						break;
					}
				}
			}
		} catch (Exception e) 
		{
			throw new Exception( Strings.get("ActionManager.2") + e.toString() + "]");
		}
		return list;
	}
	
	/**
	 * The action ids in file order.
	 */
	public static ArrayList getActionIds() 
	{
		if (actionCache == null) 
		{
			actionCache = loadActions("actions.xml");
		}
		// Returns a new list, so callers can change it without touching the cache.
		return new ArrayList(actionCache.keySet());
	}
	
	/**
	 * The next getAction or getActionIds call reloads actions.xml from disk.
	 */
	public static void clearActions() 
	{
		actionCache = null;
	}
	
	/**
	 * For each dungeon event whose level exists in the world, carves floor into that level of the
	 * world tiles. Both styles plan on a 200 by 200 boolean grid first and then write to the
	 * tiles. An unknown type is logged and skipped.
	 */
	public static void generateDungeons()
	{
		short level;
		
		ArrayList dungeons = Sounds.getEvents();
		for(int i = 0; i < dungeons.size(); i++)
		{
			DungeonEvent dungeon = (DungeonEvent)dungeons.get(i);
			// Events at or beyond World.levelCount are skipped, so the tile index below always
			// names an existing level.
			if(dungeon.getLevel() >= World.levelCount)
				continue;
			Tile[][][] world = World.getTiles();
			if(dungeon.getType().equalsIgnoreCase("__CAVE__"))
			{
				level = dungeon.getLevel();
				Tile[][][] tiles = world;
				
				// false = wall, true = floor
				boolean[][] grid = new boolean[200][200];
		        boolean[][] buffer = new boolean[200][200];
		        for (int x = 0; x < 200; x++) 
		        {
		            for (int y = 0; y < 200; y++) 
		            {
		                // Each cell starts as floor with a 40 percent chance: a draw from 1 to 100
		                // that is at most 40.
		                if (Utils.randomInRange(1, 100) <= 40) 
		                {
		                    grid[x][y] = true; 
		                }
		            }
		        }
		        // The buffer is a snapshot, so each pass reads neighbour counts from the previous
		        // pass and not from cells already changed in the current one.
		        for (int x = 0; x < 200; x++) 
		        {
		            for (int y = 0; y < 200; y++) 
		            {
		                buffer[x][y] = grid[x][y];
		            }
		        }
		        // Five passes. A cell with five or more floor neighbours becomes floor, and no
		        // cell is ever turned back into wall, so floor only grows. For example, a wall
		        // cell with 5 of its 8 neighbours as floor becomes floor in that pass.
		        for(int k = 0; k < 5; k++) 
		        {
		            for (int x = 0; x < 200; x++) 
		            {
		                for (int y = 0; y < 200; y++) 
		                {
		                    if (countNeighbours(buffer, x, y) >= 5) 
		                    {
		                        grid[x][y] = true;
		                    }
		                }
		            }
		            for (int x = 0; x < 200; x++) 
		            {
		                for (int y = 0; y < 200; y++) 
		                {
		                    buffer[x][y] = grid[x][y];
		                }
		            }
		        }
		        // carve out floor and reachability
		        for (int x = 0; x < 200; x++) 
		        {
		            for (int y = 0; y < 200; y++) 
		            {
		            	// Only cells whose eight neighbours are all floor (count above 7) are
		            	// carved, which trims the cave borders. Edge cells have at most five
		            	// in-grid neighbours and corner cells three, so neither is ever carved.
		            	if((buffer[x][y] == true) && (countNeighbours(buffer,x,y) > 7))
		            	{
		            		// Skipping cells near open terrain, on this level or the level above,
		            		// keeps the new cave from joining existing open space.
		            		if(!hasNearbyFeature(tiles, x, y, level))
		            		{ 
		            			// A carved tile gets terrain type 0 and zero work progress, and is
		            			// marked reserved, explored and not reachable.
		            			tiles[x][y][level].getTerrain().setTerrainType(0);
		            			tiles[x][y][level].getTerrain().setWorkProgress(0);
		                    	tiles[x][y][level].getTerrain().setSpriteIndex(0 * Cleanup.SPRITE_KEYS.length);
		                    	tiles[x][y][level].markReserved(true);
		                    	tiles[x][y][level].setExplored(true);
		                    	tiles[x][y][level].setReachable(false);
		            		}
		            	}
		            } 
		        }
			} else if(dungeon.getType().equalsIgnoreCase("__ROOMS__"))
			{
				level = dungeon.getLevel();
				Tile[][][] tiles = world;
				// false = wall, true = floor
				boolean[][] grid = new boolean[200][200];
				int roomX = 0, roomY = 0, roomSize = 5;	// roomSize is in tiles
				boolean spotFree;
				
				// pick a starting room spot with no nearby features
				do {
					// Starting corners range from 5 to 194, so a 5 by 5 room ends no later than
					// cell 198 and stays inside the grid.
					roomX = Utils.randomInRange(5, 194);
					roomY = Utils.randomInRange(5, 194);
					spotFree = true;
						for(int x = roomX; x < roomX + roomSize; x++)
						{
							for(int y = roomY; y < roomY + roomSize; y++)
							{
								if(hasNearbyFeature(tiles, x, y, level))
									spotFree = false;
							}
						}
				} while(spotFree == false);

				// build room
				for(int x = roomX; x < roomX + roomSize; x++)
				{
					for(int y = roomY; y < roomY + roomSize; y++)
					{
						grid[x][y] = true; // lay down the floor
					}
				}
				
				// This here will make some branches, then make rooms at the ends of those branches, which in turn can make branches
				placeBranches(tiles, grid, roomX, roomY, roomSize, roomSize, level);
				
				// carve out floor and reachability
		        for (int x = 0; x < 200; x++) 
		        {
		            for (int y = 0; y < 200; y++) 
		            {
		            	// Unlike the cave, every planned floor cell is carved unless open terrain
		            	// is nearby.
		            	if(grid[x][y] == true)
		            	{
		            		if(!hasNearbyFeature(tiles, x, y, level))
		            		{
		            			tiles[x][y][level].getTerrain().setTerrainType(0);
		            			tiles[x][y][level].getTerrain().setWorkProgress(0);
		                    	tiles[x][y][level].getTerrain().setSpriteIndex(0 * Cleanup.SPRITE_KEYS.length);
		                    	tiles[x][y][level].markReserved(true);
		                    	tiles[x][y][level].setExplored(true);
		                    	tiles[x][y][level].setReachable(false);
		            		}
		            	}
		            }
		        }
			} else
				log(2, Strings.get("DungeonGenerator.1") + dungeon.getType() + "]", "DungeonGenerator");
		}
	}
	
	/**
	 * Handles the four directions in random order. Direction 1 grows toward lower y, 2 toward
	 * higher y, 4 toward higher x and 8 toward lower x. For each one it lays a corridor from a
	 * side of the parent room, then tries to put a new room of 5 to 15 by 5 to 15 cells directly
	 * past the corridor's end. If the room does not fit, the corridor is erased again. A room that
	 * fits calls back into this method through tryPlaceRoom, so the layout grows depth-first until
	 * nothing more fits.
	 */
	private static void placeBranches(Tile[][][] tiles, boolean[][] grid, int roomX, int roomY, int width, int height, int level)
	{
		int maxBranch = 28;
		int corridorLength = -1, bPort = 0, bStar = 0;
		int[] curDir = new int[4]; // direction flags 1, 2, 4 and 8 in random order
		boolean fits = false;
		
		// shuffle the directions: only a permutation of 1, 2, 4 and 8 sums to 15
		while((curDir[0] + curDir[1] + curDir[2] + curDir[3]) != 15)
		{
			curDir[0] = Utils.randomInRange(1, 8);
			// Draws from 1 to 8 that are not one of the four flags are redrawn, so each slot ends
			// as a flag. Repeated flags are caught only by the sum test of the outer loop.
			while((curDir[0] != 1) && (curDir[0] != 2) && (curDir[0] != 4) && (curDir[0] != 8))
				curDir[0] = Utils.randomInRange(1, 8);
			curDir[1] = Utils.randomInRange(1, 8);
			while((curDir[1] != 1) && (curDir[1] != 2) && (curDir[1] != 4) && (curDir[1] != 8))
				curDir[1] = Utils.randomInRange(1, 8);
			curDir[2] = Utils.randomInRange(1, 8);
			while((curDir[2] != 1) && (curDir[2] != 2) && (curDir[2] != 4) && (curDir[2] != 8))
				curDir[2] = Utils.randomInRange(1, 8);
			curDir[3] = Utils.randomInRange(1, 8);
			while((curDir[3] != 1) && (curDir[3] != 2) && (curDir[3] != 4) && (curDir[3] != 8))
				curDir[3] = Utils.randomInRange(1, 8);
		}
		// place a corridor (and maybe a room or two at the end)
		for(int j = 0; j < curDir.length; j++)
		{
			// Reset for each direction, so a failure on one side does not block the others.
			fits = true;
			if(curDir[j] == 1)
			{
				int tries = 0;
				// randomly choose a point on the parent's lower-y side, up to five tries
				while(tries < 5)
				{
					fits = true;
					// Keeping the port between roomX + 1 and roomX + width - 2 keeps the corridor off
					// the parent's corner columns. For a 5-wide room at roomX = 10, the port falls in
					// 11 to 13.
					bPort = Utils.randomInRange(roomX + 1, roomX + width - 2);
					corridorLength = Utils.randomInRange(5, maxBranch);
					for(int i = 0; i < corridorLength; i++)
					{
						// A corridor is rejected if it meets any existing floor or runs off the
						// grid. After five rejected tries, fits stays false and this direction
						// gets no corridor. corridorLength keeps the length of the last try.
						if(((roomY - 1 - i) >= 0) && (grid[bPort][roomY - 1 - i] == true)) // branch intersects another branch. discard this branch.
						{
							fits = false;
							break;
						}
						if((roomY - 1 - i) < 0) // branch overlaps grid edge. discard this branch.
						{
							fits = false;
							break;
						}
							
					}
					if(fits == true)
						break;
					tries++;
				}
				// place the corridor
				if(fits == true)
				{
					for(int i = 0; i < corridorLength; i++)
					{
						grid[bPort][roomY - 1 - i] = true; // create corridor.
					}
					
					// try to place a room at the end of the corridor; erase the corridor if it does not fit
					int randWidth = Utils.randomInRange(5, 15), randHeight = Utils.randomInRange(5, 15);
					// The room's last row is roomY - corridorLength - 1, directly past the corridor
					// end at roomY - corridorLength, and the room is centred on bPort. For example,
					// with bPort 50 and randWidth 7, the room covers x 47 to 53.
					if(!tryPlaceRoom(tiles, grid, bPort - (randWidth / 2), roomY - corridorLength - randHeight, randWidth, randHeight, level))
					{
						for(int i = 0; i < corridorLength; i++)
						{
							grid[bPort][roomY - 1 - i] = false; // erase branch.
						}
					}
				}
			} else if(curDir[j] == 2)
			{
				int tries = 0;
				// randomly choose a point on the parent's higher-y side, up to five tries
				while(tries < 5)
				{
					fits = true;
					// Same port range as direction 1, but the corridor starts on the row just past
					// the parent's last row, at roomY + height.
					bStar = Utils.randomInRange(roomX + 1, roomX + width - 2);
					corridorLength = Utils.randomInRange(5, maxBranch);
					for(int i = 0; i < corridorLength; i++)
					{
						if(((roomY + height + i) < 200) && (grid[bStar][roomY + height + i] == true)) // branch intersects another branch. discard this branch.
						{
							fits = false;
							break;
						}
						if((roomY + height + i) >= 200)// branch overlaps grid edge. discard this branch.
						{
							fits = false;
							break;
						}
					}
					if(fits == true)
						break;
					tries++;
				}
				if(fits == true)
				{
					for(int i = 0; i < corridorLength; i++)
					{
						grid[bStar][roomY + height + i] = true; // create corridor.
					}
					int randWidth = Utils.randomInRange(5, 15), randHeight = Utils.randomInRange(5, 15);
					// The new room begins on the row right after the corridor's end. With roomY
					// 20, height 5 and corridorLength 10, the corridor fills rows 25 to 34 and the
					// room starts at row 35.
					if(!tryPlaceRoom(tiles, grid, bStar - (randWidth / 2), roomY + height + corridorLength, randWidth, randHeight, level))
					{
						for(int i = 0; i < corridorLength; i++)
						{
							grid[bStar][roomY + height + i] = false; // erase branch.
						}
					}
				}
			} else if(curDir[j] == 4)
			{
				int tries = 0;
				// randomly choose a point on the parent's higher-x side, up to five tries
				while(tries < 5)
				{
					fits = true;
					// For the x directions the port is a row from roomY + 1 to roomY + height - 2,
					// which keeps the corridor off the parent's corner rows.
					bPort = Utils.randomInRange(roomY + 1, roomY + height - 2);
					corridorLength = Utils.randomInRange(5, maxBranch);
					for(int i = 0; i < corridorLength; i++)
					{
						if(((roomX + width + i) < 200) && (grid[roomX + width + i][bPort] == true)) // branch intersects another branch. discard this branch.
						{
							fits = false;
							break;
						}
						if((roomX + width + i) >= 200)// branch overlaps grid edge. discard this branch.
						{
							fits = false;
							break;
						}
					}
					if(fits == true)
						break;
					tries++;
				}
				if(fits == true)
				{
					for(int i = 0; i < corridorLength; i++)
					{
						grid[roomX + width + i][bPort] = true; // create corridor.
					}
					int randWidth = Utils.randomInRange(5, 15), randHeight = Utils.randomInRange(5, 15);
					// The room starts one column past the corridor's end and is centred on the
					// port row. With bPort 60 and randHeight 9, it covers rows 56 to 64.
					if(!tryPlaceRoom(tiles, grid, roomX + width + corridorLength, bPort - (randHeight / 2), randWidth, randHeight, level))
					{
						for(int i = 0; i < corridorLength; i++)
						{
							grid[roomX + width + i][bPort] = false; // erase branch.
						}
					}
				}
			} else if(curDir[j] == 8)
			{
				int tries = 0;
				// randomly choose a point on the parent's lower-x side, up to five tries
				while(tries < 5)
				{
					fits = true;
					// Same row range as direction 4, with the corridor running from column roomX -
					// 1 toward column 0.
					bStar = Utils.randomInRange(roomY + 1, roomY + height - 2);
					corridorLength = Utils.randomInRange(5, maxBranch);
					for(int i = 0; i < corridorLength; i++)
					{
						if(((roomX - 1 - i) >= 0) && (grid[roomX - 1 - i][bStar] == true)) // branch intersects another branch. discard this branch.
						{
							fits = false;
							break;
						}
						if((roomX - 1 - i) < 0)// branch overlaps grid edge. discard this branch.
						{
							fits = false;
							break;
						}
					}
					if(fits == true)
						break;
					tries++;
				}
				if(fits == true)
				{
					for(int i = 0; i < corridorLength; i++)
					{
						grid[roomX - 1 - i][bStar] = true; // create corridor.
					}
					int randWidth = Utils.randomInRange(5, 15), randHeight = Utils.randomInRange(5, 15);
					// The room's last column sits directly past the corridor's end. With roomX 40
					// and corridorLength 10, the corridor fills columns 30 to 39, and with
					// randWidth 6 the room covers columns 24 to 29.
					if(!tryPlaceRoom(tiles, grid, roomX - corridorLength - randWidth, bStar - (randHeight / 2), randWidth, randHeight, level))
					{
						for(int i = 0; i < corridorLength; i++)
						{
							grid[roomX - 1 - i][bStar] = false; // erase branch.
						}
					}
				}
			} else
				log(2, Strings.get("DungeonGenerator.0") + curDir[j] + "]", "DungeonGenerator");
		}
	}
	
	/**
	 * Returns false, changing nothing, when the rectangle leaves the grid or overlaps any floor
	 * cell. Otherwise it fills the rectangle and grows further branches from it before returning
	 * true. The tiles are only passed through here; nearby terrain is checked later, when the grid
	 * is carved.
	 */
	private static boolean tryPlaceRoom(Tile[][][] tiles, boolean[][] grid, int roomX, int roomY, int width, int height, int level)
	{
		 if ((roomX < 0) || (roomY < 0) || (roomX + width - 1 >= 200) || (roomY + height - 1 >= 200))
		 {
		      return false;
		 }

		 boolean intersects = false;
		 for (int x = roomX; x < (roomX + width); x++)
		 {
		      for (int y = roomY; y < (roomY + height); y++)
		      {
		           if (grid[x][y] == true)
		           {
		                 intersects= true;
		                 // This leaves only the inner loop, but the outer loop cannot change the
		                 // result once intersects is true.
		                 break;
		           }
		      }
		 }

		 if (intersects==false)
		 {
		      for (int x = roomX; x < (roomX + width); x++)
		      {
		           for (int y = roomY; y < (roomY + height); y++)
		           {
		                 grid[x][y] = true;
		           }
		      }

		      // try to place branches recursively at the ends of this room
			 placeBranches(tiles, grid, roomX, roomY, width, height, level);
		      	return true;
		 }
		 return false;
	}
	
	// count number of neighbours, used for cellular automata
	private static int countNeighbours(boolean[][] grid, int x, int y) 
	{
		int nearby = 0;

		for (int innerX = x - 1; innerX <= x + 1; innerX++) 
		{
			for (int innerY = y - 1; innerY <= y + 1; innerY++) 
			{
				if (innerX >= 0 && innerX < 200 && innerY >= 0 && innerY < 200) 
				{
					if (innerX == x && innerY == y) 
					{
						continue;
					}

					if (grid[innerX][innerY] == true) 
					{
						nearby++;
					}
				}
			}
		}
		
		return nearby;
	}

	/* Returns true if the tile above or any tile in the surrounding 3x3 area on the same level has a feature */
	public static boolean hasNearbyFeature(Tile[][][] tiles, int x, int y, int level)
	{
		// On level 0 there is no level above, so only the same-level area is checked.
		if((level > 0) && (tiles[x][y][level - 1].getTerrain().isOpen() == true))
			return true; // structure above detected
		
		int nearby = 0;
		for (int innerX = x - 1; innerX <= x + 1; innerX++) 
		{
			for (int innerY = y - 1; innerY <= y + 1; innerY++) 
			{
				// Neighbours outside the 200 by 200 area are skipped. The method returns at the
				// first open tile it finds.
				if (innerX >= 0 && innerX < 200 && innerY >= 0 && innerY < 200) 
				{
					if (tiles[innerX][innerY][level].getTerrain().isOpen() == true)
					{
						nearby = 1;
					}
				}
				if(nearby == 1)
					return true;
			}
		}
		return false; // no nearby features
	}
	
	private static void loadPrefixSuffixes() 
	{
		// the lists are read only once
		if (prefixList != null && suffixList != null) 
		{
			return;
		}
		// Both lists are created before parsing, so a failure partway leaves them partly filled
		// and non-null, and no reload is attempted after that.
		prefixList = new ArrayList();
		suffixList = new ArrayList();
		
		try 
		{
			Document doc = parseXml(Towns.getSetting("DATA_FOLDER") + "prefixsuffix.xml");

			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) 
			{
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					PrefixSuffixData data = new PrefixSuffixData();
					// The element's tag becomes its type. Any tag other than prefix, in any letter
					// case, puts the entry in the suffix list.
					data.setType(node.getNodeName());
					data.setLabel(getNodeText(node.getChildNodes(), "name"));
					
					// Each setter takes the text of the tag named in its own call, and a missing
					// tag gives null.
					data.setAttackText(getNodeText(node.getChildNodes(), "attack"));
					data.setStrengthText(getNodeText(node.getChildNodes(), "attackSpeed"));
					data.setDefenseText(getNodeText(node.getChildNodes(), "defense"));
					data.setRangedText(getNodeText(node.getChildNodes(), "healthPoints"));
					data.setMagicText(getNodeText(node.getChildNodes(), "damage"));
					data.setPrayerText(getNodeText(node.getChildNodes(), "LOS"));
					data.setHitpointsText(getNodeText(node.getChildNodes(), "movePCT"));
					data.setSpeedText(getNodeText(node.getChildNodes(), "walkSpeed"));
					
					if(data.getType().equalsIgnoreCase("prefix")) 
					{
						prefixList.add(data);
					} else 
					{
						suffixList.add(data);					
					}
				}
			}
		} catch (Exception e) 
		{
			log(2, Strings.get("PrefixSuffixManager.0")+e.toString()+"]", "PrefixSuffixManager");
			Game.exitGame();
		}
	}
	
	/**
	 * Loads the lists on first use. It returns null when there are no prefixes, otherwise the
	 * entry at the index drawn by randomInRange(0, size - 1).
	 */
	public static PrefixSuffixData randomPrefix()
	{
		loadPrefixSuffixes();
		if(prefixList.size() == 0)
		{
			return null;
		}
		return (PrefixSuffixData)prefixList.get(Utils.randomInRange(0, prefixList.size() - 1));
	}
	
	/**
	 * Same as randomPrefix, but it draws from the suffix list.
	 */
	public static PrefixSuffixData randomSuffix()
	{
		loadPrefixSuffixes();
		if(suffixList.size() == 0)
		{
			return null;
		}
		return (PrefixSuffixData)suffixList.get(Utils.randomInRange(0, suffixList.size() - 1));
	}
	
	/**
	 * Every element under the root must be one of the four section tags, or the load fails. Each
	 * element inside a section is one hero, keyed by its tag name. Prerequisite sections turn each
	 * child into a Requirement. Behaviour sections accept only IDLEPCT and EXPLOREPCT, and the
	 * result must be complete. Skill sections accept only SKILLS and LEVELS. Any failure is logged
	 * and ends the game.
	 */
	private static void loadHeroes() 
	{
		String defFile = "heroes.xml";
		// The maps are created before parsing, so after one call each getter's null check stays
		// false even if parsing stopped partway.
		comePrerequisites = new HashMap();
		stayPrerequisites = new HashMap();
		behaviours = new HashMap();
		skills = new HashMap();
		try 
		{
			Document doc = parseXml(Towns.getSetting("DATA_FOLDER")+defFile);
			NodeList nodes = doc.getDocumentElement().getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) 
			{
				int type = 0;
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) 
				{
					if (node.getNodeName().equals("comePrerequisites")) 
					{
						type = 1;
					} else if (node.getNodeName().equals("stayPrerequisites")) 
					{
						type = 2;
					} else if (node.getNodeName().equals("behaviours")) 
					{
						type = 3;						
					} else if (node.getNodeName().equals("skills")) 
					{
						type = 4;													
					} else 
					{
						throw new Exception(Strings.get("HeroManager.3")+node.getNodeName()+"]");
					}					
					NodeList heroNodes = node.getChildNodes();
					for (int k = 0; k < heroNodes.getLength(); k++) 
					{
						Node heroNode = heroNodes.item(k);
						if (heroNode.getNodeType() == Node.ELEMENT_NODE) 
						{
							String heroName = heroNode.getNodeName();
							ArrayList prerequisites = new ArrayList();
							BehaviourSet behaviour = new BehaviourSet();
							NodeList prerequisitesList = heroNode.getChildNodes();
							String skillSet = null;
							String levelSet = null;
							for (int j = 0; j < prerequisitesList.getLength(); j++) 
							{
								Node prerequisite = prerequisitesList.item(j);
								if (prerequisite.getNodeType() == Node.ELEMENT_NODE) 
								{
									String prerequisiteName = prerequisite.getNodeName();									
									if ((type == 1) || (type == 2)) 
									{
										Requirement req = new Requirement();
										req.setName(prerequisiteName);
										// getNodeText returns the first child with a given name,
										// so if a hero repeats a tag, every Requirement with that
										// name gets the first one's value.
										req.setValue(getNodeText(prerequisitesList, prerequisiteName));
										prerequisites.add(req);
									} else if (type == 3) 
									{
										if (prerequisiteName.equalsIgnoreCase("IDLEPCT")) 
										{
											behaviour.setIdlePct(getNodeText(prerequisitesList, prerequisiteName));
										} else if (prerequisiteName.equalsIgnoreCase("EXPLOREPCT")) 
										{
											behaviour.setExplorePct(getNodeText(prerequisitesList, prerequisiteName));
										} else
											throw new Exception(Strings.get("HeroManager.1") + prerequisiteName + "]");
									} else if (type == 4) 
									{
										if (prerequisiteName.equalsIgnoreCase("SKILLS")) 
										{
											skillSet = getNodeText(prerequisitesList, prerequisiteName);
										} else if (prerequisiteName.equalsIgnoreCase("LEVELS")) 
										{
											levelSet = getNodeText(prerequisitesList, prerequisiteName);
										} else
											throw new Exception("Unknown skill tag [" + prerequisiteName + "]");
									}
								}
							}
							if (type == 1) 
							{
								comePrerequisites.put(heroName, prerequisites);
							} else if (type == 2) 
							{
								stayPrerequisites.put(heroName, prerequisites);
							} else if (type == 3) 
							{
								if (behaviour.isComplete()) 
								{
									behaviours.put(heroName, behaviour);
								} else
									throw new Exception(Strings.get("HeroManager.4") + heroName + "]");
							} else if (type == 4) 
							{
								// Either text is null when its tag is absent, and SkillSet
								// receives it as null.
								skills.put(heroName, new SkillSet(skillSet, levelSet));
							}
						}
					}
				}
			}
		} catch (Exception e) 
		{
			log(2, Strings.get("HeroManager.0")+defFile+"] [" + e.toString() + "]", "HeroManager");
			Game.exitGame();
		}		
	}
	
	/**
	 * Returns null for a hero that has no comePrerequisites entry.
	 */
	public static ArrayList getComePrerequisites(String heroName) 
	{
		if (comePrerequisites == null) 
		{
			loadHeroes();
		}
		return (ArrayList)comePrerequisites.get(heroName);
	}

	public static ArrayList getStayPrerequisites(String heroName) 
	{
		if (stayPrerequisites == null) 
		{
			loadHeroes();
		}
		return (ArrayList)stayPrerequisites.get(heroName);
	}
	
	public static BehaviourSet getBehaviours(String heroName) 
	{
		if (behaviours == null) 
		{
			loadHeroes();
		}
		return (BehaviourSet)behaviours.get(heroName);
	}

	public static SkillSet getSkills(String heroName) 
	{
		if (skills == null) 
		{
			loadHeroes();
		}
		return (SkillSet)skills.get(heroName);
	}
	

	/**
	 * Prints the line to stderr, then appends a CRLF followed by the line to error.log in the
	 * working directory, encoded with the platform default charset. If the write fails, only a
	 * localized notice is printed.
	 */
	public static void log(int level, String message, String clazz) 
	{
		Calendar date = Calendar.getInstance();
		DateFormat df = DateFormat.getDateTimeInstance();
		StringBuffer buffer = new StringBuffer();
		if(df != null) 
		{
			buffer.append("[");
			buffer.append(df.format(date.getTime()));
			buffer.append("]");
		}
		buffer.append("[");
		buffer.append(clazz);
		buffer.append("] ");
		buffer.append(message);
		System.err.println(buffer.toString());
		File file = new File("error.log");
		try 
		{
			FileOutputStream fos = new FileOutputStream (file, true);
			fos.write(("\r\n"+buffer.toString()).getBytes());
			fos.close();
		} catch (Exception e) 
		{
			System.err.println(Strings.get("Log.4"));
		}
	}
	
	/**
	 * Reads clip ids and filenames from audio.ini. If the file cannot be read, the stack trace is
	 * printed and the empty property set gives true with no clips. It stops and returns false at
	 * the first clip that fails to load, and clips loaded before that stay in the map.
	 */
	private static boolean loadAudio() 
	{
		audioClips = new HashMap();
		
		Log.setVerbose(false);
		
		Properties prop = new Properties();
		try 
		{
			try (FileInputStream in = new FileInputStream("audio.ini"))
			{
				prop.load(in);
			}
		} catch (Exception e) 
		{
			e.printStackTrace();
		}
	
		for (Iterator it = prop.stringPropertyNames().iterator(); it.hasNext();) 
		{
		    String id = (String)it.next();
		    String filename = prop.getProperty(id);

			if (!loadClip(id, filename)) 
			{
				return false;
			}
		}
		
		return true;
	}
	
	/**
	 * A blank filename stores a null clip, so hasClip reports the id as known while playClip plays
	 * nothing for it. Other files are decoded as Ogg from the audio folder.
	 */
	private static boolean loadClip(String id, String filename) 
	{
		String file = Towns.getSetting("AUDIO_FOLDER")+filename;
		
		if (filename == null || filename.trim().length() == 0) 
		{
			//empty file
			audioClips.put(id, null);
			return true;
		}
		
		Audio audio = null;
		try 
		{
			// Any loader exception is dropped here, and the null check below logs the missing clip
			// instead.
			audio = AudioLoader.getAudio("OGG", ResourceLoader.getResourceAsStream(file));
		} catch (Exception e) 
		{
		}
		if (audio == null) 
		{
			log(2, Strings.get("UtilsAL.5")+file+"]", "UtilsAL");
			return false;
		}
		audioClips.put(id, audio);
		return true;
	}
	
	
	/**
	 * Loads only when music or effects are enabled and loading has not run before. A failed load
	 * is logged and ends the game.
	 */
	public static void initAudio() 
	{
		if ((Game.isMusicEnabled() || Game.isFxEnabled()) && !audioInitialized) 
		{
			if (!loadAudio()) 
			{
				log(2, Strings.get("UtilsAL.8"), "UtilsAL");
				Game.exitGame();
			}
			audioInitialized = true;
		}
	}
	
	/**
	 * Plays the clip only when the given level equals the session cursor's z, which is the level
	 * currently being viewed.
	 */
	public static void playIfActive(String id, int level) 
	{
		if (level == Game.getSession().getCursor().z) 
		{
			playClip(id);
		}

	}

	/**
	 * Loads audio on first use. Music ids loop and are not restarted while already playing. Every
	 * other id starts a new one-shot effect on each call.
	 */
	public static void playClip(String id) 
	{
		if (Game.isMusicEnabled() || Game.isFxEnabled()) 
		{
			initAudio();
			Audio clip = (Audio)audioClips.get(id);
			if (clip != null) 
			{
				if (isMusic(id)) 
				{
					if (!clip.isPlaying() && Game.isMusicEnabled()) 
					{
						clip.playAsMusic(1.0f, 1.0f, true);
					}
				} else 
				{
					if (Game.isFxEnabled()) 
					{
						clip.playAsSoundEffect(1.0f, 1.0f, false);
					}
				}
			}		
		}
	}

	/**
	 * Does nothing before audio has been loaded or when the clip is absent or silent.
	 */
	public static void stopClip(String id) 
	{
		if (audioClips == null) 
		{
			return;
		}
		Audio clip = (Audio)audioClips.get(id);
		if (clip != null) 
		{
			if (clip.isPlaying()) 
			{
				clip.stop();
			}
		}
	}

	/**
	 * Stops only the clips that isMusic accepts, and leaves sound effects playing.
	 */
	public static void stopMusic() 
	{
		if (audioClips == null) 
		{
			return;
		}
		for (Iterator it = audioClips.keySet().iterator(); it.hasNext();) 
		{
			String id = (String)it.next();
			if (id != null && isMusic(id)) 
			{
				Audio clip = (Audio)audioClips.get(id);
				if (clip != null && clip.isPlaying()) 
				{
					clip.stop();
				}
			}
		}
	}
	
	/**
	 * The counterpart of stopMusic: it stops every playing clip except the music ids.
	 */
	public static void stopSoundEffects() 
	{
		if (audioClips == null) 
		{
			return;
		}
		for (Iterator it = audioClips.keySet().iterator(); it.hasNext();) 
		{
			String id = (String)it.next();
			if (id != null && !isMusic(id)) 
			{
				Audio clip = (Audio)audioClips.get(id);
				if (clip != null && clip.isPlaying()) 
				{
					clip.stop();
				}
			}
		}
	}	
	
	/**
	 * Only the two ids tested here count as music, and every other id is treated as a sound
	 * effect.
	 */
	private static boolean isMusic(String id) 
	{
		if (id != null && (id.equals("musicMM") || id.equals("musicIG"))) 
			return true;
		else 
			return false;
	}

	/**
	 * Before audio is loaded this answers true for every id. After loading it is true only for ids
	 * listed in audio.ini, including those with blank filenames.
	 */
	public static boolean hasClip(String id) 
	{
		if (audioClips != null) 
		{
			if (!audioClips.containsKey(id)) 
			{
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Returns the text of the first element with the given name that has at least one child. Empty
	 * elements are passed over and the search goes on. The default locale joins language and
	 * country, so en_US looks for an attribute named enUS and uses its value if present. Returns
	 * null when nothing matches.
	 */
	public static String getNodeText(NodeList nodes, String name) 
	{
		// localized values are stored in attributes named by language and country
		String language = Locale.getDefault().getLanguage()+Locale.getDefault().getCountry();
		for (int i = 0; i < nodes.getLength(); i++)
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				if (node.getNodeName().equals(name) && node.getChildNodes().item(0) != null) 
				{
					NamedNodeMap attributes = node.getAttributes();
					if(attributes != null && attributes.getNamedItem(language) != null) 
					{
						return attributes.getNamedItem(language).getNodeValue();
					}
					return node.getChildNodes().item(0).getNodeValue();
				}
			}
		}
		return null;
	}
	
	/**
	 * Applies the same matching and locale rule as getNodeText to every matching element, in
	 * document order. It returns an empty list when none match.
	 */
	public static ArrayList getNodeTexts(NodeList nodes, String name) 
	{
		ArrayList list = new ArrayList();
		// localized values are stored in attributes named by language and country
		String language = Locale.getDefault().getLanguage()+Locale.getDefault().getCountry();
		for (int i = 0; i < nodes.getLength(); i++) 
		{
			Node node = nodes.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) 
			{
				if (node.getNodeName().equals(name) && node.getChildNodes().item(0) != null) 
				{
					NamedNodeMap attributes = node.getAttributes();
					if(attributes != null && attributes.getNamedItem(language) != null) 
					{
						list.add(attributes.getNamedItem(language).getNodeValue());
					} else
						list.add(node.getChildNodes().item(0).getNodeValue());
				}
			}
		}
		return list;
	}
		
	/**
	 * Parses the given path as a local file. setFeature throws ParserConfigurationException if the
	 * parser cannot turn either external-entity feature off, so parsing never starts in that case.
	 */
	public static Document parseXml(String xml) 
		throws IOException, ParserConfigurationException, SAXException {
		File file = new File(xml);
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// do not resolve external entities
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		DocumentBuilder db = dbf.newDocumentBuilder();
		return db.parse(file);
    }		
}
