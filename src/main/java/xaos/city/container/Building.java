package xaos.city.container;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import xaos.action.ActionItem;
import xaos.action.GameDataManager;
import xaos.data.EntityFilter;
import xaos.assets.Assets;
import game.Game;
import game.World;
import xaos.hud.MessageLog;
import xaos.hud.MiniMap;
import xaos.ui.popup.MenuItem;
import xaos.map.Tile;
import xaos.tiles.animated.AnimatedTile;
import xaos.citizen.Citizen;
import xaos.map.entity.item.Item;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.map.entity.citizen.soldier.Soldier;
import xaos.city.container.stack.MilitaryItem;
import xaos.route.Route;
import xaos.stockpile.Stockpile;
import xaos.utils.Color2;
import xaos.utils.ItemTypeIds;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * An animated item placed in the world. It keeps state flags (open, locked and the lock mode), health, timers and the per-type item counts.
 */

public class Building extends AnimatedTile implements Serializable, Item
{
	/**
	 * State bits: 1 open, 2 locked, 4, 8 and 16 are the exclusive lock modes.
	 */
	private byte flags;

	/**
	 * Per-type counts of unlocked (plain) and locked (special) items
	 */
	private static HashMap plainCounts;
	private static HashMap specialCounts;

	private ArrayList items;

	/**
	 * Ticks alive and the limit after which the item expires.
	 */
	private int tickCounter = 0, tickLimit;

	/**
	 * Current and starting health.
	 */
	private int health, maxHealth;

	/**
	 * Ticks until the next spawn attempt, -1 if the item spawns nothing.
	 */
	private int spawnCountdown = -1;

	/**
	 * Ticks until the item applies its effects again, -1 if it has none.
	 */
	private int cooldown = -1;

	/**
	 * Default constructor
	 * 
	 * @param animatedConfName the configuration name to use
	 */
	public Building(String animatedConfName)
	{
		super(animatedConfName);
		this.tickCounter = 0;
		ItemDefinition item = ItemLibrary.getDefinition(getTypeId());
		this.tickLimit = Utils.parseDiceExpression(item.getFlavorText());
		this.health = Utils.parseDiceExpression(item.getSubCategory());
		// Health is at least 1, so maxHealth is positive and takeDamage can compute its steps.
		if (this.health <= 0) this.health = 1;
		this.maxHealth = this.health;
		// -1 marks an item that spawns nothing; advanceTimers skips it.
		if (item.getRarityName() == null) this.spawnCountdown = -1;
		else this.spawnCountdown = Utils.parseDiceExpression(item.getMaterial());
		if (item.isRequiresOptions())
		{
			this.cooldown = Utils.parseDiceExpression(item.getSkillName());
			// Negative values are clamped to 0, since -1 would mean the item has no effects.
			if (this.cooldown < 0) this.cooldown = 0;
		}
		else this.cooldown = -1;
		// manual is false here, so setting the initial mode refreshes nothing in the world.
		if (item.isTradeable()) applyLockType((byte) 4, false);
		// Called last because it reads cooldown, which is set just above.
		reload();
	}

	@Override
	public final void reload()
	{
		super.reload();
		/*
		 * Items with a pending cooldown use the quest animation
		 */
		if (this.cooldown > 0)
		{
			ItemDefinition item = ItemLibrary.getDefinition(getTypeId());
			if (item.isRequiresOptions() && item.getQuestName() != null && item.getQuestName().length() > 0) load(item.getQuestName());
		}
	}

	/**
	 * Returns true if this item is opened
	 * 
	 * @return true if the open flag is set
	 */
	public final boolean isOpen()
	{
		return (this.flags & 1) > 0;
	}

	/**
	 * Sets the open flag. When an open item gets closed, the world is refreshed if the item requires it.
	 * 
	 * @param open the new open state
	 */
	public final void setOpen(boolean open)
	{
		// The open-to-closed transition is detected before the flag is written.
		boolean modified = false;
		if (isOpen() && !open) modified = true;
		// The refresh reads isOpen(), so it runs while the flag still holds the old state.
		if (modified)
		{
			ItemDefinition item = ItemLibrary.getDefinition(getTypeId());
			updateLights(item);
		}
		if (open) this.flags |= 1;
		else this.flags &= ~1;
	}

	/**
	 * Returns true if this item is locked.
	 * 
	 * @return true if the locked flag is set
	 */
	public final boolean isLocked()
	{
		return (this.flags & 2) > 0;
	}

	/**
	 * Sets the locked flag; a registered item is moved between the plain and the special counts.
	 * 
	 * @param locked the new state for this object
	 * @see Building#isLocked()
	 */
	public final void setLocked(boolean locked)
	{
		/*
		 * If the status changes, adjust the count for the item
		 */
		boolean changed = isLocked() != locked && findByKey(getId()) != null;
		// Counts are moved only for an item already in World.getEntities(); an unregistered item
		// is counted later by placeAt under its flag at that time.
		boolean wasLock = isLocked();
		// Moves one count between buckets: the new bucket (!wasLock) is increased before the flag
		// flips and the old one (wasLock) is decreased after, so totalCount stays the same.
		if (changed) Building.allocateId(this.getTypeId(), !wasLock);
		if (locked) this.flags |= 2;
		else this.flags &= ~2;
		if (changed) Building.releaseCount(this.getTypeId(), wasLock);
	}

	/**
	 * Returns a list of items this building has.
	 * 
	 * @return The list of items in this instance.
	 */
	public final ArrayList getItems()
	{
		return this.items;
	}

	/**
	 * Sets a list of items the inventory will have
	 * 
	 * @param items the list of items
	 */
	public final void setItems(ArrayList items)
	{
		this.items = items;
	}

	/**
	 * Adds one name to the list of items, creating the list if needed
	 * 
	 * @param name the item name to add
	 */
	public final void addItem(String name)
	{
		if (this.items == null) this.items = new ArrayList();
		this.items.add(name);
	}

	/**
	 * Returns true if an item can be placed at the given position.
	 * 
	 * @param item the item to place
	 * @param position the Position to query
	 * @return boolean if it's valid to place the item at the given position
	 */
	public static boolean canPlaceAt(ItemDefinition item, Position position, boolean checkRoute, boolean requireMarked)
	{
		return Building.canPlaceAt(item, position.x, position.y, position.z, checkRoute, requireMarked);
	}

	/**
	 * Returns true if an item can be placed at the given position.
	 * 
	 * @param item the item to place
	 * @param x the X coordinate to query
	 * @param y the Y coordinate to query
	 * @param z the Z coordinate to query
	 * @param checkRoute if set, the route of the tile must be allowed by the item
	 * @param requireMarked if this param is set, the target tile must be marked
	 * @return boolean if it's valid to place the item at the given position
	 */
	public static boolean canPlaceAt(ItemDefinition item, int x, int y, int z, boolean checkRoute, boolean requireMarked)
	{
		return Building.canPlaceAt(item, x, y, z, checkRoute, requireMarked, true);
	}

	/**
	 * Returns true if an item can be placed at the given position, without the level, class and route checks but with a marked tile required.
	 * 
	 * @param item the item to place
	 * @param position the Position to query
	 * @return boolean if it's valid to place the item at the given position
	 */
	public static boolean canPlaceAt(ItemDefinition item, Position position, boolean checkRoute, boolean requireMarked, boolean checkLevels)
	{
		return Building.canPlaceAt(item, position.x, position.y, position.z, false, true, false);
	}

