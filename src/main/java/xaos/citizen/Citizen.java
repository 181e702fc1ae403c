/*
 * Drives a town citizen one call at a time: doTask dispatches on the current Task's type code to a
 * handler that walks one step with moveTo, acts on the tile the citizen stands on, or ends the
 * task through the session timeline's freeCitizen. Handlers are re-entered on later calls until
 * done, so progress lives in the task, in the action queue's selection, in the slot, routeIndex
 * and cooldown fields and in counters of CitizenData. updateNeeds, checkNeeds and checkHealth wear
 * down food and rest and swap the task for eating, sleeping or healing. Static helpers build a
 * tile's info menu and report whether another citizen has claimed a food spot.
 */
package xaos.citizen;

import java.awt.Color;
import java.util.ArrayList;

import xaos.action.Action;
import xaos.action.ActionSelection;
import xaos.action.ActionStep;
import xaos.action.GameDataManager;
import xaos.action.ActionItem;
import xaos.data.CitizenData;
import xaos.data.CaravanData;
import xaos.data.SoldierGroupManager;
import xaos.data.PlayerGroup;
import xaos.data.SoldierGroupData;
import xaos.assets.Assets;
import game.Game;
import game.World;
import xaos.map.Tile;
import xaos.tiles.animated.AnimatedTile;
import xaos.map.tiles.building.Building;
import xaos.building.BuildingInfo;
import xaos.building.Stats;
import xaos.city.container.Container;
import xaos.map.entity.item.Item;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.game.hero.Hero;
import xaos.map.entity.citizen.monster.Monster;
import app.world.terrain.Cleanup;
import xaos.map.terrain.TerrainType;
import xaos.route.Route;
import xaos.route.Store;
import xaos.route.RouteType;
import xaos.stockpile.Stockpile;
import xaos.task.Task;
import xaos.task.TaskManager;
import xaos.hud.MessageLog;
import xaos.ui.popup.MenuItem;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.ItemTypeIds;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * A citizen of the town.
 */
public final class Citizen extends LivingEntity
{
	/**
	 * Per-citizen counters and inventory. Going by the code, intelligence holds the food reserve,
	 * maxStamina the rest reserve, charisma both the eating progress and the starvation clock,
	 * stamina the sleep progress, experience the healing progress and health the id of the sleep
	 * zone route. productivity is reset to 0 whenever the carried thing changes.
	 */
	CitizenData stats2;
	/**
	 * Soldier record: state 1 guards, 2 patrols, 3 hunts and 4 follows the group at index target.
	 * members holds patrol waypoints, order the next waypoint, delay the wait at a waypoint,
	 * selected the prey id and formation the wait before choosing prey.
	 */
	PlayerGroup occupation;
	/**
	 * The current job; null means idle, and doTask then runs the idle or soldier routine.
	 * startDropTask, checkNeeds and checkHealth assign it directly, and clearTask empties it.
	 */
	private Task task;

	/**
	 * Index of the task stage that buildStep and workStage read through task.getRoute(slot);
	 * clearTask sets it to -1.
	 */
	private int slot;
	/**
	 * Index into the current stage's position list that workStage is heading to or working at; -1
	 * means the stage was just set and the closest position must be chosen first.
	 */
	private int routeIndex;

	/**
	 * The action run while the task type is 80. runActionQueue consumes its steps from the front,
	 * and its selection holds the step in progress, a wait counter, and the chosen stash, source
	 * and living ids.
	 */
	private Action taskQueue;

	/**
	 * Counts down by one per updateCounters call; set to 16 after a hunting soldier reaches its
	 * prey and to 0 when sleep starts.
	 */
	private int cooldown;

	/**
	 * Builds the citizen data from the registry definition of this entity's type, creates a
	 * soldier record keyed by the id, and copies the type name into the base stats. clearTask runs
	 * with no task, so it only sets slot and routeIndex to -1.
	 */
	private Citizen(String _name)
	{
		super(_name);
		setMarked(false);

		stats2 = new CitizenData(DefinitionRegistry.getDefinition(getTypeId()));
		// The food reserve starts at six times strength; updateNeeds takes one from it per call,
		// so a citizen with strength 10 goes 60 calls before it is hungry. Eating sets it to
		// strength times the bonus over 100, so this start equals a meal with a bonus of 600.
		stats2.setIntelligence(stats2.getStrength() * 6);
		occupation = new PlayerGroup(getId());
		getStats().setTypeName(stats2.getName());

		clearTask();
	}

	/**
	 * Constructs a new Citizen of the default citizen type.
	 * 
	 * @return the new Citizen
	 */
	public static Citizen create()
	{
		// Needs a registry definition at index 1; its name becomes the new citizen's name.
		return new Citizen(DefinitionRegistry.findByIndex(1).getName());
	}

	/**
	 * Gets the current Task of this Citizen
	 * 
	 * @return the Citizen's current task
	 */
	public final Task getTask()
	{
		return task;
	}

	/**
	 * Sets the current Task of this Citizen
	 * 
	 * @param _task the task that the Citizen will receive
	 */
	public final void setTask(final Task _task)
	{
		task = _task;
	}

	/**
	 * Gets the stage of the Citizen's assigned Task
	 * 
	 * @return the stage index of the Citizen's Task
	 */
	public final int getSlot()
	{
		return slot;
	}

	/**
	 * Sets the stage of the Citizen's assigned Task and restarts the walk along it
	 * 
	 * @param _slot the new stage index of the Citizen's Task
	 */
	public final void adjustSpeed(final int _slot)
	{
		// A routeIndex of -1 makes the next workStage call move the closest position of the new
		// stage to the front before walking; clearTask passes -1 here.
		slot = _slot;
		routeIndex = -1;
	}

	/**
	 * Sets the action queue of this Citizen and preselects the stash it needs
	 * 
	 * @param _taskQueue the new action queue
	 */
	public final void setActionQueue(final Action _taskQueue)
	{
		taskQueue = _taskQueue;

		// Nothing is preselected for a null queue, which clearTask passes, for an idle citizen, or
		// for a task whose target name isn't a known action.
		if (taskQueue != null && task != null && task.getTargetName() != null)
		{
			if (GameDataManager.getAction(task.getTargetName()) != null)
			{
				// An action without steps has nothing to do, so the task is marked finished and
				// the citizen freed at once.
				if (taskQueue.getSteps().size() == 0)
				{
					task.setFinished(true);
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}

				// Item id -1 means no stash is chosen yet; a stash already chosen is kept.
				if (taskQueue.getSelection().getItemId() == -1)
				{
					String aID = null;
					int aStoreID = -1;
					// Only the first step of type 2 counts. Its value names the stash type, and a
					// specific step uses the queue's own id instead of a search.
					for (int i = 0; i < taskQueue.getSteps().size(); i++)
					{
						final ActionStep aStep = (ActionStep)taskQueue.getSteps().get(i);
						if (aStep.getType() != 2)
						{
							continue;
						}
						aID = aStep.getValue();
						if (aStep.isSpecific())
						{
							aStoreID = taskQueue.getId();
						}
						break;
					}

					// With no type-2 step, or with a specific one, no search runs. The queue's id
					// is stored only while Item.findByKey still finds it, so a vanished specific
					// stash leaves the selection at -1.
					if (aID == null || aStoreID != -1)
					{
						if (aStoreID != -1 && Item.findByKey(aStoreID) != null)
						{
							taskQueue.getSelection().setItemId(aStoreID);
						}
						return;
					}

					// Items linked to this citizen are passed to the nearest-match search as
					// exclusions; the structure on the found tile becomes the selected stash.
					final ArrayList aUnavailable = Item.collectLinked(getId());
					final Position aStash = Item.findNearestMatch(getPosition(), new int[] { ItemTypeIds.getId(aID) }, true, 0, 2,
						aUnavailable, true, false);
					Item aItem;
					if (aStash != null && (aItem = World.getTile(aStash).getStructure()) != null)
					{
						taskQueue.getSelection().setItemId(aItem.getId());
					}
				}
			}
		}
	}

	public final Action getTaskQueue()
	{
		return taskQueue;
	}

