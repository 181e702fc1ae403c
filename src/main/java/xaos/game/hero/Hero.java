/*
 * Runs one hero unit each game tick: updateNeeds lowers its counters and may switch it to eating
 * (kind 6), resting (kind 7) or picking up an item (kind 8). act then carries out the current
 * HeroState kind, or, at kind 0, starts a task from the rank that BehaviourSet shares select.
 * tickTasks counts down the skill cooldown entries and calls adjustSpeed, which fires the ready
 * skills for a trigger type. onAttached does the low-health retreat and fires the hit triggers.
 * All of these share two objects built in the constructor: the CitizenData reached through
 * resetOffset, and the HeroData reached through getHeroData, which holds the state kind, rank and
 * the per-task countdowns.
 */
package xaos.game.hero;

import java.awt.Color;
import java.util.ArrayList;

import xaos.assets.Assets;
import xaos.data.CitizenData;
import xaos.data.HeroData;
import xaos.data.IntPair;
import xaos.data.ResourceEntry;
import xaos.action.GameDataManager;
import game.Game;
import game.World;
import xaos.map.Tile;
import xaos.citizen.Citizen;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.skill.Skill;
import xaos.skill.SkillEffect;
import xaos.skill.SkillManager;
import xaos.hud.MessageLog;
import xaos.ui.popup.MenuItem;
import xaos.utils.Color2;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;
import xaos.route.Route;
import xaos.route.RouteType;
import xaos.route.Store;
import xaos.map.entity.living.hero.BehaviourSet;
import xaos.world.entity.living.hero.HeroState;

/**
 * A LivingEntity subclass that cannot be extended further. Every per-hero value outside the base
 * stats lives in the two data objects below, so any method that reads resetOffset() or
 * getHeroData() sees the same instances for the hero's whole life.
 */
public final class Hero extends LivingEntity
{
	// The hero's associated citizen details.
	
	private CitizenData stats3;
	
	// The hero's associated task details.
	
	private HeroData schedule;
	
	/**
	 * Both data objects are built from the same definition. reload runs last so the type name and
	 * inventory reflect them.
	 */
	public Hero(final String name)
	{
		super(name);
		
		setMarked(false);
		
		final LivingEntityManagerItem template = DefinitionRegistry.getDefinition(getTypeId());
		
		stats3 = new CitizenData(template);
		
		schedule = new HeroData(template);
		
		getStats().setTypeName(stats3.getName());
		
		reload();
	}
	
	@Override
	public final void reload()
	{
		// The base reload may call overridden methods before this constructor has finished, which
		// is why each use of stats3 below is guarded.
		super.reload();
		
		// stats3 can still be null here if reload runs before the constructor assigns it.
		if ((getStats() != null) && (stats3 != null))
		{
			getStats().setTypeName(stats3.getName());
		}
		
		// The carried item and carried living entity are reached through stats3's inventory, so
		// they can only be reloaded once stats3 exists.
		if (stats3 != null)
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
		
		// Equipment is refreshed whether or not stats3 exists yet.
		if (getEquipment() != null)
		{
			getEquipment().refresh();
		}
	}
	
	/**
	 * Returns the stats3 CitizenData itself. Eating, sleep, carrying and route-id values used
	 * throughout this class are all read and written through this accessor.
	 */
	public final CitizenData resetOffset()
	{
		return (stats3);
	}
	
	public final HeroData getHeroData()
	{
		return (schedule);
	}
	
	/**
	 * Null when the inventory holds nothing; kind 6 in act uses that null to tell whether food
	 * still has to be fetched.
	 */
	public final Building getCarriedItem()
	{
		return (resetOffset().getInventory().getCarriedItem());
	}
	
	public final LivingEntity getCarriedLiving()
	{
		return (resetOffset().getInventory().getCarriedEntity());
	}
	
	/**
	 * Max stamina works as a sleep counter: updateNeeds lowers it by one per tick, and
	 * seekTargetAndRest refills it to max health, so a value of 0 means rest is due.
	 */
	public final boolean isIdle()
	{
		return resetOffset().getMaxStamina() == 0;
	}
	
	// Updates this hero skill cooldowns.
	
	public final void tickTasks()
	{
		// Each entry's count is a cooldown in ticks. It is lowered by one and never taken below 0.
		// Because this runs before the adjustSpeed calls, an entry at 1 reaches 0 and can fire in
		// this same tick.
		for (int i = 0; i < getHeroData().getEntries().size(); i++)
		{
			final ResourceEntry entry = getHeroData().getEntries().get(i);
			
			if (entry.getCount() > 0)
			{
				entry.setCount(entry.getCount() - 1);
			}
		}
		
		// Trigger type 1 is tried on every tick, with no condition.
		adjustSpeed(1);
		
		// Type 3 skills fire while an enemy is within twice the range.
		
		if (findNearbyEntities(getStats().getRange() << 1, true).size() > 0)
		{
			adjustSpeed(3);
		}
		
		// Skills of type 5 fire only while wounded.
		
		if (getStats().getHealth() < getStats().getMaxHealth())
		{
			// Example: at 99 of 100 health, type 5 skills are tried on every tick until the hero
			// is fully healed.
			adjustSpeed(5);
		}
	}
	
	// Fires every ready skill with the given trigger type and restarts its
	// cooldown.
	