	/**
	 * Returns true if an item can be placed at the given position.
	 * 
	 * @param item the item to place
	 * @param x the X coordinate to query
	 * @param y the Y coordinate to query
	 * @param z the Z coordinate to query
	 * @param checkRoute if set, the route of the tile must be allowed by the item
	 * @param requireMarked if this param is set, the target tile must be marked
	 * @param checkLevels if set, the level and class checks are done
	 * @return boolean if it's valid to place the item at the given position
	 */
	private static boolean canPlaceAt(ItemDefinition item, int x, int y, int z, boolean checkRoute, boolean requireMarked, boolean checkLevels)
	{
		// The map is 200 by 200 cells per level; the bounds are checked before getTile is called.
		if (x < 0 || x >= 200 || y < 0 || y >= 200 || z < 0 || z >= World.levelCount) return false;
		Tile tile = World.getTile(x, y, z);
		if (requireMarked && !tile.isMarked()) return false;
		if (!tile.isExplored() || !tile.isEmptyTile() || tile.getTerrain().isOpen()) return false;
		if (tile.isVisible())
		{
			if (!item.isMembersOnly())
			{
				/*
				 * A destroyable structure must stand on the level above
				 */
				if (z >= World.levelCount - 1) return false;
				// Only reached when z is below the top level, so z + 1 is a valid level.
				Building structureAbove = World.getTile(x, y, z + 1).getStructure();
				if (structureAbove == null) return false;
				ItemDefinition aboveDefinition = ItemLibrary.getDefinition(structureAbove.getTypeId());
				if (!aboveDefinition.isDestroyable()) return false;
			}
		}
		else
		{
			// A tile that is not visible only takes hidden items.
			if (!item.isHidden()) return false;
		}
		if (checkLevels && z >= World.currentLevel)
		{
			if (item.getStrength() != -1 && z <= World.currentLevel - item.getStrength()) return false;
			if (item.getAgility() != -1 && z >= World.currentLevel - item.getAgility()) return false;
		}
		/*
		 * If there are slots above, check their classes.
		 */
		if (checkLevels && z < World.levelCount - 1)
		{
			ArrayList classes = item.getClassIndices();
			if (classes != null && classes.size() > 0)
			{
				// The item's class list is matched against the zone of the tile one level above.
				if (!classes.contains(World.getTile(x, y, z + 1).getTerrain().getTerrainType())) return false;
				if (tile.hasZone() || tile.hasStockpile()) return false;
			}
		}
		/*
		 * The route of the tile must be one the item allows
		 */
		if (checkRoute && item.getRewards() != null && item.getRewards().size() > 0)
		{
			// When the item lists allowed routes, a tile without a route is refused; a route id
			// that is not found does not refuse it.
			if (!tile.hasZone()) return false;
			Route route = Route.get(tile.getZoneId());
			if (route != null && !item.getRewards().contains(route.getName())) return false;
		}
		/*
		 * A stockpile on the tile must accept the item
		 */
		if (tile.hasStockpile())
		{
			// A stockpile that is not found at the position does not refuse the item.
			Stockpile stockpile = Stockpile.findAt(x, y, z);
			if (stockpile != null && !stockpile.hasSetting(item.getName())) return false;
		}
		return true;
	}

	/**
	 * Instantiate a structure from a given item instance.
	 * 
	 * @param item the generator item to use
	 * @return a valid object of this class
	 */
	public static Building createFrom(ItemDefinition item)
	{
		Building structure = instantiate(item);
		if (structure != null)
		{
			// Set before placeAt, so countOf files the item in the special or the plain bucket
			// according to this flag.
			structure.setLocked(item.isUnique());
			if (structure instanceof MilitaryItem)
			{
				((MilitaryItem) structure).setBaseAttack(Utils.parseDiceExpression(item.getExamineText()));
				((MilitaryItem) structure).setBaseStrength(Utils.parseDiceExpression(item.getUseText()));
				((MilitaryItem) structure).setBaseDefense(Utils.parseDiceExpression(item.getAttackAnimation()));
				((MilitaryItem) structure).setBaseRanged(Utils.parseDiceExpression(item.getBlockAnimation()));
				((MilitaryItem) structure).setBaseMagic(Utils.parseDiceExpression(item.getStandAnimation()));
				((MilitaryItem) structure).setBasePrayer(Utils.parseDiceExpression(item.getWalkAnimation()));
				((MilitaryItem) structure).setBaseHitpoints(Utils.parseDiceExpression(item.getRunAnimation()));
				((MilitaryItem) structure).setBaseSpeed(Utils.parseDiceExpression(item.getModelName()));
				((MilitaryItem) structure).setTier(Utils.parseDiceExpression(item.getDuration()));
			}
		}
		return structure;
	}

	private static Building instantiate(ItemDefinition item)
	{
		// A null definition yields null, which createFrom passes on.
		if (item == null) return null;
		String configName = item.getName();
		// Items with an equip slot become MilitaryItem so the stats in createFrom can be set.
		if (item.hasEquipSlot()) return new MilitaryItem(configName);
		return new Building(configName);
	}

	/**
	 * Apply the given damage to this item; do nothing if entity is not valid. If health reaches zero, removes the item.
	 * 
	 * @param entity the entity that calls this method
	 * @param strength the amount of health to remove
	 */
	public final void takeDamage(LivingEntity entity, int strength)
	{
		if (!LivingEntity.isAlive(entity)) return;
		boolean firstTime = this.health == this.maxHealth;
		// Example: maxHealth 100 gives a gap of 10; at health 73 the loop lowers hpThreshold 100,
		// 90, 80, 70 and stops at 70, the highest step not above the current health.
		int hpThreshold = maxHealth, gap = maxHealth / 10;
		// Below 10 max health the integer division gives 0, and a gap of 0 would never end the
		// loop that follows.
		if (gap <= 0) gap = 1;
		while (hpThreshold > this.health)
		{
			hpThreshold -= gap;
		}
		// Every hit removes at least 1 health, so zero or negative strength still wears the item
		// down.
		if (strength <= 0) strength = 1;
		this.health -= strength;
		// A message is logged on the first hit or when a hit crosses a 10% step: from 73, a hit of
		// 5 reaches 68 < 70 and is logged, a hit of 2 reaches 71 and is not.
		if (firstTime || this.health < hpThreshold) MessageLog.addMessage(1, entity.getStats().getTypeName() + Strings.get("Item.1") + Strings.get("LivingEntity.5") + ItemLibrary.getDefinition(getTypeId()).getDescription(), Color2.ALERT, getPosition());
		if (this.health <= 0)
		{
			/*
			 * The item is destroyed
			 */
			unregister();
			MessageLog.addMessage(1, entity.getStats().getTypeName() + Strings.get("Item.2") + ItemLibrary.getDefinition(getTypeId()).getDescription(), Color2.ALERT, getPosition());
		}
	}

