/*
 * Runs each map unit through one game tick: isExpired counts down timed effects and timers, calls
 * the subclass hooks and fight, then either waits, takes one path step or calls doTask. Walking
 * goes through route, which runs an A* search over passable cells and keeps the steps in path;
 * step uses them one cell per 100 speed points and searches again when a cell becomes blocked.
 * strike sets the blow timer and the foe's health, and onAttached makes the struck unit target
 * back. Shared static state ties units to World: the object maps, the id lists and the per-name
 * counts are kept in step by register and release, and tickAllLiving rebuilds all of them from the
 * tiles.
 */
package xaos.citizen;

import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.PriorityQueue;

import game.Game;
import game.World;
import xaos.Towns;
import xaos.action.GameDataManager;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.data.HeroData;
import xaos.data.IntPair;
import xaos.data.ItemSlots;
import xaos.data.LivingEntityData;
import xaos.data.PathResult;
import xaos.data.UnitType;
import xaos.game.hero.Hero;
import xaos.hud.MessageLog;
import xaos.map.Tile;
import xaos.tiles.animated.AnimatedTile;
import xaos.utils.Color2;
import xaos.utils.ItemTypeIds;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * A unit on the map: citizen, hero, enemy or creature. It holds its stats, equipment, target and
 * path, walks by path search over the walkable cells, fights, and keeps the registry of living
 * units (object maps, id lists and counts per definition name).
 */
public abstract class LivingEntity extends AnimatedTile
{
	// Step directions in facing order: facing n means a step of (FACING_X[n], FACING_Y[n]).
	private static final int[] FACING_X = { -1, -1, -1, 0, 0, 1, 1, 1 };
	/**
	 * The eight pairs cover every non-zero (dx, dy) once; faceTowards and neighbours both rely on
	 * that.
	 */
	private static final int[] FACING_Y = { -1, 0, 1, -1, 1, -1, 0, 1 };

	// Sprite offset settings, read as [definition name]KEY.
	private static final String[] OFFSET_KEYS = { "HELD_OFFSET_X", "HELD_OFFSET_Y", "SLOT1_OFFSET_X", "SLOT1_OFFSET_Y",
		"SLOT2_OFFSET_X", "SLOT2_OFFSET_Y", "SLOT3_OFFSET_X", "SLOT3_OFFSET_Y", "SLOT4_OFFSET_X", "SLOT4_OFFSET_Y",
		"SLOT5_OFFSET_X", "SLOT5_OFFSET_Y" };

	// Cells a path search may open before it gives up.
	private static final int SEARCH_LIMIT = 60000;

	// Units per definition name, for units on marked and on unmarked cells. Not saved: rebuilt by
	// tickAllLiving.
	private static HashMap markedCounts = new HashMap();
	/**
	 * Keys are definition names and values are Integer counts; decrementCount removes a key
	 * instead of storing 0, so an absent key means zero.
	 */
	private static HashMap unmarkedCounts = new HashMap();

	/**
	 * Base values from the definition plus modifiers from effects and equipment; applyModifiers is
	 * called after each change to effects or slots.
	 */
	private LivingEntityData stats;
	private ItemSlots equipment;
	// target id and its allegiance (or kind), -1 when none
	private IntPair target;
	// cells still to walk, element 0 is the next one
	private ArrayList path;
	// where the path leads and how near is near enough
	private Position destination;
	/**
	 * The range given to route for destination; step searches again with it when the way is
	 * blocked.
	 */
	private int destinationRange;
	// a destination that could not be reached, not searched again until the retry count is 0
	private Position failedTarget;
	/**
	 * Set to 16 after a failed search and counted down once per tick in isExpired, so the same
	 * goal is not searched again for 16 ticks.
	 */
	private int retryCounter;
	// ticks left to stand still, then a random step within waitRadius
	private int waitCounter;
	/**
	 * Zero or less turns the wander step off.
	 */
	private int waitRadius;
	// speed points gathered towards the next step (100 per step)
	private int moveCounter;
	// ticks until the next blow
	private int attackCounter;
	/**
	 * Index into FACING_X and FACING_Y, set by faceTowards; it keeps its old value when the other
	 * cell is the unit's own.
	 */
	private byte facing;
	// set when registered in the marked object map
	private boolean marked;
	// a removal that waits for the next tick
	private boolean removed;
	// ticks left for each timed effect, by effect name
	private HashMap effectTimers;

	/**
	 * Transient fields are null or zero after loading; drawOffset is created on first use and
	 * spriteOffsets is read from the settings again.
	 */
	private transient Point2D.Float drawOffset;
	private transient int conditionTick;
	private transient int[] spriteOffsets;

	/**
	 * Builds the unit of the given definition. The base stats come from the definition: health,
	 * weapon (attack dice), armor (damage dice), mount (speed dice, 100 = one cell per tick),
	 * radius (sight range), depth (morale = idle ticks), cost and rank.
	 */
	public LivingEntity(String name)
	{
		super(name);
		final LivingEntityManagerItem def = DefinitionRegistry.getDefinition(name);
		stats = new LivingEntityData();
		stats.setBaseMaxHealth(def.getHealth());
		stats.setHealth(def.getHealth());
		// Weapon, armor and mount are dice expressions turned into numbers by
		// Utils.parseDiceExpression.
		stats.setBaseAttack(Utils.parseDiceExpression(def.getWeapon()));
		stats.setBaseArmor(Utils.parseDiceExpression(def.getArmor()));
		stats.setBaseSpeed(Utils.parseDiceExpression(def.getMount()));
		stats.setBaseRange(def.getRadius());
		stats.setBaseMorale(def.getDepth());
		stats.setBaseCost(def.getCost());
		stats.setRank(def.getRank());
		// The level starts equal to the rank.
		stats.setLevel(def.getRank());
		stats.loadFromData(def);
		equipment = new ItemSlots();
		// No target is written as (-1, -1); fight and onAttached test only the first value.
		target = new IntPair(-1, -1);
		path = new ArrayList();
		effectTimers = new HashMap();
	}

