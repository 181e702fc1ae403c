/*
 * Tracks one caravan unit as a state machine driven by repeated advance calls, with two menus of
 * trade entries: outbound goods to place near the caravan and inbound goods to be carried onto it.
 * advance walks a leaving caravan to a zone named in its caravan config, where it turns idle, and
 * in STATE_DEAD walks it to targetTile, returning true on arrival. beginJourney, called on an idle
 * caravan, queues unload tasks and deploys outbound goods; registerLoadedItem then books each
 * loaded item. Both sides share a credit kept as the session's game speed value. Each entry's Arc
 * holds price in x, remaining count in y and a unit id in z.
 */
package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;

import xaos.caravan.CaravanEntry;
import xaos.caravan.CaravanManagerItem;
import xaos.caravan.Config;
import xaos.caravan.UnitTypeResolver;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import game.Game;
import game.World;
import xaos.hud.Layout;
import xaos.hud.MessageLog;
import xaos.ui.popup.MenuItem;
import xaos.task.Route;
import xaos.task.Task;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 *  State of a caravan unit and its trade menus.
 */
public final class CaravanData implements Serializable {

	/** entity ID */
	private int unitId;
	// list of CaravanEntry
	private ArrayList units;
	/** current state. may be one of the constants defined in CaravanData. */
	private int state;
	/** percentage applied to entry values when matching outbound items; at least 110. */
	private int speed;
	/** current load */
	private int load;
	/** current destination tile */
	private Position targetTile;
	/** countdown decremented on each advance; when it runs out the caravan heads for its target tile. */
	private int cooldown;

	/** a menu of items to deploy at the destination. */
	private MenuItem outbound;

	/** a menu of items to be loaded onto the caravan. */
	private MenuItem inbound;



	/**
	 *  Deallocate internal data structures.
	 */
	public final void dispose() {
		if (this.outbound != null) {
			this.outbound.dispose();
		}
		if (this.inbound != null) {
			this.inbound.dispose();
		}
		// Each carried unit's Building gets reload() called; the list itself stays in place.
		if (this.units != null) {
			for (int i = 0; i < this.units.size(); i++) {
				((CaravanEntry) this.units.get(i)).getUnit().reload();
			}
		}
	}


	public final int getUnitId() {
		return this.unitId;
	}


	public final void setUnitId(int value) {
		this.unitId = value;
	}


	/**
	 * The list is stored by reference, so deployUnit removing a military unit from the selected
	 * caravan's list changes the caller's list too.
	 */
	public final void setUnits(ArrayList value) {
		this.units = value;
	}


	public final ArrayList getUnits() {
		return this.units;
	}


	public final void setState(int value) {
		this.state = value;
		// Besides storing the value, a notice is posted at the unit's position for STATE_IDLE and
		// STATE_DEAD, only while the unit is still in the world; other states post nothing.
		if (value == CaravanData.STATE_IDLE) {
			LivingEntity entity =
				World.getObject(this.unitId);
			if (entity != null) {
				MessageLog.addMessage(
					0,
					Strings.get("CaravanData.0"),
					Color2.NOTICE,
					entity.getPosition(),
					entity.getId());
			}
		} else if (value == CaravanData.STATE_DEAD) {
			LivingEntity entity =
				World.getObject(this.unitId);
			if (entity != null) {
				MessageLog.addMessage(
					0,
					Strings.get("CaravanData.1"),
					Color2.NOTICE,
					entity.getPosition(),
					entity.getId());
			}
		}
	}


	public final int getState() {
		return this.state;
	}