	/**
	 * Change the lock type for this item
	 * 
	 * @param mode the mode to apply to this item (4, 8 or 16)
	 * @param manual if set, the world is refreshed on a change
	 */
	public final void applyLockType(byte mode, boolean manual)
	{
		// The old flags are kept to tell whether the requested mode was already set before the
		// bits are rewritten.
		byte old = this.flags;
		/*
		 * The modes exclude each other
		 */
		if (mode == (byte) 16)
		{
			this.flags |= 16;
			this.flags &= ~4;
			this.flags &= ~8;
		}
		else if (mode == (byte) 4)
		{
			this.flags |= 4;
			this.flags &= ~16;
			this.flags &= ~8;
		}
		else
		{
			// Any mode other than 16 or 4 is treated as 8.
			this.flags |= 8;
			this.flags &= ~4;
			this.flags &= ~16;
		}
		/*
		 * Nothing more to do if the mode was already set
		 */
		if ((old & mode) > 0) return;
		// With manual set, switching to mode 16 refreshes the world and leaving mode 16 updates
		// the tile access; a call with manual false only changes the bits and the draw position.
		if (manual)
		{
			if (mode == (byte) 16) World.setTurbo(true);
			else if ((old & 16) != 0 || mode == (byte) 16) Tile.mergeAt(getPosition(), false);
		}
		alignToBounds();
	}

	public final void alignToBounds()
	{
		if (hasFlag((byte) 8))
		{
			// In mode 8 both draw coordinates are shifted by baseY - baseX: baseX 3, baseY 5 gives
			// drawX 5 and drawY 7.
			float relative = getRight() - getLeft();
			setU1(getLeft() + relative);
			setU2(getRight() + relative);
		}
		else
		{
			setU1(getLeft());
			setU2(getRight());
		}
	}

	/**
	 * Returns true if the given flag is set
	 * 
	 * @param flag the flag to test
	 * @return the current state of the flag
	 */
	public final boolean hasFlag(byte flag)
	{
		// For a value with several bits this is true when any one of them is set.
		return (this.flags & flag) > 0;
	}

	/**
	 * Returns the building for the given key, null if unbound
	 * 
	 * @param key the key to look up
	 * @return the corresponding building instance
	 */
	public static Building findByKey(int key)
	{
		return (Building) World.getEntities().get(key);
	}

	/**
	 * Find and returns the location for the given item id
	 * 
	 * @param key the key to seek
	 * @return the matching Position, null if none.
	 */
	public static Position findLocation(int key)
	{
		Building building = Building.findByKey(key);
		// A registered item answers directly; otherwise the containers are searched and the
		// position of the building holding the item is returned.
		if (building != null) return building.getPosition();
		ArrayList containers = Game.getSession().getGroups();
		for (int i = 0; i < containers.size(); i++)
		{
			Container container = (Container) containers.get(i);
			if (container.hasItemWithId(key))
			{
				Building holder = Building.findByKey(container.getBuildingId());
				if (holder != null) return holder.getPosition();
				// A container whose building is gone ends the search with null instead of trying
				// other containers.
				return null;
			}
		}
		return null;
	}

	/**
	 * Destroy the item at the given coordinates
	 * 
	 * @param coord the Position to verify
	 */
	public static void destroyAt(Position coord)
	{
		Tile tile = World.getTile(coord);
		if (tile.isStructure())
		{
			Building structure = (Building) tile.getPlaced();
			if (structure != null) structure.unregister();
		}
	}

	/**
	 * Returns the count map for non-special items
	 * 
	 * @return the plain count instance
	 */
	private static HashMap plainCountMap()
	{
		// Created on first use, so the maps come back after resetCaches.
		if (Building.plainCounts == null) Building.plainCounts = new HashMap();
		return Building.plainCounts;
	}

	/**
	 * Returns the count map for special items
	 * 
	 * @return the special count instance
	 */
	private static HashMap specialCountMap()
	{
		if (Building.specialCounts == null) Building.specialCounts = new HashMap();
		return Building.specialCounts;
	}

	/**
	 * Increments the count for the given object
	 * 
	 * @param building the object to target
	 * @return the new count
	 */
	public static int countOf(Building building)
	{
		return Building.allocateId(building.getTypeId(), building.isLocked());
	}

	private static int allocateId(String key, boolean special)
	{
		// The new count is returned: an absent key counts as 0, so the first item of a type yields
		// 1.
		int result = Building.getCount(key, special);
		Building.setCount(key, ++result, special);
		return result;
	}

	/**
	 * Decrements the count for the given object
	 * 
	 * @param building the item to remove
	 */
	public static void releaseId(Building building)
	{
		Building.releaseCount(building.getTypeId(), building.isLocked());
	}

	private static void releaseCount(String key, boolean special)
	{
		int currentCount = Building.getCount(key, special);
		// Counts never go below 0; releasing an uncounted type changes nothing.
		if (currentCount > 0)
		{
			currentCount--;
			Building.setCount(key, currentCount, special);
		}
	}

	/**
	 * Returns the total count for the given name, regardless if it's special or not
	 * 
	 * @param key the key to seek
	 * @return the number of entities having this feature
	 */
	public static int totalCount(String key)
	{
		return Building.getCount(key, true) + Building.getCount(key, false);
	}

	/**
	 * Returns the count for the given key and special flag
	 * 
	 * @param key the key to seek
	 * @param special if we seek for special items
	 * @return the current count
	 */
	public static int getCount(String key, boolean special)
	{
		Integer result = null;
		if (special) result = (Integer) Building.specialCountMap().get(key);
		else result = (Integer) Building.plainCountMap().get(key);
		// A type never counted reads as 0 instead of null.
		if (result == null) return 0;
		return result;
	}

	/**
	 * Set the count to the given value for the given key and the special flag
	 * 
	 * @param key the key to seek
	 * @param count the count value to set
	 * @param special if True, seek for the special instance
	 */
	private static void setCount(String key, int count, boolean special)
	{
		if (special) Building.specialCountMap().put(key, new Integer(count));
		else Building.plainCountMap().put(key, new Integer(count));
	}

	@Override
	public final void placeAt(int x, int y, int z)
	{
		super.placeAt(x, y, z);
		// Registration increments the per-type count; unregister reverses it with releaseId.
		Building.countOf(this);
		// The id-to-item map is what findByKey, setLocked and the searches read.
		World.getEntities().put(getId(), this);
		ItemDefinition definition = ItemLibrary.getDefinition(getTypeId());
		if (definition.isMagic()) Game.getSession().addGroup(getId());
		if (getMinimapColor() != null) MiniMap.markDirty(z);
	}