	/**
	 * Reloads the transient sprite and the current stats, also after loading a saved game.
	 */
	@Override
	public void reload()
	{
		super.reload();
		// Clearing the cache makes spriteOffset read the settings again for the current type.
		spriteOffsets = null;
		// stats is still null while the Tile2 constructor runs this
		if (stats != null)
		{
			// Stats are loaded again from the definition of the current type, and then the effect
			// and equipment modifiers are applied again.
			stats.loadFromData(DefinitionRegistry.getDefinition(getTypeId()));
			stats.applyModifiers(this);
		}
	}

	@Override
	public String getTypeName()
	{
		return stats.getTypeName();
	}

	public final LivingEntityData getStats()
	{
		return stats;
	}

	public final ItemSlots getEquipment()
	{
		return equipment;
	}

	public final IntPair getTarget()
	{
		return target;
	}

	public final void setCarriedTarget(IntPair pair)
	{
		// The pair is stored, not copied; dropTarget later writes -1 into that same object, so the
		// caller's pair changes too.
		target = pair;
	}

	public final void dropTarget()
	{
		target.setFirst(-1);
		target.setSecond(-1);
	}

	public final ArrayList getPath()
	{
		return path;
	}

	/**
	 * Replaces the path; null stops the walk.
	 */
	public final void setPath(ArrayList cells)
	{
		// Clearing destination means a blocked step will not search again; the unit just stops.
		path = cells == null ? new ArrayList() : cells;
		destination = null;
	}

	public final void setMarked(boolean marked)
	{
		this.marked = marked;
	}

	public final void setRemoved(boolean removed)
	{
		this.removed = removed;
	}

	public final byte getFacing()
	{
		return facing;
	}

	public final Point2D.Float getDrawOffset()
	{
		if (drawOffset == null)
		{
			drawOffset = new Point2D.Float();
		}
		return drawOffset;
	}

	/**
	 * Called once per drawn frame: the draw offset left by the last step shrinks towards 0, so the
	 * unit slides into its cell.
	 */
	public final void afterRender()
	{
		// Example: a step leaves x at -32; after one frame it is -25.6, then -20.48, and on the
		// 19th frame it falls below 0.5 and snaps to 0.
		final Point2D.Float offset = getDrawOffset();
		offset.x = offset.x * 0.8f;
		offset.y = offset.y * 0.8f;
		if (Math.abs(offset.x) < 0.5f)
		{
			offset.x = 0;
		}
		if (Math.abs(offset.y) < 0.5f)
		{
			offset.y = 0;
		}
	}

	public final int getConditionTick()
	{
		return conditionTick;
	}

	public final void setConditionTick(int tick)
	{
		conditionTick = tick;
	}

	private int spriteOffset(int index)
	{
		// All twelve settings are read once, on first use; a missing setting gives 0.
		if (spriteOffsets == null)
		{
			spriteOffsets = new int[OFFSET_KEYS.length];
			for (int i = 0; i < OFFSET_KEYS.length; i++)
			{
				spriteOffsets[i] = Towns.getInt(Towns.settingsId, "[" + getTypeId() + "]" + OFFSET_KEYS[i], 0);
			}
		}
		// Indexes follow OFFSET_KEYS: x and y pairs for the held item, then for slots one to five.
		return spriteOffsets[index];
	}

	public final int getHeldOffsetX()
	{
		return spriteOffset(0);
	}

	public final int getHeldOffsetY()
	{
		return spriteOffset(1);
	}

	public final int getSlotOneOffsetX()
	{
		return spriteOffset(2);
	}

	public final int getSlotOneOffsetY()
	{
		return spriteOffset(3);
	}

	public final int getSlotTwoOffsetX()
	{
		return spriteOffset(4);
	}

	public final int getSlotTwoOffsetY()
	{
		return spriteOffset(5);
	}

	public final int getSlotThreeOffsetX()
	{
		return spriteOffset(6);
	}

	public final int getSlotThreeOffsetY()
	{
		return spriteOffset(7);
	}

	public final int getSlotFourOffsetX()
	{
		return spriteOffset(8);
	}

	public final int getSlotFourOffsetY()
	{
		return spriteOffset(9);
	}

	public final int getSlotFiveOffsetX()
	{
		return spriteOffset(10);
	}

	public final int getSlotFiveOffsetY()
	{
		return spriteOffset(11);
	}

	/**
	 * The item in the hands; units that carry nothing return null.
	 */
	public Building getCarriedItem()
	{
		return null;
	}

	/**
	 * The living entity carried; units that carry nothing return null.
	 */
	public LivingEntity getCarriedLiving()
	{
		return null;
	}

	// Hooks of the tick, in the order isExpired calls them. Subclasses override the ones they have.

	public void updateCounters()
	{
	}

	/**
	 * @return true when the unit must go (starved)
	 */
	protected boolean updateNeeds()
	{
		return false;
	}

	protected void checkNeeds()
	{
	}

	protected void checkHealth()
	{
	}

	public void tickTasks()
	{
	}