	public final boolean advance() {
		// An unclaimed caravan becomes STATE_LEAVING and is handled as such in this same call.
		if (this.state == CaravanData.STATE_UNCLAIMED) {
			this.setState(CaravanData.STATE_LEAVING);
		}
		// Example: a cooldown of 1 drops to 0 here, the state becomes STATE_DEAD and the switch
		// below already runs that branch. A cooldown of 0 or less is never decremented and never
		// causes the change.
		if ((this.state != CaravanData.STATE_DEAD) && (this.cooldown > 0)) {
			this.cooldown--;
			if (this.cooldown <= 0) {
				this.setState(CaravanData.STATE_DEAD);
			}
		}
		switch (this.state) {
			case STATE_LEAVING: {
				LivingEntity entity =
					World.getObject(this.unitId);
				if (entity != null) {
					LivingEntityManagerItem definition =
						DefinitionRegistry.getDefinition(
							entity.getTypeId());
					if ((definition != null) && (definition.getIconId() != null)) {
						// Acts only once the unit has no path left, so a unit still walking is
						// left alone.
						if (entity.getPath().size() == 0) {
							int zoneId =
								World.getTile(entity.getPosition()).getZoneId();
							if (zoneId != 0) {
								xaos.route.Route zone =
									xaos.route.Route.get(
										zoneId);
								CaravanManagerItem cmi =
									Config.getCaravanItem(definition.getIconId());
								// Only a zone whose name equals the caravan config's name stops
								// the caravan: it turns idle for 5760 steps and Layout.showCaravan
								// gets this caravan. In any other zone nothing changes and the
								// next call checks again.
								if ((zone != null)
									&& (cmi != null)
									&& (cmi.getName() != null)
									&& zone.getName().equals(cmi.getName())) {
									this.setState(CaravanData.STATE_IDLE);
									this.cooldown = 5760;
									Layout.showCaravan(this);
								}
							} else {
								// outside any zone: head for a random cell of a zone named
								//   like the caravan's destination that lies in the same cluster.
								//   if there is none, the caravan leaves.
								ArrayList paths = null;
								CaravanManagerItem cmi =
									Config.getCaravanItem(definition.getIconId());
								if (cmi != null) {
									// One random cell is taken from each session route bearing the
									// config's name, so two such routes give two candidates.
									for (int i = 0; i < Game.getSession().getRoutes().size(); i++) {
										xaos.route.Route r = (xaos.route.Route) Game.getSession().getRoutes().get(i);
										if (r.getName().equals(cmi.getName())) {
											if (paths == null) {
												paths = new ArrayList();
											}
											Position cell =
												(Position) r.getPositions().get(
													Utils.randomInRange(0, r.getPositions().size() - 1));
											paths.add(cell);
										}
									}
									if (paths == null || paths.size() == 0) {
										this.setState(CaravanData.STATE_DEAD);
									} else {
										Position dest = null;
										int cid1 = World.getTile(entity.getPosition()).findClusterId();
										// Candidates are drawn at random without replacement until
										// one lies in the unit's own cluster.
										while (paths.size() > 0) {
											Position candidate =
												(Position) paths.remove(Utils.randomInRange(0, paths.size() - 1));
											int cid2 = World.getTile(candidate).findClusterId();
											if (cid1 == cid2) {
												dest = candidate;
												break;
											}
										}
										// Returning right after moveTo keeps the state
										// STATE_LEAVING while the unit walks; with no candidate in
										// the cluster the caravan goes to STATE_DEAD.
										if (dest != null) {
											entity.moveTo(dest);
											return false;
										}
										this.setState(CaravanData.STATE_DEAD);
									}

								} else {
									this.setState(CaravanData.STATE_DEAD);
								}
							}
						}
					} else {
						this.setState(CaravanData.STATE_DEAD);
					}
				} else {
					this.setState(CaravanData.STATE_DEAD);
				}
				break;
			}
			case STATE_DEAD: {
				LivingEntity entity =
					World.getObject(this.unitId);
				if (entity != null) {
					// arrived at the target tile
					if (entity.getPosition().equals(this.targetTile)) {
						return true;
					} else {
						// A move is issued only when the unit has no target, or its target's
						// second value is -1, and no path, so an ongoing walk is not restarted
						// each step.
						if ((entity.getTarget() == null) || (entity.getTarget().getSecond() == -1)) {
							if (entity.getPath().size() == 0) {
								int cid1 = World.getTile(entity.getPosition())
									.findClusterId();
								int cid2 =
									World.getTile(
										this.targetTile).findClusterId();
								// Same cluster: walk straight to targetTile. Otherwise targetTile
								// is replaced by World.findCellOfType for the unit's cluster; if
								// that returns null the unit stays and the check repeats next
								// step.
								if (cid1 == cid2) {
									entity.moveTo(this.targetTile);
								} else {
									// pick another target in the caravan's own cluster
									Position newTarget =
										World.findCellOfType(cid1);
									if (newTarget != null) {
										this.targetTile = newTarget;
										entity.moveTo(this.targetTile);
									}
								}
							}
						}
						return false;
					}
				}
				break;
			}
			default:
				break;
		}
		return false;
	}