	public final void adjustSpeed(final int type)
	{
		// No skill fires while the state is missing, or while the hero is at kind 6, 7 or 2.
		if ((getHeroData().getState() != null) && (getHeroData().getState().getKind() != 6) && (getHeroData().getState().getKind() != 7) && (getHeroData().getState().getKind() != 2))
		{
			for (int i = 0; i < getHeroData().getEntries().size(); i++)
			{
				final ResourceEntry entry = getHeroData().getEntries().get(i);
				
				// The entry's limit field holds the skill's trigger type. An entry is ready once
				// its countdown is at or below 0.
				if ((entry.getCount() <= 0) && (entry.getLimit() == type))
				{
					// The skill is looked up by the entry's name and used without a null test, so
					// every entry name must resolve to a known skill.
					final Skill skill = SkillManager.getSkill(entry.getName());
					
					final ArrayList<SkillEffect> skillEffects = skill.getEffects();
					
					if ((skillEffects != null) && (skillEffects.size() > 0))
					{
						ArrayList<LivingEntity> effectedNpcs = null;
						
						// A self-targeted effect counts as already announced.
						
						boolean announced = false;
						
						for (int l = 0; l < skillEffects.size(); l++)
						{
							final SkillEffect effect = skillEffects.get(l);
							
							// Effects of type 0 are skipped. Types 1 to 3 choose their targets
							// below, and any other type leaves the list null, so nothing is
							// applied for it.
							if (effect.getType() != 0)
							{
								// The list is cleared here so that a target list left by an
								// earlier effect of the same skill is not reused.
								effectedNpcs = null;
								
								if (effect.getType() == 1)
								{
									// The hero itself.
									
									effectedNpcs = new ArrayList<>(1);
									
									effectedNpcs.add(this);
									
									announced = true;
								}
								else if (effect.getType() == 2)
								{
									// Type 2 searches with the flag false and type 3 with it true,
									// the same flag tickTasks uses for its enemy check. Both
									// search twice the range: a range of 4 gives a radius of 8.
									effectedNpcs = findNearbyEntities(getStats().getRange() << 1, false);
								}
								else if (effect.getType() == 3)
								{
									effectedNpcs = findNearbyEntities(getStats().getRange() << 1, true);
								}
								
								if (effectedNpcs != null)
								{
									// Announce the skill once.
									
									if (!announced)
									{
										// The message is the hero's name, a localized text, the
										// skill name and a closing bracket.
										final String str = resetOffset().getName() + Strings.get("Hero.6") + skill.getName() + "]";
										
										// The announced flag covers every effect of this one
										// firing, so a skill with several area effects posts only
										// one message.
										MessageLog.addMessage(2, str, Color2.SKILL, getPosition(), getId());
										
										announced = true;
									}
									
									for (int m = 0; m < effectedNpcs.size(); m++)
									{
										// The effect id is resolved through Assets and added to
										// each target in turn.
										effectedNpcs.get(m).addEffect(Assets.get(effect.getId()), true);
									}
								}
							}
						}
					}
					
					// Taunt effect 
					
					if (skill.isTaunt())
					{
						// Taunt acts on its own, apart from the effect list: it uses the same
						// doubled radius and enemy flag as trigger type 3.
						final ArrayList<LivingEntity> taunted = findNearbyEntities(getStats().getRange() << 1, true);
						
						if (taunted.size() > 0)
						{
							final String str = resetOffset().getName() + Strings.get("Hero.6") + skill.getName() + "]";
							
							MessageLog.addMessage(2, str, Color2.SKILL, getPosition());
							
							for (int g = 0; g < taunted.size(); g++)
							{
								final LivingEntity npc = taunted.get(g);
								
								// Each taunted entity gets the pair (hero id, 4) as its carried
								// target. act uses the same pair form with second value 1 when it
								// targets a city.
								npc.setCarriedTarget(new IntPair(getId(), 4));
							}
						}
					}
					
					// Raise dead: spawns the named creature while below its limit.
					
					if (skill.getRaiseDead() != null)
					{
						// Raise dead needs three things: a known definition, a positive maximum,
						// and fewer living entities of that type than the maximum. Example: with a
						// limit of 3 and a count of 2, one creature is placed; with a count of 3,
						// none is.
						final LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(skill.getRaiseDead());
						
						if (definition != null)
						{
							final int limit = skill.getMaxRaised();
							
							if (limit > 0)
							{
								final int count = LivingEntity.getCount(skill.getRaiseDead(), true);
								
								if (count < limit)
								{
									// The creature is placed at the hero's own coordinates, with
									// the allegiance from its definition, so at most one is added
									// per firing.
									World.placeObject(skill.getRaiseDead(), definition.getAllegiance(), true, getX(), getY(), getZ(), true);
								}
							}
						}
					}
					
					// The cooldown restarts even when no target was found or nothing was spawned.
					// The dice expression is evaluated, passed through Utils.isqrt, and the result
					// is then counted down by one on each tickTasks call.
					entry.setCount(Utils.isqrt(Utils.parseDiceExpression(skill.getCoolDown())));
				}
			}
		}
	}
	
	// Processes tick actions.
	