	@Override
	public final void unregister()
	{
		// The count is released while isLocked() still matches the bucket the item was filed in at
		// registration.
		super.unregister();
		ItemDefinition item = ItemLibrary.getDefinition(this.getTypeId());
		Building.releaseId(this);
		/*
		 * A magic item stays in the session while a citizen or an equipped entity still holds it
		 */
		if (item.isMagic())
		{
			boolean useless = true;
			for (int i = 0; i < World.getCities().size(); i++)
			{
				// A magic item stays in the session while a city or village citizen carries it or
				// an equipped entity of allegiance 2 holds it; each scan only runs if nothing was
				// found before.
				Citizen citizen = (Citizen) World.getObject((Integer) World.getCities().get(i));
				Item carried = citizen.getCarriedItem();
				if (carried != null && this.getId() == carried.getId())
				{
					useless = false;
					break;
				}
			}
			if (useless) for (int i = 0; i < World.getVillages().size(); i++)
			{
				Citizen citizen = (Citizen) World.getObject((Integer) World.getVillages().get(i));
				Item carried = citizen.getCarriedItem();
				if (carried != null && this.getId() == carried.getId())
				{
					useless = false;
					break;
				}
			}
			if (useless)
			{
				HashMap objectMap = World.getObjectMap(true);
				Iterator iter = objectMap.values().iterator();
				while (iter.hasNext())
				{
					LivingEntity entity = (LivingEntity) iter.next();
					LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(entity.getTypeId());
					if (definition.getAllegiance() == 2)
					{
						Soldier soldier = (Soldier) entity;
						if (soldier.getCargo() != null)
						{
							if (soldier.getCargo().getCarriedItem() != null && soldier.getCargo().getCarriedItem().getId() == getId())
							{
								useless = false;
								break;
							}
						}
					}
				}
			}
			if (useless) Game.getSession().removeGroup(getId());
		}
		// The removed entry is kept so the minimap can be marked on its level after the removal.
		Building removedEntry = (Building) World.getEntities().remove(getId());
		/*
		 * An expired item is replaced by its follow-up item if that one fits here
		 */
		if (this.tickLimit > 0 && this.tickCounter >= this.tickLimit && item.getCategory() != null)
		{
			ItemDefinition nextDefinition = ItemLibrary.getDefinition(item.getCategory());
			// The follow-up takes the coordinates from getTransparentRed, getTransparentGreen and
			// getTransparentBlue, opened and with this item's lock flag.
			if (Building.canPlaceAt(nextDefinition, this.getX(), this.getY(), this.getZ(), true, false))
			{
				Building next = Building.instantiate(ItemLibrary.getDefinition(item.getCategory()));
				next.placeAt((int) this.getX(), (int) this.getY(), (int) this.getZ());
				next.setOpen(true);
				next.setLocked(this.isLocked());
				Tile tile = World.getTile(this.getPosition());
				tile.setAnimated(next);
			}
		}
		this.updateLights(item);
		// The structure below and the four horizontal neighbours are scheduled for removal rather
		// than removed at once; each direction checks the 0..199 bounds first.
		if (this.getPosition().z > 0)
		{
			Building neighbour = World.getTile(this.getPosition().x, this.getPosition().y, this.getPosition().z - 1).getStructure();
			if (neighbour != null) World.scheduleRemoval(neighbour.getId());
		}
		if (this.getPosition().x > 0)
		{
			Building neighbour = World.getTile(this.getPosition().x - 1, this.getPosition().y, this.getPosition().z).getStructure();
			if (neighbour != null) World.scheduleRemoval(neighbour.getId());
		}
		if (this.getPosition().x < 199)
		{
			Building neighbour = World.getTile(this.getPosition().x + 1, this.getPosition().y, this.getPosition().z).getStructure();
			if (neighbour != null) World.scheduleRemoval(neighbour.getId());
		}
		if (this.getPosition().y > 0)
		{
			Building neighbour = World.getTile(this.getPosition().x, this.getPosition().y - 1, this.getPosition().z).getStructure();
			if (neighbour != null) World.scheduleRemoval(neighbour.getId());
		}
		if (this.getPosition().y < 199)
		{
			Building neighbour = World.getTile(this.getPosition().x, this.getPosition().y + 1, this.getPosition().z).getStructure();
			if (neighbour != null) World.scheduleRemoval(neighbour.getId());
		}
		/*
		 * A destroyable item also updates the stockpile and the route on the level below
		 */
		if (item.isDestroyable())
		{
			// On level 0 nothing lies below, so the stockpile and route update is skipped.
			if (this.getPosition().z > 0)
			{
				Stockpile.addItemAt(this.getPosition().x, this.getPosition().y, (short) (this.getPosition().z - 1));
				Route.refreshTile(this.getPosition().x, this.getPosition().y, this.getPosition().z - 1);
			}
		}
		if (getMinimapColor() != null && removedEntry != null) MiniMap.markDirty(removedEntry.getZ());
	}

	/**
	 * Refreshes the world if this open and locked item is of a kind that needs it
	 * 
	 * @param item the item to test
	 */
	private void updateLights(ItemDefinition item)
	{
		if (this.isOpen() && this.isLocked())
		{
			if (item.isWieldable() || item.isConsumable() || item.isStackable() || (item.isDroppable() && this.hasFlag((byte) 16))) World.setTurbo(true);
		}
	}

	/**
	 * Refresh all items by invoking the sortkey method
	 */
	public static void refreshAll()
	{
		World.getEntities();
		for (short i = 0; i < 200; i++)
		{
			for (short j = 0; j < 200; j++)
			{
				for (short z = 0; z < World.levelCount; z++)
				{
					// Each structure is registered again through placeAt, level by level across
					// the whole map.
					if (World.getTile(i, j, z).isStructure()) World.getTile(i, j, z).getStructure().placeAt((int) i, (int) j, (int) z);
				}
			}
		}
	}

	/**
	 * Returns True if the passed argument is a locked item.
	 * 
	 * @param item the item to test
	 * @return True if we have a locked item.
	 */
	private static boolean isLockedDoor(AnimatedTile item)
	{
		if (item != null && (item instanceof Building))
		{
			Building building = (Building) item;
			if (building.isLocked()) return true;
		}
		return false;
	}

	/**
	 * Returns True if the passed argument is an open item.
	 * 
	 * @param item the item to test
	 * @return True if we have an open item.
	 */
	private static boolean isOpenDoor(AnimatedTile item)
	{
		if (item != null && (item instanceof Building))
		{
			Building building = (Building) item;
			if (building.isOpen()) return true;
		}
		return false;
	}

	private static boolean passesFilter(AnimatedTile placed, int lockFilter, int openFilter, ArrayList reservations)
	{
		// A null tile content never passes.
		if (placed == null) return false;
		boolean good = true;
		if (lockFilter != 0)
		{
			// lockFilter: 0 accepts any item, 2 only locked ones, any other value only unlocked ones;
			// openFilter follows the same rule for the open flag.
			if (lockFilter == 2) good = Building.isLockedDoor(placed);
			else good = !Building.isLockedDoor(placed);
		}
		if (good && openFilter != 0)
		{
			if (openFilter == 2) good = Building.isOpenDoor(placed);
			else good = !Building.isOpenDoor(placed);
		}
		/*
		 * Reserved items don't pass
		 */
		if (good && reservations != null && reservations.size() > 0) good = !reservations.contains(new Integer(placed.getId()));
		// Reserved ids are matched as Integer values, the form collectLinked produces.
		return good;
	}

	/**
	 * Collects the item ids used by the current tasks of the citizens
	 * 
	 * @param citizenId the citizen to skip; -1 if not needed
	 * @return the list of item ids, null if empty
	 */
	public static ArrayList collectLinked(int citizenId)
	{
		ArrayList result = new ArrayList();
		for (int i = 0; i < World.getCities().size(); i++)
		{
			Citizen citizen = (Citizen) World.getObject((Integer) World.getCities().get(i));
			// citizenId is compared with the citizen id, so one citizen's own task can be left out.
			if (citizenId != -1 && citizen.getId() == citizenId) continue;
			if (citizen.getTaskQueue() == null || citizen.getTaskQueue().getSelection() == null) continue;
			// Source and target are added separately and -1 is skipped; the same id can appear
			// more than once.
			if (citizen.getTaskQueue().getSelection().getSourceId() != -1) result.add(new Integer(citizen.getTaskQueue().getSelection().getSourceId()));
			if (citizen.getTaskQueue().getSelection().getItemId() != -1) result.add(new Integer(citizen.getTaskQueue().getSelection().getItemId()));
		}
		// An empty result comes back as null, which passesFilter treats as no reservations.
		if (result.size() > 0) return result;
		return null;
	}