	public final boolean beginJourney() {
		// Works only from STATE_IDLE with a selected caravan and the unit in the world; otherwise
		// false is returned with nothing changed. inbound and outbound must already be set.
		if (this.state != CaravanData.STATE_IDLE) {
			return false;
		}
		if (Game
			.getSession().getSelectedCaravan()
			== null) {
			return false;
		}
		LivingEntity entity = null;
		if ((entity =
			World.getObject(
				this.unitId))
			== null) {
			return false;
		}
		this.setState(CaravanData.STATE_ARRIVING);
		this.cooldown = 5760;
		for (int i = 0; i < this.inbound.getEntries().size(); i++) {
			MenuItem entry = (MenuItem) this.inbound.getEntries().get(i);
			// One unload task per remaining count, so an entry with arc.y 3 gives three tasks;
			// each starts at an Arc of this unit id and the entry's arc.z with -1 as third value,
			// and its single route begins and ends at the unit's tile.
			for (int j = 0; j < entry.getArc().y; j++) {
				Task task = new Task(CaravanData.TASK_CARAVAN_UNLOAD);
				task.setTargetName(entry.getTypeId());
				task.setStartPos(new Arc(this.unitId, entry.getArc().z, -1));
				task.setEndFromLocation(entity.getPosition());
				ArrayList basket = new ArrayList(1);
				basket.add(
					new Route(
						entity.getPosition(),
						entity.getPosition()));
				task.setRoutes(basket);
				Game.getSession().getTimeline().addTempTask(task);
			}
		}
		// Deploys until deployUnit returns false: credit too low, no free cell, or an entry
		// without a matching unit dropped.
		while (this.deployUnit()) {
		}
		// With nothing left to sell or load, the caravan goes straight to STATE_DEAD.
		if (this.outbound.getEntries().size() == 0 && this.inbound.getEntries().size() == 0) {
			this.setState(CaravanData.STATE_DEAD);
		}
		return true;
	}