	/**
	 * Runs every tick, also while walking.
	 * 
	 * @return true when the unit leaves the map
	 */
	public boolean act()
	{
		return false;
	}

	/**
	 * Runs when the unit stands idle: no path, no wait and no fight.
	 */
	protected void doTask()
	{
	}

	/**
	 * One game tick of this unit: effects, needs, fight, walking and its own behaviour.
	 * 
	 * @return true when the unit must be removed (World then calls unregister)
	 */
	public boolean isExpired()
	{
		// A removal set by setRemoved is carried out here through release(true), and false is
		// returned so the caller does not remove the unit a second time.
		if (removed)
		{
			release(true);
			return false;
		}
		// A unit already at zero health goes before any effect, hook or movement runs.
		if (stats.getHealth() <= 0)
		{
			return true;
		}

		tickEffects();
		if (attackCounter > 0)
		{
			attackCounter--;
		}
		if (retryCounter > 0)
		{
			retryCounter--;
		}

		// The hooks run in this fixed order; updateNeeds can end the tick with removal before the
		// rest run.
		updateCounters();
		if (updateNeeds())
		{
			return true;
		}
		checkNeeds();
		checkHealth();
		tickTasks();
		// fight runs before act and before movement, so a unit next to a foe clears its path and
		// does not step away this tick.
		final boolean fighting = fight();
		if (act())
		{
			return true;
		}

		// Only one of waiting, stepping or idle work happens per tick; a wait that reaches zero
		// starts a wander route whose first step comes on the next tick.
		if (waitCounter > 0)
		{
			waitCounter--;
			if (waitCounter == 0)
			{
				wanderStep();
			}
		}
		else if (path.size() > 0)
		{
			step();
		}
		else if (!fighting)
		{
			doTask();
		}

		// Health can change during the hooks, so it is checked again at the end.
		return stats.getHealth() <= 0;
	}

	// Counts down timed effects and drops the ones that ran out.
	private void tickEffects()
	{
		final ArrayList effects = stats.getEffects();
		boolean changed = false;
		// Walks backwards so that removing an index does not skip the next effect. Effects with no
		// timer entry never expire here. A timer of 3 lasts three ticks: 3 to 2, 2 to 1, then the
		// effect is removed.
		for (int i = effects.size() - 1; i >= 0; i--)
		{
			final String name = ((UnitType)effects.get(i)).getName();
			final Integer left = (Integer)effectTimers.get(name);
			if (left == null)
			{
				continue;
			}
			if (left <= 1)
			{
				effects.remove(i);
				effectTimers.remove(name);
				changed = true;
			}
			else
			{
				effectTimers.put(name, left - 1);
			}
		}
		if (changed)
		{
			// Modifiers are recomputed once, and only when something expired.
			stats.applyModifiers(this);
		}
	}

	/**
	 * Follows or strikes the target. A reached friendly target is dropped. Civilians only strike
	 * back at a foe next to them; everyone else also walks after it.
	 * 
	 * @return true while busy with a foe
	 */
	private boolean fight()
	{
		if (target.getFirst() == -1)
		{
			return false;
		}
		final LivingEntity foe = World.getObject(target.getFirst());
		// The target is dropped when it is gone, is this unit, is no longer alive in the registry,
		// has a negative x, or stands in another cluster.
		if (foe == null || foe == this || !isAlive(foe) || foe.getX() < 0
			|| !canReach(World.getTile(foe.getPosition())))
		{
			dropTarget();
			return false;
		}

		final boolean hostile = isHostile(this, foe);
		// Next to means within 1 on x, y and z.
		if (isNear(getX(), getY(), getZ(), foe.getPosition(), 1))
		{
			if (!hostile)
			{
				dropTarget();
				return false;
			}
			// While fighting, walking and waiting stop and the unit turns to the foe.
			path.clear();
			destination = null;
			waitCounter = 0;
			faceTowards(getX(), getY(), foe.getX(), foe.getY());
			// attackCounter is counted down in isExpired; a blow lands only when it is 0, and
			// strike sets it again.
			if (attackCounter == 0)
			{
				strike(foe);
			}
			return true;
		}

		// A non-soldier citizen keeps a distant target but returns false, so doTask may still run.
		if (this instanceof Citizen && !((Citizen)this).getOccupation().isSoldier())
		{
			return false;
		}
		// Follow the foe; a new search only when it moved away from the old goal.
		if (path.size() == 0 || destination == null || !isNear(destination.x, destination.y, destination.z, foe.getPosition(), 1))
		{
			waitCounter = 0;
			moveNear(new Position(foe.getPosition()), 1);
		}
		return true;
	}