	/**
	 * Finds a position in the same cluster holding an item of one of the given types.
	 *
	 * @param start the Position to query
	 * @param typeIds the item type ids to search for
	 * @param closest if set, the closest match is returned instead of the first one
	 * @param lockFilter 0 for any item, 2 for locked items only, other values for unlocked items only
	 * @param openFilter 0 for any item, 2 for open items only, other values for closed items only
	 * @param excluded ids of items to skip
	 * @return the identified Position, null if not found
	 */
	public static Position findNearestMatch(Position start, int[] typeIds, boolean closest, int lockFilter, int openFilter, ArrayList excluded)
	{
		return Building.findNearestMatch(start, typeIds, closest, lockFilter, openFilter, excluded, false);
	}

	/**
	 * Finds a position in the same cluster holding an item of one of the given types, searching the containers first.
	 * 
	 * @param start the Position to query
	 * @param typeIds the item type ids to search for
	 * @param closest if set, the closest match is returned instead of the first one
	 * @param lockFilter 0 for any item, 2 for locked items only, other values for unlocked items only
	 * @param openFilter 0 for any item, 2 for open items only, other values for closed items only
	 * @param excluded ids of items to skip
	 * @param separate not used
	 * @return the identified Position, null if not found
	 */
	private static Position findNearestMatch(Position start, int[] typeIds, boolean closest, int lockFilter, int openFilter, ArrayList excluded, boolean separate)
	{
		return Building.findNearestMatch(start, typeIds, closest, lockFilter, openFilter, excluded, false, true);
	}

	/**
	 * Finds a position in the same cluster holding an item of one of the given types.
	 * 
	 * @param start the Position to query
	 * @param typeIds the item type ids to search for
	 * @param closest if set, the closest match is returned instead of the first one
	 * @param lockFilter 0 for any item, 2 for locked items only, other values for unlocked items only
	 * @param openFilter 0 for any item, 2 for open items only, other values for closed items only
	 * @param excluded ids of items to skip
	 * @param separate if set, each type is searched on its own, in the given order
	 * @param searchContainers if set, the containers are searched first
	 * @return the identified Position, null if not found
	 */
	public static Position findNearestMatch(Position start, int[] typeIds, boolean closest, int lockFilter, int openFilter, ArrayList excluded, boolean separate, boolean searchContainers)
	{
		// With separate set, the types are tried one at a time in array order, so an earlier type
		// wins even if a later one is closer.
		if (separate && typeIds.length > 1)
		{
			int[] singleType = new int[1];
			for (int i = 0; i < typeIds.length; i++)
			{
				singleType[0] = typeIds[i];
				Position match = Building.findNearestMatch(start, singleType, closest, lockFilter, openFilter, excluded, false, searchContainers);
				if (match != null) return match;
			}
			return null;
		}
		/*
		 * Stop early if no item of the requested types exists
		 */
		boolean anyCounted = false;
		// The count check uses the same 0, 2, other rule as lockFilter, so no map is scanned when no
		// item of the requested types and lock state exists.
		for (int i = 0; i < typeIds.length; i++)
		{
			int count;
			if (lockFilter == 0) count = Building.totalCount(ItemTypeIds.getName(typeIds[i]));
			else if (lockFilter == 2) count = Building.getCount(ItemTypeIds.getName(typeIds[i]), true);
			else count = Building.getCount(ItemTypeIds.getName(typeIds[i]), false);
			if (count > 0)
			{
				anyCounted = true;
				break;
			}
		}
		if (!anyCounted) return null;
		/*
		 * Verify if we already stand on one of those items
		 */
		Tile startTile = World.getTile(start);
		// A matching item on the start tile is returned before any search.
		if (startTile.hasPlaced())
		{
			int typeId = startTile.getPlaced().getNameHash();
			boolean ok = false;
			for (int j = 0; j < typeIds.length; j++)
			{
				if (typeIds[j] == typeId)
				{
					ok = true;
					break;
				}
			}
			if (ok)
			{
				if (Building.passesFilter(startTile.getPlaced(), lockFilter, openFilter, excluded)) return start;
			}
		}
		// Every candidate must be in the same cluster as the start tile.
		int clusterId = startTile.findClusterId();
		Position closestEntity = null;
		int dist = 20480000;
		if (searchContainers)
		{
			ArrayList containers = Game.getSession().getGroups();
			for (int i = 0; i < containers.size(); i++)
			{
				Container container = (Container) containers.get(i);
				Building building = Building.findByKey(container.getBuildingId());
				if (building == null) continue;
				Tile tile = World.getTile(building.getPosition());
				if (tile.findClusterId() != clusterId) continue;
				// Without closest, the first container in the same cluster holding any requested
				// type is returned at once.
				if (container.containsAnyType(typeIds)) if (closest)
				{
					Position position = building.getPosition();
					if (closestEntity == null)
					{
						closestEntity = position;
						dist = Utils.distance(start, position);
					}
					else
					{
						int score = Utils.distance(start, position);
						if (score < dist)
						{
							closestEntity = position;
							dist = score;
						}
					}
				}
				else return building.getPosition();
			}
			// A container match wins over stockpiles and loose items even if those are nearer.
			if (closestEntity != null) return closestEntity;
			closestEntity = null;
		}
		dist = 20480000;
		ArrayList stockpiles = Game.getSession().getStockpiles();
		for (int i = 0; i < stockpiles.size(); i++)
		{
			Stockpile stockpile = (Stockpile) stockpiles.get(i);
			// Stockpiles for which isAtStart() is true are never searched.
			if (stockpile.isAtStart()) continue;
			boolean ok = false;
			ArrayList items = stockpile.getSettings().getKeys();
			for (int k = 0; k < typeIds.length && !ok; k++)
			{
				for (int j = 0; j < items.size(); j++)
				{
					int typeId = ItemTypeIds.getId((String) items.get(j));
					if (typeId == typeIds[k])
					{
						ok = true;
						break;
					}
				}
			}
			/*
			 * Look for the item positions; only the first match of a stockpile counts
			 */
			if (ok) for (int p = 0; p < stockpile.getItems().size(); p++)
			{
				Position pos = (Position) stockpile.getItems().get(p);
				Tile tile = World.getTile(pos);
				if (tile.findClusterId() != clusterId || !Building.passesFilter(tile.getPlaced(), lockFilter, openFilter, excluded)) continue;
				boolean matches = false;
				for (int j = 0; j < typeIds.length; j++)
				{
					if (typeIds[j] == tile.getPlaced().getNameHash())
					{
						matches = true;
						break;
					}
				}
				if (!matches) continue;
				// Without closest, the first passing stockpile position is returned.
				if (!closest) return pos;
				if (closestEntity == null)
				{
					closestEntity = pos;
					dist = Utils.distance(start, pos);
				}
				else
				{
					int score = Utils.distance(start, pos);
					if (score < dist)
					{
						closestEntity = pos;
						dist = score;
					}
				}
				// Only the first passing position of each stockpile is compared, not its nearest
				// one.
				break;
			}
		}
		/*
		 * If a position is found, return the closest one
		 */
		if (closestEntity != null) return closestEntity;
		// The keys are copied first, so the entity map is not iterated directly while entries are
		// read.
		Integer[] keys = (Integer[]) World.getEntities().keySet().toArray(new Integer[0]);
		for (int i = 0; i < keys.length; i++)
		{
			Building building = (Building) World.getEntities().get(keys[i]);
			if (building == null) continue;
			Tile tile = World.getTile(building.getPosition());
			if (!Building.passesFilter(tile.getPlaced(), lockFilter, openFilter, excluded)) continue;
			boolean matches = false;
			for (int j = 0; j < typeIds.length; j++)
			{
				if (typeIds[j] == building.getNameHash())
				{
					matches = true;
					break;
				}
			}
			if (!matches || World.getTile(building.getPosition()).findClusterId() != World.getTile(start).findClusterId()) continue;
			Position position = building.getPosition();
			if (closest)
			{
				if (closestEntity == null)
				{
					closestEntity = position;
					dist = Utils.distance(start, position);
				}
				else
				{
					int score = Utils.distance(start, position);
					if (score < dist)
					{
						closestEntity = position;
						dist = score;
					}
				}
				continue;
			}
			return building.getPosition();
		}
		return closestEntity;
	}