	/**
	 * Deploy units on the caravan when at a destination.
	 */
	private boolean deployUnit() {
		CaravanData caravan;
		if ((caravan = Game
			.getSession().getSelectedCaravan())
			== null) {
			return false;
		}
		LivingEntity entity = null;
		if ((entity =
			World.getObject(
				this.unitId))
			== null) {
			return false;
		}

		// available credit
		int credit = Game.getSession().getGameSpeed();
		// Credit is the session's game speed value, which registerLoadedItem raises; zero or less
		// deploys nothing.
		if (credit > 0) {
			MenuItem entry = null;
			int entryIndex = -1;
			// Entries are scanned in order and the first whose price arc.x is at most the credit
			// is chosen.
			for (int i = 0; i < this.outbound.getEntries().size(); i++) {
				entry = (MenuItem) this.outbound.getEntries().get(i);
				if (entry.getArc().x <= credit) {
					entryIndex = i;
					break;
				}
			}
			if (entryIndex != -1) {
				int unitPos = -1;
				// Units come from the selected caravan's list, not from this object's own units
				// field.
				ArrayList units = caravan.units;
				CaravanEntry carried = null;
				for (int i = 0; i < units.size(); i++) {
					carried = (CaravanEntry) units.get(i);
					Building unit = carried.getUnit();
					// military
					if (unit instanceof MilitaryItem) {
						// Military units match the entry by id in arc.z.
						if (unit.getId() == entry.getArc().z) {
							unitPos = i;
							break;
						}
					} else {
						// civilian 
						if ((carried.getTypeId() * this.speed / 100) == entry.getArc().x) {
							if (carried.getUnit().getTypeId()
								.equals(entry.getTypeId())) {
								unitPos = i;
								break;
							}
						}
					}
				}
				if (unitPos != -1) {
					ItemDefinition definition =
						ItemLibrary.getDefinition(
							carried.getUnit().getTypeId());

					// find a cell where the unit can be placed:
					// first inside the zone of the caravan's tile,
					// then in rings around the caravan

					Position dest = null;
					Position origin = entity.getPosition();
					int zoneId = World.getTile(origin).getZoneId();
					boolean placed = false;

					// Cells of the caravan tile's zone are tried first, in list order; a zoneId of
					// 0 or less skips this.
					if (zoneId > 0) {
						xaos.route.Route zone = xaos.route.Route.get(zoneId);
						if (zone != null) {
							for (int i = 0; i < zone.getPositions().size(); i++) {
								if (Building.canPlaceAt(
									definition,
									(Position) zone.getPositions().get(i),
									false,
									true,
									false)) {
									placed = true;
									dest =
										new Position((Position) zone.getPositions().get(i));
									break;
								}
							}
						}
					}

					if (!placed) {
						// Rings of radius 1 to 8: for radius i, the rows y-i and y+i over x
						// offsets -i..i, then the columns x-i and x+i over y offsets -i..i; cells
						// outside 0..199 on x or y are skipped. Radius 1 makes up to 12 checks,
						// and the first placeable cell wins.
						loop:
							for (int i = 1; i <= 8; i++) {
							for (int j = -i; j <= i; j++) {
								Position cell = new Position(origin.x + j, origin.y - i, origin.z);
								// check map boundaries first
								if ((cell.x >= 0) && (cell.x < 200) && (cell.y >= 0) && (cell.y < 200) && (Building.canPlaceAt(definition, cell, false, true, false))) {
									dest = new Position(cell);
									break loop;
								}
								Position otherCell = new Position(origin.x + j, origin.y + i, origin.z);
								if ((otherCell.x >= 0) && (otherCell.x < 200) && (otherCell.y >= 0) && (otherCell.y < 200) && (Building.canPlaceAt(definition, otherCell, false, true, false))) {
									dest = new Position(otherCell);
									break loop;
								}
							}
							for (int j = -i; j <= i; j++) {
								Position cell = new Position(origin.x - i, origin.y + j, origin.z);
								if ((cell.x >= 0) && (cell.x < 200) && (cell.y >= 0) && (cell.y < 200) && (Building.canPlaceAt(definition, cell, false, true, false))) {
									dest = new Position(cell);
									break loop;
								}
								Position otherCell = new Position(origin.x + i, origin.y + j, origin.z);
								if ((otherCell.x >= 0) && (otherCell.x < 200) && (otherCell.y >= 0) && (otherCell.y < 200) && (Building.canPlaceAt(definition, otherCell, false, true, false))) {
									dest = new Position(otherCell);
									break loop;
								}
							}
						}
					}
					if (dest != null) {
						// place 
						Building deployed = null;
						// Civilian goods are built fresh from the definition; a military unit is
						// placed itself and then taken out of the caravan's list so it cannot be
						// deployed twice.
						if ((!(carried.getUnit() instanceof MilitaryItem))) {
							deployed = Building.createFrom(definition);
						} else {
							deployed = carried.getUnit();
						}
						deployed.placeAt(dest.x, dest.y, dest.z);
						deployed.setOpen(definition.isUsable());
						deployed.setLocked(false);
						World.getTile(dest).setAnimated(deployed);
						if (deployed instanceof MilitaryItem) {
							caravan.units.remove(unitPos);
						}
						Arc arc = entry.getArc();
						// arc is the entry's own object; arc.y counts remaining pieces and the
						// entry is removed when it reaches 0.
						arc.y -= 1;
						if (arc.y <= 0) {
							this.outbound.getEntries().remove(entryIndex);
						} else {
							entry.setArc(
								arc);
						}
						// pay for the deployed unit
						credit = credit - arc.x;
						this.setLoad((this.load + arc.x));
						Game.getSession().setGameSpeed(credit);
						return true;
					}
					// No free cell: the entry stays and false stops the caller's loop.
					return false;
				} else {
					// No carried unit matches this entry, so it is dropped; false is still
					// returned.
					this.outbound.getEntries().remove(entryIndex);
				}
			}
		}
		return false;
	}