	/**
	 * One blow: hits when a roll of 1..attack+defense is at most the attack, and a hit takes the
	 * attacker's armor value (at least 1) off the foe's health. A hero that kills gains the foe's
	 * cost as experience.
	 */
	private void strike(LivingEntity foe)
	{
		final int speed = stats.getSpeed();
		// Example: speed 100 gives 8 ticks between blows, speed 200 gives 4 and speed 900 gives 1;
		// speed 0 or less gives 8.
		attackCounter = speed > 0 ? Math.max(1, 800 / speed) : 8;

		final int attack = stats.getAttack();
		final int defense = foe.getStats().getDefense();
		// Example: attack 3 against defense 5 rolls 1..8 and hits on 1..3, three chances in eight.
		// A sum of 0 or less always hits.
		final boolean hit = attack + defense <= 0 || Utils.randomInRange(1, attack + defense) <= attack;
		final LivingEntityManagerItem def = DefinitionRegistry.getDefinition(getTypeId());
		if (def.getAttackSound() != null && def.getAttackSound().length() > 0)
		{
			GameDataManager.playIfActive(def.getAttackSound(), getZ());
		}
		if (hit)
		{
			foe.getStats().setHealth(foe.getStats().getHealth() - Math.max(1, stats.getArmor()));
		}
		// The foe is told on a miss as well, so even a missed blow makes an idle foe target the
		// attacker.
		foe.onAttached(this, hit);

		// Only a hero gains experience, and only when this blow leaves the foe at zero health or
		// less; the foe's own isExpired then returns true.
		if (foe.getStats().getHealth() <= 0 && this instanceof Hero)
		{
			final HeroData data = ((Hero)this).getHeroData();
			data.setExperience(data.getExperience() + foe.getStats().getCost());
			if (data.loadTiers((Hero)this, true))
			{
				stats.applyModifiers(this);
			}
		}
	}

	/**
	 * Called on the unit that was attacked. A unit without a target turns on the attacker.
	 */
	public void onAttached(LivingEntity attacker, boolean hit)
	{
		// An existing target is kept; only a unit with none turns on the attacker, with the
		// attacker's allegiance as the second value.
		if (attacker != null && attacker != this && target.getFirst() == -1)
		{
			target.setFirst(attacker.getId());
			target.setSecond(allegiance(attacker));
		}
	}

	/**
	 * Walks to the cell; nothing happens when no path leads there.
	 */
	public final void moveTo(Position position)
	{
		route(position, 0);
	}

	/**
	 * Walks until within dist of the cell on every axis.
	 */
	public final void moveNear(Position position, int dist)
	{
		route(position, dist);
	}

	private void route(Position position, int range)
	{
		if (position == null)
		{
			return;
		}
		// Same goal and range with steps left: the current path is kept and no new search runs.
		if (destination != null && destination.equals(position) && destinationRange == range && path.size() > 0)
		{
			return;
		}
		// Already within range: there is nothing to walk.
		if (isNear(getX(), getY(), getZ(), position, range))
		{
			path.clear();
			destination = null;
			return;
		}
		// A goal that just failed is skipped until retryCounter, counted down each tick, is back
		// to 0.
		if (failedTarget != null && failedTarget.equals(position) && retryCounter > 0)
		{
			return;
		}
		final PathResult result = search(getPosition(), position, range);
		// On failure the goal is remembered, and for the next 16 ticks it is not searched again.
		if (result.getLength() < 0)
		{
			path.clear();
			destination = null;
			failedTarget = new Position(position);
			retryCounter = 16;
			return;
		}
		// The path holds the cells after the start, in order, ending at the first cell found
		// within range.
		path = result.getSteps();
		destination = new Position(position);
		destinationRange = range;
	}

	/**
	 * Stands still for the given ticks, then takes a random step within radius. Does nothing while
	 * already waiting or walking.
	 */
	public final void waitFor(int ticks, int radius)
	{
		// When the unit is already waiting or walking, the call is ignored, waitRadius included.
		if (waitCounter > 0 || path.size() > 0)
		{
			return;
		}
		waitRadius = radius;
		// With 0 or fewer ticks the random step is tried at once.
		if (ticks > 0)
		{
			waitCounter = ticks;
		}
		else
		{
			wanderStep();
		}
	}

	private void wanderStep()
	{
		if (waitRadius <= 0)
		{
			return;
		}
		// Up to eight random tries, each x and y offset within plus or minus waitRadius; the
		// unit's own cell, impassable cells and cells of another cluster are passed over. When all
		// eight fail, nothing happens.
		for (int i = 0; i < 8; i++)
		{
			final int x = getX() + Utils.randomInRange(-waitRadius, waitRadius);
			final int y = getY() + Utils.randomInRange(-waitRadius, waitRadius);
			if ((x != getX() || y != getY()) && isPassable(x, y, getZ()) && canReach(World.getTile(x, y, getZ())))
			{
				route(new Position(x, y, getZ()), 0);
				return;
			}
		}
	}

	// Takes the next cell of the path when enough speed is gathered.
	private void step()
	{
		final Position next = (Position)path.get(0);
		// The next cell must still be passable and lie next to the unit; a path from setPath whose
		// next cell is farther away is treated as blocked too.
		if (!isPassable(next.x, next.y, next.z) || !isNear(getX(), getY(), getZ(), next, 1))
		{
			// The way is blocked now: search again from here.
			final Position goal = destination;
			path.clear();
			destination = null;
			if (goal != null)
			{
				route(goal, destinationRange);
			}
			return;
		}

		// Speed points gather each tick and one step costs 100. Speed 50 steps every second tick.
		// Speed 150: 150 leaves 50, then 200 leaves 100, then 250 leaves 150, which is capped to
		// 100, so it steps every tick. A unit never takes more than one step per tick and keeps at
		// most 100 points.
		moveCounter += stats.getSpeed();
		if (moveCounter < 100)
		{
			return;
		}
		moveCounter -= 100;
		if (moveCounter > 100)
		{
			moveCounter = 100;
		}

		path.remove(0);
		final int dx = next.x - getX();
		final int dy = next.y - getY();
		faceTowards(getX(), getY(), next.x, next.y);
		unlink();
		World.getTile(next).getUnits().add(this);
		place(next.x, next.y, next.z);
		// Start drawn where it came from (screen x = 32 * (x + y), y = -16 * (x - y)).
		getDrawOffset().x = -(dx + dy) * 32;
		getDrawOffset().y = (dx - dy) * 16;
		// An empty path ends the walk; destination is cleared so that route searches again on its
		// next call.
		if (path.size() == 0)
		{
			destination = null;
		}
	}