	public final boolean act()
	{
		// Only when tickCooldown reports true is the rank chosen again and the timer rearmed.
		// Otherwise the current task just goes on.
		if (getHeroData().tickCooldown())
		{
			// Moves on to the next rank the table allows, or to 0 when none
			// does.
			
			int rank = getHeroData().getRank();
			
			BehaviourSet table = getHeroData().getTable();
			
			int next = 0;
			
			// From rank 0 go to 1 if the idle share is positive, else to 2 if the explore share is.
			// From 1 go to 2 when the explore share is positive, else stay at 1. From 2 go back to 1
			// when the idle share is positive. Anything else ends at 0, so with both 0 the rank is 0.
			if ((rank == 0) && (table.getIdlePct() > 0))
			{
				next = 1;
			}
			else if (((rank == 0) || (rank == 1)) && (table.getExplorePct() > 0))
			{
				// Example: at rank 0 with an idle share of 0 and an explore share of 40, the first
				// test fails and this one gives rank 2.
				next = 2;
			}
			else if ((rank >= 0) && (rank <= 2) && (table.getIdlePct() > 0))
			{
				next = 1;
			}
			
			getHeroData().setRank(next);
			
			// The cooldown is a percentage of 2880 ticks.
			
			table = getHeroData().getTable();
			
			// Rank 0 keeps a percent of 0, so its cooldown is 0.
			int percent = 0;
			
			switch (getHeroData().getRank())
			{
				case 1 -> percent = table.getIdlePct();
				
				case 2 -> percent = table.getExplorePct();
			}
			
			// The multiplication comes before the division, so integer division loses less.
			// Example: an idle share of 25 gives 25*2880/100 = 720 ticks; a share of 37 gives
			// 106560/100 = 1065.
			getHeroData().setCooldown(percent * 2880 / 100);
			
			// Drop the current task when it may be interrupted.
			
			if (canInterrupt(true, true))
			{
				// With both flags true, kinds 1, 2, 3, 6 and 7 are kept. Any other kind drops to
				// 0, and the test just below then starts a new task from the new rank in this same
				// tick.
				getHeroData().getState().setKind(0);
			}
		}
		
		// Kind 0 goes to the else branch at the end, which picks a task from the rank.
		if (getHeroData().getState().getKind() != 0)
		{
			if (getHeroData().getState().getKind() == 2)
			{
				// This is the only path in act that returns true: the hero is already standing on
				// the stored handler position. Otherwise seekTarget checks again whether that
				// position is reachable.
				if (getHeroData().getHandler().equals(getPosition()))
				{
					return (true);
				}
				
				seekTarget();
			}
			else if (getHeroData().getState().getKind() == 1)
			{
				// Kind 1 looks for a city whose tile shares the hero's cluster, and then for a
				// village. The first match becomes the target, with second value 1.
				final int group = World.getTile(getPosition()).findClusterId();
				
				boolean ready = false;
				
				for (int i = 0; i < World.getCities().size(); i++)
				{
					// The city and village lists hold boxed ids. Each id is resolved through
					// World.getObject and cast to Citizen; a null result is skipped.
					final Citizen city = (Citizen) World.getObject((Integer) World.getCities().get(i));
					
					if ((city != null) && (World.getTile(city.getPosition()).findClusterId() == group))
					{
						getTarget().setFirst(city.getId());
						getTarget().setSecond(1);
						
						ready = true;
						
						break;
					}
				}
				
				if (!ready)
				{
					for (int i = 0; i < World.getVillages().size(); i++)
					{
						final Citizen village = (Citizen) World.getObject((Integer) World.getVillages().get(i));
						
						if ((village != null) && (World.getTile(village.getPosition()).findClusterId() == group))
						{
							getTarget().setFirst(village.getId());
							getTarget().setSecond(1);
							ready = true;
							break;
						}
					}
				}
				
				if (!ready)
				{
					// When neither list has a place in reach, the hero moves on to kind 3 and
					// starts breaking through nearby structures.
					getHeroData().setState(new HeroState(3));
				}
				
				// Kind 1 always returns false. Its state is replaced only when no target was
				// found.
				return (false);
			}
			else if (getHeroData().getState().getKind() == 3)
			{
				// Kind 3 picks one neighbouring tile that passes isOpenTile. It tries the level
				// below first, if digging down is allowed, then the eight tiles on this level, and
				// last the level above. Coordinates stay within 0 to 199.
				short x = getX(), y = getY(), z = getZ();
				
				Position cell = null;
				
				boolean angleFlags[], flagged = false;
				
				if ((z > 0) && isOpenTile(x, y, z - 1) && xaos.map.terrain.Tile.canDigDown(x, y, z)) // Go down one z coordinate.
				{
					cell = new Position(x, y, z - 1);
				}
				else
				{
					// Each index 0 to 7 marks one neighbour offset, in the same order as the
					// switch below.
					angleFlags = new boolean[8];
					
					if (x > 0)
					{
						if ((y > 0) && isOpenTile(x - 1, y - 1, z))
						{
							angleFlags[0] = true;
							flagged = true;
						}
						
						if (isOpenTile(x - 1, y, z))
						{
							angleFlags[1] = true;
							flagged = true;
						}
						
						if ((y < 199) && isOpenTile(x - 1, y + 1, z))
						{
							angleFlags[2] = true;
							flagged = true;
						}
					}
					
					if ((y > 0) && isOpenTile(x, y - 1, z))
					{
						angleFlags[3] = true;
						flagged = true;
					}
					
					if ((y < 199) && isOpenTile(x, y + 1, z))
					{
						angleFlags[4] = true;
						flagged = true;
					}
					
					if (x < 199)
					{
						if ((y > 0) && isOpenTile(x + 1, y - 1, z))
						{
							angleFlags[5] = true;
							flagged = true;
						}
						
						if (isOpenTile(x + 1, y, z))
						{
							angleFlags[6] = true;
							flagged = true;
						}
						
						if ((y < 199) && isOpenTile(x + 1, y + 1, z))
						{
							angleFlags[7] = true;
							flagged = true;
						}
					}
					
					// flagged is set only when at least one entry is true, so the loop below is
					// sure to end.
					if (flagged)
					{
						int angle;
						
						do
						{
							// Random picks are repeated until an open neighbour is hit, which
							// gives every open neighbour the same chance.
							angle = Utils.randomInRange(0, 7);
						}
						while (!angleFlags[angle]);
						
						switch (angle)
						{
							case 0 -> cell = new Position(x - 1, y - 1, z);
							
							case 1 -> cell = new Position(x - 1, y, z);
							
							case 2 -> cell = new Position(x - 1, y + 1, z);
							
							case 3 -> cell = new Position(x, y - 1, z);
							
							case 4 -> cell = new Position(x, y + 1, z);
							
							case 5 -> cell = new Position(x + 1, y - 1, z);
							
							case 6 -> cell = new Position(x + 1, y, z);
							
							case 7 -> cell = new Position(x + 1, y + 1, z);
						}
					}
					else if ((z < (World.levelCount - 1)) && isOpenTile(x, y, z + 1) && xaos.map.terrain.Tile.canDigUp(x, y, z))
					{
						cell = new Position(x, y, z + 1); // Go up one z coordinate.
					}
				}
				
				final Position target = cell;
				
				// Attack the structure standing on the chosen tile.
				
				if (target != null)
				{
					// If a structure stands on the chosen tile, the path is reset to that single
					// tile and rebuilt, and the structure takes damage equal to the hero's armor
					// value. An empty tile does nothing this tick.
					final Tile tile = World.getTile(target);
					
					final Building structure = tile.getStructure();
					
					if (structure != null)
					{
						getPath().clear();
						
						getPath().add(target);
						
						rebuildPath();
						
						structure.takeDamage(this, getStats().getArmor());
					}
				}
				else
				{
					// With no neighbour found in any direction, the hero waits 100 before trying
					// again.
					waitFor(100, 4);
				}
			}
			else if (getHeroData().getState().getKind() == 4)
			{
				// Kind 4 uses attack power as a countdown and defense as a sub-mode. Entry from
				// kind 0 sets both to 0, so the first tick here selects mode 2 and starts a
				// 480-tick timer. When the timer runs out, mode 2 starts again.
				if (getHeroData().getAttackPower() == 0)
				{
					getHeroData().setDefense(2);
					
					getHeroData().setAttackPower(480);
				}
				else
				{
					// Lowered by one on each later tick and held at 0, so it comes back to the
					// restart branch above.
					getHeroData().setAttackPower(getHeroData().getAttackPower() - 1);
					
					if (getHeroData().getAttackPower() < 0)
					{
						getHeroData().setAttackPower(0);
					}
					
					// Modes 0 and 1 only wait. Mode 2 heads for a rest route, or stays on one.
					switch (getHeroData().getDefense())
					{
						case 0:
						case 1:
						{
							waitFor(getStats().getMorale(), 4);
							break;
						}
						
						case 2:
						{
							int routeId;
							
							final Tile tile = World.getTile(getPosition());
							
							boolean handled = false;
							
							// When the hero already stands in a REST route zone it stays there,
							// and waits on about 1 tick in 20.
							if (tile.hasZone())
							{
								routeId = tile.getZoneId();
								
								final Route route = Route.get(routeId);
								
								if (route != null)
								{
									if (Store.find(route.getName()).getCategory() == RouteType.REST)
									{
										handled = true;
										
										if (Utils.randomInRange(1, 20) == 1)
										{
											waitFor(getStats().getMorale(), 4);
										}
									}
								}
							}
							
							if (!handled)
							{
								// Otherwise every REST route is checked for its end point in the
								// hero's cluster, or any place on it when there is none, and the
								// nearest point by Utils.distance is kept.
								ArrayList<Route> routes = Game.getSession().getRoutes();
								
								// Nearest point of a matching route.
								
								Position best = null;
								
								// This starting value never decides the outcome: the first point
								// found replaces it directly.
								int nearest = 20480000;
								
								for (int i = 0; i < routes.size(); i++)
								{
									final Route route = routes.get(i);
									
									if (Store.find(route.getName()).getCategory() == RouteType.REST)
									{
										Position point = Route.endPoint(route, tile.findClusterId());
										
										if (point == null)
										{
											point = Route.getAnyPlace(route, tile.findClusterId());
										}
										
										if (point != null)
										{
											if (best == null)
											{
												best = new Position(point);
												
												nearest = Utils.distance(getPosition(), point);
											}
											else
											{
												final int pathDistance = Utils.distance(getPosition(), point);
												
												if (pathDistance < nearest)
												{
													best = new Position(point);
													
													nearest = pathDistance;
												}
											}
										}
									}
								}
								
								if (best != null)
								{
									moveTo(best);
								}
								else
								{
									// With no rest route in reach, the mode drops to 0, so the
									// hero only waits until the 480-tick timer starts mode 2
									// again.
									getHeroData().setDefense(0);
								}
							}
							
							break;
						}
					}
				}
			}
			else if (getHeroData().getState().getKind() == 5)
			{
				// Kind 5 uses magic as a 120-tick countdown. At 0 a destination is chosen and the
				// countdown rearmed; the ticks after that wait. The countdown is rearmed even when
				// no destination is found.
				if (getHeroData().getMagic() == 0)
				{
					getHeroData().setMagic(120);
					
					int level;
					
					Tile tile;
					
					final Position cell = Game.getSession().findReachableCell(World.getTile(getPosition()).findClusterId());
					
					if (cell != null) // Found reachable cell on same cluster?
					{
						moveTo(cell);
					}
					else // Otherwise try random cells of the same cluster.
					{
						// The top level tried is the session limit minus one, capped at the
						// highest world level. Example: a limit of 10 in an 8-level world gives 9,
						// which is capped to 7.
						level = Game.getSession().getLevelLimit() - 1;
						
						if (level >= World.levelCount)
						{
							level = World.levelCount - 1;
						}
						
						boolean flagged = false;
						
						// Up to 256 rounds, each trying one random cell on every level from the
						// top down to level 1. With a top level of 7 that is at most 1792 cells,
						// and only marked tiles in the hero's cluster are taken.
						for (int i = 256; !flagged && (i > 0); i--)
						{
							for (int j = level; j > 0; j--)
							{
								final Position spot = new Position(Utils.randomInRange(0, 199), Utils.randomInRange(0, 199), j);
								
								tile = World.getTile(spot);
								
								if (tile.isMarked() && (tile.findClusterId() == World.getTile(getPosition()).findClusterId()))
								{
									moveTo(spot);
									
									flagged = true;
									
									break; // Stop once a cell is found.
								}
							}
						}
						
						if (!flagged) // Then try level 0.
						{
							for (int i = 0; i < 256; i++)
							{
								final Position spot = new Position(Utils.randomInRange(0, 199), Utils.randomInRange(0, 199), 0);
								
								tile = World.getTile(spot);
								
								if (tile.isMarked() && (tile.findClusterId() == World.getTile(getPosition()).findClusterId()))
								{
									moveTo(spot);
									
									break; // Stop once a cell is found.
								}
							}
						}
					}
				}
				else
				{
					// Magic is still 120 only on the first tick after a destination was picked.
					// Then the hero's position is taken out of the spawn queue and its tile is
					// unblocked.
					if (getHeroData().getMagic() == 120)
					{
						Game.getSession().getSpawnQueue().remove(getPosition());
						
						World.getTile(getPosition()).setBlocked(false);
					}
					
					getHeroData().setMagic(getHeroData().getMagic() - 1);
					
					if (getHeroData().getMagic() < 0)
					{
						getHeroData().setMagic(0);
					}
					
					waitFor(getStats().getMorale(), 4);
				}
			}
			else if (getHeroData().getState().getKind() == 8)
			{
				// Pick up the item on this tile.
				
				final Tile tile = World.getTile(getPosition());
				
				// Kind 8 swaps equipment. When the hero stands on a wearable item it meets the
				// rank for, and the item's reward list allows it, the item is equipped and
				// whatever filled that slot is left on the tile. Both success and the lack of any
				// item end the task at kind 0.
				boolean handled = false;
				
				if (tile.isStructure())
				{
					final Building structure = tile.getStructure();
					
					if (structure != null)
					{
						final ItemDefinition definition = ItemLibrary.getDefinition(structure.getTypeId());
						
						if (definition.hasEquipSlot() && MilitaryItem.meetsRankRequirement(this, (MilitaryItem) structure))
						{
							// Every listed item must be among the hero's
							// definition items.
							
							boolean allowed = true;
							
							// A missing or empty reward list always allows the pickup. Otherwise
							// each entry must be in the hero definition's items. Example: rewards
							// [a, b] with items [a] are refused.
							if (definition.getRewards() != null)
							{
								if (definition.getRewards().size() > 0)
								{
									final LivingEntityManagerItem template = DefinitionRegistry.getDefinition(getTypeId());
									
									if ((template.getItems() == null) || (template.getItems().size() <= 0))
									{
										allowed = false;
									}
									else
									{
										for (int i = 0; i < definition.getRewards().size(); i++)
										{
											if (!template.getItems().contains(definition.getRewards().get(i)))
											{
												allowed = false;
												
												break;
											}
										}
									}
								}
							}
							
							if (allowed)
							{
								handled = true;
								
								// The old item is taken out of the slot before the new one is
								// equipped; it may be null when the slot was empty.
								final Building target = unequip(definition.getSlot(), 4);
								
								// Unregister the structure from the game session.
								
								structure.unregister();
								
								// Carry the picked item.
								
								equip((MilitaryItem) structure);
								
								if (target != null)
								{
									// The displaced item is put on the hero's tile. Its open and
									// locked flags come from its own definition.
									target.placeAt(getX(), getY(), getZ());
									
									final ItemDefinition definition2 = ItemLibrary.getDefinition(target.getTypeId());
									
									target.setOpen(definition2.isUsable());
									
									target.setLocked(definition2.isUnique());
								}
								
								// The tile is given the displaced item, which is null when nothing
								// was unequipped.
								tile.setAnimated(target);
							}
						}
					}
				}
				
				if (!handled)
				{
					// Otherwise walk to the nearest item.
					
					final MilitaryItem item = findNearestItem(findNearbyPosition(4, 1));
					
					if (item != null)
					{
						// The task stays at kind 8 while walking, so the pickup is tried again on
						// later ticks.
						moveTo(item.getPosition());
					}
					else
					{
						getHeroData().getState().setKind(0);
					}
				}
				else
				{
					getHeroData().getState().setKind(0);
				}
			}
			else if (getHeroData().getState().getKind() == 6)
			{
				// Hero looks for food and eats it.
				
				if (getCarriedItem() == null)
				{
					// Keep checking for free food spot.
					
					final Position target = Building.findBestTarget(getPosition(), getId());
					
					if (target == null)
					{
						getHeroData().getState().setKind(0);
					}
					else
					{
						// Standing on the food.
						
						if (target.equals(getPosition()))
						{
							final Tile tile = World.getTile(getPosition());
							
							if ((tile.getPlaced() != null) && (tile.getPlaced() instanceof Building))
							{
								final ItemDefinition definition = ItemLibrary.getDefinition(tile.getPlaced().getTypeId());
								
								// For a magic placed object, the food is the top item of its
								// container. If the container is empty, nothing is taken and the
								// next tick tries again.
								if (definition.isMagic())
								{
									final Container container = Game.getSession().getContainer(tile.getPlaced().getId());
									
									if (container != null)
									{
										final Building structure = container.removeTopItem();
										
										if (structure != null)
										{
											// Structure attached to the
											// container.
											
											resetOffset().getInventory().setBuilding(structure);
											
											// Charisma is used here as the eating-time counter, so
											// it is reset whenever new food is taken.
											resetOffset().setCharisma(0);
										}
									}
								}
								else
								{
									// Anything else that is placed is taken whole and unregistered
									// from the tile.
									resetOffset().getInventory().setBuilding((Building) tile.getPlaced());
									
									tile.getPlaced().unregister();
									
									resetOffset().setCharisma(0);
								}
							}
						}
						else
						{
							moveTo(target);
						}
					}
				}
				else
				{
					// Hero is eating something.
					
					final ItemDefinition definition = ItemLibrary.getDefinition(getCarriedItem().getTypeId());
					
					// Only items whose definition is bound are eaten; anything else is removed
					// from the inventory at the end.
					if (definition.isBound())
					{
						boolean handled = false;
						
						final String requiredTravel = DefinitionRegistry.getDefinition(getTypeId()).getFoodRoute();
						
						final ArrayList<Route> routes = Game.getSession().getRoutes();
						
						final Tile tile = World.getTile(getPosition());
						
						// The hero must first stand on an active route of the
						// required kind.
						
						if ((requiredTravel != null) && (requiredTravel.length() > 0))
						{
							if (tile.hasZone())
							{
								for (int i = 0; i < routes.size(); i++)
								{
									final Route starting = routes.get(i);
									
									if ((starting.getId() == tile.getZoneId()) && starting.isActive() && starting.getName().equalsIgnoreCase(requiredTravel))
									{
										handled = true; // Already on a matching route.
										
										break;
									}
								}
							}
							
							// When the definition names a food route and the hero is not on an
							// active route of that name, it walks to the nearest end point, or
							// else to the nearest place on such a route. If no point is found, it
							// eats where it stands.
							if (!handled)
							{
								Position path = null;
								
								int nearest = 20480000;
								
								for (int i = 0; i < routes.size(); i++)
								{
									final Route route = routes.get(i);
									
									if (!route.isActive() || !route.getName().equalsIgnoreCase(requiredTravel))
									{
										continue;
									}
									
									final Position point = Route.endPoint(route, tile.findClusterId());
									
									if (point != null)
									{
										// Keep the closest point.
										
										if (path == null)
										{
											path = new Position(point);
											
											nearest = Utils.distance(getPosition(), point);
										}
										else
										{
											final int pathDistance = Utils.distance(getPosition(), point);
											
											if (pathDistance < nearest)
											{
												path = new Position(point);
												
												nearest = pathDistance;
											}
										}
									}
								}
								
								if (path == null)
								{
									for (int i = 0; i < routes.size(); i++)
									{
										final Route route = routes.get(i);
										
										if (!route.isActive() || !route.getName().equalsIgnoreCase(requiredTravel))
										{
											continue;
										}
										
										final Position point = Route.getAnyPlace(route, tile.findClusterId());
										
										if (point != null)
										{
											// Keep the closest point.
											
											if (path == null)
											{
												path = new Position(point);
												
												nearest = Utils.distance(getPosition(), point);
											}
											else
											{
												final int pathDistance = Utils.distance(getPosition(), point);
												
												if (pathDistance < nearest)
												{
													path = new Position(point);
													
													nearest = pathDistance;
												}
											}
										}
									}
								}
								
								// Walk to the route first.
								
								if (path != null)
								{
									moveTo(path);
									
									return (false);
								}
							}
						}
						
						// Counts eating ticks. The sound plays every 24th tick: an eat time of 120
						// gives sounds at 24, 48, 72, 96 and 120.
						resetOffset().setCharisma(resetOffset().getCharisma() + 1);
						
						if ((resetOffset().getCharisma() % 24) == 0) // Eat sound.
						{
							GameDataManager.playIfActive("fxeat", getZ());
						}
						
						// Determine how long to eat item before consuming it.
						
						final ItemDefinition eaten = ItemLibrary.getDefinition(getCarriedItem().getTypeId());
						
						// An eat time of 0 or less becomes 120 ticks.
						int eatTime = eaten.getEatTime();
						
						if (eatTime <= 0)
						{
							eatTime = 120;
						}
						
						if (resetOffset().getCharisma() >= eatTime)
						{
							resetOffset().setCharisma(0);
							
							getHeroData().getState().setKind(0);
							
							int condition = eaten.getHealthBonus();
							
							if (condition <= 0)
							{
								condition = 100;
							}
							
							// Intelligence acts as the fullness counter that updateNeeds lowers by
							// one per tick. It is set to the bonus percentage of strength:
							// strength 2000 with a bonus of 50 gives 1000, and a bonus of 0 counts
							// as 100 and gives 2000.
							resetOffset().setIntelligence(resetOffset().getStrength() * condition / 100);
							
							// Item eaten; apply its effects.
							
							resetOffset().getInventory().setBuilding(null); // Finished eating.
							
							// The item's effects are applied only after eating is finished, one
							// Assets entry each.
							if (eaten.getEffects() != null)
							{
								for (int i = 0; i < eaten.getEffects().size(); i++)
								{
									addEffect(Assets.get((String) eaten.getEffects().get(i)), true);
								}
							}
						}
					}
					else
					{
						resetOffset().getInventory().setBuilding(null); // Not food: drop it.
						
						// The refusal message names the hero and the item's definition name.
						MessageLog.addMessage(2, resetOffset().getName() + Strings.get("Hero.3") + definition.getName(), Color2.REFUSED, getPosition(), getId());
					}
				}
			}
			else if (getHeroData().getState().getKind() == 7)
			{
				seekTargetAndRest();
			}
		}
		else
		{
			boolean ready = false;
			
			switch (getHeroData().getRank())
			{
				// Attack power and defense are set to 0 so that the first kind-4 tick starts the
				// 480-tick rest timer.
				case 1 ->
				{
					ready = true;
					
					getHeroData().getState().setKind(4);
					
					getHeroData().setAttackPower(0);
					
					getHeroData().setDefense(0);
				}
				
				case 2 ->
				{
					ready = true;
					
					// Magic is set to 0 so that the first kind-5 tick picks a destination at once.
					getHeroData().getState().setKind(5);
					
					getHeroData().setMagic(0);
				}
			}
			
			if (!ready)
			{
				// Rank 0, or any rank without a task, just waits.
				waitFor(getStats().getMorale(), 4);
			}
		}
		
		return (false);
	}
	
