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
		// Either menu may never have been set, so each one is disposed only when present.
		if (this.outbound != null) {
			this.outbound.dispose();
		}
		if (this.inbound != null) {
			this.inbound.dispose();
		}
		// Only the unit held by each entry is disposed; the list itself and its entries stay in
		// place.
		if (this.units != null) {
			for (int i = 0; i < this.units.size(); i++) {
				((CaravanEntry) this.units.get(i)).getUnit().getZone();
			}
		}
	}


	public final int getUnitId() {
		return this.unitId;
	}


	public final void setUnitId(int value) {
		this.unitId = value;
	}


	public final void setUnits(ArrayList value) {
		this.units = value;
	}


	public final ArrayList getUnits() {
		return this.units;
	}


	public final void setState(int value) {
		this.state = value;
		// The state is stored first, then only the idle and dead states post a notice. It is
		// skipped when the entity is no longer in the world.
		if (value == CaravanData.STATE_IDLE) {
			LivingEntity ai =
				World.getObject(this.unitId);
			if (ai != null) {
				MessageLog.addMessage(
					0,
					Strings.get("CaravanData.0"),
					Color2.NOTICE,
					ai.getPosition(),
					ai.getId());
			}
		} else if (value == CaravanData.STATE_DEAD) {
			LivingEntity ai =
				World.getObject(this.unitId);
			if (ai != null) {
				MessageLog.addMessage(
					0,
					Strings.get("CaravanData.1"),
					Color2.NOTICE,
					ai.getPosition(),
					ai.getId());
			}
		}
	}


	public final int getState() {
		return this.state;
	}


	public final boolean advance() {
		// State 0 is the default of an int field, so a new instance starts unclaimed and is
		// switched to leaving on its first advance.
		if (this.state == CaravanData.STATE_UNCLAIMED) {
			this.setState(CaravanData.STATE_LEAVING);
		}
		// A countdown of 0 never fires. When it reaches 0 here, the state becomes dead at once, so
		// the switch below already handles the dead case on this same call.
		if ((this.state != CaravanData.STATE_DEAD) && (this.cooldown > 0)) {
			this.cooldown--;
			if (this.cooldown <= 0) {
				this.setState(CaravanData.STATE_DEAD);
			}
		}
		switch (this.state) {
			case STATE_LEAVING: {
				LivingEntity ai =
					World.getObject(this.unitId);
				if (ai != null) {
					LivingEntityManagerItem mi =
						DefinitionRegistry.getDefinition(
							ai.getTypeId());
					if ((mi != null) && (mi.getIconId() != null)) {
						// Decisions are made only when the entity has no path left, so a caravan
						// that is walking is not redirected.
						if (ai.getPath().size() == 0) {
							int d =
								World.getTile(ai.getPosition()).getDistance();
							if (d != 0) {
								xaos.route.Route zone =
									xaos.route.Route.get(
										d);
								CaravanManagerItem cmi =
									Config.getCaravanItem(mi.getIconId());
								if ((zone != null)
									&& (cmi != null)
									&& (cmi.getName() != null)
									&& zone.getName().equals(cmi.getName())) {
									// The caravan has reached a zone named like its destination.
									// It goes idle, and the countdown restarts at 5760 advances.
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
									Config.getCaravanItem(mi.getIconId());
								if (cmi != null) {
									// Each zone with a matching name adds one random cell as a
									// candidate.
									for (int i = 0; i < Game.getSession().getRoutes().size(); i++) {
										xaos.route.Route r = (xaos.route.Route) Game.getSession().getRoutes().get(i);
										if (r.getName().equals(cmi.getName())) {
											if (paths == null) {
												paths = new ArrayList();
											}
											Position t2 =
												(Position) r.getPositions().get(
													Utils.randomInRange(0, r.getPositions().size() - 1));
											paths.add(t2);
										}
									}
									if (paths == null || paths.size() == 0) {
										this.setState(CaravanData.STATE_DEAD);
									} else {
										Position dest = null;
										int cid1 = World.getTile(ai.getPosition()).findClusterId();
										// Candidates are drawn in random order, and the first one
										// in the caravan's own cluster is taken.
										while (paths.size() > 0) {
											Position t3 =
												(Position) paths.remove(Utils.randomInRange(0, paths.size() - 1));
											int cid2 = World.getTile(t3).findClusterId();
											if (cid1 == cid2) {
												dest = t3;
												break;
											}
										}
										if (dest != null) {
											ai.moveTo(dest);
											// While walking to the chosen cell, the caravan stays
											// in the leaving state.
											return false;
										}
										// No matching cell shares the caravan's cluster, so the
										// caravan leaves.
										this.setState(CaravanData.STATE_DEAD);
									}

								} else {
									this.setState(CaravanData.STATE_DEAD);
								}
							}
						}
					} else {
						// An entity type with no definition or no icon id cannot be matched to a
						// destination.
						this.setState(CaravanData.STATE_DEAD);
					}
				} else {
					// The entity is gone from the world.
					this.setState(CaravanData.STATE_DEAD);
				}
				break;
			}
			case STATE_DEAD: {
				LivingEntity ai =
					World.getObject(this.unitId);
				if (ai != null) {
					// arrived at the target tile
					if (ai.getPosition().equals(this.targetTile)) {
						// Only here does advance return true: the dead caravan stands on its
						// target tile.
						return true;
					} else {
						// A new route is started only when the entity has no task, or a task of
						// type -1, and no path. This keeps a running move from being restarted on
						// every advance.
						if ((ai.getTarget() == null) || (ai.getTarget().getSecond() == -1)) {
							if (ai.getPath().size() == 0) {
								int cid1 = World.getTile(ai.getPosition())
									.findClusterId();
								int cid2 =
									World.getTile(
										this.targetTile).findClusterId();
								if (cid1 == cid2) {
									ai.moveTo(this.targetTile);
								} else {
									// pick another target in the caravan's own cluster
									Position nc =
										World.findCellOfType(cid1);
									if (nc != null) {
										this.targetTile = nc;
										ai.moveTo(this.targetTile);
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
		// Nothing is changed unless the caravan is idle, a session caravan exists and the entity
		// is still in the world. Both menus must already be set.
		if (this.state != CaravanData.STATE_IDLE) {
			return false;
		}
		if (Game
			.getSession().getSelectedCaravan()
			== null) {
			return false;
		}
		LivingEntity ai = null;
		if ((ai =
			World.getObject(
				this.unitId))
			== null) {
			return false;
		}
		this.setState(CaravanData.STATE_ARRIVING);
		this.cooldown = 5760;
		// One unload task is queued per counted unit of each inbound entry. For example, an entry
		// with a count of 3 gives 3 tasks, each with a route from the caravan's position to
		// itself.
		for (int i = 0; i < this.inbound.getEntries().size(); i++) {
			MenuItem mi = (MenuItem) this.inbound.getEntries().get(i);
			for (int j = 0; j < mi.getArc().y; j++) {
				Task task = new Task(CaravanData.TASK_CARAVAN_UNLOAD);
				task.setTargetName(mi.getTypeId());
				task.setStartPos(new Arc(this.unitId, mi.getArc().z, -1));
				task.setEndFromLocation(ai.getPosition());
				ArrayList basket = new ArrayList(1);
				basket.add(
					new Route(
						ai.getPosition(),
						ai.getPosition()));
				task.setRoutes(basket);
				Game.getSession().getTimeline().addTempTask(task);
			}
		}
		// Units are deployed repeatedly until deployUnit reports that it placed nothing.
		while (this.deployUnit()) {
		}
		// With both menus empty there is nothing left to trade, so the caravan leaves at once.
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
		// Carried units are read from the session caravan, not from this instance's own list.
		if ((caravan = Game
			.getSession().getSelectedCaravan())
			== null) {
			return false;
		}
		LivingEntity ai = null;
		if ((ai =
			World.getObject(
				this.unitId))
			== null) {
			return false;
		}

		// available credit
		int agods = Game.getSession().getGameSpeed();
		if (agods > 0) {
			MenuItem mi = null;
			int bi = -1;
			// The first outbound entry whose price fits the credit is chosen, in menu order.
			for (int i = 0; i < this.outbound.getEntries().size(); i++) {
				mi = (MenuItem) this.outbound.getEntries().get(i);
				if (mi.getArc().x <= agods) {
					bi = i;
					break;
				}
			}
			if (bi != -1) {
				int unitPos = -1;
				ArrayList units = caravan.units;
				CaravanEntry ce = null;
				for (int i = 0; i < units.size(); i++) {
					ce = (CaravanEntry) units.get(i);
					Building unit = ce.getUnit();
					// military
					if (unit instanceof MilitaryItem) {
						if (unit.getId() == mi.getArc().z) {
							unitPos = i;
							break;
						}
					} else {
						// civilian 
						if ((ce.getTypeId() * this.speed / 100) == mi.getArc().x) {
							if (ce.getUnit().getTypeId()
								.equals(mi.getTypeId())) {
								unitPos = i;
								break;
							}
						}
					}
				}
				if (unitPos != -1) {
					ItemDefinition id =
						ItemLibrary.getDefinition(
							ce.getUnit().getTypeId());

					// find a cell where the unit can be placed:
					// first inside the zone of the caravan's tile,
					// then in rings around the caravan

					Position dest = null;
					Position t1 = ai.getPosition();
					int d = World.getTile(t1).getDistance();
					boolean placed = false;

					// Cells of the caravan's own zone are tried first, in list order.
					if (d > 0) {
						xaos.route.Route zone = xaos.route.Route.get(d);
						if (zone != null) {
							for (int i = 0; i < zone.getPositions().size(); i++) {
								if (Building.canPlaceAt(
									id,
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

					// Next come square rings of radius 1 to 8 on the same level. The first loop
					// checks the top and bottom rows, the second the left and right columns. Only
					// x and y from 0 to 199 are tried.
					if (!placed) {
						loop:
							for (int i = 1; i <= 8; i++) {
							for (int j = -i; j <= i; j++) {
								Position s1 = new Position(t1.x + j, t1.y - i, t1.z);
								// check map boundaries first
								if ((s1.x >= 0) && (s1.x < 200) && (s1.y >= 0) && (s1.y < 200) && (Building.canPlaceAt(id, s1, false, true, false))) {
									dest = new Position(s1);
									break loop;
								}
								Position s2 = new Position(t1.x + j, t1.y + i, t1.z);
								if ((s2.x >= 0) && (s2.x < 200) && (s2.y >= 0) && (s2.y < 200) && (Building.canPlaceAt(id, s2, false, true, false))) {
									dest = new Position(s2);
									break loop;
								}
							}
							for (int j = -i; j <= i; j++) {
								Position s1 = new Position(t1.x - i, t1.y + j, t1.z);
								if ((s1.x >= 0) && (s1.x < 200) && (s1.y >= 0) && (s1.y < 200) && (Building.canPlaceAt(id, s1, false, true, false))) {
									dest = new Position(s1);
									break loop;
								}
								Position s2 = new Position(t1.x + i, t1.y + j, t1.z);
								if ((s2.x >= 0) && (s2.x < 200) && (s2.y >= 0) && (s2.y < 200) && (Building.canPlaceAt(id, s2, false, true, false))) {
									dest = new Position(s2);
									break loop;
								}
							}
						}
					}
					// When no cell is found, the entry stays in the menu and false is returned.
					if (dest != null) {
						// place 
						Building mu = null;
						// A civilian unit is created fresh from its definition. A military unit is
						// the carried object itself and is removed from the carried list.
						if ((!(ce.getUnit() instanceof MilitaryItem))) {
							mu = Building.createFrom(id);
						} else {
							mu = ce.getUnit();
						}
						mu.sortKey((int) dest.x, (int) dest.y, (int) dest.z);
						mu.setOpen(id.isUsable());
						mu.setLocked(false);
						World.getTile(dest).setAnimated(mu);
						if (mu instanceof MilitaryItem) {
							caravan.units.remove(unitPos);
						}
						Arc arc = mi.getArc();
						arc.y -= 1;
						if (arc.y <= 0) {
							this.outbound.getEntries().remove(bi);
						} else {
							mi.setArc(
								arc);
						}
						// pay for the deployed unit
						agods = agods - arc.x;
						this.setLoad((this.load + arc.x));
						Game.getSession().setGameSpeed(agods);
						return true;
					}
					return false;
				} else {
					// An entry that no carried unit matches is dropped, and false is returned.
					this.outbound.getEntries().remove(bi);
				}
			}
		}
		return false;
	}


	/**
	 *  An item that was ordered by a city was loaded by the entity.
	 */
	public final void registerLoadedItem(Building mu) {
		if (mu == null) {
			return;
		}
		int total = UnitTypeResolver.resolve(mu);
		MenuItem mi = null;
		int bi = -1;
		boolean military = mu instanceof MilitaryItem;
		// Military items match by id. Other items match by unscaled value and type id, so the
		// speed percentage plays no part here.
		for (int i = 0; i < this.inbound.getEntries().size(); i++) {
			mi = (MenuItem) this.inbound.getEntries().get(i);
			if (military) {
				if (mi.getArc().z == mu.getId()) {
					bi = i;
					break;
				}
			} else {
				if ((mi.getArc().x == total)
					&& mi.getTypeId()
					.equals(mu.getTypeId())) {
					bi = i;
					break;
				}
			}
		}
		// An item that matches no inbound entry changes nothing.
		if (bi != -1) {
			Arc a = mi.getArc();
			a.y -= 1;
			if (a.y <= 0) {
				this.inbound.getEntries().remove(bi);
			} else {
				((MenuItem) this.inbound.getEntries()
					.get(bi)).setArc(
					a);
			}
			// The item's value is credited, and the session caravan's load drops by the same
			// amount, stopping at 0.
			Game.getSession().setGameSpeed(
				Game.getSession().getGameSpeed() + total);
			CaravanData caravan;
			if ((caravan = Game
				.getSession().getSelectedCaravan())
				!= null) {
				caravan
					.setLoad((caravan.load - total));
			}
			// One deployment is attempted right away with the new credit.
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
		// The floor of 110 keeps scaled prices above the entry value. For example, 100 becomes at
		// least 110.
		if (speed < 110) {
			speed = 110;
		}
		this.speed = speed;
	}


	public final int getSpeed() {
		return this.speed;
	}


	public final void setLoad(int load) {
		// A refund larger than the current load leaves the load at 0.
		if (load < 0) {
			load = 0;
		}
		this.load = load;
	}


	public final int getLoad() {
		return this.load;
	}


	public final void setCooldown(int cooldown) {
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