	/**
	 * Faces the first cell of the path and restarts the step timer.
	 */
	public final void rebuildPath()
	{
		// moveCounter 0 means the first step waits for a full 100 speed points.
		if (path.size() > 0)
		{
			final Position next = (Position)path.get(0);
			faceTowards(getX(), getY(), next.x, next.y);
		}
		moveCounter = 0;
	}

	public final void faceTowards(int x1, int y1, int x2, int y2)
	{
		// Only the signs count: from (3,3) to (9,1) gives dx 1 and dy -1, which is facing 5. The
		// same cell gives (0,0), which matches no entry, so facing stays as it was.
		final int dx = Integer.signum(x2 - x1);
		final int dy = Integer.signum(y2 - y1);
		for (byte i = 0; i < FACING_X.length; i++)
		{
			if (FACING_X[i] == dx && FACING_Y[i] == dy)
			{
				facing = i;
				return;
			}
		}
	}

	public final boolean canReach(Tile tile)
	{
		// Two cells are reachable from each other when they share a cluster id; search uses the
		// same test to reject goals early.
		return tile.findClusterId() == World.getTile(getPosition()).findClusterId();
	}

	public final boolean isAt(int x, int y, int z)
	{
		return getX() == x && getY() == y && getZ() == z;
	}

	/**
	 * Adds the effect unless one of that name is there; a timed effect (build time above 0 ticks)
	 * starts its time again.
	 */
	public final void addEffect(UnitType effect, boolean recompute)
	{
		if (effect == null)
		{
			return;
		}
		// An effect that is already present is not added again, but a timed one still gets its
		// full build time back.
		boolean present = false;
		for (int i = 0; i < stats.getEffects().size(); i++)
		{
			if (((UnitType)stats.getEffects().get(i)).getName().equals(effect.getName()))
			{
				present = true;
				break;
			}
		}
		if (!present)
		{
			stats.getEffects().add(effect);
		}
		if (effect.getBuildTime() > 0)
		{
			effectTimers.put(effect.getName(), effect.getBuildTime());
		}
		// Passing false lets a caller add several effects and apply modifiers once.
		if (recompute)
		{
			stats.applyModifiers(this);
		}
	}

	/**
	 * Wears the item in its slot.
	 */
	public final void equip(MilitaryItem item)
	{
		// Modifiers are recomputed after each change so that attack, armor, speed and the rest
		// include the worn items.
		equipment.insert(item);
		stats.applyModifiers(this);
	}

	/**
	 * Takes off the item worn in the slot.
	 * 
	 * @return the item, or null for an empty slot
	 */
	public final MilitaryItem unequip(int slot, int count)
	{
		// The item leaves the slot before modifiers are recomputed, so the returned item no longer
		// counts.
		final MilitaryItem item = equipment.removeSlot(slot);
		stats.applyModifiers(this);
		return item;
	}

	/**
	 * Living units on this level within range, hostile or friendly to this one (this one left out).
	 */
	public final ArrayList<LivingEntity> findNearbyEntities(int range, boolean hostile)
	{
		final ArrayList<LivingEntity> found = new ArrayList<>();
		// Scans a block of (2 * range + 1) squared cells on this level; range 0 looks only at the
		// unit's own cell. Cells off the map are passed over.
		for (int x = getX() - range; x <= getX() + range; x++)
		{
			for (int y = getY() - range; y <= getY() + range; y++)
			{
				if (!Utils.isValid(x, y, getZ()))
				{
					continue;
				}
				final ArrayList units = World.getTile(x, y, getZ()).getUnits();
				for (int i = 0; i < units.size(); i++)
				{
					final LivingEntity unit = (LivingEntity)units.get(i);
					// hostile true keeps only foes; false keeps only units on the same side as
					// this one by isHostile.
					if (unit != this && isHostile(this, unit) == hostile && isAlive(unit))
					{
						found.add(unit);
					}
				}
			}
		}
		return found;
	}

	/**
	 * Places the unit and registers it: object map, id list (civilians, soldiers or heroes) and
	 * count. The caller adds it to the tile's units.
	 */
	public final void mergeClusters(int x, int y, int z, boolean marked)
	{
		// The coordinates are cast to short for place.
		place((short)x, (short)y, (short)z);
		register(marked);
	}

	private void register(boolean marked)
	{
		// The marked flag picks which object map and which count the unit goes into; release later
		// searches both.
		this.marked = marked;
		final Integer id = getId();
		World.getObjectMap(marked).put(id, this);
		incrementCount(this, marked);
		final int allegiance = allegiance(this);
		if (allegiance == 1)
		{
			// Allegiance 1 units are cast to Citizen: soldiers go to getVillages and the others to
			// getCities. The contains check keeps a registered id from being listed twice.
			final ArrayList ids = ((Citizen)this).getOccupation().isSoldier() ? World.getVillages() : World.getCities();
			if (!ids.contains(id))
			{
				ids.add(id);
			}
		}
		else if (allegiance == 4 && !World.getMonsters().contains(id))
		{
			// Allegiance 4 ids go to getMonsters, also without duplicates.
			World.getMonsters().add(id);
		}
	}