	/**
	 * Finds the nearest bound item with the highest health bonus in the same cluster.
	 * 
	 * @param center the Position to query
	 * @param mode passed on to the citizen reservation check
	 * @return the position of the item, null otherwise
	 */
	public static Position findBestTarget(Position center, int mode)
	{
		if (World.getEntities().size() == 0) return null;
		int clusterId = World.getTile(center).findClusterId();
		ArrayList choices = new ArrayList();
		int highestBonus = 0;
		int bestDist = 20480000, bestId = -1;
		ArrayList containers = Game.getSession().getGroups();
		for (int containerIndex = 0; containerIndex < containers.size(); containerIndex++)
		{
			Container container = (Container) containers.get(containerIndex);
			ArrayList items = container.getItems();
			for (int i = 0; i < items.size(); i++)
			{
				Building item = (Building) items.get(i);
				if (item == null) continue;
				ItemDefinition definition = ItemLibrary.getDefinition(item.getTypeId());
				// Only bound items with at least the best bonus so far are kept; highestBonus
				// starts at 0, so negative bonuses never qualify.
				if (!definition.isBound() || definition.getHealthBonus() < highestBonus) continue;
				Position pos = item.getPosition();
				if (clusterId != World.getTile(item.getPosition()).findClusterId()) continue;
				if (Citizen.isLocationClaimed(item.getPosition(), mode)) continue;
				// A higher bonus drops all earlier choices; among equal bonuses the nearest one to
				// center wins.
				if (definition.getHealthBonus() > highestBonus)
				{
					highestBonus = definition.getHealthBonus();
					choices.clear();
					bestDist = 20480000;
					bestId = -1;
				}
				choices.add(item);
				int dist = Utils.distance(center, pos);
				if (dist < bestDist)
				{
					bestDist = dist;
					bestId = choices.size() - 1;
				}
			}
		}
		ArrayList stockpiles = Game.getSession().getStockpiles();
		for (int stockpileIndex = 0; stockpileIndex < stockpiles.size(); stockpileIndex++)
		{
			Stockpile stockpile = (Stockpile) stockpiles.get(stockpileIndex);
			if (stockpile.isAtStart()) continue;
			boolean ok = false;
			for (int j = 0; j < stockpile.getSettings().getKeys().size(); j++)
			{
				ItemDefinition definition = ItemLibrary.getDefinition((String) stockpile.getSettings().getKeys().get(j));
				if (definition.isBound())
				{
					ok = true;
					break;
				}
			}
			if (!ok) continue;
			for (int p = 0; p < stockpile.getItems().size(); p++)
			{
				Position pos = (Position) stockpile.getItems().get(p);
				Tile tile = World.getTile(pos);
				if (!tile.isStructure()) continue;
				Building building = (Building) tile.getPlaced();
				if (building == null) continue;
				ItemDefinition definition = ItemLibrary.getDefinition(building.getTypeId());
				if (!definition.isBound() || definition.getHealthBonus() < highestBonus) continue;
				Position position = building.getPosition();
				int itemClusterId = World.getTile(building.getPosition()).findClusterId();
				if (clusterId != itemClusterId) continue;
				if (Citizen.isLocationClaimed(building.getPosition(), mode)) continue;
				if (definition.getHealthBonus() > highestBonus)
				{
					highestBonus = definition.getHealthBonus();
					choices.clear();
					bestDist = 20480000;
					bestId = -1;
				}
				choices.add(building);
				int dist = Utils.distance(center, position);
				if (dist < bestDist)
				{
					bestDist = dist;
					bestId = choices.size() - 1;
				}
			}
		}
		Integer[] keys = (Integer[]) World.getEntities().keySet().toArray(new Integer[0]);
		for (int i = 0; i < keys.length; i++)
		{
			Building building = (Building) World.getEntities().get(keys[i]);
			if (building == null) continue;
			ItemDefinition definition = ItemLibrary.getDefinition(building.getTypeId());
			if (!definition.isBound() || definition.getHealthBonus() < highestBonus) continue;
			Position pos = building.getPosition();
			int itemClusterId = World.getTile(pos).findClusterId();
			if (clusterId != itemClusterId) continue;
			if (Citizen.isLocationClaimed(pos, mode)) continue;
			if (definition.getHealthBonus() > highestBonus)
			{
				highestBonus = definition.getHealthBonus();
				choices.clear();
				bestDist = 20480000;
				bestId = -1;
			}
			choices.add(building);
			int dist = Utils.distance(center, pos);
			if (dist < bestDist)
			{
				bestDist = dist;
				bestId = choices.size() - 1;
			}
		}
		// choices holds only items of the highest bonus, and bestId indexes into it.
		if (bestId != -1) return ((Building) choices.get(bestId)).getPosition();
		return null;
	}