	/**
	 * One call of the citizen's work. Without a task it runs the idle behaviour: drop a carried
	 * entity, put away a carried item, run the soldier routine, or rest. With a task it picks the
	 * handler by type code.
	 */
	protected final void doTask()
	{
		if (task == null)
		{
			// clearTask runs even though there is no task, so slot and routeIndex are reset and
			// any leftover queue state is handled before the citizen decides what to do.
			clearTask();
			dropCarriedLiving();

			if (getCarriedItem() != null)
			{
				startDropTask();
				return;
			}

			// Soldiers without a task follow their own routine instead of resting.
			if (occupation.isSoldier())
			{
				soldierRoutine();
				return;
			}

			// Only an idle zone keeps an idle citizen in place
			boolean aInIdleZone = World.getTile(getPosition()).hasZone();
			Route aZone;
			// A zone counts only when its route exists and the store of that route's name has
			// category REST; any other zone is treated as no zone.
			if (aInIdleZone && ((aZone = Route.get(World.getTile(getPosition()).getZoneId())) == null
				|| Store.find(aZone.getName()).getCategory() != RouteType.REST))
			{
				aInIdleZone = false;
			}

			if (!aInIdleZone)
			{
				// Outside a rest zone there is a 1 in 200 chance per call to walk to the nearest
				// rest route, otherwise the citizen waits. Each route offers its start point on
				// this citizen's cluster, or any place of it there when it has no start point.
				if (Utils.randomInRange(1, 200) == 1)
				{
					final ArrayList aRoutes = Game.getSession().getRoutes();
					final int aLayer = World.getTile(getPosition()).findClusterId();
					Position aClosestRoute = null;
					// A large starting distance; the first position found overwrites it in any
					// case.
					int aClosestDist = 20480000;
					for (int i = 0; i < aRoutes.size(); i++)
					{
						final Route aRoute = (Route)aRoutes.get(i);
						if (Store.find(aRoute.getName()).getCategory() == RouteType.REST)
						{
							Position aCheckPos = Route.startPoint(aRoute, aLayer);
							if (aCheckPos == null)
							{
								aCheckPos = Route.getAnyPlace(aRoute, aLayer);
							}

							if (aCheckPos != null)
							{
								if (aClosestRoute == null)
								{
									aClosestRoute = new Position(aCheckPos);
									aClosestDist = Utils.distance(getPosition(), aCheckPos);
								}
								else
								{
									final int aDist = Utils.distance(getPosition(), aCheckPos);
									if (aDist < aClosestDist)
									{
										aClosestRoute = new Position(aCheckPos);
										aClosestDist = aDist;
									}
								}
							}
						}
					}

					if (aClosestRoute != null)
					{
						moveTo(aClosestRoute);
						return;
					}

					// No rest route has a place on this cluster, so the citizen waits instead.
					waitFor(getStats().getMorale(), 1);
					return;
				}

				waitFor(getStats().getMorale(), 1);
				return;
			}

			// Inside a rest zone the citizen waits on a 1 in 10 chance and otherwise does nothing
			// this call.
			if (Utils.randomInRange(1, 10) == 1)
			{
				waitFor(getStats().getMorale(), 1);
			}
			return;
		}

		// Each code below selects a handler; a code not listed falls through to workStage, which
		// walks the stage positions.
		final int aType = task.getTaskType();
		if (aType == 80)
		{
			runActionQueue();
		}
		else if (aType == 25)
		{
			buildStep();
		}
		else if (aType == 65)
		{
			haulItem(false, false);
		}
		else if (aType == 66)
		{
			haulItem(true, false);
		}
		else if (aType == 68)
		{
			haulItem(false, true);
		}
		else if (aType == 69)
		{
			// Type 69 reads the target name as a number, which must parse, and uses it as both the
			// container id and the entity id. For a dirty container the citizen walks there when
			// it is on the same cluster, and on the tile takes out the first disallowed item.
			// Every outcome except the walk ends the task; a carried item then makes the next idle
			// call start a drop task.
			final int aPlaceID = Integer.parseInt(task.getTargetName());
			final Container aContainer = Game.getSession().getContainer(aPlaceID);
			final Item aPlace = (Item)World.getEntities().get(aPlaceID);
			if (aPlace != null && aContainer != null)
			{
				if (aContainer.getDirty())
				{
					if (getPosition().equals(aPlace.getPosition()))
					{
						setCarriedItem(aContainer.removeFirstDisallowed());
					}
					else if (World.getTile(getPosition()).findClusterId() == World.getTile(aPlace.getPosition()).findClusterId())
					{
						moveTo(aPlace.getPosition());
						return;
					}
				}
				task.setFinished(true);
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			task.setFinished(true);
			Game.getSession().getTimeline().freeCitizen(this);
		}
		else if (aType == 67)
		{
			// Type 67 is the drop task from startDropTask. A carried entity is released, and the
			// task is cleared only once storeCarriedItem has placed or discarded the item; while
			// the citizen is walking the task stays.
			dropCarriedLiving();
			if (storeCarriedItem())
			{
				clearTask();
			}
		}
		else if (aType == 100)
		{
			deliverToLiving();
		}
		else if (aType == 40)
		{
			deliver();
		}
		else if (aType == 71)
		{
			eat();
		}
		else if (aType == 15)
		{
			heal();
		}
		else if (aType == 70)
		{
			sleep();
		}
		else if (aType == 10)
		{
			wearItem();
		}
		else if (aType == 11)
		{
			// Type 11 takes off the item in the slot kept in the start position's y. Anything
			// already carried is dropped first. The unequipped item becomes the carried item, so
			// the next call, seeing it, starts the drop task that stores it.
			if (getCarriedItem() != null)
			{
				startDropTask();
			}
			else
			{
				final int aSlot = task.getStartPos().y;
				if (!getEquipment().hasSlot(aSlot))
				{
					task.setFinished(true);
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}
				setCarriedItem((Item)unequip(aSlot, 1));
			}
		}
		else if (aType == 16)
		{
			equipBest();
		}
		else
		{
			workStage();
		}
	}

	/**
	 * Executes the first step of the action queue.
	 */
	private void runActionQueue()
	{
		// Each call handles only the front step. A finished step either becomes the selection's
		// step in progress through setStep or is simply removed. An empty queue ends the task.
		if (taskQueue.getSteps().size() == 0)
		{
			task.setFinished(true);
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}

		final ActionStep aStep = (ActionStep)taskQueue.getSteps().get(0);
		final int aStepType = aStep.getType();
		// Type 6 creates an item of the named definition in the citizen's hands and then swaps
		// itself for a type 7 step with the same name, so the following calls carry the item to
		// the queue's end position.
		if (aStepType == 6)
		{
			final ItemDefinition aStepItem = ItemLibrary.getDefinition(aStep.getValue());
			taskQueue.getSelection().setStep(null);
			final Item aCreated = Item.createFrom(aStepItem);
			aCreated.setOpen(aStepItem.isUsable());
			setCarriedItem(aCreated);
			taskQueue.getSteps().remove(0);
			final ActionStep aStepAdd = new ActionStep();
			aStepAdd.setType(7);
			aStepAdd.setValue(aStepItem.getName());
			taskQueue.getSteps().add(0, aStepAdd);
		}
		else if (aStepType == 7)
		{
			taskQueue.getSelection().setStep(null);
			// Type 7 places the carried item at the queue's end position. An item that uses access
			// positions counts as arrived when the citizen stands on any neighbour returned for
			// that position on its cluster; any other item needs the end position itself.
			final Position aStashPos = taskQueue.getEndPos();
			if (aStashPos != null)
			{
				if (getCarriedItem() != null && getCarriedItem().getTypeId().equals(aStep.getValue()))
				{
					boolean aAtStorage = false;
					if (getCarriedItem() instanceof Item)
					{
						if (ItemLibrary.getDefinition(getCarriedItem().getTypeId()).usesAccessPositions())
						{
							final int aZone = World.getTile(getPosition()).findClusterId();
							final ArrayList aStorages = Task.getNeighboursInArea(aStashPos, aZone, task.getTaskType());
							for (int i = 0; i < aStorages.size(); i++)
							{
								if (getPosition().equals(aStorages.get(i)))
								{
									aAtStorage = true;
									break;
								}
							}
						}
						else
						{
							aAtStorage = aStashPos.equals(getPosition());
						}
					}
					else
					{
						aAtStorage = aStashPos.equals(getPosition());
					}

					if (aAtStorage)
					{
						// The item is placed only on an empty tile where placement is allowed,
						// which also lifts the tile's reservation. The step is removed either way,
						// so a blocked spot drops the step while the item stays in hand.
						final Tile aActiveTile = World.getTile(aStashPos);
						final ItemDefinition aStepItem = ItemLibrary.getDefinition(aStep.getValue());
						if (aActiveTile.isEmptyTile() && Item.canPlaceAt(aStepItem, aStashPos, true, true))
						{
							getCarriedItem().setOpen(true);
							getCarriedItem().setLocked(true);
							getCarriedItem().placeAt(aStashPos.x, aStashPos.y, aStashPos.z);
							World.getTile(aStashPos).markReserved(false);
							aActiveTile.setAnimated(getCarriedItem());
							setCarriedItem(null);
						}
						taskQueue.getSteps().remove(0);
					}
					else
					{
						// An access-position item with no reachable neighbour clears the end
						// tile's placed flag and drops the step without placing.
						if (getCarriedItem() instanceof Item
							&& ItemLibrary.getDefinition(getCarriedItem().getTypeId()).usesAccessPositions())
						{
							final int aZone = World.getTile(getPosition()).findClusterId();
							final ArrayList aStorages = Task.getNeighboursInArea(aStashPos, aZone, task.getTaskType());
							if (aStorages.size() > 0)
							{
								moveTo((Position)aStorages.get(0));
								return;
							}
							World.getTile(aStashPos).setPlacedFlag(false);
							taskQueue.getSteps().remove(0);
							return;
						}

						moveTo(aStashPos);
					}
				}
				else
				{
					// Nothing or the wrong type is carried, so the end tile's placed flag is
					// cleared and the step skipped.
					World.getTile(aStashPos).setPlacedFlag(false);
					taskQueue.getSteps().remove(0);
				}
			}
			else
			{
				taskQueue.getSteps().remove(0);
			}
		}
		else if (aStepType == 4)
		{
			// Type 4 discards the carried item. This step and types 11, 12, 13, 9, 10 and 5 below
			// each finish in one call and clear the step in progress.
			setCarriedItem(null);
			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
		}
		else if (aStepType == 11)
		{
			// Type 11 destroys the item on the citizen's tile.
			Item.destroyAt(getPosition());
			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
		}
		else if (aStepType == 12)
		{
			// Replace the item here, keeping its locked state
			final AnimatedTile aOld = World.getTile(getPosition()).getPlaced();
			// The lock state is read before destroyAt removes the old item. The old item is
			// destroyed even when the new definition can't be placed here, and then nothing
			// replaces it. Without an old item the lock comes from the definition's unique flag.
			final boolean aWasItem = aOld != null && aOld instanceof Item;
			final boolean aWasLocked = aWasItem && ((Item)aOld).isLocked();
			Item.destroyAt(getPosition());
			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
			final ItemDefinition aStepItem = ItemLibrary.getDefinition(aStep.getValue());
			if (Item.canPlaceAt(aStepItem, getPosition(), true, true))
			{
				final Item aCreated = Item.createFrom(aStepItem);
				aCreated.setOpen(true);
				if (aWasItem)
				{
					aCreated.setLocked(aWasLocked);
				}
				else
				{
					aCreated.setLocked(aStepItem.isUnique());
				}
				aCreated.placeAt(getX(), getY(), getZ());
				World.getTile(getPosition()).setAnimated((AnimatedTile)aCreated);
			}
		}
		else if (aStepType == 14)
		{
			// Type 14 walks to the queue's target position and then becomes the step in progress;
			// a queue without a target position drops it.
			if (taskQueue.getTargetPos() != null)
			{
				if (getPosition().equals(taskQueue.getTargetPos()))
				{
					taskQueue.getSelection().setStep((ActionStep)taskQueue.getSteps().remove(0));
					return;
				}
				moveTo(taskQueue.getTargetPos());
				return;
			}
			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
		}
		else if (aStepType == 13)
		{
			// Type 13 only acts below the top level; on the top level the step is dropped without
			// a change.
			if (getPosition().z < World.levelCount - 1)
			{
				// Change the terrain of the cell on the next level
				final Tile aTile = World.getTile(getPosition().x, getPosition().y, getPosition().z + 1);
				final TerrainType aTerrain = Cleanup.lookup(aStep.getValue());
				// A sprite index is the terrain type times the number of sprite keys plus a
				// variant, and the variant is kept across the change. If there were 4 keys, index
				// 9 of type 2 would have variant 1, and switching to type 3 would give index 13.
				final int aVariant = aTile.getTerrain().getSpriteIndex()
					- aTile.getTerrain().getTerrainType() * Cleanup.SPRITE_KEYS.length;
				aTile.getTerrain().setTerrainType(aTerrain.getIndex());
				aTile.getTerrain().setSpriteIndex(aTerrain.getIndex() * Cleanup.SPRITE_KEYS.length + aVariant);
				World.getTile(getPosition()).setPlacedFlag(false);
			}

			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
		}
		else if (aStepType == 9)
		{
			// Type 9 empties the carried entity slot without putting anything back on the map,
			// unlike dropCarriedLiving.
			setCarriedLiving(null);
			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
		}
		else if (aStepType == 10)
		{
			// Type 10 replaces whatever entity is carried with a new Monster of the named type.
			setCarriedLiving(null);
			setCarriedLiving(new Monster(aStep.getValue()));
			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
		}
		else if (aStepType == 3)
		{
			// Wait for the work time of the step
			if (taskQueue.getSelection().getCounter() < 0)
			{
				// A negative counter means the wait hasn't started. The step value is a base time
				// scaled by the work speed of the item here, or 100 with none, made 5% longer when
				// happiness is below 20 and 35% shorter while fatigue lasts. Example: value 200 at
				// speed 100 gives 200, unhappy 210, fatigued 136.
				try
				{
					final Tile aTile = World.getTile(getPosition());
					int aSpeed = 100;
					if (aTile.getPlaced() != null && aTile.getPlaced() instanceof Item)
					{
						aSpeed = ItemLibrary.getDefinition(aTile.getPlaced().getTypeId()).getWorkSpeed();
					}
					int aTime = Integer.parseInt(aStep.getValue()) * 100 / aSpeed;
					if (stats2.getHappiness() < 20)
					{
						aTime = aTime * 105 / 100;
					}
					if (stats2.getFatigue() > 0)
					{
						aTime = aTime * 65 / 100;
					}

					// Cover looks at lower z values beneath the citizen. The first shelter
					// structure gives cover 1 and 25% off; other structures are passed over; the
					// first non-zero terrain type gives cover 2 and 15% off. Setting aLevel to -1
					// ends the loop. Continuing the example, 136 under a shelter becomes 102.
					int aCover = 0;
					int aLevel = getZ();
					while (aLevel > 0)
					{
						aLevel--;
						final Tile aLevelTile = World.getTile(getX(), getY(), aLevel);
						final Item aLevelItem = aLevelTile.getStructure();
						if (aLevelItem != null)
						{
							if (ItemLibrary.getDefinition(aLevelItem.getTypeId()).isShelter())
							{
								aCover = 1;
								aLevel = -1;
							}
							continue;
						}
						if (aLevelTile.getTerrain().getTerrainType() != 0)
						{
							aCover = 2;
							aLevel = -1;
						}
					}
					if (aCover == 1)
					{
						aTime = aTime * 75 / 100;
					}
					else if (aCover == 2)
					{
						aTime = aTime * 85 / 100;
					}
					// Integer division can reach 0 for small values; a minimum of 1 keeps the
					// counter positive, so the wait still runs rather than restarting as unset.
					if (aTime <= 0)
					{
						aTime = 1;
					}
					taskQueue.getSelection().setCounter(aTime);
					return;
				}
				catch (final NumberFormatException e)
				{
					// A non-numeric wait value is logged with the value and ends the task as
					// finished.
					GameDataManager.log(2, Strings.get("Citizen.33") + aStep.getValue() + "]", getClass().toString());
					task.setFinished(true);
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}
			}

			// The step's sound plays each time the remaining count is a multiple of its interval;
			// an interval of 0 or less plays nothing.
			if (aStep.getSound() != null && aStep.getSoundInterval() > 0)
			{
				if (taskQueue.getSelection().getCounter() % aStep.getSoundInterval() == 0)
				{
					GameDataManager.playClip(aStep.getSound());
				}
			}

			// At zero the counter goes back to -1 for the next wait step and this step becomes the
			// one in progress. Otherwise it drops by one per call, so a counter set to N ends N+1
			// calls later.
			if (taskQueue.getSelection().getCounter() == 0)
			{
				taskQueue.getSelection().setCounter(-1);
				taskQueue.getSelection().setStep((ActionStep)taskQueue.getSteps().remove(0));
				return;
			}
			taskQueue.getSelection().setCounter(taskQueue.getSelection().getCounter() - 1);
		}
		else if (aStepType == 5)
		{
			// Type 5 forgets the selected stash, so a later type 2 step searches again.
			taskQueue.getSelection().setItemId(-1);
			taskQueue.getSteps().remove(0);
			taskQueue.getSelection().setStep(null);
		}
		else if (aStepType == 1)
		{
			// Pick up one of the listed items
			taskQueue.getSelection().setSourceId(-1);
			final Tile aTile = World.getTile(getPosition());
			final AnimatedTile aHere = aTile.getPlaced();
			final ArrayList aTypes = Utils.splitList(aStep.getValue());
			if (aHere != null && aHere instanceof Item && aTypes.contains(aHere.getTypeId()))
			{
				boolean aPicked = false;
				if (!((Item)aHere).isLocked())
				{
					setCarriedItem((Item)aTile.getPlaced());
					aTile.getPlaced().unregister();
					aPicked = true;
				}
				if (aPicked)
				{
					taskQueue.getSelection().setStep((ActionStep)taskQueue.getSteps().remove(0));
					return;
				}
			}
			else
			{
				Container aContainer;
				Item aPickup;
				if (aHere != null && aHere instanceof Item && ItemLibrary.getDefinition(aHere.getTypeId()).isMagic()
					&& (aContainer = Game.getSession().getContainer(aHere.getId())) != null
					&& (aPickup = aContainer.removeItemByKey(aTypes)) != null)
				{
					setCarriedItem(aPickup);
					taskQueue.getSelection().setStep((ActionStep)taskQueue.getSteps().remove(0));
					return;
				}
			}

			// Nothing was taken here. The nearest listed item not linked to this citizen is found,
			// and with none the task ends unfinished. The source id records what the walk aims at:
			// the item itself, or for a magic container the first listed item inside it.
			final ArrayList aUnavailable = Item.collectLinked(getId());
			final Position aStash = Item.findNearestMatch(getPosition(), ItemTypeIds.lookupIds(aTypes), true, 1, 0, aUnavailable);
			if (aStash == null)
			{
				task.setFinished(false);
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			final AnimatedTile aStashEntity = World.getTile(aStash).getPlaced();
			if (aStashEntity != null && aStashEntity instanceof Item)
			{
				if (ItemLibrary.getDefinition(aStashEntity.getTypeId()).isMagic())
				{
					final Container aContainer = Game.getSession().getContainer(aStashEntity.getId());
					if (aContainer != null)
					{
						for (int i = 0; i < aContainer.getItems().size(); i++)
						{
							if (aTypes.contains(((Item)aContainer.getItems().get(i)).getTypeId()))
							{
								taskQueue.getSelection().setSourceId(((Item)aContainer.getItems().get(i)).getId());
								break;
							}
						}
					}
				}
				else
				{
					taskQueue.getSelection().setSourceId(aStashEntity.getId());
				}
			}
			moveTo(aStash);
		}
		else if (aStepType == 2)
		{
			// Go to one of the listed stashes
			final AnimatedTile aHere = World.getTile(getPosition()).getPlaced();
			// Type 2 is done when the citizen stands on the queue's own item for a specific step,
			// or on any open item of a listed type otherwise.
			final ArrayList aTypes = Utils.splitList(aStep.getValue());
			if (aStep.isSpecific() && taskQueue.getId() != -1)
			{
				if (aHere != null && aHere instanceof Item && aHere.getId() == taskQueue.getId())
				{
					taskQueue.getSelection().setStep((ActionStep)taskQueue.getSteps().remove(0));
					return;
				}
			}
			else if (aHere != null && aHere instanceof Item && aTypes.contains(aHere.getTypeId()) && ((Item)aHere).isOpen())
			{
				taskQueue.getSelection().setStep((ActionStep)taskQueue.getSteps().remove(0));
				return;
			}

			// Walk target in order: the selected stash if it still exists, is open and has a
			// listed type; else the queue's own item for a specific step; else the nearest open
			// match not linked to this citizen. A missing specific item ends the task finished, no
			// match at all ends it unfinished.
			Position aStash = null;
			if (taskQueue.getSelection().getItemId() != -1)
			{
				final Item aExists = Item.findByKey(taskQueue.getSelection().getItemId());
				if (aExists != null && aExists.isOpen() && aTypes.contains(aExists.getTypeId()))
				{
					aStash = aExists.getPosition();
				}
			}

			if (aStash == null)
			{
				if (aStep.isSpecific() && taskQueue.getId() != -1)
				{
					final Item aExists = Item.findByKey(taskQueue.getId());
					if (aExists == null)
					{
						task.setFinished(true);
						Game.getSession().getTimeline().freeCitizen(this);
						return;
					}
					aStash = new Position(aExists.getX(), aExists.getY(), aExists.getZ());
				}
				else
				{
					final ArrayList aUnavailable = Item.collectLinked(getId());
					aStash = Item.findNearestMatch(getPosition(), ItemTypeIds.lookupIds(aTypes), true, 0, 2, aUnavailable, false, false);
				}
			}

			if (aStash == null)
			{
				task.setFinished(false);
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			// The structure at the target is stored as the selected stash, so later calls return
			// to the same one.
			final AnimatedTile aStashEntity = World.getTile(aStash).getPlaced();
			if (aStashEntity != null && aStashEntity instanceof Item)
			{
				taskQueue.getSelection().setItemId(aStashEntity.getId());
			}
			moveTo(aStash);
		}
		else if (aStepType == 8)
		{
			// Go to one of the listed living entities
			taskQueue.getSelection().setLivingId(-1);
			// Type 8 first looks for an entity on this tile: for a specific step only the queue's
			// own entity, otherwise the first listed type found here.
			LivingEntity victim = null;
			final ArrayList aTypes = Utils.splitList(aStep.getValue());
			if (aStep.isSpecific() && taskQueue.getId() != -1)
			{
				victim = World.getObject(taskQueue.getId());
				if (victim == null || !victim.getPosition().equals(getPosition()))
				{
					victim = null;
				}
			}
			else
			{
				// The loop has no body; its condition tries each listed type in turn and stops at
				// the first entity found.
				for (int i = 0; i < aTypes.size() && (victim = findLivingAt(getPosition(), (String)aTypes.get(i))) == null; i++)
				{
				}
			}

			if (victim != null)
			{
				// The entity found is held in the inventory and the step becomes the one in
				// progress; dropCarriedLiving would later put a new entity of its type on the map
				// rather than this object.
				setCarriedLiving(victim);
				victim.release(false);
				taskQueue.getSelection().setStep((ActionStep)taskQueue.getSteps().remove(0));
				return;
			}

			// Nothing here: walk to the queue's own entity or the nearest listed one not excluded
			// for this citizen. With none the task ends unfinished.
			if (aStep.isSpecific() && taskQueue.getId() != -1)
			{
				victim = World.getObject(taskQueue.getId());
			}
			else
			{
				final ArrayList aUnavailable = getLivingExclusions(getId());
				victim = findNearestLiving(getPosition(), ItemTypeIds.lookupIds(aTypes), true, aUnavailable);
			}

			if (victim == null)
			{
				task.setFinished(false);
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			taskQueue.getSelection().setLivingId(victim.getId());
			moveTo(victim.getPosition());
		}
	}

	/**
	 * Brings an item to the living entity named by the task.
	 */
	private void deliverToLiving()
	{
		// The start position's x holds the receiver's id and y the item id, or -1 to take any item
		// of the target name's type.
		final LivingEntity aReceiver = World.getObject(task.getStartPos().x);
		if (aReceiver == null)
		{
			task.setFinished(true);
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}

		final int aLayer = World.getTile(getPosition()).findClusterId();
		// A receiver on another cluster can't be reached; the citizen is freed without marking the
		// task finished.
		if (aLayer != World.getTile(aReceiver.getPosition()).findClusterId())
		{
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}

		final int aItemID = task.getStartPos().y;
		final String aItemType = task.getTargetName();
		final Item aCarried = getCarriedItem();
		// With empty hands the citizen goes to the source and picks up there: a plain item is
		// taken itself, and from a magic container the item with the given id, or one of the named
		// type when no id is set, is taken out.
		if (aCarried == null)
		{
			Position aSource;
			if (aItemID != -1)
			{
				aSource = Item.findLocation(aItemID);
				if (aSource == null)
				{
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}
				if (World.getTile(aSource).findClusterId() != aLayer)
				{
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}
			}
			else
			{
				aSource = Item.findNearestMatch(getPosition(), new int[] { ItemTypeIds.getId(aItemType) }, true, 1, 0, null);
				if (aSource == null)
				{
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}
			}

			if (!aSource.equals(getPosition()))
			{
				moveTo(aSource);
				return;
			}

			final Tile aTile = World.getTile(getPosition());
			if (aTile.getPlaced() == null || !(aTile.getPlaced() instanceof Item))
			{
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			if (!ItemLibrary.getDefinition(aTile.getPlaced().getTypeId()).isMagic())
			{
				setCarriedItem((Item)aTile.getPlaced());
				aTile.getPlaced().unregister();
				moveTo(aReceiver.getPosition());
				return;
			}

			final Container aContainer = Game.getSession().getContainer(aTile.getPlaced().getId());
			if (aContainer != null)
			{
				Item aPickup;
				if (aItemID == -1)
				{
					final ArrayList aTypes = new ArrayList<>(1);
					aTypes.add(aItemType);
					aPickup = aContainer.removeItemByKey(aTypes);
				}
				else
				{
					aPickup = aContainer.removeItemById(aItemID);
				}

				if (aPickup != null)
				{
					setCarriedItem(aPickup);
					moveTo(aReceiver.getPosition());
					return;
				}
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}
			// A magic item without a container leaves the citizen where it is; the next call tries
			// again.
			return;
		}

		// Carrying the wrong thing, another id or, without an id, another type, starts a drop task
		// first.
		if (aItemID != -1)
		{
			if (aCarried.getId() != aItemID)
			{
				startDropTask();
				return;
			}
		}
		else if (!aItemType.equals(aCarried.getTypeId()))
		{
			startDropTask();
			return;
		}

		if (aReceiver.getPosition().equals(getPosition()))
		{
			// On arrival the item is registered with the selected caravan when there is one, then
			// leaves the citizen's hands and the task ends.
			final CaravanData aDelivery = Game.getSession().getSelectedCaravan();
			if (aDelivery != null)
			{
				aDelivery.registerLoadedItem(getCarriedItem());
			}
			setCarriedItem(null);
			task.setFinished(true);
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}
		moveTo(aReceiver.getPosition());
	}

	/**
	 * Sleeps in the citizen's zone or in a bed.
	 */
	private void sleep()
	{
		dropCarriedLiving();
		boolean aInBed = false;
		final Tile aTile = World.getTile(getPosition());
		ItemDefinition aBed;
		if (aTile.hasPlaced() && (aBed = ItemLibrary.getDefinition(aTile.getPlaced().getTypeId())) != null && aBed.isBed())
		{
			aInBed = true;
		}

		if (!aInBed)
		{
			// Without a bed here the citizen heads for its sleep zone, whose route id is read from
			// the health field. A soldier in a group that has an assigned zone uses the group's
			// count as the route id instead.
			int aZoneID = stats2.getHealth();
			if (occupation.isSoldier() && occupation.getState() == 4)
			{
				final SoldierGroupManager aGroups = Game.getSession().getEvents();
				final SoldierGroupData aGroup = aGroups.getGroup(occupation.getTarget());
				if (aGroup.isAssigned())
				{
					aZoneID = aGroup.getCount();
				}
			}

			final Route aZone = Route.get(aZoneID);
			// The citizen moves only when not already standing in that active zone. The end point
			// on this cluster is preferred over any place there; if neither exists it sleeps where
			// it stands.
			if (aZone != null && (!aTile.hasZone() || !aZone.isActive() || aTile.getZoneId() != aZone.getId()))
			{
				Position aPlace = Route.endPoint(aZone, aTile.findClusterId());
				if (aPlace == null)
				{
					aPlace = Route.getAnyPlace(aZone, aTile.findClusterId());
				}
				if (aPlace != null)
				{
					moveTo(aPlace);
					return;
				}
			}
		}

		// Stamina counts sleep calls; after 720 the sleep ends. The rest reserve is refilled to
		// maxHealth, a bed adds 5 plus its comfort to happiness, and health grows by a twentieth
		// of regeneration, at least 1, capped at the maximum. Example: regeneration 50 heals 2.
		stats2.setStamina(stats2.getStamina() + 1);
		if (stats2.getStamina() >= 720)
		{
			stats2.setStamina(0);
			clearTask();
			stats2.setMaxStamina(stats2.getMaxHealth());
			if (aTile.hasPlaced() && (aBed = ItemLibrary.getDefinition(aTile.getPlaced().getTypeId())) != null && aBed.isBed())
			{
				stats2.setHappiness(stats2.getHappiness() + 5 + aBed.getComfort());
			}

			if (getStats().getHealth() < getStats().getMaxHealth())
			{
				int aHeal = getStats().getRegeneration() / 20;
				if (aHeal <= 0)
				{
					aHeal = 1;
				}
				int aHp = getStats().getHealth() + aHeal;
				if (aHp > getStats().getMaxHealth())
				{
					aHp = getStats().getMaxHealth();
				}
				getStats().setHealth(aHp);
			}
		}
	}

	/**
	 * Puts on the item named by the task.
	 */
	private void wearItem()
	{
		if (getCarriedItem() != null)
		{
			startDropTask();
			return;
		}

		// The start position is the item's tile and the output name the item id as text, which
		// must parse as a number.
		final Arc aArc = task.getStartPos();
		final Tile aTile = World.getTile(aArc);
		if (getPosition().equals(aArc.toPosition()))
		{
			if (aTile.hasPlaced())
			{
				// The item on the tile, or one with that id inside a magic container there, is
				// worn. Whatever the slot held becomes the carried item, which the next call puts
				// away through a drop task.
				if (aTile.getPlaced().getId() == Integer.parseInt(task.getOutputName()))
				{
					final MilitaryItem aWear = (MilitaryItem)aTile.getPlaced();
					aTile.getPlaced().unregister();
					final int aSlot = ItemLibrary.getDefinition(aWear.getTypeId()).getSlot();
					if (getEquipment().hasSlot(aSlot))
					{
						setCarriedItem(unequip(aSlot, 1));
					}
					equip(aWear);
					task.setFinished(true);
					Game.getSession().getTimeline().freeCitizen(this);
				}
				else if (ItemLibrary.getDefinition(aTile.getPlaced().getTypeId()).isMagic())
				{
					final Container aContainer = Game.getSession().getContainer(aTile.getPlaced().getId());
					if (aContainer != null)
					{
						final MilitaryItem aWear = (MilitaryItem)aContainer.removeItemById(Integer.parseInt(task.getOutputName()));
						if (aWear != null)
						{
							final int aSlot = ItemLibrary.getDefinition(aWear.getTypeId()).getSlot();
							if (getEquipment().hasSlot(aSlot))
							{
								setCarriedItem(unequip(aSlot, 1));
							}
							equip(aWear);
							task.setFinished(true);
							Game.getSession().getTimeline().freeCitizen(this);
						}
						else
						{
							MessageLog.addMessage(0, stats2.getName() + Strings.get("Citizen.1"), Color2.WARNING,
								getPosition(), getId());
							task.setFinished(true);
							Game.getSession().getTimeline().freeCitizen(this);
						}
					}
					else
					{
						MessageLog.addMessage(0, stats2.getName() + Strings.get("Citizen.1"), Color2.WARNING,
							getPosition(), getId());
						task.setFinished(true);
						Game.getSession().getTimeline().freeCitizen(this);
					}
				}
				else
				{
					// A plain item that isn't the requested one gives the Citizen.0 warning; a
					// missing item or container gives Citizen.1. Each ends the task finished.
					MessageLog.addMessage(0, stats2.getName() + Strings.get("Citizen.0"), Color2.WARNING,
						getPosition(), getId());
					task.setFinished(true);
					Game.getSession().getTimeline().freeCitizen(this);
				}
			}
			else
			{
				MessageLog.addMessage(0, stats2.getName() + Strings.get("Citizen.1"), Color2.WARNING,
					getPosition(), getId());
				task.setFinished(true);
				Game.getSession().getTimeline().freeCitizen(this);
			}
			return;
		}

		// Not there yet: a tile on another cluster gives up with a message, otherwise the citizen
		// walks to it.
		if (World.getTile(getPosition()).findClusterId() != aTile.findClusterId())
		{
			MessageLog.addMessage(0, stats2.getName() + Strings.get("Citizen.5"));
			task.setFinished(true);
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}
		moveTo(aArc.toPosition());
	}

	public final void updateCounters()
	{
		// Productivity cycles through 0 to 10 and wraps to 0 after 10; fatigue and cooldown count
		// down and stop at 0.
		stats2.setProductivity(stats2.getProductivity() + 1);
		if (stats2.getProductivity() > 10)
		{
			stats2.setProductivity(0);
		}

		if (stats2.getFatigue() > 0)
		{
			stats2.setFatigue(stats2.getFatigue() - 1);
		}

		if (cooldown > 0)
		{
			cooldown--;
		}
	}

	public final void clearTask()
	{
		// Only an action task (type 80) needs queue handling. An unfinished one puts the step in
		// progress back at the front, resets the selection and hands the queue to the timeline to
		// be queued again. A finished one lowers the timeline's pending count for the action name.
		// Either way this citizen lets go of the queue.
		if (task != null && task.getTaskType() == 80)
		{
			boolean aExecuteTaskCleanup = true;
			if (!task.isFinished())
			{
				if (taskQueue != null)
				{
					// Put the active step back in front of the queue
					if (taskQueue.getSelection() != null)
					{
						final ActionStep aActiveStep = taskQueue.getSelection().getStep();
						if (aActiveStep != null)
						{
							taskQueue.getSteps().add(0, aActiveStep);
						}
					}
					taskQueue.setSelection(new ActionSelection());
				}
				aExecuteTaskCleanup = false;
				// The queue is requeued before setActionQueue(null) detaches it from this citizen.
				Game.getSession().getTimeline().queueAction(taskQueue, false, false);
			}

			if (aExecuteTaskCleanup)
			{
				final Action aQueue = taskQueue;
				if (aQueue != null)
				{
					final String aName = aQueue.getName();
					// The name is read before detaching; with a null queue setActionQueue only
					// clears the field.
					setActionQueue(null);
					if (aName != null)
					{
						Game.getSession().getTimeline().decrementPending(aName);
					}
				}
			}
			else
			{
				setActionQueue(null);
			}
		}

		task = null;
		adjustSpeed(-1);
	}

	/**
	 * Brings the materials and living entities a building needs and finishes its stage.
	 */
	private void buildStep()
	{
		final short aX = getX();
		final short aY = getY();
		final short aZ = getZ();

		// Work goes in order: every required item is carried in, then every required living
		// entity, then the stage is completed. Each delivery removes one entry from the building's
		// list, so later calls see what is still missing.
		final Task aSource = task;
		final xaos.task.Route aStage = aSource.getRoute(slot);

		final Building aBuilding = Building.buildingAtTile(aStage.getPosition());
		// No building at the stage position is logged with the coordinates and ends the task.
		if (aBuilding == null)
		{
			GameDataManager.log(2, Strings.get("Citizen.4") + aStage.getPosition().x + "][" + aStage.getPosition().y
				+ "][" + aStage.getPosition().z + "]", getClass().toString());
			task.setFinished(true);
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}

		final ArrayList aRequiredItems = aBuilding.getRequiredItems();
		if (aRequiredItems != null && aRequiredItems.size() > 0)
		{
			// A carried item the building needs is handed in once the citizen stands on the stage
			// position; any other item is dropped first.
			if (getCarriedItem() != null)
			{
				if (aRequiredItems.contains(getCarriedItem().getTypeId()))
				{
					if (aX == aStage.getPosition().x && aY == aStage.getPosition().y && aZ == aStage.getPosition().z)
					{
						aRequiredItems.remove(aRequiredItems.indexOf(getCarriedItem().getTypeId()));
						setCarriedItem(null);
						GameDataManager.playIfActive("fxbuilding", aZ);
						return;
					}
					moveTo(aStage.getPosition());
					return;
				}
				startDropTask();
				return;
			}

			// A search only starts when at least one required type has a count above zero;
			// otherwise the citizen is freed.
			boolean aAvailable = false;
			for (int i = 0; i < aRequiredItems.size(); i++)
			{
				if (Item.getCount((String)aRequiredItems.get(i), false) > 0)
				{
					aAvailable = true;
					break;
				}
			}

			if (aAvailable)
			{
				final Position aGoTo = Item.findNearestMatch(getPosition(), ItemTypeIds.lookupIds(aRequiredItems), true, 1, 0, null);
				if (aGoTo == null)
				{
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}

				// At the source, a magic item is treated as a container and a required item taken
				// out; a plain item is picked up itself. If the container yields nothing, this
				// call ends and the next one tries again.
				if (aGoTo.equals(getPosition()))
				{
					final Tile aTile = World.getTile(getPosition());
					if (aTile.getPlaced() != null && aTile.getPlaced() instanceof Item)
					{
						if (ItemLibrary.getDefinition(aTile.getPlaced().getTypeId()).isMagic())
						{
							final Container container = Game.getSession().getContainer(aTile.getPlaced().getId());
							Item aPickup;
							if (container != null && (aPickup = container.removeItemByKey(aRequiredItems)) != null)
							{
								setCarriedItem(aPickup);
								moveTo(aStage.getPosition());
								return;
							}
							return;
						}
						setCarriedItem((Item)aTile.getPlaced());
						aTile.getPlaced().unregister();
						moveTo(aStage.getPosition());
						return;
					}
					return;
				}
				moveTo(aGoTo);
				return;
			}

			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}

		final ArrayList aRequiredLivings = aBuilding.getRequiredParts();
		if (aRequiredLivings != null && aRequiredLivings.size() > 0)
		{
			if (getCarriedLiving() != null)
			{
				if (aRequiredLivings.contains(getCarriedLiving().getTypeId()))
				{
					// Handing in a living entity plays its definition's death sound, or fxdead
					// when it has none.
					if (aX == aStage.getPosition().x && aY == aStage.getPosition().y && aZ == aStage.getPosition().z)
					{
						aRequiredLivings.remove(aRequiredLivings.indexOf(getCarriedLiving().getTypeId()));
						final LivingEntityManagerItem aItem = DefinitionRegistry.getDefinition(getCarriedLiving().getTypeId());
						if (aItem.getDeathSound() != null && aItem.getDeathSound().length() > 0)
						{
							GameDataManager.playIfActive(aItem.getDeathSound(), aZ);
						}
						else
						{
							GameDataManager.playIfActive("fxdead", aZ);
						}
						setCarriedLiving(null);
						return;
					}
					moveTo(aStage.getPosition());
					return;
				}
				startDropTask();
				return;
			}

			// The nearest required entity is walked to, picked up on its tile and carried to the
			// stage position.
			final LivingEntity aGoTo = findNearestLiving(getPosition(), ItemTypeIds.lookupIds(aRequiredLivings), true, null);
			if (aGoTo == null)
			{
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			if (aGoTo.getPosition().equals(getPosition()))
			{
				setCarriedLiving(aGoTo);
				aGoTo.release(false);
				moveTo(aStage.getPosition());
				return;
			}
			moveTo(aGoTo.getPosition());
			return;
		}

		// With nothing left to bring, the citizen must stand on the stage position to finish.
		if (aX == aStage.getPosition().x && aY == aStage.getPosition().y && aZ == aStage.getPosition().z)
		{
			// setNonStop is set to (true, false) first, reset to (false, false) when the footprint
			// is occupied, and set to (true, true) only before the stage completes.
			aBuilding.setNonStop(true, false);

			// The building can't be finished while someone else stands on it
			boolean aTileCovered = false;
			final short aStartX = aBuilding.getX();
			final short aStartY = aBuilding.getY();
			final BuildingInfo aInfo = Stats.getInfo(aBuilding.getTypeId());
			search:
			for (int tx = aStartX; tx < aStartX + aInfo.getWidth(); tx++)
			{
				for (int ty = aStartY; ty < aStartY + aInfo.getHeight(); ty++)
				{
					// The footprint spans width by height tiles from the building's corner; a unit
					// found by findUnit(1) on any tile other than the citizen's own stops
					// completion for this call.
					if (!isAt(tx, ty, aBuilding.getZ()) && World.getTile(tx, ty, aBuilding.getZ()).findUnit(1) != null)
					{
						aTileCovered = true;
						break search;
					}
				}
			}

			if (aTileCovered)
			{
				aBuilding.setNonStop(false, false);
				return;
			}

			aBuilding.setNonStop(true, true);
			Game.getSession().getTimeline();
			TaskManager.completeStep(aSource, slot);
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}

		moveTo(aStage.getPosition());
	}

	/**
	 * Carries an item of the task's type from the task's first arc to its second arc.
	 * 
	 * @param _force whether the placed item is set operative and locked
	 * @param _towardContainer whether the item may be put into a container at the target
	 */
	private void haulItem(final boolean _force, final boolean _towardContainer)
	{
		final short aX = getX();
		final short aY = getY();
		final short aZ = getZ();

		// Two phases: with empty hands the citizen walks to the start position and picks up the
		// item there if its type equals the target name; carrying that type, it walks to the end
		// position and sets the item down.
		final Task aSource = task;
		if (getCarriedItem() == null)
		{
			final Arc aNextArc = aSource.getStartPos();
			if (aX == aNextArc.x && aY == aNextArc.y && aZ == aNextArc.z)
			{
				final Tile aTile = World.getTile(aX, aY, aZ);
				// An empty start tile or an item of another type ends the task finished.
				if (!aTile.hasPlaced())
				{
					task.setFinished(true);
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}

				if (aTile.getPlaced().getTypeId().equals(aSource.getTargetName()))
				{
					setCarriedItem((Item)aTile.getPlaced());
					aTile.getPlaced().unregister();
					return;
				}

				task.setFinished(true);
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			moveTo(aNextArc.toPosition());
			return;
		}

		if (getCarriedItem().getTypeId().equals(aSource.getTargetName()))
		{
			final Arc aNextArc = aSource.getEndPos();

			boolean aHasPos = false;
			if (getCarriedItem() instanceof Item)
			{
				if (ItemLibrary.getDefinition(getCarriedItem().getTypeId()).usesAccessPositions())
				{
					// Items that use access positions are set down from a neighbour of the end
					// position on this cluster. With none reachable the task ends and a drop task
					// replaces it.
					final ArrayList aStorages = Task.getNeighboursInAreaOf(aNextArc,
						World.getTile(aX, aY, aZ).findClusterId(), aSource.getTaskType());
					if (aStorages.size() <= 0)
					{
						task.setFinished(true);
						Game.getSession().getTimeline().freeCitizen(this);
						startDropTask();
						return;
					}

					for (int i = 0; i < aStorages.size(); i++)
					{
						if (getPosition().equals(aStorages.get(i)))
						{
							aHasPos = true;
							break;
						}
					}

					if (!aHasPos)
					{
						moveTo((Position)aStorages.get(0));
						return;
					}
				}
				else
				{
					aHasPos = aX == aNextArc.x && aY == aNextArc.y && aZ == aNextArc.z;
				}
			}
			else
			{
				aHasPos = aX == aNextArc.x && aY == aNextArc.y && aZ == aNextArc.z;
			}

			if (!aHasPos)
			{
				moveTo(aNextArc.toPosition());
				return;
			}

			final Tile aTile = World.getTile(aNextArc);
			// On an empty end tile the item is placed. With _force, which type 66 passes, and a
			// valid placement, it is also set open and locked first.
			if (aTile.isEmptyTile())
			{
				final ItemDefinition aItem = ItemLibrary.getDefinition(getCarriedItem().getTypeId());
				if (_force && Item.canPlaceAt(aItem, aNextArc.x, aNextArc.y, aNextArc.z, true, false))
				{
					getCarriedItem().setOpen(true);
					getCarriedItem().setLocked(true);
				}

				getCarriedItem().placeAt(aNextArc.x, aNextArc.y, aNextArc.z);
				aTile.setAnimated(getCarriedItem());
				setCarriedItem(null);
				task.setFinished(true);
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			// Try to put it into a container at the target
			AnimatedTile aTarget;
			Container aContainer;
			// Only with _towardContainer, which type 68 passes, does a magic item at the end with
			// a container that accepts the item take it in. Otherwise the task is finished and the
			// item dropped elsewhere.
			if (_towardContainer && (aTarget = aTile.getPlaced()) != null && aTarget instanceof Item
				&& ItemLibrary.getDefinition(aTarget.getTypeId()).isMagic()
				&& (aContainer = Game.getSession().getContainer(aTarget.getId())) != null
				&& aContainer.canAddItem(getCarriedItem()))
			{
				aContainer.addItem(getCarriedItem());
				setCarriedItem(null);
				task.setFinished(true);
				Game.getSession().getTimeline().freeCitizen(this);
				return;
			}

			task.setFinished(true);
			startDropTask();
			return;
		}

		// Carrying something other than the target type: it is dropped first.
		startDropTask();
	}

	/**
	 * Lets go of the carried living entity, putting a new one of its type on the map.
	 */
	private void dropCarriedLiving()
	{
		// The held object isn't put back itself: a new entity of the same definition and
		// allegiance is placed at the citizen's position. Without a definition nothing is placed,
		// and the held entity is simply let go.
		if (getCarriedLiving() != null)
		{
			final LivingEntityManagerItem aDefinition = DefinitionRegistry.getDefinition(getCarriedLiving().getTypeId());
			if (aDefinition != null)
			{
				World.placeObject(aDefinition.getName(), aDefinition.getAllegiance(), true, getX(), getY(), getZ(), true);
			}

			setCarriedLiving(null);
		}
	}

	/**
	 * Puts the carried item down here or walks to the nearest place that accepts it.
	 * 
	 * @return false while walking to a place for the item, else true
	 */
	private boolean storeCarriedItem()
	{
		if (getCarriedItem() == null)
		{
			return true;
		}

		final Tile aTile = World.getTile(getPosition());
		// The current tile takes the item when it is empty, not blocked, and has no stockpile or
		// one whose settings accept this type. Open and locked then follow the definition's usable
		// and unique flags.
		if (aTile.isEmptyTile() && !aTile.isBlocked()
			&& (!aTile.hasStockpile() || Stockpile.findByItem(aTile.getPosition()).hasSetting(getCarriedItem().getTypeId())))
		{
			getCarriedItem().placeAt(getX(), getY(), getZ());
			final ItemDefinition aItem = ItemLibrary.getDefinition(getCarriedItem().getTypeId());
			getCarriedItem().setOpen(aItem.isUsable());
			getCarriedItem().setLocked(aItem.isUnique());
			aTile.setAnimated(getCarriedItem());
			setCarriedItem(null);
			return true;
		}

		// Search in growing squares around the citizen
		int aDist = 0;
		// Rings grow outward to a distance of 200, and the first acceptable tile is walked to. A
		// tile must be valid, empty, unblocked, on this cluster, reachable, and have no stockpile
		// or one accepting the type. Example: ring 1 tries 8 tiles, ring 2 the 16 around them.
		while (aDist < 200)
		{
			aDist++;

			for (int x = getX() - aDist; x <= getX() + aDist; x++)
			{
				for (int y = getY() - aDist; y <= getY() + aDist; y++)
				{
					Tile aTestTile;
					// The first test keeps only the ring's border: a tile where neither offset
					// equals aDist lies inside a ring already searched.
					if (Math.abs(getX() - x) != aDist && Math.abs(getY() - y) != aDist || !Utils.isValid(x, y, getZ())
						|| !(aTestTile = World.getTile(x, y, getZ())).isEmptyTile() || aTestTile.isBlocked()
						|| aTestTile.findClusterId() != World.getTile(getPosition()).findClusterId() || !canReach(aTestTile)
						|| aTestTile.hasStockpile() && (!aTestTile.hasStockpile()
						|| !Stockpile.findByItem(aTestTile.getPosition()).hasSetting(getCarriedItem().getTypeId())))
					{
						continue;
					}

					moveTo(new Position(x, y, getZ()));
					return false;
				}
			}
		}

		// No place for the item could be found
		setCarriedItem(null);
		return true;
	}

	/**
	 * Fetches food and eats it.
	 */
	private void eat()
	{
		dropCarriedLiving();
		// With empty hands findBestTarget picks the food spot; none clears the task. On the spot,
		// food is taken from a magic container's top or the item itself, and the counter kept in
		// charisma restarts at 0 for the meal.
		if (getCarriedItem() == null)
		{
			final Position aFood = Item.findBestTarget(getPosition(), getId());
			if (aFood == null)
			{
				clearTask();
				return;
			}

			if (aFood.equals(getPosition()))
			{
				final Tile aPlaceTile = World.getTile(getPosition());
				if (aPlaceTile.getPlaced() != null && aPlaceTile.getPlaced() instanceof Item)
				{
					if (ItemLibrary.getDefinition(aPlaceTile.getPlaced().getTypeId()).isMagic())
					{
						final Container container = Game.getSession().getContainer(aPlaceTile.getPlaced().getId());
						if (container != null)
						{
							final Item aBestPick = container.removeTopItem();
							if (aBestPick != null)
							{
								setCarriedItem(aBestPick);
								stats2.setCharisma(0);
								return;
							}
							clearTask();
							return;
						}
						clearTask();
						return;
					}

					setCarriedItem((Item)aPlaceTile.getPlaced());
					aPlaceTile.getPlaced().unregister();
					stats2.setCharisma(0);
					return;
				}
				clearTask();
				return;
			}

			// The start position records the spot, so isLocationClaimed treats it as taken while
			// this citizen walks there.
			task.setStartFromLocation(aFood);
			moveTo(aFood);
			return;
		}

		// Only a bound item is eaten; any other carried item is stored instead, and the task
		// continues on the next call.
		if (ItemLibrary.getDefinition(getCarriedItem().getTypeId()).isBound())
		{
			final ArrayList aRoutes = Game.getSession().getRoutes();
			final Tile aTile = World.getTile(getPosition());
			boolean aSourceRoute = false;
			// The food route name comes from this citizen's definition; with an empty name the
			// citizen eats where it stands.
			final String aSource = DefinitionRegistry.getDefinition(getTypeId()).getFoodRoute();

			// Citizens with a food zone go there to eat
			if (aSource != null && aSource.length() > 0)
			{
				if (aTile.hasZone())
				{
					for (int i = 0; i < aRoutes.size(); i++)
					{
						final Route aRoute = (Route)aRoutes.get(i);
						if (aRoute.getId() == aTile.getZoneId() && aRoute.isActive() && aRoute.getName().equalsIgnoreCase(aSource))
						{
							aSourceRoute = true;
							break;
						}
					}
				}

				if (!aSourceRoute)
				{
					// The nearest active route with that name is chosen by its start point on this
					// cluster, and only when no such route has one, by any place there.
					Position aClosestRoute = null;
					int aClosestDist = 20480000;
					for (int i = 0; i < aRoutes.size(); i++)
					{
						final Route aRoute = (Route)aRoutes.get(i);
						Position aCheckPos;
						if (aRoute.isActive() && aRoute.getName().equalsIgnoreCase(aSource)
							&& (aCheckPos = Route.startPoint(aRoute, aTile.findClusterId())) != null)
						{
							if (aClosestRoute == null)
							{
								aClosestRoute = new Position(aCheckPos);
								aClosestDist = Utils.distance(getPosition(), aCheckPos);
							}
							else
							{
								final int aDist = Utils.distance(getPosition(), aCheckPos);
								if (aDist < aClosestDist)
								{
									aClosestRoute = new Position(aCheckPos);
									aClosestDist = aDist;
								}
							}
						}
					}

					if (aClosestRoute == null)
					{
						for (int i = 0; i < aRoutes.size(); i++)
						{
							final Route aRoute = (Route)aRoutes.get(i);
							Position aCheckPos;
							if (aRoute.isActive() && aRoute.getName().equalsIgnoreCase(aSource)
								&& (aCheckPos = Route.getAnyPlace(aRoute, aTile.findClusterId())) != null)
							{
								if (aClosestRoute == null)
								{
									aClosestRoute = new Position(aCheckPos);
									aClosestDist = Utils.distance(getPosition(), aCheckPos);
								}
								else
								{
									final int aDist = Utils.distance(getPosition(), aCheckPos);
									if (aDist < aClosestDist)
									{
										aClosestRoute = new Position(aCheckPos);
										aClosestDist = aDist;
									}
								}
							}
						}
					}

					if (aClosestRoute != null)
					{
						moveTo(aClosestRoute);
						return;
					}
				}
			}

			// Each call adds one to the meal counter, and fxeat sounds every 24 calls. The meal
			// ends when the counter reaches the item's eat time, or 120 when that is unset.
			stats2.setCharisma(stats2.getCharisma() + 1);
			if (stats2.getCharisma() % 24 == 0)
			{
				GameDataManager.playIfActive("fxeat", getZ());
			}

			final ItemDefinition aItem = ItemLibrary.getDefinition(getCarriedItem().getTypeId());
			int aConsume = aItem.getEatTime();
			if (aConsume <= 0)
			{
				aConsume = 120;
			}

			if (stats2.getCharisma() >= aConsume)
			{
				stats2.setCharisma(0);
				clearTask();
				int aNutrition = aItem.getHealthBonus();
				if (aNutrition <= 0)
				{
					aNutrition = 100;
				}

				// The food reserve is set, not added to, as strength times the health bonus
				// percent, or 100 when unset. Example: strength 20 and bonus 150 gives a reserve
				// of 30 calls.
				stats2.setIntelligence(stats2.getStrength() * aNutrition / 100);

				setCarriedItem(null);
				// Eating in the food zone adds some morale
				if (aSourceRoute)
				{
					stats2.setHappiness(stats2.getHappiness() + 3);
				}

				// Each effect listed on the food is added, and a table on the tile adds its
				// comfort to happiness.
				if (aItem.getEffects() != null)
				{
					for (int i = 0; i < aItem.getEffects().size(); i++)
					{
						addEffect(Assets.get((String)aItem.getEffects().get(i)), true);
					}
				}

				final Tile aConsumeTile = World.getTile(getPosition());
				ItemDefinition aConsumeItem;
				if (aConsumeTile.hasPlaced()
					&& (aConsumeItem = ItemLibrary.getDefinition(aConsumeTile.getPlaced().getTypeId())) != null
					&& aConsumeItem.isTable())
				{
					stats2.setHappiness(stats2.getHappiness() + aConsumeItem.getComfort());
				}
			}
		}
		else
		{
			storeCarriedItem();
		}
	}

	/**
	 * Rests in a healing zone until the health is restored.
	 */
	private void heal()
	{
		final short aX = getX();
		final short aY = getY();
		int aZ = getZ();

		final Tile aActiveTile = World.getTile(aX, aY, aZ);
		final ArrayList aRoutes = Game.getSession().getRoutes();
		Route aSourceRoute = null;
		// The healing zone is the one on this tile. On a locked, open bed without a zone, the loop
		// climbs z levels in the same cluster, passing over further beds, and stops at a zoned
		// tile, a bedless tile, another cluster or the top level.
		if (aActiveTile.hasZone())
		{
			aSourceRoute = Route.get(aActiveTile.getZoneId());
		}
		else
		{
			final Item aStash = aActiveTile.getStructure();
			if (aStash != null && aStash.isLocked() && aStash.isOpen()
				&& ItemLibrary.getDefinition(aStash.getTypeId()).isBed())
			{
				// Look through the next levels for the zone the bed belongs to
				boolean aPopulated = false;
				while (!aPopulated)
				{
					aZ++;
					if (aZ < World.levelCount)
					{
						final Tile aActive = World.getTile(aX, aY, aZ);
						if (aActive.findClusterId() == aActiveTile.findClusterId())
						{
							if (!aActive.hasZone())
							{
								final Item aStashItem = aActive.getStructure();
								if (aStashItem != null && ItemLibrary.getDefinition(aStashItem.getTypeId()).isBed())
								{
									continue;
								}
								aPopulated = true;
								continue;
							}
							aSourceRoute = Route.get(aActive.getZoneId());
						}
						aPopulated = true;
					}
					else
					{
						aPopulated = true;
					}
				}
			}
		}

		if (aSourceRoute != null && Store.find(aSourceRoute.getName()).getCategory() == RouteType.HEALING
			&& aSourceRoute.isActive())
		{
			// Experience counts healing calls: one per call, and one more on a locked open bed. At
			// 2880 health is fully restored and the task cleared; on a bed that takes 1440 calls.
			stats2.setExperience(stats2.getExperience() + 1);

			final Item aStashItem = aActiveTile.getStructure();
			if (aStashItem != null && aStashItem.isLocked() && aStashItem.isOpen()
				&& ItemLibrary.getDefinition(aStashItem.getTypeId()).isBed())
			{
				stats2.setExperience(stats2.getExperience() + 1);
			}

			if (stats2.getExperience() >= 2880)
			{
				getStats().setHealth(getStats().getMaxHealth());
				stats2.setExperience(0);
				clearTask();
			}
			return;
		}

		// Outside such a zone the citizen walks to the nearest active healing route, its end point
		// preferred over any place on this cluster; with none the task is cleared.
		Position aClosestRoute = null;
		int aClosestDist = 20480000;
		for (int i = 0; i < aRoutes.size(); i++)
		{
			final Route aRoute = (Route)aRoutes.get(i);
			Position aCheckPos;
			if (Store.find(aRoute.getName()).getCategory() == RouteType.HEALING && aRoute.isActive()
				&& ((aCheckPos = Route.endPoint(aRoute, aActiveTile.findClusterId())) != null
				|| (aCheckPos = Route.getAnyPlace(aRoute, aActiveTile.findClusterId())) != null))
			{
				final int aDist = Utils.distance(getPosition(), aCheckPos);
				if (aClosestRoute == null)
				{
					aClosestRoute = new Position(aCheckPos.x, aCheckPos.y, aCheckPos.z);
					aClosestDist = aDist;
				}
				else if (aDist < aClosestDist)
				{
					aClosestRoute = new Position(aCheckPos.x, aCheckPos.y, aCheckPos.z);
					aClosestDist = aDist;
				}
			}
		}

		if (aClosestRoute != null)
		{
			moveTo(aClosestRoute);
			return;
		}

		clearTask();
	}

	/**
	 * Equips the item named by the task, or picks the best reachable equipment.
	 */
	private void equipBest()
	{
		// The output name holds the chosen item's id, looked up on the map and then in every
		// container. The citizen walks to it on the same cluster and equips it there. Every other
		// outcome, equipping included, clears the output name and start position, so the next call
		// selects again and ends the task once nothing better is found.
		if (task.getOutputName() != null)
		{
			final int aStashID = Integer.parseInt(task.getOutputName());
			Item aStash = Item.findByKey(aStashID);

			if (aStash == null)
			{
				final ArrayList containers = Game.getSession().getGroups();
				search:
				for (int i = 0; i < containers.size(); i++)
				{
					final ArrayList aShelf = ((Container)containers.get(i)).getItems();
					for (int j = 0; j < aShelf.size(); j++)
					{
						if (((Item)aShelf.get(j)).getId() == aStashID)
						{
							aStash = (Item)aShelf.get(j);
							break search;
						}
					}
				}
			}

			if (aStash != null)
			{
				if (aStash.getPosition().equals(getPosition()))
				{
					final Tile aTile = World.getTile(aStash.getPosition());
					final AnimatedTile aHere = aTile.getPlaced();
					if (aHere != null && aHere instanceof Item)
					{
						final ItemDefinition aItem = ItemLibrary.getDefinition(aHere.getTypeId());
						if (aItem.isMagic())
						{
							final Container container = Game.getSession().getContainer(aHere.getId());
							if (container != null)
							{
								final MilitaryItem aPickup = (MilitaryItem)container.removeItemById(aStashID);
								if (aPickup != null)
								{
									// Take off what is worn in that slot and store it
									final MilitaryItem aRemoved = unequip(ItemLibrary.getDefinition(aPickup.getTypeId()).getSlot(), 1);
									equip(aPickup);
									if (aRemoved != null)
									{
										// The removed item goes back into the same container if it
										// fits, else into empty hands, else onto the ground
										// nearby.
										if (container.canAddItem(aRemoved))
										{
											container.addItem(aRemoved);
										}
										else if (getCarriedItem() == null)
										{
											setCarriedItem(aRemoved);
										}
										else
										{
											dropItem(aRemoved, 1);
										}
									}
								}
								task.setOutputName(null);
								task.setStartPos(null);
								return;
							}
							task.setOutputName(null);
							task.setStartPos(null);
							return;
						}

						// A plain item is worn only when its slot equals the slot that
						// selectEquipment stored in the start position's x; the old item is
						// dropped nearby.
						if (aItem.getSlot() == task.getStartPos().x)
						{
							aHere.unregister();
							final MilitaryItem aEquip = unequip(ItemLibrary.getDefinition(aHere.getTypeId()).getSlot(), 1);
							equip((MilitaryItem)aHere);
							if (aEquip != null)
							{
								dropItem(aEquip, 1);
							}
						}
						task.setOutputName(null);
						task.setStartPos(null);
						return;
					}
					task.setOutputName(null);
					task.setStartPos(null);
					return;
				}

				if (World.getTile(getPosition()).findClusterId() == World.getTile(aStash.getPosition()).findClusterId())
				{
					moveTo(aStash.getPosition());
					return;
				}

				task.setOutputName(null);
				task.setStartPos(null);
				return;
			}

			task.setOutputName(null);
			task.setStartPos(null);
			return;
		}

		// Collect the best equipment of each slot in this region
		final Integer[] aTileIDs = (Integer[])World.getEntities().keySet().toArray(new Integer[0]);
		final ArrayList aWeapons = new ArrayList<>();
		final ArrayList aWeapVLights = new ArrayList<>();
		final ArrayList aWeapLights = new ArrayList<>();
		final ArrayList aWeapHeavies = new ArrayList<>();
		final ArrayList aWeapVHeavies = new ArrayList<>();
		int nWeapon = -1;
		int nWeapVLight = -1;
		int nWeapLight = -1;
		int nWeapHeavy = -1;
		int nWeapVHeavy = -1;
		int nItemSlot;
		final int nMyLayer = World.getTile(getPosition()).findClusterId();
		for (int i = 0; i < aTileIDs.length; i++)
		{
			final Item building = (Item)World.getEntities().get(aTileIDs[i]);
			if (building != null && building instanceof MilitaryItem
				&& World.getTile(building.getPosition()).findClusterId() == nMyLayer)
			{
				final ItemDefinition aDefinition = ItemLibrary.getDefinition(building.getTypeId());
				nItemSlot = aDefinition.getSlot();
				if (nItemSlot == 1)
				{
					if (aDefinition.getLevel() > nWeapon)
					{
						aWeapons.clear();
						nWeapon = aDefinition.getLevel();
					}
					if (aDefinition.getLevel() == nWeapon)
					{
						aWeapons.add((MilitaryItem)building);
					}
				}
				else if (nItemSlot == 2)
				{
					if (aDefinition.getLevel() > nWeapVLight)
					{
						aWeapVLights.clear();
						nWeapVLight = aDefinition.getLevel();
					}
					if (aDefinition.getLevel() == nWeapVLight)
					{
						aWeapVLights.add((MilitaryItem)building);
					}
				}
				else if (nItemSlot == 3)
				{
					if (aDefinition.getLevel() > nWeapLight)
					{
						aWeapLights.clear();
						nWeapLight = aDefinition.getLevel();
					}
					if (aDefinition.getLevel() == nWeapLight)
					{
						aWeapLights.add((MilitaryItem)building);
					}
				}
				else if (nItemSlot == 4)
				{
					if (aDefinition.getLevel() > nWeapHeavy)
					{
						aWeapHeavies.clear();
						nWeapHeavy = aDefinition.getLevel();
					}
					if (aDefinition.getLevel() == nWeapHeavy)
					{
						aWeapHeavies.add((MilitaryItem)building);
					}
				}
				else if (nItemSlot == 5)
				{
					if (aDefinition.getLevel() > nWeapVHeavy)
					{
						aWeapVHeavies.clear();
						nWeapVHeavy = aDefinition.getLevel();
					}
					if (aDefinition.getLevel() == nWeapVHeavy)
					{
						aWeapVHeavies.add((MilitaryItem)building);
					}
				}
			}
		}
		// Container contents join the same lists; scanning a container stops at its first item on
		// another cluster.
		final ArrayList containers = Game.getSession().getGroups();
		for (int i = 0; i < containers.size(); i++)
		{
			final ArrayList aItems = ((Container)containers.get(i)).getItems();
			for (int j = 0; j < aItems.size(); j++)
			{
				final Item building = (Item)aItems.get(j);
				if (World.getTile(building.getPosition()).findClusterId() == nMyLayer)
				{
					if (building != null)
					{
						if (building instanceof MilitaryItem)
						{
							final ItemDefinition aDefinition = ItemLibrary.getDefinition(building.getTypeId());
							nItemSlot = aDefinition.getSlot();
							if (nItemSlot == 1)
							{
								if (aDefinition.getLevel() > nWeapon)
								{
									aWeapons.clear();
									nWeapon = aDefinition.getLevel();
								}
								if (aDefinition.getLevel() == nWeapon)
								{
									aWeapons.add((MilitaryItem)building);
								}
							}
							else if (nItemSlot == 2)
							{
								if (aDefinition.getLevel() > nWeapVLight)
								{
									aWeapVLights.clear();
									nWeapVLight = aDefinition.getLevel();
								}
								if (aDefinition.getLevel() == nWeapVLight)
								{
									aWeapVLights.add((MilitaryItem)building);
								}
							}
							else if (nItemSlot == 3)
							{
								if (aDefinition.getLevel() > nWeapLight)
								{
									aWeapLights.clear();
									nWeapLight = aDefinition.getLevel();
								}
								if (aDefinition.getLevel() == nWeapLight)
								{
									aWeapLights.add((MilitaryItem)building);
								}
							}
							else if (nItemSlot == 4)
							{
								if (aDefinition.getLevel() > nWeapHeavy)
								{
									aWeapHeavies.clear();
									nWeapHeavy = aDefinition.getLevel();
								}
								if (aDefinition.getLevel() == nWeapHeavy)
								{
									aWeapHeavies.add((MilitaryItem)building);
								}
							}
							else if (nItemSlot == 5)
							{
								if (aDefinition.getLevel() > nWeapVHeavy)
								{
									aWeapVHeavies.clear();
									nWeapVHeavy = aDefinition.getLevel();
								}
								if (aDefinition.getLevel() == nWeapVHeavy)
								{
									aWeapVHeavies.add((MilitaryItem)building);
								}
							}
						}
					}
				}
				else
				{
					break;
				}
			}
		}

		// Slots are tried in order 1 to 5. The first that selects an item sets the output name,
		// and the next call walks to it; when none selects, the task ends finished.
		if (selectEquipment(aWeapons, 1) ||
			selectEquipment(aWeapVLights, 2) ||
			selectEquipment(aWeapLights, 3) ||
			selectEquipment(aWeapHeavies, 4) ||
			selectEquipment(aWeapVHeavies, 5))
		{
			return;
		}

		task.setFinished(true);
		Game.getSession().getTimeline().freeCitizen(this);
	}

	/**
	 * Puts an item down here or on a free neighbouring cell.
	 * 
	 * @param _item the item to put down
	 * @param _qty unused amount
	 */
	private void dropItem(final Item _item, final int _qty)
	{
		// Tries the citizen's own tile, then the 3 by 3 block around it column by column of x. If
		// no tile allows placement, the item is placed nowhere.
		final short aX = getX();
		final short aY = getY();
		final short aZ = getZ();

		final ItemDefinition aItem = ItemLibrary.getDefinition(_item.getTypeId());

		if (Item.canPlaceAt(aItem, aX, aY, aZ, false, true))
		{
			_item.placeAt(aX, aY, aZ);
			_item.setOpen(aItem.isUsable());
			_item.setLocked(aItem.isUnique());
			World.getTile(aX, aY, aZ).setAnimated((AnimatedTile)_item);
			return;
		}

		for (int x = getX() - 1; x <= getX() + 1; x++)
		{
			for (int y = getY() - 1; y <= getY() + 1; y++)
			{
				if (Utils.isValid(x, y, aZ) && Item.canPlaceAt(aItem, x, y, aZ, false, true))
				{
					_item.placeAt(x, y, aZ);
					_item.setOpen(aItem.isUsable());
					_item.setLocked(aItem.isUnique());
					World.getTile(x, y, aZ).setAnimated((AnimatedTile)_item);
					return;
				}
			}
		}
	}

	/**
	 * Makes the first reachable item of the list the task's target, unless the worn item is as good.
	 * 
	 * @param _candidates the best items of the slot
	 * @param _slot the slot in which the item will be worn
	 * 
	 * @return whether an item was selected
	 */
	private boolean selectEquipment(final ArrayList _candidates, final int _slot)
	{
		final MilitaryItem aWorn = getEquipment().getSlot(_slot);
		// All candidates share one level, so the first stands for the list; a worn item of equal
		// or higher level keeps the slot. An empty list selects nothing.
		if (aWorn != null && _candidates.size() > 0 && ItemLibrary.getDefinition(aWorn.getTypeId()).getLevel()
			>= ItemLibrary.getDefinition(((MilitaryItem)_candidates.get(0)).getTypeId()).getLevel())
		{
			return false;
		}

		final Tile aMyTile = World.getTile(getPosition());
		for (int i = 0; i < _candidates.size(); i++)
		{
			final Tile aTile = World.getTile(((MilitaryItem)_candidates.get(i)).getPosition());
			if (aTile.findClusterId() == aMyTile.findClusterId())
			{
				task.setOutputName(Integer.toString(((MilitaryItem)_candidates.get(i)).getId()));
				// The slot goes into the start position's x for equipBest's plain-item check.
				task.setStartPos(new Arc(_slot, -1, -1));
				return true;
			}
		}

		return false;
	}

	/**
	 * Carries the items stored in a building to where they are needed.
	 */
	private void deliver()
	{
		final short aX = getX();
		final short aY = getY();
		final short aZ = getZ();

		// Carrying the target type, the citizen brings the item to its own recorded position and
		// places it there open and locked. Otherwise it serves the first queued item of the
		// building at the start position: every type that item still lists is fetched to the
		// building's entrance, and once the list is empty the queued item itself is carried to its
		// position.
		final Task aSource = task;

		if (getCarriedItem() != null)
		{
			// The target name is resolved through the item library, and that definition's name is
			// compared with the carried type.
			final String aWanted = ItemLibrary.getDefinition(aSource.getTargetName()).getName();
			if (aWanted.equals(getCarriedItem().getTypeId()))
			{
				boolean aAtStorage = false;
				if (getCarriedItem() instanceof Item && ItemLibrary.getDefinition(getCarriedItem().getTypeId()).usesAccessPositions())
				{
					final ArrayList aStorages = Task.getNeighboursInArea(getCarriedItem().getPosition(),
						World.getTile(aX, aY, aZ).findClusterId(), aSource.getTaskType());
					for (int i = 0; i < aStorages.size(); i++)
					{
						if (getPosition().equals(aStorages.get(i)))
						{
							aAtStorage = true;
							break;
						}
					}
				}
				else
				{
					// The carried item's own coordinates act as its destination.
					aAtStorage = getCarriedItem().getX() == aX && getCarriedItem().getY() == aY
						&& getCarriedItem().getZ() == aZ;
				}

				if (aAtStorage)
				{
					final Tile aActiveTile = World.getTile(getCarriedItem().getPosition());
					final ItemDefinition aItem = ItemLibrary.getDefinition(getCarriedItem().getTypeId());
					// If the spot isn't free, the task is finished and the item dropped elsewhere.
					if (aActiveTile.isEmptyTile() && Item.canPlaceAt(aItem, aX, aY, aZ, true, false))
					{
						getCarriedItem().setOpen(true);
						getCarriedItem().setLocked(true);
						final Item aPut = getCarriedItem();
						aPut.placeAt(getCarriedItem().getX(), getCarriedItem().getY(),
							getCarriedItem().getZ());
						World.getTile(getCarriedItem().getPosition()).markReserved(false);
						aActiveTile.setAnimated(getCarriedItem());
						setCarriedItem(null);
						aSource.setFinished(true);
						Game.getSession().getTimeline().freeCitizen(this);
						return;
					}
					aSource.setFinished(true);
					startDropTask();
					return;
				}

				if (getCarriedItem() instanceof Item && ItemLibrary.getDefinition(getCarriedItem().getTypeId()).usesAccessPositions())
				{
					final ArrayList aStorages = Task.getNeighboursInArea(getCarriedItem().getPosition(),
						World.getTile(aX, aY, aZ).findClusterId(), aSource.getTaskType());
					if (aStorages.size() > 0)
					{
						moveTo((Position)aStorages.get(0));
						return;
					}
					startDropTask();
					return;
				}

				moveTo(getCarriedItem().getPosition());
				return;
			}
		}

		Item aActiveStore = null;
		final Building aBuilding = Building.buildingAtPosition(aSource.getStartPos());
		if (aBuilding != null && aBuilding.getQueuedTasks().size() > 0)
		{
			aActiveStore = (Item)aBuilding.getQueuedTasks().get(0);
		}

		if (aBuilding != null && aActiveStore != null)
		{
			final BuildingInfo aInfo = Stats.getInfo(aBuilding.getTypeId());
			// The entrance offset in the building info is turned into world coordinates from the
			// building's position; materials are handed in there.
			final Position aDropPoint = aInfo.getEntrance().toWorld(aBuilding.getPosition());
			final ArrayList aStorageObjects = aActiveStore.getItems();
			if (aStorageObjects != null && aStorageObjects.size() != 0)
			{
				if (getCarriedItem() != null)
				{
					if (aStorageObjects.contains(getCarriedItem().getTypeId()))
					{
						if (aX == aDropPoint.x && aY == aDropPoint.y && aZ == aDropPoint.z)
						{
							// Each handed-in type removes one entry from the queued item's list.
							aStorageObjects.remove(aStorageObjects.indexOf(getCarriedItem().getTypeId()));
							setCarriedItem(null);
							return;
						}
						moveTo(aDropPoint);
						return;
					}
					startDropTask();
					return;
				}

				final Position aGoTo = Item.findNearestMatch(getPosition(), ItemTypeIds.lookupIds(aStorageObjects), true, 1, 0, null);
				if (aGoTo == null)
				{
					Game.getSession().getTimeline().freeCitizen(this);
					return;
				}

				// At the source a plain item is picked up itself; from a magic container one
				// listed type is taken out. If the container yields nothing, the next call
				// retries.
				if (aGoTo.equals(getPosition()))
				{
					final Tile aTile = World.getTile(getPosition());
					if (!ItemLibrary.getDefinition(aTile.getPlaced().getTypeId()).isMagic())
					{
						setCarriedItem((Item)aTile.getPlaced());
						aTile.getPlaced().unregister();
						moveTo(aDropPoint);
						return;
					}

					final Container aContainer = Game.getSession().getContainer(aTile.getPlaced().getId());
					Item aPickup;
					if (aContainer != null && (aPickup = aContainer.removeItemByKey(aStorageObjects)) != null)
					{
						setCarriedItem(aPickup);
						moveTo(aDropPoint);
						return;
					}
				}
				else
				{
					moveTo(aGoTo);
				}
				return;
			}

			if (getCarriedItem() != null)
			{
				startDropTask();
				return;
			}

			// With nothing left to fetch, the queued item is taken off the building's queue at the
			// entrance and carried to its position.
			if (aDropPoint.equals(getPosition()))
			{
				setCarriedItem((Item)aBuilding.getQueuedTasks().remove(0));
				if (getCarriedItem() instanceof Item && ItemLibrary.getDefinition(getCarriedItem().getTypeId()).usesAccessPositions())
				{
					final ArrayList aStorages = Task.getNeighboursInArea(getCarriedItem().getPosition(),
						World.getTile(aX, aY, aZ).findClusterId(), aSource.getTaskType());
					if (aStorages.size() > 0)
					{
						moveTo((Position)aStorages.get(0));
						return;
					}
					startDropTask();
					return;
				}
				moveTo(aActiveStore.getPosition());
				return;
			}

			moveTo(aDropPoint);
			return;
		}

		// No building or an empty queue ends the task.
		aSource.setFinished(true);
		Game.getSession().getTimeline().freeCitizen(this);
	}

	/**
	 * Starts a task that drops whatever the citizen carries.
	 */
	private void startDropTask()
	{
		// Does nothing with empty hands. Otherwise the citizen is freed and given a new type 67
		// task, which doTask serves with storeCarriedItem on each call until the item lies down.
		if (getCarriedItem() == null && getCarriedLiving() == null)
		{
			return;
		}

		Game.getSession().getTimeline().freeCitizen(this);
		task = new Task(67);
	}

	private void soldierRoutine()
	{
		// Group members (state 4) take their mode from the group status: 0 guards, 1 patrols, 2
		// hunts; any other status keeps state 4.
		int aState = occupation.getState();
		// A soldier in a group takes the group's mode
		if (aState == 4)
		{
			final SoldierGroupManager aGroups = Game.getSession().getEvents();
			final int aGroupMode = aGroups.getGroup(occupation.getTarget()).getStatus();
			if (aGroupMode == 0)
			{
				aState = 1;
			}
			else if (aGroupMode == 1)
			{
				aState = 2;
			}
			else if (aGroupMode == 2)
			{
				aState = 3;
			}
		}

		if (aState == 2)
		{
			// Patrol
			ArrayList aPatrolList = occupation.getMembers();
			// A group member with no waypoints of its own patrols the group's pending positions.
			if (aPatrolList.size() == 0 && occupation.getState() == 4)
			{
				final SoldierGroupManager aGroups = Game.getSession().getEvents();
				aPatrolList = aGroups.getGroup(occupation.getTarget()).getPending();
			}
			if (aPatrolList.size() == 0)
			{
				waitFor(getStats().getMorale(), 1);
				return;
			}

			// The order index wraps to 0 past the end. An unreachable waypoint is skipped by
			// advancing the order. At a waypoint the delay counts down, and at 0 the order moves
			// on with a fresh delay of 60 calls.
			int aNextWaypoint = occupation.getOrder();
			if (aNextWaypoint >= aPatrolList.size())
			{
				aNextWaypoint = 0;
			}
			final Position aMove = (Position)aPatrolList.get(aNextWaypoint);
			if (!aMove.equals(getPosition()))
			{
				if (World.getTile(aMove).findClusterId() == World.getTile(getPosition()).findClusterId())
				{
					moveTo(aMove);
					return;
				}
				occupation.setOrder(aNextWaypoint + 1);
				return;
			}

			occupation.setDelay(occupation.getDelay() - 1);
			if (occupation.getDelay() < 0)
			{
				occupation.setDelay(0);
			}

			if (occupation.getDelay() == 0)
			{
				occupation.setOrder(aNextWaypoint + 1);
				occupation.setDelay(60);
			}
		}
		else if (aState == 1)
		{
			// Guard
			waitFor(getStats().getMorale(), 1);
			// A guarding group member without a target has a 1 in 120 chance per call to walk to
			// any place of its group's assigned zone on this cluster.
			if (Utils.randomInRange(1, 120) == 1 && getTarget().getFirst() == -1 && occupation.getState() == 4)
			{
				final SoldierGroupManager aGroups = Game.getSession().getEvents();
				final SoldierGroupData aGroup = aGroups.getGroup(occupation.getTarget());
				Route aRoute;
				Position aLand;
				if (aGroup.isAssigned() && (aRoute = Route.get(aGroup.getCount())) != null
					&& (aLand = Route.getAnyPlace(aRoute, World.getTile(getPosition()).findClusterId())) != null)
				{
					moveTo(aLand);
				}
			}
		}
		else if (aState == 3)
		{
			// Hunt for a citizen to scare
			if (occupation.getSelected() != -1)
			{
				// With prey chosen, the soldier closes to within one tile on each axis; prey that
				// is gone or on another cluster is dropped. On contact a non-soldier prey loses
				// one happiness and gets fatigue 64, and the soldier gets a cooldown of 16.
				final Citizen aPrey = (Citizen)World.getObject(occupation.getSelected());
				if (aPrey == null)
				{
					occupation.setSelected(-1);
					return;
				}

				final boolean aIsAtVictim = Math.abs(aPrey.getZ() - getZ()) <= 1 && Math.abs(aPrey.getY() - getY()) <= 1
					&& Math.abs(aPrey.getX() - getX()) <= 1;
				if (!aIsAtVictim)
				{
					if (World.getTile(aPrey.getPosition()).findClusterId() != World.getTile(getPosition()).findClusterId())
					{
						occupation.setSelected(-1);
						return;
					}
					moveNear(aPrey.getPosition(), 1);
					return;
				}

				occupation.setSelected(-1);
				cooldown = 16;
				if (!aPrey.occupation.isSoldier())
				{
					aPrey.stats2.setHappiness(aPrey.stats2.getHappiness() - 1);
					aPrey.stats2.setFatigue(64);
				}
			}
			else
			{
				// Without prey the soldier waits 64 calls, counted in formation, then draws random
				// citizens up to 64 times until one other than itself on its cluster turns up.
				if (occupation.getFormation() < 64)
				{
					occupation.setFormation(occupation.getFormation() + 1);
					occupation.setSelected(-1);
					waitFor(getStats().getMorale(), 1);
					return;
				}

				occupation.setFormation(0);
				final int aCount = World.cityCount();
				if (aCount > 0)
				{
					final int aLayer = World.getTile(getPosition()).findClusterId();
					int aID = getId();
					int aTrys = 64;
					Citizen aCandidate = null;
					while (aTrys > 0 && (aID == getId() || aCandidate == null))
					{
						aID = (Integer)World.getCities().get(Utils.randomInRange(0, aCount - 1));
						aTrys--;
						aCandidate = (Citizen)World.getObject(aID);
						if (World.getTile(aCandidate.getPosition()).findClusterId() != aLayer)
						{
							aCandidate = null;
						}
					}
					if (aCandidate != null)
					{
						occupation.setSelected(aCandidate.getId());
					}
				}
			}
		}
		else
		{
			if (occupation.getState() != 4)
			{
				GameDataManager.log(2, "Ding! Level up!", getClass().toString());
			}
		}
	}

	/**
	 * Walks along the positions of the current task stage and works at them.
	 */
	private void workStage()
	{
		if (getCarriedItem() != null)
		{
			startDropTask();
			return;
		}

		final short aX = getX();
		final short aY = getY();
		final short aZ = getZ();

		final Task aSource = task;
		// The stage at slot lists positions to visit; a stage already done frees the citizen.
		final xaos.task.Route aStage = aSource.getRoute(slot);

		if (aStage.isDone())
		{
			Game.getSession().getTimeline().freeCitizen(this);
			return;
		}

		// On the first call after adjustSpeed the closest position is moved to the front of the
		// stage's own list, which changes the order for anyone reading that list.
		final boolean aFirst = routeIndex == -1;
		if (aFirst)
		{
			// Start with the closest position
			final ArrayList aBranch = aStage.getSteps();
			if (aBranch.size() > 1)
			{
				int aClosest = 0;
				int aDist = Utils.distance(aX, aY, aZ, (Position)aBranch.get(0));
				for (int i = 1; i < aBranch.size(); i++)
				{
					final int aEvalDist = Utils.distance(aX, aY, aZ, (Position)aBranch.get(i));
					if (aEvalDist < aDist)
					{
						aClosest = i;
						aDist = aEvalDist;
					}
				}
				if (aClosest != 0)
				{
					aBranch.add(0, (Position)aBranch.remove(aClosest));
				}
			}

			routeIndex = 0;
		}

		if (routeIndex < aStage.getSteps().size())
		{
			Position aEnd = (Position)aStage.getSteps().get(routeIndex);
			// Away from the current position: the first call walks to it, while later calls first
			// advance to the next position and free the citizen past the last.
			if (aX != aEnd.x || aY != aEnd.y || aZ != aEnd.z)
			{
				if (!aFirst)
				{
					routeIndex++;
					if (routeIndex >= aStage.getSteps().size())
					{
						Game.getSession().getTimeline().freeCitizen(this);
						return;
					}
					aEnd = (Position)aStage.getSteps().get(routeIndex);
				}

				moveTo(new Position(aEnd.x, aEnd.y, aEnd.z));
				return;
			}

			boolean aClear = false;
			final Task aTask = task;
			final Position aSegment = aTask.getRoute(slot).getPosition();
			final Tile aTestTile = World.getTile(aSegment);
			// Task types 4 and 7 dig the stage's tile, passing whether the type is 7; with any
			// other type the call returns without completing.
			if (aTask.getTaskType() == 4 || aTask.getTaskType() == 7)
			{
				dropTarget();
				faceTowards(getX(), getY(), aSegment.x, aSegment.y);

				if (!aTestTile.isExplored())
				{
					aTestTile.getTerrain().dig(aSegment.x, aSegment.y, aSegment.z, aTask.getTaskType() == 7);
				}

				aClear = aTestTile.isExplored();
			}

			if (aClear)
			{
				// Once the tile is explored its placed flag is cleared and the stage step
				// completes.
				aTestTile.setPlacedFlag(false);
			}

			if (!aClear)
			{
				return;
			}

			Game.getSession().getTimeline();
			TaskManager.completeStep(task, slot);
		}

		Game.getSession().getTimeline().freeCitizen(this);
	}

	public final xaos.city.container.Building getCarriedItem()
	{
		return stats2.getInventory().getCarriedItem();
	}

	public final LivingEntity getCarriedLiving()
	{
		return stats2.getInventory().getCarriedEntity();
	}

	/**
	 * Changing the carried item or entity resets productivity to 0.
	 */
	private void setCarriedItem(Item _item)
	{
		stats2.getInventory().setBuilding((xaos.city.container.Building)_item);
		stats2.setProductivity(0);
	}

	private void setCarriedLiving(LivingEntity _living)
	{
		stats2.getInventory().setCity(_living);
		stats2.setProductivity(0);
	}

	@Override
	public final boolean equals(Object _comparison)
	{
		if (!(_comparison instanceof Citizen))
		{
			return false;
		}
		final Citizen aTestPC = (Citizen)_comparison;
		// Equality is by id alone.
		return aTestPC.getId() == getId();
	}

	@Override
	public final void unregister()
	{
		release(true);
	}

	public final boolean isIdle()
	{
		// Soldiers never count as idle, even without a task.
		if (task == null && !occupation.isSoldier())
		{
			return true;
		}

		return false;
	}

	public final boolean isExhausted()
	{
		// True once the rest reserve is empty, the same test checkNeeds uses to start sleeping.
		if (stats2.getMaxStamina() == 0)
		{
			return true;
		}

		return false;
	}

	public final int getCooldown()
	{
		return cooldown;
	}

	public final CitizenData getCitizenData()
	{
		return stats2;
	}

	public final PlayerGroup getOccupation()
	{
		return occupation;
	}

	/**
	 * Lowers sleep and food and counts the time spent starving.
	 * 
	 * @return whether the citizen starved to death
	 */
	protected final boolean updateNeeds()
	{
		// Each call lowers the rest reserve and the food reserve by one and stops them at 0.
		// Example: a food reserve of 60 reaches 0 after 60 calls.
		stats2.setMaxStamina(stats2.getMaxStamina() - 1);
		if (stats2.getMaxStamina() < 0)
		{
			stats2.setMaxStamina(0);
		}

		stats2.setIntelligence(stats2.getIntelligence() - 1);
		if (stats2.getIntelligence() < 0)
		{
			stats2.setIntelligence(0);

			// Once hungry, charisma runs as a starvation clock; below -120 happiness drops by 5 at
			// each multiple of 120.
			if (stats2.getCharisma() < -120)
			{
				if (stats2.getCharisma() % 120 == 0)
				{
					stats2.setHappiness(stats2.getHappiness() - 5);
				}
			}

			// Starvation doesn't advance while eating
			if (task != null && task.getTaskType() == 71)
			{
				return false;
			}

			// Starvation ends in death once charisma falls below -5760, 5761 hungry calls outside
			// eating; a danger message is logged and true returned.
			stats2.setCharisma(stats2.getCharisma() - 1);
			if (stats2.getCharisma() < -5760)
			{
				MessageLog.addMessage(0, stats2.getName() + Strings.get("Citizen.8"), Color2.DANGER, getPosition(),
					getId());
				return true;
			}
		}

		return false;
	}

	/**
	 * Starts the eating or sleeping task when needed.
	 */
	protected final void checkNeeds()
	{
		// Only a build task (25), a healing task (15) or a type 65 haul may be interrupted; any
		// other task keeps the citizen busy.
		if (task != null)
		{
			if (task.getTaskType() != 25 &&
				task.getTaskType() != 15 &&
				task.getTaskType() != 65)
			{
				return;
			}
		}

		// Hunger comes before sleep: an empty food reserve with food available starts eating after
		// anything carried is dropped. Starting the meal restarts charisma at 0, which also resets
		// the starvation clock.
		if (stats2.getIntelligence() == 0 && Item.findBestTarget(getPosition(), getId()) != null)
		{
			if (task != null)
			{
				Game.getSession().getTimeline().freeCitizen(this);
			}

			setPath((ArrayList)null);

			if (getCarriedItem() != null)
			{
				startDropTask();
				return;
			}

			task = new Task(71);
			stats2.setCharisma(0);
			return;
		}

		// With no rest left a sleep task starts, clearing path and cooldown and restarting the
		// stamina counter.
		if (stats2.getMaxStamina() == 0)
		{
			if (getCarriedItem() != null)
			{
				startDropTask();
				return;
			}

			if (task != null)
			{
				Game.getSession().getTimeline().freeCitizen(this);
			}
			task = new Task(70);
			setPath((ArrayList)null);
			stats2.setStamina(0);
			cooldown = 0;
		}
	}

	/**
	 * Starts the healing task when health is low and a healing zone is reachable.
	 */
	protected final void checkHealth()
	{
		// At a third of max health or less, and only without a task, a healing task starts if an
		// active healing route has a place on this cluster; the attack target is cleared. Example:
		// max 30 qualifies at health 10, not at 11.
		if (getStats().getHealth() > getStats().getMaxHealth() / 3)
		{
			return;
		}

		if (task != null)
		{
			return;
		}

		final ArrayList aRoutes = Game.getSession().getRoutes();
		boolean aRequiredRoute = false;
		for (int i = 0; i < aRoutes.size(); i++)
		{
			final RouteType aStore = Store.find(((Route)aRoutes.get(i)).getName());
			if (aStore != null && aStore.getCategory() == RouteType.HEALING && ((Route)aRoutes.get(i)).isActive()
				&& Route.getAnyPlace((Route)aRoutes.get(i), World.getTile(getPosition()).findClusterId()) != null)
			{
				aRequiredRoute = true;
				break;
			}
		}

		if (aRequiredRoute)
		{
			task = new Task(15);
			setPath((ArrayList)null);
			getTarget().setFirst(-1);
			getTarget().setSecond(-1);
		}
	}

	@Override
	public final void reload()
	{
		// After the base reload the type name is copied again, and the carried item, carried
		// entity and equipment are refreshed.
		super.reload();

		if (getStats() != null && stats2 != null)
		{
			getStats().setTypeName(stats2.getName());
		}

		if (stats2 != null)
		{
			if (getCarriedItem() != null)
			{
				getCarriedItem().reload();
			}
			if (getCarriedLiving() != null)
			{
				getCarriedLiving().reload();
			}
		}

		if (getEquipment() != null)
		{
			getEquipment().refresh();
		}
	}

	protected final String describeTile(int _x, int _y, int _z)
	{
		// The text is the name plus one phrase: open terrain of type 1, other open terrain, a tile
		// whose order position has a non-stop building, or the default phrase, followed by a full
		// stop.
		boolean aDrawDefault = true;

		String aDescription = stats2.getName();
		final Tile aTestTile = World.getTile(_x, _y, _z);

		if (aTestTile.getTerrain().isOpen())
		{
			if (aTestTile.getTerrain().getType() == 1)
			{
				aDescription = aDescription + Strings.get("Citizen.9");
				aDrawDefault = false;
			}
			else
			{
				aDescription = aDescription + Strings.get("Citizen.10");
				aDrawDefault = false;
			}
		}
		else if (aTestTile.hasOrderPos() && Building.buildingAtTile(aTestTile.getOrderPos()).isNonStop())
		{
			aDescription = aDescription + Strings.get("Citizen.11");
			aDrawDefault = false;
		}

		if (aDrawDefault)
		{
			aDescription = aDescription + Strings.get("Citizen.36");
		}

		return aDescription + ".";
	}

	public static boolean isLocationClaimed(Position pos, int excludeID)
	{
		// Check to see if another citizen is going to eat there
		for (int i = 0; i < World.getCities().size(); i++)
		{
			final Citizen aCheckCitizen = (Citizen)World.getObject((Integer)World.getCities().get(i));
			if (aCheckCitizen.getId() != excludeID && isClaimedBy(pos, aCheckCitizen))
			{
				return true;
			}
		}
		for (int i = 0; i < World.getVillages().size(); i++)
		{
			final Citizen aCheckCitizen = (Citizen)World.getObject((Integer)World.getVillages().get(i));
			if (aCheckCitizen.getId() != excludeID && isClaimedBy(pos, aCheckCitizen))
			{
				return true;
			}
		}

		return false;
	}

	private static boolean isClaimedBy(Position _position, Citizen _citizen)
	{
		// A citizen claims a spot while its eating task's start position is there and it doesn't
		// yet hold a bound item.
		if (_citizen.task != null && _citizen.task.getTaskType() == 71)
		{
			final Arc aArc = _citizen.task.getStartPos();
			if (aArc != null && aArc.toPosition().equals(_position))
			{
				final Item activeItem = _citizen.getCarriedItem();
				if (activeItem == null)
				{
					return true;
				}
				if (!ItemLibrary.getDefinition(activeItem.getTypeId()).isBound())
				{
					return true;
				}
			}
		}

		return false;
	}

	public static void buildInfoPanel(Tile aTile, MenuItem rootMenu)
	{
		final Position pos = aTile.getPosition();

		// Nothing to show without a living entity here
		if (aTile.findUnit(1) == null)
		{
			return;
		}

		// Unlike equipBest, every equipment item on this cluster is listed, not only the best
		// level.
		final Integer[] aTileIDs = (Integer[])World.getEntities().keySet().toArray(new Integer[0]);
		final ArrayList aWeapons = new ArrayList<>();
		final ArrayList aWeapVLights = new ArrayList<>();
		final ArrayList aWeapLights = new ArrayList<>();
		final ArrayList aWeapHeavies = new ArrayList<>();
		final ArrayList aWeapVHeavies = new ArrayList<>();
		int nItemSlot;
		final int nMyLayer = aTile.findClusterId();

		boolean aHasEquipables = false;
		for (int i = 0; i < aTileIDs.length; i++)
		{
			final Item building = (Item)World.getEntities().get(aTileIDs[i]);
			if (building != null && building instanceof MilitaryItem
				&& World.getTile(building.getPosition()).findClusterId() == nMyLayer)
			{
				nItemSlot = ItemLibrary.getDefinition(building.getTypeId()).getSlot();
				if (nItemSlot == 1)
				{
					aWeapons.add((MilitaryItem)building);
				}
				else if (nItemSlot == 2)
				{
					aWeapVLights.add((MilitaryItem)building);
				}
				else if (nItemSlot == 3)
				{
					aWeapLights.add((MilitaryItem)building);
				}
				else if (nItemSlot == 4)
				{
					aWeapHeavies.add((MilitaryItem)building);
				}
				else if (nItemSlot == 5)
				{
					aWeapVHeavies.add((MilitaryItem)building);
				}
				aHasEquipables = true;
			}
		}

		final ArrayList containers = Game.getSession().getGroups();
		for (int i = 0; i < containers.size(); i++)
		{
			final ArrayList aItems = ((Container)containers.get(i)).getItems();
			for (int j = 0; j < aItems.size(); j++)
			{
				final Item building = (Item)aItems.get(j);
				// As in equipBest, a container is left at its first item on another cluster.
				if (World.getTile(building.getPosition()).findClusterId() == nMyLayer)
				{
					if (building != null && building instanceof MilitaryItem)
					{
						nItemSlot = ItemLibrary.getDefinition(building.getTypeId()).getSlot();
						if (nItemSlot == 1)
						{
							aWeapons.add((MilitaryItem)building);
						}
						else if (nItemSlot == 2)
						{
							aWeapVLights.add((MilitaryItem)building);
						}
						else if (nItemSlot == 3)
						{
							aWeapLights.add((MilitaryItem)building);
						}
						else if (nItemSlot == 4)
						{
							aWeapHeavies.add((MilitaryItem)building);
						}
						else if (nItemSlot == 5)
						{
							aWeapVHeavies.add((MilitaryItem)building);
						}
						aHasEquipables = true;
					}
				}
				else
				{
					break;
				}
			}
		}

		final ArrayList citizens = aTile.getUnits();
		for (int k = 0; k < citizens.size(); k++)
		{
			final LivingEntity actor = (LivingEntity)citizens.get(k);
			final LivingEntityManagerItem aItem = DefinitionRegistry.getDefinition(actor.getTypeId());

			if (aItem.getAllegiance() == 1)
			{
				final Citizen aCitizen = (Citizen)actor;

				if (aCitizen.occupation.isSoldier())
				{
					// Only group indexes 0 to 7 show the group name.
					if (aCitizen.occupation.isSoldier() && aCitizen.occupation.getState() == 4
						&& aCitizen.occupation.getTarget() >= 0 && aCitizen.occupation.getTarget() < 8)
					{
						rootMenu.addItem(new MenuItem(0, aCitizen.stats2.getName() + Strings.get("Citizen.6") + " ("
							+ Game.getSession().getEvents().getGroup(aCitizen.occupation.getTarget()).getName()
							+ ")", null, null, null, null, pos.toArc(), Color.YELLOW));
					}
					else
					{
						rootMenu.addItem(new MenuItem(0, aCitizen.stats2.getName() + Strings.get("Citizen.6"), null,
							null, null, null, pos.toArc(), Color.YELLOW));
					}
				}
				else
				{
					rootMenu.addItem(new MenuItem(0, aCitizen.stats2.getName(), null, null, null, null, pos.toArc(),
						Color.YELLOW));
				}

				if (aCitizen.task != null)
				{
					rootMenu.addItem(new MenuItem(0, Strings.get("Citizen.7") + aCitizen.task, null, null, null));
				}
				rootMenu.addItem(new MenuItem(0, aCitizen.getStats().toString(), null, null, null));

				boolean aSomethingEquipable = false;

				// Equip menus appear only when an item on this cluster was found; a separator
				// comes first if the menu already has entries.
				if (aHasEquipables)
				{
					if (rootMenu.getEntries().size() > 0)
					{
						rootMenu.addItem(new MenuItem(0, null, null, null, null));
					}
					rootMenu.addItem(new MenuItem(2, Strings.get("Citizen.31") + aCitizen.stats2.getName(), rootMenu,
						"AUTOEQUIP", Integer.toString(aCitizen.getId()), null, null, Color.YELLOW));

					final MenuItem aGetEquipment = new MenuItem(1, Strings.get("Citizen.13")
						+ aCitizen.stats2.getName(), rootMenu, null, null);
					MenuItem aTemp = buildEquipOption(1, Strings.get("Citizen.14"), aWeapons, aGetEquipment, aCitizen);
					if (aTemp != null)
					{
						aGetEquipment.addItem(aTemp);
						aSomethingEquipable = true;
					}
					aTemp = buildEquipOption(2, Strings.get("Citizen.15"), aWeapVLights, aGetEquipment, aCitizen);
					if (aTemp != null)
					{
						aGetEquipment.addItem(aTemp);
						aSomethingEquipable = true;
					}
					aTemp = buildEquipOption(3, Strings.get("Citizen.16"), aWeapLights, aGetEquipment, aCitizen);
					if (aTemp != null)
					{
						aGetEquipment.addItem(aTemp);
						aSomethingEquipable = true;
					}
					aTemp = buildEquipOption(4, Strings.get("Citizen.17"), aWeapHeavies, aGetEquipment, aCitizen);
					if (aTemp != null)
					{
						aGetEquipment.addItem(aTemp);
						aSomethingEquipable = true;
					}
					aTemp = buildEquipOption(5, Strings.get("Citizen.18"), aWeapVHeavies, aGetEquipment, aCitizen);
					if (aTemp != null)
					{
						aGetEquipment.addItem(aTemp);
						aSomethingEquipable = true;
					}

					if (aSomethingEquipable)
					{
						aGetEquipment.addItem(new MenuItem(0, null, null, null, null));
						aGetEquipment.addItem(new MenuItem(2, Strings.get("Citizen.19"), rootMenu, "BACK", null));
						rootMenu.addItem(aGetEquipment);
					}
				}

				// Taking off worn items
				boolean aSomethingUnequipable = false;

				final MenuItem aGetUnequipment = new MenuItem(1, Strings.get("Citizen.20")
					+ aCitizen.stats2.getName(), rootMenu, null, null);

				// Each filled slot becomes a WEAROFF entry whose Arc holds the citizen id and the
				// slot number.
				if (aCitizen.getEquipment().hasSlot(1))
				{
					aGetUnequipment.addItem(new MenuItem(2, Strings.get("Citizen.21")
						+ aCitizen.getEquipment().getSlot1().getTypeName(), aGetUnequipment, "WEAROFF", null,
						null, new Arc(aCitizen.getId(), 1, -1), aCitizen.getEquipment().getSlot1().getQualityColor()));
					aSomethingUnequipable = true;
				}
				if (aCitizen.getEquipment().hasSlot(2))
				{
					aGetUnequipment.addItem(new MenuItem(2, Strings.get("Citizen.22")
						+ aCitizen.getEquipment().getSlot2().getTypeName(), aGetUnequipment, "WEAROFF", null,
						null, new Arc(aCitizen.getId(), 2, -1), aCitizen.getEquipment().getSlot2().getQualityColor()));
					aSomethingUnequipable = true;
				}
				if (aCitizen.getEquipment().hasSlot(3))
				{
					aGetUnequipment.addItem(new MenuItem(2, Strings.get("Citizen.23")
						+ aCitizen.getEquipment().getSlot3().getTypeName(), aGetUnequipment, "WEAROFF", null,
						null, new Arc(aCitizen.getId(), 3, -1), aCitizen.getEquipment().getSlot3().getQualityColor()));
					aSomethingUnequipable = true;
				}
				if (aCitizen.getEquipment().hasSlot(4))
				{
					aGetUnequipment.addItem(new MenuItem(2, Strings.get("Citizen.24")
						+ aCitizen.getEquipment().getSlot4().getTypeName(), aGetUnequipment, "WEAROFF", null,
						null, new Arc(aCitizen.getId(), 4, -1), aCitizen.getEquipment().getSlot4().getQualityColor()));
					aSomethingUnequipable = true;
				}
				if (aCitizen.getEquipment().hasSlot(5))
				{
					aGetUnequipment.addItem(new MenuItem(2, Strings.get("Citizen.25")
						+ aCitizen.getEquipment().getSlot5().getTypeName(), aGetUnequipment, "WEAROFF", null,
						null, new Arc(aCitizen.getId(), 5, -1), aCitizen.getEquipment().getSlot5().getQualityColor()));
					aSomethingUnequipable = true;
				}

				if (aSomethingUnequipable)
				{
					aGetUnequipment.addItem(new MenuItem(0, null, null, null, null));
					aGetUnequipment.addItem(new MenuItem(2, Strings.get("Citizen.19"), rootMenu, "BACK", null));
					rootMenu.addItem(aGetUnequipment);
				}

				if (aCitizen.occupation.isSoldier())
				{
					rootMenu.addItem(new MenuItem(2, Strings.get("Citizen.26"), null, "CONVERTTOCIVILIAN",
						Integer.toString(aCitizen.getId()), null, null, Color.GREEN));
					final MenuItem aOccupations = new MenuItem(1, Strings.get("Citizen.12"), rootMenu, null, null);

					final int currentOcc = aCitizen.occupation.getState();
					if (currentOcc != 1)
					{
						aOccupations.addItem(new MenuItem(2, Strings.get("Citizen.32"), null, "SOLDIERSETSTATE",
							Integer.toString(aCitizen.getId()), Integer.toString(1), new Arc(-1, -1, -1)));
					}
					else
					{
						aOccupations.addItem(new MenuItem(0, Strings.get("Citizen.32"), null, null, null, null, null,
							Color.GRAY));
					}
					if (currentOcc != 2)
					{
						aOccupations.addItem(new MenuItem(2, Strings.get("Citizen.34"), null, "SOLDIERSETSTATE",
							Integer.toString(aCitizen.getId()), Integer.toString(2), new Arc(-1, -1, -1)));
					}
					else
					{
						aOccupations.addItem(new MenuItem(0, Strings.get("Citizen.34"), null, null, null, null, null,
							Color.GRAY));
					}
					if (currentOcc != 3)
					{
						aOccupations.addItem(new MenuItem(2, Strings.get("Citizen.35"), null, "SOLDIERSETSTATE",
							Integer.toString(aCitizen.getId()), Integer.toString(3), new Arc(-1, -1, -1)));
					}
					else
					{
						aOccupations.addItem(new MenuItem(0, Strings.get("Citizen.35"), null, null, null, null, null,
							Color.GRAY));
					}

					aOccupations.addItem(new MenuItem(0, null, null, null, null));

					// Each of the 8 groups is an entry; the soldier's own group is greyed.
					for (int i = 0; i < 8; i++)
					{
						final SoldierGroupData aGroup = Game.getSession().getEvents().getGroup(i);
						if (currentOcc == 4 && aCitizen.occupation.getTarget() == aGroup.getIndex())
						{
							aOccupations.addItem(new MenuItem(0, aGroup.getName(), null, null, null, null, null, Color.GRAY));
							continue;
						}
						aOccupations.addItem(new MenuItem(2, aGroup.getName(), null, "SOLDIERSETSTATE",
							Integer.toString(aCitizen.getId()), Integer.toString(4), new Arc(aGroup.getIndex(), -1, -1)));
					}

					// The mode of the soldier's own group: guard, patrol or hunt.
					if (currentOcc == 4)
					{
						final SoldierGroupData aOwn = Game.getSession().getEvents().getGroup(aCitizen.occupation.getTarget());
						final String[] aModes = { Strings.get("Citizen.32"), Strings.get("Citizen.34"), Strings.get("Citizen.35") };
						aOccupations.addItem(new MenuItem(0, null, null, null, null));
						for (int i = 0; i < aModes.length; i++)
						{
							// The current mode is greyed; the others send GROUPSETSTATE with mode
							// 0, 1 or 2, the status codes soldierRoutine maps to guard, patrol and
							// hunt.
							aOccupations.addItem(aOwn.getStatus() == i ? new MenuItem(0, aOwn.getName() + ": " + aModes[i], null, null, null, null, null, Color.GRAY)
								: new MenuItem(2, aOwn.getName() + ": " + aModes[i], null, "GROUPSETSTATE", Integer.toString(aOwn.getIndex()), Integer.toString(i)));
						}
					}

					aOccupations.addItem(new MenuItem(0, null, null, null, null));
					aOccupations.addItem(new MenuItem(2, Strings.get("Citizen.19"), rootMenu, "BACK", null));
					rootMenu.addItem(aOccupations);
				}
				else
				{
					rootMenu.addItem(new MenuItem(2, Strings.get("Citizen.27"), null, "CONVERTTOSOLDIER",
						Integer.toString(aCitizen.getId()), null, null, Color.ORANGE));
				}

				rootMenu.addItem(new MenuItem(0, null, null, null, null));

				// Each spell of the definition becomes a CADIRECT_L entry with the action name and
				// the citizen id.
				if (aItem.getSpells().size() > 0)
				{
					for (int i = 0; i < aItem.getSpells().size(); i++)
					{
						final ActionItem aSpellInfo = GameDataManager.getAction((String)aItem.getSpells().get(i));
						rootMenu.addItem(new MenuItem(2, aSpellInfo.getLabel() + " " + aItem.getName().toLowerCase(), null,
							"CADIRECT_L", aSpellInfo.getName(), Integer.toString(aCitizen.getId())));
					}

					rootMenu.addItem(new MenuItem(0, null, null, null, null));
				}
			}
		}
	}

	/**
	 * Builds the submenu of the wearable items of one slot.
	 * 
	 * @return the submenu, or null when no item fits
	 */
	private static MenuItem buildEquipOption(int _slotID, String _optionName,
		ArrayList _items, MenuItem _rootEntry, Citizen _citizen)
	{
		final MenuItem aGetEquipment = new MenuItem(1, _optionName, _rootEntry, null, null);

		boolean aSomethingEquipable = false;
		for (int i = 0; i < _items.size(); i++)
		{
			// Items are filtered again by cluster and by slot; each becomes a WEAR entry with the
			// citizen id, item id and position.
			if (World.getTile(((MilitaryItem)_items.get(i)).getPosition()).findClusterId()
				== World.getTile(_citizen.getPosition()).findClusterId()
				&& ItemLibrary.getDefinition(((MilitaryItem)_items.get(i)).getTypeId()).getSlot() == _slotID)
			{
				aSomethingEquipable = true;
				aGetEquipment.addItem(new MenuItem(2, ((MilitaryItem)_items.get(i)).getTypeName(), _rootEntry, "WEAR",
					Integer.toString(_citizen.getId()), Integer.toString(((MilitaryItem)_items.get(i)).getId()),
					((MilitaryItem)_items.get(i)).getPosition().toArc(), ((MilitaryItem)_items.get(i)).getQualityColor()));
			}
		}

		if (aSomethingEquipable)
		{
			aGetEquipment.addItem(new MenuItem(0, null, null, null, null));
			aGetEquipment.addItem(new MenuItem(2, Strings.get("Citizen.19"), _rootEntry, "BACK", null));
			return aGetEquipment;
		}

		return null;
	}

	public final int getWorkEfficiency()
	{
		// Returns a percentage from 20 to 100 that falls while a hungry citizen starves. Example:
		// charisma -1440 gives (2880 - 1440) * 100 / 2880 = 50; -2600 gives 9, raised to 20.
		if (stats2.getIntelligence() == 0 && stats2.getCharisma() < 0)
		{
			if (stats2.getCharisma() < -2880)
			{
				return 20;
			}
			else
			{
				final int aMinutesLate = 2880 + stats2.getCharisma();
				final int aMotivation = aMinutesLate * 100 / 2880;
				if (aMotivation < 20)
				{
					return 20;
				}
				else if (aMotivation > 100)
				{
					return 100;
				}
				else
				{
					return aMotivation;
				}
			}
		}

		return 100;
	}

	/**
	 * Also makes guarding soldiers and heroes target the given living entity.
	 */
	@Override
	public final void onAttached(LivingEntity _entity, boolean _hit)
	{
		super.onAttached(_entity, _hit);

		// Each village citizen in guard state without a target turns on the entity, and so does
		// each one in a group with status 0, even with a target. Heroes take it only without a
		// target and at 80% health or more.
		for (int i = 0; i < World.getVillages().size(); i++)
		{
			final Citizen aCitizen = (Citizen)World.getObject((Integer)World.getVillages().get(i));
			if (aCitizen.occupation.getState() == 1)
			{
				if (aCitizen.getTarget().getFirst() == -1)
				{
					aCitizen.getTarget().setFirst(_entity.getId());
					aCitizen.getTarget().setSecond(DefinitionRegistry.getDefinition(_entity.getTypeId()).getAllegiance());
				}
			}
			else if (aCitizen.occupation.getState() == 4)
			{
				final SoldierGroupManager aGroups = Game.getSession().getEvents();
				if (aGroups.getGroup(aCitizen.occupation.getTarget()).getStatus() == 0)
				{
					aCitizen.getTarget().setFirst(_entity.getId());
					aCitizen.getTarget().setSecond(DefinitionRegistry.getDefinition(_entity.getTypeId()).getAllegiance());
				}
			}
		}

		for (int i = 0; i < World.getMonsters().size(); i++)
		{
			final Hero aHero = (Hero)World.getObject((Integer)World.getMonsters().get(i));
			if (aHero != null && aHero.getTarget().getFirst() == -1 && aHero.getStats().getHpPercent() >= 80)
			{
				aHero.getTarget().setFirst(_entity.getId());
				aHero.getTarget().setSecond(DefinitionRegistry.getDefinition(_entity.getTypeId()).getAllegiance());
			}
		}
	}

	public final void leaveGroup()
	{
		// Removes the first waypoint as many times as there were members, then unassigns this
		// citizen from its group index.
		for (int i = occupation.getMembers().size(); i > 0; i--)
		{
			occupation.removeMember((Position)occupation.getMembers().get(0));
		}

		final SoldierGroupManager aGroups = Game.getSession().getEvents();
		aGroups.unassign(getId(), occupation.getTarget());
	}
}