	/**
	 * Rest for kind 7. A bed tile lets the hero rest in place. Otherwise a living hero first walks
	 * to its assigned route, whose id is stored in resetOffset().getHealth(). The rest itself is a
	 * 720-tick count, after which sleep is refilled and the task ends.
	 */
	private void seekTargetAndRest()
	{
		boolean handled = false;
		
		Tile tile = World.getTile(getPosition());
		
		if (tile.isStructure())
		{
			final ItemDefinition definition = ItemLibrary.getDefinition(tile.getPlaced().getTypeId());
			
			// A bed under the hero skips the route walk entirely.
			if ((definition != null) && definition.isBed())
			{
				handled = true;
			}
		}
		
		if (!handled)
		{
			if (resetOffset().isAlive())
			{
				Route route = null;
				
				for (int i = 0; i < Game.getSession().getRoutes().size(); i++)
				{
					final Route candidate = (Route) Game.getSession().getRoutes().get(i);
					
					// The route is matched by id against the stored value.
					if (candidate.getId() == resetOffset().getHealth())
					{
						route = candidate;
						
						break;
					}
				}
				
				if (route != null)
				{
					// Not yet on this route?
					
					if (!tile.hasZone() || !route.isActive() || (tile.getZoneId() != route.getId()))
					{
						// The route's start point in the hero's cluster is preferred, then any
						// place on it. If neither exists, the hero rests where it stands.
						Position point = Route.startPoint(route, tile.findClusterId());
						
						if (point == null)
						{
							point = Route.getAnyPlace(route, tile.findClusterId());
						}
						
						if (point != null)
						{
							moveTo(point);
							
							return;
						}
					}
				}
				else
				{
					GameDataManager.log(2, Strings.get("Citizen.28"), getClass().toString());
					
					// An id with no matching route is cleared to 0, so the lookup is not repeated
					// every tick.
					resetOffset().setHealth(0); // Dud route assignment.
				}
			}
		}
		
		resetOffset().setStamina(resetOffset().getStamina() + 1);
		
		// After 720 ticks, max stamina is refilled to max health. Example: a max health of 3000
		// keeps the hero awake for 3000 ticks before updateNeeds sends it to rest again.
		if (resetOffset().getStamina() >= 720)
		{
			resetOffset().setStamina(0);
			
			resetOffset().setMaxStamina(resetOffset().getMaxHealth());
			
			getHeroData().getState().setKind(0);
		}
	}
	