	/**
	 *  An item that was ordered by a city was loaded by the entity.
	 */
	public final void registerLoadedItem(Building item) {
		if (item == null) {
			return;
		}
		// total is the item's value from UnitTypeResolver and serves both as the match key for
		// civilian entries and as the credit earned.
		int total = UnitTypeResolver.resolve(item);
		MenuItem entry = null;
		int entryIndex = -1;
		boolean military = item instanceof MilitaryItem;
		// Military items match by id in arc.z; others need arc.x equal to total and the same type
		// id. With no match nothing changes at all.
		for (int i = 0; i < this.inbound.getEntries().size(); i++) {
			entry = (MenuItem) this.inbound.getEntries().get(i);
			if (military) {
				if (entry.getArc().z == item.getId()) {
					entryIndex = i;
					break;
				}
			} else {
				if ((entry.getArc().x == total)
					&& entry.getTypeId()
					.equals(item.getTypeId())) {
					entryIndex = i;
					break;
				}
			}
		}
		if (entryIndex != -1) {
			Arc arc = entry.getArc();
			arc.y -= 1;
			if (arc.y <= 0) {
				this.inbound.getEntries().remove(entryIndex);
			} else {
				((MenuItem) this.inbound.getEntries()
					.get(entryIndex)).setArc(
					arc);
			}
			// The earned credit is added to the shared session value, and the selected caravan's
			// load drops by total, with setLoad keeping it at 0 or more.
			Game.getSession().setGameSpeed(
				Game.getSession().getGameSpeed() + total);
			CaravanData caravan;
			if ((caravan = Game
				.getSession().getSelectedCaravan())
				!= null) {
				caravan
					.setLoad((caravan.load - total));
			}
			// One deploy attempt is made with the new credit; each booked load also restarts the
			// 5760-step cooldown unless both menus are empty.
			this.deployUnit();
			if (this.outbound.getEntries().size() == 0 && this.inbound.getEntries().size() == 0) {
				this.setState(CaravanData.STATE_DEAD);
			} else {
				this.cooldown = 5760;
			}
		}
	}


	// states
	private static final int STATE_UNCLAIMED = 0;
	/**
	 * advance turns STATE_UNCLAIMED into this on its next call; the cooldown counts down in every
	 * state except STATE_DEAD.
	 */
	private static final int STATE_LEAVING = 1;
	private static final int STATE_IDLE = 2;
	private static final int STATE_ARRIVING = 3;
	private static final int STATE_DEAD = 4;

	// task types
	private static final int TASK_CARAVAN_UNLOAD = 100;


	/**
	 * Values below 110 are raised to 110.
	 */
	public final void setSpeed(int speed) {
		// Example: 90 becomes 110 and 150 stays 150; deployUnit uses this as a percentage on
		// carried type ids.
		if (speed < 110) {
			speed = 110;
		}
		this.speed = speed;
	}


	public final int getSpeed() {
		return this.speed;
	}


	public final void setLoad(int load) {
		// Negative values become 0, so registerLoadedItem may subtract more than is loaded.
		if (load < 0) {
			load = 0;
		}
		this.load = load;
	}


	public final int getLoad() {
		return this.load;
	}


	public final void setCooldown(int cooldown) {
		// advance counts a positive value down once per call; 0 or less leaves the timer off.
		this.cooldown = cooldown;
	}


	public final void setTargetTile(Position targetTile) {
		this.targetTile = targetTile;
	}


	public final void setOutbound(MenuItem outbound) {
		this.outbound = outbound;
	}


	public final MenuItem getOutbound() {
		return this.outbound;
	}


	public final void setInbound(MenuItem inbound) {
		this.inbound = inbound;
	}


	public final MenuItem getInbound() {
		return this.inbound;
	}
}