	/**
	 * Given a tile and a menu, adds the context menu entries for the structure on the tile.
	 * 
	 * @param tile the Tile to look at
	 * @param root the current menu to append items to
	 */
	public static void buildMenu(Tile tile, MenuItem root)
	{
		Building structure = tile.getStructure();
		if (structure != null)
		{
			ItemDefinition item = ItemLibrary.getDefinition(structure.getTypeId());
			// The lock actions are offered only for droppable items that are open and locked, by
			// the current lock mode.
			if (item.isDroppable() && structure.isOpen() && structure.isLocked())
			{
				if (structure.hasFlag((byte) 8))
				{
					root.addItem(new MenuItem(2, Strings.get("Item.5") + item.getDescription(), null, "UNLOCKCLOSE", Integer.toString(structure.getId()), null, null, Color.GREEN));
					root.addItem(new MenuItem(2, Strings.get("Item.6") + item.getDescription(), null, "LOCK", Integer.toString(structure.getId()), null, null, Color.GREEN));
				}
				else if (structure.hasFlag((byte) 4))
				{
					root.addItem(new MenuItem(2, Strings.get("Item.7") + item.getDescription(), null, "UNLOCKOPEN", Integer.toString(structure.getId()), null, null, Color.GREEN));
					root.addItem(new MenuItem(2, Strings.get("Item.3") + item.getDescription(), null, "LOCK", Integer.toString(structure.getId()), null, null, Color.GREEN));
				}
				else if (structure.hasFlag((byte) 16))
				{
					root.addItem(new MenuItem(2, Strings.get("Item.4") + item.getDescription(), null, "UNLOCKCLOSE", Integer.toString(structure.getId()), null, null, Color.GREEN));
					root.addItem(new MenuItem(2, Strings.get("Item.8") + item.getDescription(), null, "UNLOCKOPEN", Integer.toString(structure.getId()), null, null, Color.GREEN));
				}
			}
			if (item.hasEffects())
			{
				for (int i = 0; i < item.getEffects().size(); i++)
				{
					ActionItem action = GameDataManager.getAction((String) item.getEffects().get(i));
					root.addItem(new MenuItem(2, action.getLabel() + " " + item.getDescription().toLowerCase(), null, "CADIRECT_I", action.getName(), Integer.toString(structure.getId())));
				}
				// A type-0 entry with no label ends the effects group in the menu.
				root.addItem(new MenuItem(0, null, null, null, null));
			}
			/*
			 * Code path shared: destroy item
			 */
			root.addItem(new MenuItem(2, Strings.get("Item.0") + item.getDescription(), null, "DESTROYENTITY", null, null, tile.getPosition().toArc(), Color.ORANGE));
			root.addItem(new MenuItem(0, null, null, null, null));
			Container container = Game.getSession().getContainer(structure.getId());
			if (container != null)
			{
				container.buildMenu(root);
				root.addItem(new MenuItem(0, null, null, null, null));
			}
		}
	}