	/**
	 * Takes the unit off its cell and out of the registry. With destroy the unit is gone for good:
	 * what it carries is put down, and a death is told and counted. Without destroy the unit is
	 * carried away.
	 */
	public void release(boolean destroy)
	{
		final Integer id = getId();
		// The unit is in at most one object map; the count is lowered only for the map it was
		// found in, so a second release leaves the counts alone.
		if (World.getObjectMap(true).remove(id) != null)
		{
			decrementCount(this, true);
		}
		else if (World.getObjectMap(false).remove(id) != null)
		{
			decrementCount(this, false);
		}
		// The unit's id is taken off all three id lists, whatever its allegiance.
		World.getCities().remove(id);
		World.getVillages().remove(id);
		World.getMonsters().remove(id);
		path.clear();
		destination = null;
		// A negative x means the unit is not on the map, as fight also assumes; then there is no
		// tile to leave.
		if (getX() < 0)
		{
			return;
		}
		unlink();

		if (destroy)
		{
			final Tile tile = World.getTile(getPosition());
			final Building carried = getCarriedItem();
			// The carried item is set down only on an empty tile; otherwise it is not placed.
			if (carried != null && tile.isEmptyTile())
			{
				carried.placeAt(getX(), getY(), getZ());
				tile.setAnimated(carried);
			}
			// The death message, count and sound come only when health is gone; a removal with
			// health left is silent.
			if (stats.getHealth() <= 0)
			{
				// kills per definition name, for mission objectives
				Game.getSession().increaseCount(getTypeId());
				MessageLog.addMessage(0, stats.getTypeName() + Strings.get("LivingEntity.0"), Color2.DANGER, getPosition());
				final LivingEntityManagerItem def = DefinitionRegistry.getDefinition(getTypeId());
				if (def.getDeathSound() != null && def.getDeathSound().length() > 0)
				{
					GameDataManager.playIfActive(def.getDeathSound(), getZ());
				}
				else
				{
					GameDataManager.playIfActive("fxdead", getZ());
				}
			}
		}
	}

	/**
	 * Death or removal: see release(true).
	 */
	@Override
	public void unregister()
	{
		release(true);
	}

	// ---------------------------------------------------------------------------------------
	// Registry

	private static int allegiance(LivingEntity entity)
	{
		// Allegiance comes from the definition of the current type, not from a field.
		return DefinitionRegistry.getDefinition(entity.getTypeId()).getAllegiance();
	}

	// Enemies (allegiance 2) and everyone else are foes to each other.
	private static boolean isHostile(LivingEntity a, LivingEntity b)
	{
		// Example: 2 against 1 or 4 is hostile; 1 against 4, or 2 against 2, is not.
		return (allegiance(a) == 2) != (allegiance(b) == 2);
	}

	/**
	 * Rebuilds the object maps, id lists and counts from the units on the tiles, and sets each
	 * unit's position from its tile. Runs after a load or a new map.
	 */
	public static void tickAllLiving()
	{
		// Everything is cleared first, so units that are no longer on any tile drop out of the
		// registry.
		World.getObjectMap(true).clear();
		World.getObjectMap(false).clear();
		World.getCities().clear();
		World.getVillages().clear();
		World.getMonsters().clear();
		resetAll();
		final Tile[][][] tiles = World.getTiles();
		// The map is walked as 200 by 200 cells on every level; each unit takes its tile's
		// coordinates and its tile's marked flag.
		for (short x = 0; x < 200; x++)
		{
			for (short y = 0; y < 200; y++)
			{
				for (short z = 0; z < World.levelCount; z++)
				{
					final ArrayList units = tiles[x][y][z].getUnits();
					for (int i = 0; i < units.size(); i++)
					{
						final LivingEntity unit = (LivingEntity)units.get(i);
						unit.place(x, y, z);
						unit.register(tiles[x][y][z].isMarked());
					}
				}
			}
		}
	}

	public static void resetAll()
	{
		markedCounts.clear();
		unmarkedCounts.clear();
	}

	public static int getCount(String name, boolean marked)
	{
		// A missing key means 0.
		final Integer count = (Integer)(marked ? markedCounts : unmarkedCounts).get(name);
		return count == null ? 0 : count;
	}

	public static void incrementCount(LivingEntity entity, boolean marked)
	{
		(marked ? markedCounts : unmarkedCounts).put(entity.getTypeId(), getCount(entity.getTypeId(), marked) + 1);
	}

	public static void decrementCount(LivingEntity entity, boolean marked)
	{
		// A count of 0 or less is never stored: the key is removed, and getCount then gives 0.
		final int count = getCount(entity.getTypeId(), marked) - 1;
		if (count > 0)
		{
			(marked ? markedCounts : unmarkedCounts).put(entity.getTypeId(), count);
		}
		else
		{
			(marked ? markedCounts : unmarkedCounts).remove(entity.getTypeId());
		}
	}

	/**
	 * True for a registered unit with health left.
	 */
	public static boolean isAlive(LivingEntity entity)
	{
		// The registry check makes a released unit count as dead even with health left.
		return entity != null && World.getObject(entity.getId()) == entity && entity.getStats().getHealth() > 0;
	}

	// ---------------------------------------------------------------------------------------
	// Walkable cells and path search

	public static boolean isPassable(int x, int y, int z)
	{
		if (!Utils.isValid(x, y, z))
		{
			return false;
		}
		return isPassable(World.getTile(x, y, z));
	}

	public static boolean isPassable(Position position)
	{
		return isPassable(position.x, position.y, position.z);
	}