	// Whether the current task may be replaced.
	
	public final boolean canInterrupt(final boolean ignoreAttack, final boolean ignoreWander)
	{
		// Kinds 1, 2 and 3 can never be interrupted. Kinds 6 and 7 can be interrupted only when
		// their matching flag is false, and every other kind always can. act passes true for both
		// flags; updateNeeds passes false for both and excludes 6, 7 and 8 itself.
		final int kind = getHeroData().getState().getKind();
		
		if (ignoreAttack && (kind == 6))
		{
			return (false);
		}
		
		if (ignoreWander && (kind == 7))
		{
			return (false);
		}
		
		if ((kind != 2) && (kind != 1) && (kind != 3))
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * A tile counts as open for kind 3 only when it is marked, has cluster id -1 and holds a
	 * structure, which is what kind 3 then damages.
	 */
	private static boolean isOpenTile(final int x, final int y, final int z)
	{
		final Tile tile = World.getTile(x, y, z);
		
		return (tile.isMarked() && (tile.findClusterId() == -1) && tile.isStructure());
	}
	
	/**
	 * Kind 2 walks to the stored handler position. When that position is no longer in the hero's
	 * cluster, a new cell is taken from World.findCellOfType and stored. If none exists, the hero
	 * drops to kind 1 and a warning is posted.
	 */
	public final void seekTarget()
	{
		// Cluster of the tile the hero stands on.
		
		final int currentGroup = World.getTile(getPosition()).findClusterId();
		
		// The stored target is reachable: walk to it.
		
		if (World.getTile(getHeroData().getHandler()).findClusterId() == currentGroup)
		{
			getHeroData().getState().setKind(2);
			
			moveTo(getHeroData().getHandler());
			
			return;
		}
		
		final Position location = World.findCellOfType(currentGroup);
		
		if (location != null) // Found free block to move to?
		{
			getHeroData().setHandler(location);
			
			getHeroData().getState().setKind(2);
			
			moveTo(new Position(location));
		}
		else
		{
			getHeroData().setState(new HeroState(1));
			
			final String line = resetOffset().getName() + Strings.get("Hero.2");
			
			MessageLog.addMessage(2, line, Color2.WARNING, getPosition(), getId());
		}
	}
	
	// Adds the heroes on a tile to the info menu.
	
	public static void addHeroInfo(final Tile tile, final MenuItem menu)
	{
		tile.getPosition();
		
		// Only tiles holding a unit of allegiance 4 are listed, and each such unit is cast to
		// Hero, so every allegiance-4 unit must be a Hero.
		if (tile.findUnit(4) != null)
		{
			final ArrayList<LivingEntity> units = tile.getUnits();
			
			for (int i = 0; i < units.size(); i++)
			{
				final LivingEntity unit = units.get(i);
				
				final LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(unit.getTypeId());
				
				if (definition.getAllegiance() == 4)
				{
					final Hero hero = (Hero) unit;
					
					menu.addItem(new MenuItem(0, hero.resetOffset().getName(), null, null, null, null, null, Color.YELLOW));
					
					// The second line shows the tier, then the experience and display level in
					// brackets, with a percent sign.
					menu.addItem(new MenuItem(0, Strings.get("Hero.4") + hero.getHeroData().getTier() + " (" + hero.getHeroData().getExperience() + Strings.get("Hero.5") + hero.getHeroData().getDisplayLevel() + "%)", null, null, null));
					
					// Statistics.
					
					menu.addItem(new MenuItem(0, hero.getStats().toString(), null, null, null));
					
					// Equipment is listed in slot order 1, 2, 3, 5, 4, in grey, and empty slots
					// are skipped.
					final MilitaryItem helmet = hero.getEquipment().getSlot1();
					
					if (helmet != null)
					{
						menu.addItem(new MenuItem(0, helmet.getTypeName(), null, null, null, null, null, Color.GRAY));
					}
					
					final MilitaryItem chestplate = hero.getEquipment().getSlot2();
					
					if (chestplate != null)
					{
						menu.addItem(new MenuItem(0, chestplate.getTypeName(), null, null, null, null, null, Color.GRAY));
					}
					
					final MilitaryItem leggings = hero.getEquipment().getSlot3();
					
					if (leggings != null)
					{
						menu.addItem(new MenuItem(0, leggings.getTypeName(), null, null, null, null, null, Color.GRAY));
					}
					
					final MilitaryItem weapon = hero.getEquipment().getSlot5();
					
					if (weapon != null)
					{
						menu.addItem(new MenuItem(0, weapon.getTypeName(), null, null, null, null, null, Color.GRAY));
					}
					
					final MilitaryItem boots = hero.getEquipment().getSlot4();
					
					if (boots != null)
					{
						menu.addItem(new MenuItem(0, boots.getTypeName(), null, null, null, null, null, Color.GRAY));
					}
				}
			}
		}
	}
	
	@Override
	public final void onAttached(final LivingEntity sender, final boolean hit)
	{
		// Tactical retreat if below third of health.
		
		if (hit)
		{
			// routeTriggered means a retreat move was started. activeRoute means the base hit
			// handling should run: either the hero is already on its own or a healing route, or
			// its health is not low.
			boolean routeTriggered = false;
			
			boolean activeRoute = false;
			
			// With integer division, a max health of 100 gives 33, so the retreat starts at 32 or
			// less.
			if (getStats().getMaxHealth() / 3 > getStats().getHealth())
			{
				final Tile tile = World.getTile(getPosition());
				
				final int group = tile.findClusterId();
				
				Route route;
				
				// A positive stored route id is tried first. Its start, then end, then any point
				// in the hero's cluster is used. A missing route clears the id.
				if (resetOffset().getHealth() > 0)
				{
					if (tile.getZoneId() != resetOffset().getHealth())
					{
						route = Route.get(resetOffset().getHealth());
						
						if (route != null)
						{
							Position candidate = Route.startPoint(route, group);
							
							if (candidate == null)
							{
								candidate = Route.endPoint(route, group);
							}
							
							if (candidate == null)
							{
								candidate = Route.getAnyPlace(route, group);
							}
							
							if (candidate != null)
							{
								routeTriggered = true;
								
								moveTo(candidate);
							}
						}
						else
						{
							resetOffset().setHealth(0); // Dud route assignment.
						}
					}
					else
					{
						activeRoute = true;
					}
				}
				
				if (!routeTriggered && !activeRoute)
				{
					// Already standing in an NPC zone.
					
					if (tile.getZoneId() > 0)
					{
						route = Route.get(tile.getZoneId());
						
						if (route != null)
						{
							if (Store.find(route.getName()).getCategory() == RouteType.HEALING)
							{
								activeRoute = true;
							}
						}
					}
					
					if (!routeTriggered && !activeRoute)
					{
						// Flee to the nearest NPC zone route.
						
						final ArrayList<Route> routes = Game.getSession().getRoutes();
						
						// This is the same nearest-point search as the rest search in act, but
						// over HEALING routes, and the start point is preferred.
						int shortest = 20480000;
						
						Position candidate = null;
						
						for (int i = 0; i < routes.size(); i++)
						{
							route = routes.get(i);
							
							if (Store.find(route.getName()).getCategory() == RouteType.HEALING)
							{
								Position path = Route.startPoint(route, group);
								
								if (path == null)
								{
									path = Route.endPoint(route, group);
								}
								
								if (path == null)
								{
									path = Route.getAnyPlace(route, group);
								}
								
								if (path != null)
								{
									if (candidate == null)
									{
										candidate = new Position(path);
										
										shortest = Utils.distance(getPosition(), path);
									}
									else
									{
										final int pathDistance = Utils.distance(getPosition(), path);
										
										if (pathDistance < shortest)
										{
											candidate = new Position(path);
											
											shortest = pathDistance;
										}
									}
								}
							}
						}
						
						if (candidate != null)
						{
							routeTriggered = true;
							
							moveTo(candidate);
						}
					}
				}
			}
			else
			{
				activeRoute = true;
			}
			
			if (routeTriggered)
			{
				// Starting a retreat clears the current target and sets magic to 720.
				getTarget().setFirst(-1);
				
				getTarget().setSecond(-1);
				
				getHeroData().setMagic(720);
			}
			
			if (activeRoute)
			{
				// The base reaction runs only when no retreat move was started. A hero that is low
				// on health, with no healing route in reach and not on one, gets neither.
				super.onAttached(sender, hit);
			}
		}
		
		// Trigger type 2 fires on every call, hit or not. Type 4 uses at-or-below, not below as
		// the retreat does: with a max health of 90, a health of 30 fires type 4 but does not
		// retreat.
		adjustSpeed(2);
		
		if (getStats().getMaxHealth() / 3 >= getStats().getHealth())
		{
			adjustSpeed(4);
		}
	}
	
	/**
	 * Per tick: the stay-rule grace runs out, food and sleep fall, and a hero whose task may be left
	 * goes to eat (kind 6) when hungry and food is found, to rest (kind 7) when tired, or now and
	 * then to pick up a better item nearby (kind 8).
	 */
	@Override
	protected final boolean updateNeeds()
	{
		// Each counter is lowered by one and held at 0.
		if (getHeroData().getMaxTicks() > 0)
		{
			getHeroData().setMaxTicks(getHeroData().getMaxTicks() - 1);
		}
		
		if (resetOffset().getIntelligence() > 0)
		{
			resetOffset().setIntelligence(resetOffset().getIntelligence() - 1);
		}
		
		if (resetOffset().getMaxStamina() > 0)
		{
			resetOffset().setMaxStamina(resetOffset().getMaxStamina() - 1);
		}
		
		final int kind = getHeroData().getState().getKind();
		
		// The kinds excluded here, together with canInterrupt excluding 1, 2 and 3, mean a new
		// need can only take over from kind 0, 4, 5 or an unknown kind. Hunger comes first, but
		// only when food is found; then sleep; then a 1-in-240 chance to go for an item.
		if ((kind != 6) && (kind != 7) && (kind != 8) && canInterrupt(false, false))
		{
			if ((resetOffset().getIntelligence() == 0) && (Building.findBestTarget(getPosition(), getId()) != null))
			{
				getHeroData().getState().setKind(6);
			}
			else if (resetOffset().getMaxStamina() == 0)
			{
				getHeroData().getState().setKind(7);
			}
			else if ((Utils.randomInRange(1, 240) == 1) && (findNearestItem(findNearbyPosition(4, 1)) != null))
			{
				getHeroData().getState().setKind(8);
			}
		}
		
		// Always false.
		return (false);
	}
	
	// Cells within the radius, on this level and the given number of levels around, that hold an
	// item and lie in the hero's cluster.
	
	private ArrayList<Position> findNearbyPosition(final int radius, final int levels)
	{
		final ArrayList<Position> cells = new ArrayList<>();
		
		final int group = World.getTile(getPosition()).findClusterId();
		
		// Positions off the map are filtered out by Utils.isValid. A radius of 4 with 1 level
		// scans 9 x 9 x 3 = 243 cells.
		for (int z = getZ() - levels; z <= getZ() + levels; z++)
		{
			for (int x = getX() - radius; x <= getX() + radius; x++)
			{
				for (int y = getY() - radius; y <= getY() + radius; y++)
				{
					if (Utils.isValid(x, y, z) && World.getTile(x, y, z).isStructure() && (World.getTile(x, y, z).findClusterId() == group))
					{
						cells.add(World.getTile(x, y, z).getPosition());
					}
				}
			}
		}
		
		return (cells);
	}
	
	// The nearest of the cells whose item the hero can wear and that beats what it wears (what kind
	// 8 takes), or null.
	
	private MilitaryItem findNearestItem(final ArrayList<Position> cells)
	{
		// Only cells holding a MilitaryItem with an equip slot, whose rank requirement the hero
		// meets, are kept. The comparison is strict, so on a tie the first cell in scan order
		// wins.
		MilitaryItem best = null;
		
		int nearest = 20480000;
		
		for (int i = 0; i < cells.size(); i++)
		{
			final Building structure = World.getTile(cells.get(i)).getStructure();
			
			if ((structure instanceof MilitaryItem) && ItemLibrary.getDefinition(structure.getTypeId()).hasEquipSlot() && MilitaryItem.meetsRankRequirement(this, (MilitaryItem) structure))
			{
				final int distance = Utils.distance(getPosition(), cells.get(i));
				
				if (distance < nearest)
				{
					best = (MilitaryItem) structure;
					
					nearest = distance;
				}
			}
		}
		
		return (best);
	}
	
	// Cleanup.
	
	@Override
	public final void unregister()
	{
		// Only sets the removed flag; no other cleanup runs in this override.
		setRemoved(true);
	}
}