	/**
	 * Update the timers and returns if the object must be destroyed.
	 */
	public final boolean advanceTimers()
	{
		// A tickLimit of 0 or less never expires; otherwise true is returned on the tick where
		// tickCounter reaches the limit, and the caller is expected to destroy the item.
		if (this.tickLimit > 0 && ++this.tickCounter >= this.tickLimit) return true;
		/*
		 * Spawn timer
		 */
		if (this.spawnCountdown != -1 && --this.spawnCountdown <= 0)
		{
			ItemDefinition item = ItemLibrary.getDefinition(getTypeId());
			if (item.getRarityName() == null) this.spawnCountdown = -1;
			else
			{
				// The countdown is restarted before the checks below, so a missing definition is
				// logged once per spawn period rather than every tick.
				this.spawnCountdown = Utils.parseDiceExpression(item.getMaterial());
				boolean spawnsItem = ItemLibrary.getDefinition(item.getRarityName()) != null;
				/*
				 * Neither an item nor an entity of that name exists
				 */
				if (!spawnsItem && DefinitionRegistry.getDefinition(item.getRarityName()) == null)
				{
					GameDataManager.log(2, Strings.get("Item.9") + item.getRarityName() + "]", getClass().toString());
					return false;
				}
				boolean mayNotSpawn = false;
				/*
				 * Spawned items are limited by their neighbours and by their total count
				 */
				if (spawnsItem && item.getRarity() > 0)
				{
					// Spawning stops while at least getRarity() of the eight surrounding cells on
					// this level already hold that item; a rarity of 0 or less skips both limits.
					mayNotSpawn = countNeighbours(item.getRarityName()) >= item.getRarity();
					// Also stops once more than 2048 of that item exist, special and plain
					// together.
					if (!mayNotSpawn && totalCount(item.getRarityName()) > 2048) mayNotSpawn = true;
				}
				if (!mayNotSpawn)
				{
					// Each case targets one of the eight cells around this item on the same level;
					// spawnAt drops out-of-range cells.
					switch (Utils.randomInRange(1, 8))
					{
					case 1:
						spawnAt((short) (this.getX() - 1), (short) (this.getY() - 1), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					case 2:
						spawnAt((short) (this.getX() - 1), this.getY(), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					case 3:
						spawnAt((short) (this.getX() - 1), (short) (this.getY() + 1), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					case 4:
						spawnAt(this.getX(), (short) (this.getY() - 1), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					case 5:
						spawnAt(this.getX(), (short) (this.getY() + 1), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					case 6:
						spawnAt((short) (this.getX() + 1), (short) (this.getY() - 1), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					case 7:
						spawnAt((short) (this.getX() + 1), this.getY(), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					case 8:
						spawnAt((short) (this.getX() + 1), (short) (this.getY() + 1), this.getZ(), item.getRarityName(), spawnsItem);
						break;
					}
				}
			}
		}
		/*
		 * Cooldown timer, only for locked and open items
		 */
		if (this.cooldown != -1 && isLocked() && isOpen())
		{
			// At zero the effects are applied; if no unit was affected the cooldown stays at 0 and
			// the check runs again next tick.
			if (this.cooldown <= 0)
			{
				ItemDefinition def = ItemLibrary.getDefinition(getTypeId());
				ArrayList units = World.getTile(this.getPosition()).getUnits();
				boolean affected = false;
				EntityFilter filter = def.getGraphic();
				for (int i = 0; i < units.size(); i++)
				{
					LivingEntity unit = (LivingEntity) units.get(i);
					// Passive units never receive the effects.
					if (DefinitionRegistry.getDefinition(unit.getTypeId()).isPassive()) continue;
					// Each option item is applied once per matching unit, so a unit gets every
					// listed effect.
					for (int j = 0; j < def.getOptionItems().size(); j++)
					{
						if (filter.matches(unit))
						{
							unit.addEffect(Assets.get((String) def.getOptionItems().get(j)), true);
							affected = true;
						}
					}
				}
				/*
				 * Whenever an entity was affected, restart the timer
				 */
				if (affected)
				{
					// A negative parsed value is raised to 0, which makes the item fire again on
					// the next tick.
					this.cooldown = Utils.parseDiceExpression(def.getSkillName());
					if (this.cooldown < 0) this.cooldown = 0;
					if (def.getQuestName() != null && def.getQuestName().length() > 0)
					{
						load(def.getQuestName());
						return false;
					}
				}
				return false;
			}
			/*
			 * Back to the normal animation once the cooldown runs out
			 */
			if (--this.cooldown == 0) load(getTypeId());
		}
		return false;
	}

	/**
	 * Spawn an item or an entity at the given location
	 * 
	 * @param x the X coordinate to spawn at
	 * @param y the Y coordinate to spawn at
	 * @param z the Z coordinate to spawn at
	 * @param name the name of the object to generate
	 * @param spawnsItem True if it's an item, false if it's an entity
	 */
	private void spawnAt(short x, short y, short z, String name, boolean spawnsItem)
	{
		// Cells outside the map are skipped, so edge items can call this for all eight neighbours.
		if (!Utils.isValid(x, y, z)) return;
		Tile tile = World.getTile(x, y, z);
		if (spawnsItem)
		{
			ItemDefinition item = ItemLibrary.getDefinition(name);
			if (Building.canPlaceAt(item, x, y, z, true, true))
			{
				Building structure = Building.createFrom(item);
				structure.setOpen(true);
				structure.setLocked(item.isUnique());
				structure.placeAt((int) x, (int) y, (int) z);
				tile.setAnimated(structure);
			}
		}
		else
		{
			LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(name);
			if (LivingEntity.isPassable(tile))
			{
				// The marked flag of the target tile is passed to placeObject.
				boolean marked = tile.isMarked();
				World.placeObject(definition.getName(), definition.getAllegiance(), marked, x, y, z, true);
			}
		}
	}

	/**
	 * Counts the neighbour objects which have the given item name. The search only happens on the current level.
	 * 
	 * @param name the item name to test
	 * @return the number of matching neighbours
	 */
	private int countNeighbours(String name)
	{
		int result = 0;
		for (int x = (int) this.getX() - 1; x <= (int) this.getX() + 1; x++)
		{
			for (int y = (int) this.getY() - 1; y <= (int) this.getY() + 1; y++)
			{
				/*
				 * Skip out of bound cells and the own location
				 */
				if (x < 0 || x >= 200 || y < 0 || y >= 200 || x == this.getX() && y == this.getY()) continue;
				// Only the eight cells around this item on its own level are counted.
				AnimatedTile placed = World.getTile(x, y, this.getZ()).getPlaced();
				if (placed == null) continue;
				if (placed.getTypeId().equals(name)) result++;
			}
		}
		return result;
	}

	/**
	 * Returns the description of this item's definition
	 */
	@Override
	public String getTypeName()
	{
		return ItemLibrary.getDefinition(getTypeId()).getDescription();
	}

	public final float getFrameV(int mode)
	{
		// The result is getTop() plus a multiple of the frame span: top 10 and
		// bottom 12 give 14 for modes 1 and 3, 18 for 2 and 4, 12 for 5, 16 for 6 and 7, and 10
		// otherwise.
		float delta = getBottom() - getTop();
		if (mode == 1) return getTop() + delta * 2;
		else if (mode == 2) return getTop() + delta * 4;
		else if (mode == 3) return getTop() + delta * 2;
		else if (mode == 4) return getTop() + delta * 4;
		else if (mode == 5) return getTop() + delta * 1;
		else if (mode == 6) return getTop() + delta * 3;
		else if (mode == 7) return getTop() + delta * 3;
		else return getTop();
	}

	public static boolean isSupported(Tile[][][] tiles, ItemDefinition item, Position position)
	{
		// Only a visible tile with a level after it can be supported; any other tile returns false.
		Tile tile = tiles[position.x][position.y][position.z];
		if (tile.isVisible() && position.z < World.levelCount - 1)
		{
			tile = tiles[position.x][position.y][position.z + 1];
			boolean good = true;
			Building structure = tile.getStructure();
			ItemDefinition definition = structure == null ? null : ItemLibrary.getDefinition(structure.getTypeId());
			// A destroyable or consumable structure on the level above refuses the move.
			if (definition != null && (definition.isDestroyable() || definition.isConsumable())) good = false;
			else
			{
				// A noteable item also needs all four horizontal neighbours explored and none of
				// them holding another noteable item; neighbours beyond the map edge are skipped.
				if (item.isNoteable())
				{
					/*
					 * Unexplored neighbour cells or neighbours of the same kind prevent it
					 */
					if (position.x > 0)
					{
						Tile neighbour = tiles[position.x - 1][position.y][position.z];
						if (!neighbour.isExplored()) good = false;
						else
						{
							structure = neighbour.getStructure();
							if (structure != null && ItemLibrary.getDefinition(structure.getTypeId()).isNoteable()) good = false;
						}
					}
					if (good && position.x < 199)
					{
						Tile neighbour = tiles[position.x + 1][position.y][position.z];
						if (!neighbour.isExplored()) good = false;
						else
						{
							structure = neighbour.getStructure();
							if (structure != null && ItemLibrary.getDefinition(structure.getTypeId()).isNoteable()) good = false;
						}
					}
					if (good && position.y > 0)
					{
						Tile neighbour = tiles[position.x][position.y - 1][position.z];
						if (!neighbour.isExplored()) good = false;
						else
						{
							structure = neighbour.getStructure();
							if (structure != null && ItemLibrary.getDefinition(structure.getTypeId()).isNoteable()) good = false;
						}
					}
					if (good && position.y < 199)
					{
						Tile neighbour = tiles[position.x][position.y + 1][position.z];
						if (!neighbour.isExplored()) good = false;
						else
						{
							structure = neighbour.getStructure();
							if (structure != null && ItemLibrary.getDefinition(structure.getTypeId()).isNoteable()) good = false;
						}
					}
				}
			}
			return good;
		}
		return false;
	}

	/**
	 * If the item is supported at its position, removes it and moves it one level up, or next to the structure already standing there.
	 */
	public final void spreadToNeighbour()
	{
		ItemDefinition item = ItemLibrary.getDefinition(getTypeId());
		if (isSupported(World.getTiles(), item, getPosition()))
		{
			// Unregistered first, so the count and the map entry are released before placeAt
			// registers the item again.
			unregister();
			setLocked(item.isUnique());
			setOpen(item.isUsable());
			Tile tile = World.getTile(this.getPosition().x, this.getPosition().y, this.getPosition().z + 1);
			Building structure = tile.getStructure();
			/*
			 * A structure is already above, try a random neighbour on that level
			 */
			if (structure != null)
			{
				ArrayList candidates = new ArrayList();
				// The search covers the 3 by 3 cells around the tile above, clamped at the map
				// edges.
				short dx = this.getPosition().x > 0 ? (short) -1 : 0;
				int maxDx = this.getPosition().x < 199 ? 1 : 0;
				for (; dx <= maxDx; dx++)
				{
					short dy = this.getPosition().y > 0 ? (short) -1 : 0;
					int maxDy = this.getPosition().y < 199 ? 1 : 0;
					for (; dy <= maxDy; dy++)
					{
						Tile cell = World.getTile(tile.getPosition().x + dx, tile.getPosition().y + dy, tile.getPosition().z);
						// A visible cell is taken even if canPlaceAt would refuse it.
						if (cell.isVisible() || Building.canPlaceAt(item, (short) (tile.getPosition().x + dx), (short) (tile.getPosition().y + dy), tile.getPosition().z, true, true)) candidates.add(cell);
					}
				}
				if (candidates.size() > 0)
				{
					// One candidate is picked at random; with none, the item stays unregistered.
					int index = Utils.randomInRange(0, candidates.size() - 1);
					tile = (Tile) candidates.get(index);
					placeAt((int) tile.getPosition().x, (int) tile.getPosition().y, (int) tile.getPosition().z);
					tile.setAnimated(this);
				}
				return;
			}
			/*
			 * Move on top
			 */
			if (Building.canPlaceAt(item, this.getPosition().x, this.getPosition().y, (short) (this.getPosition().z + 1), true, true))
			{
				this.placeAt((int) this.getPosition().x, (int) this.getPosition().y, (int) (short) (this.getPosition().z + 1));
				tile.setAnimated(this);
			}
		}
	}

	public static void resetCaches()
	{
		// Both maps are rebuilt lazily on the next count access.
		Building.plainCounts = null;
		Building.specialCounts = null;
	}
}