	/**
	 * A unit can stand on a known, dug-out cell with a floor (the cell below is not open) or a
	 * ladder below, unless a placed wall, blocking item or locked door fills it.
	 */
	public static boolean isPassable(Tile tile)
	{
		if (tile == null || !tile.isMarked() || !tile.isExplored())
		{
			return false;
		}
		final Position position = tile.getPosition();
		// A visible cell is walkable only when terrain canDigUp holds for it; a cell that is not
		// visible skips this test.
		if (tile.isVisible() && !xaos.map.terrain.Tile.canDigUp(position.x, position.y, position.z))
		{
			return false;
		}
		final Building structure = tile.getStructure();
		// A structure blocks only when it is open and locked and its item definition is wieldable,
		// stackable, or droppable with hasFlag(16) set; other structures leave the cell walkable.
		if (structure != null && structure.isOpen() && structure.isLocked())
		{
			final ItemDefinition def = ItemLibrary.getDefinition(structure.getTypeId());
			if (def != null && (def.isWieldable() || def.isStackable() || (def.isDroppable() && structure.hasFlag((byte)16))))
			{
				return false;
			}
		}
		return true;
	}

	private static boolean isNear(int x, int y, int z, Position position, int range)
	{
		// Each axis is checked on its own, z included, so range 1 allows a cell one level off.
		return Math.abs(position.x - x) <= range && Math.abs(position.y - y) <= range && Math.abs(position.z - z) <= range;
	}

	private static int cellKey(int x, int y, int z)
	{
		// Example: (5, 7, 2) gives (2 * 200 + 7) * 200 + 5 = 81405; search reads it back as x =
		// 81405 % 200 = 5, y = 407 % 200 = 7, z = 81405 / 40000 = 2. x and y must be in 0..199.
		return (z * 200 + y) * 200 + x;
	}

	/**
	 * Searches a walk between two cells.
	 */
	public static PathResult findPath(Position from, Position to)
	{
		// Range 0 means the path must end on the goal cell itself.
		return search(from, to, 0);
	}

	/**
	 * A* over the walkable cells. The moves are those that join cells into one cluster
	 * (xaos.map.Tile.mergeClusters): the eight neighbours on the level; a neighbour one level up
	 * when the cell above is open; a neighbour one level down when the cell beside is open; and
	 * straight up or down a ladder (terrain Tile canDigDown/canDigUp).
	 */
	private static PathResult search(Position from, Position to, int range)
	{
		if (from == null || to == null || !Utils.isValid(from) || !Utils.isValid(to))
		{
			// Invalid or null ends fail at once.
			return new PathResult(null);
		}
		if (isNear(from.x, from.y, from.z, to, range))
		{
			// Already within range: success with no steps.
			return new PathResult(new ArrayList());
		}
		if (range == 0)
		{
			// For an exact goal, an impassable cell or a known other cluster fails without a
			// search; a cluster id of -1 on either side leaves the decision to the search.
			if (!isPassable(to.x, to.y, to.z))
			{
				return new PathResult(null);
			}
			final int fromCluster = World.getTile(from).findClusterId();
			final int toCluster = World.getTile(to).findClusterId();
			if (fromCluster != -1 && toCluster != -1 && fromCluster != toCluster)
			{
				return new PathResult(null);
			}
		}

		final HashMap parents = new HashMap();
		final HashMap costs = new HashMap();
		// Entries are {estimated total, cell key, cost so far}; ties on the total go to the larger
		// cost, so cells estimated nearer the goal come out first.
		final PriorityQueue<int[]> open = new PriorityQueue<int[]>((a, b) -> a[0] != b[0] ? a[0] - b[0] : b[2] - a[2]);
		final int start = cellKey(from.x, from.y, from.z);
		costs.put(start, 0);
		open.add(new int[] { estimate(from.x, from.y, from.z, to), start, 0 });
		// There is room for 26 neighbours: eight directions on three levels, plus straight up and
		// straight down.
		final int[] next = new int[26 * 3];
		int opened = 0;
		while (!open.isEmpty() && opened < SEARCH_LIMIT)
		{
			final int[] node = open.poll();
			final int key = node[1];
			final int cost = node[2];
			// A cell may be queued several times; entries costlier than the best known cost are
			// stale and skipped.
			if (cost > (Integer)costs.get(key))
			{
				continue;
			}
			final int x = key % 200;
			final int y = (key / 200) % 200;
			final int z = key / 40000;
			// The first cell polled within range ends the search; parents are followed back to the
			// start, which is left out of the list.
			if (isNear(x, y, z, to, range))
			{
				final ArrayList steps = new ArrayList();
				int cell = key;
				while (cell != start)
				{
					steps.add(0, new Position(cell % 200, (cell / 200) % 200, cell / 40000));
					cell = (Integer)parents.get(cell);
				}
				return new PathResult(steps);
			}
			// Only expanded cells count towards SEARCH_LIMIT; reaching it fails the same way as an
			// empty queue.
			opened++;
			final int count = neighbours(x, y, z, next);
			for (int i = 0; i < count; i++)
			{
				final int nx = next[i * 3];
				final int ny = next[i * 3 + 1];
				final int nz = next[i * 3 + 2];
				final Integer neighbourKey = cellKey(nx, ny, nz);
				final Integer oldCost = (Integer)costs.get(neighbourKey);
				// Every move costs 1, including diagonal moves and level changes.
				if (oldCost == null || cost + 1 < oldCost)
				{
					costs.put(neighbourKey, cost + 1);
					parents.put(neighbourKey, key);
					open.add(new int[] { cost + 1 + estimate(nx, ny, nz, to), neighbourKey, cost + 1 });
				}
			}
		}
		return new PathResult(null);
	}

	private static int estimate(int x, int y, int z, Position to)
	{
		// Largest axis difference: each move changes every coordinate by at most 1, so this never
		// overestimates. Example: from (0,0,0) to (4,2,1) it is 4.
		return Math.max(Math.max(Math.abs(to.x - x), Math.abs(to.y - y)), Math.abs(to.z - z));
	}

	// Writes the cells one move away into out (x, y, z triples) and returns their number.
	private static int neighbours(int x, int y, int z, int[] out)
	{
		int count = 0;
		// Neighbours on z - 1 are offered only when this cell's tile on z - 1 is explored.
		final boolean openAbove = z > 0 && World.getTile(x, y, z - 1).isExplored();
		for (int i = 0; i < FACING_X.length; i++)
		{
			final int nx = x + FACING_X[i];
			final int ny = y + FACING_Y[i];
			if (nx < 0 || ny < 0 || nx >= 200 || ny >= 200)
			{
				continue;
			}
			if (isPassable(nx, ny, z))
			{
				count = put(out, count, nx, ny, z);
			}
			if (openAbove && isPassable(nx, ny, z - 1))
			{
				count = put(out, count, nx, ny, z - 1);
			}
			// A neighbour on z + 1 also needs the cell beside it on this level to be explored.
			if (z + 1 < World.levelCount && World.getTile(nx, ny, z).isExplored() && isPassable(nx, ny, z + 1))
			{
				count = put(out, count, nx, ny, z + 1);
			}
		}
		// Straight moves to z - 1 and z + 1 depend on terrain canDigDown and canDigUp at this
		// cell.
		if (xaos.map.terrain.Tile.canDigDown(x, y, z) && isPassable(x, y, z - 1))
		{
			count = put(out, count, x, y, z - 1);
		}
		if (xaos.map.terrain.Tile.canDigUp(x, y, z) && isPassable(x, y, z + 1))
		{
			count = put(out, count, x, y, z + 1);
		}
		return count;
	}

	private static int put(int[] out, int count, int x, int y, int z)
	{
		// Each neighbour takes three slots; the caller's array holds 26 triples.
		out[count * 3] = x;
		out[count * 3 + 1] = y;
		out[count * 3 + 2] = z;
		return count + 1;
	}

	// ---------------------------------------------------------------------------------------
	// Queries

	/**
	 * The nearest living unit whose definition type id (ItemTypeIds) is listed.
	 * 
	 * @param sameCluster only units reachable from the position
	 * @param excluded ids (Integer) to pass over, or null
	 */
	public static LivingEntity findNearestLiving(Position from, int[] typeIds, boolean sameCluster, ArrayList excluded)
	{
		if (typeIds == null || typeIds.length == 0)
		{
			return null;
		}
		// The start's cluster id is compared only when sameCluster is set.
		final int cluster = World.getTile(from).findClusterId();
		LivingEntity best = null;
		int bestDistance = Integer.MAX_VALUE;
		// Both object maps are searched: m 0 is the marked map and m 1 the unmarked one.
		for (int m = 0; m < 2; m++)
		{
			final Iterator it = World.getObjectMap(m == 0).values().iterator();
			while (it.hasNext())
			{
				final LivingEntity unit = (LivingEntity)it.next();
				if (excluded != null && excluded.contains(unit.getId()))
				{
					continue;
				}
				// Units are matched by the ItemTypeIds id of their definition name.
				final int type = ItemTypeIds.getId(unit.getTypeId());
				boolean listed = false;
				for (int i = 0; i < typeIds.length; i++)
				{
					if (typeIds[i] == type)
					{
						listed = true;
						break;
					}
				}
				if (!listed || (sameCluster && World.getTile(unit.getPosition()).findClusterId() != cluster))
				{
					continue;
				}
				final int distance = Utils.distance(from, unit.getPosition());
				// Only a strictly smaller distance wins, so on a tie the unit met first is kept.
				if (distance < bestDistance)
				{
					best = unit;
					bestDistance = distance;
				}
			}
		}
		return best;
	}

	public static LivingEntity findLivingAt(Position position, String type)
	{
		final ArrayList units = World.getTile(position).getUnits();
		for (int i = 0; i < units.size(); i++)
		{
			// Returns the first unit on the tile whose definition name matches, or null.
			if (((LivingEntity)units.get(i)).getTypeId().equals(type))
			{
				return (LivingEntity)units.get(i);
			}
		}
		return null;
	}

	/**
	 * Ids (Integer) of the living units other citizens' actions have already chosen.
	 */
	public static ArrayList getLivingExclusions(int citizenId)
	{
		final ArrayList ids = new ArrayList();
		// Only the two lists that register fills for allegiance 1 are read, and each id is cast to
		// Citizen.
		for (int listIndex = 0; listIndex < 2; listIndex++)
		{
			final ArrayList list = listIndex == 0 ? World.getCities() : World.getVillages();
			for (int i = 0; i < list.size(); i++)
			{
				final Citizen citizen = (Citizen)World.getObject((Integer)list.get(i));
				// The asking citizen's own choice is left out, as are citizens with no task queue,
				// no selection, or no chosen unit (-1).
				if (citizen != null && citizen.getId() != citizenId && citizen.getTaskQueue() != null && citizen.getTaskQueue().getSelection() != null
					&& citizen.getTaskQueue().getSelection().getLivingId() != -1)
				{
					ids.add(citizen.getTaskQueue().getSelection().getLivingId());
				}
			}
		}
		return ids;
	}
}
