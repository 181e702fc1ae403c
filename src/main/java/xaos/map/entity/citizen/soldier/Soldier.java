/*
 * Drives a hostile unit through its act and doTask calls. act counts the siege timer down, and
 * when a unit carrying loot stands on the siege target it removes the loot from the session and
 * empties its cargo. doTask first sends a loaded unit to siege.getTarget(). While siegeTicks last,
 * it hunts items or living units of its definition's types (direction 2) or the nearest foe
 * anywhere. After that it attacks only foes within range on its own level. A target is chosen by
 * writing the foe's id and allegiance into getTarget().
 */
package xaos.map.entity.citizen.soldier;

import java.util.ArrayList;

import game.Game;
import game.World;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.city.container.Building;
import xaos.data.Shipment;
import xaos.data.SiegeData;
import xaos.map.Tile;
import xaos.map.entity.item.Item;
import xaos.utils.Position;

/**
 * A unit placed with allegiance 2: an enemy of the town (a siege wave or a cave creature). It can
 * carry off loot in its cargo.
 */
public final class Soldier extends LivingEntity
{
	// siege orders, null for a creature that was not sent by a wave
	private SiegeData siege;
	// ticks left of the siege orders
	private int siegeTicks;
	private Shipment cargo;

	public Soldier(String name)
	{
		super(name);
		setMarked(false);
		cargo = new Shipment();
	}

	public final void setSiege(SiegeData siege)
	{
		this.siege = siege;
		// siege must not be null; each call restarts the countdown at the new orders' duration.
		siegeTicks = siege.getDuration();
	}

	public final Shipment getCargo()
	{
		return cargo;
	}

	@Override
	public final Building getCarriedItem()
	{
		return cargo.getCarriedItem();
	}

	@Override
	public final LivingEntity getCarriedLiving()
	{
		return cargo.getCarriedEntity();
	}

	/**
	 * Counts the siege orders down; a looter that is back where its wave entered leaves the map with
	 * its loot.
	 */
	@Override
	public final boolean act()
	{
		if (siegeTicks > 0)
		{
			siegeTicks--;
		}
		// True is returned only on the tick the loot leaves the map.
		if (siege != null && cargo.getCarriedItem() != null && siege.getTarget().equals(getPosition()))
		{
			// the loot leaves the map with it, and so does what a container held
			Game.getSession().removeGroup(cargo.getCarriedItem().getId());
			cargo.setBuilding(null);
			return true;
		}
		return false;
	}

	/**
	 * While the siege orders last, the wave marches on the town: direction 2 takes items of its
	 * target types (or goes for living units of its target types), direction 1 and the rest go for
	 * the nearest townsfolk. Afterwards, and for creatures without orders, a foe in sight is
	 * attacked; otherwise the unit roams. Loot is carried back to where the wave entered.
	 */
	@Override
	protected final void doTask()
	{
		if (cargo.getCarriedItem() != null)
		{
			// Assumes siege is set whenever cargo holds something; in this class steal, the only
			// place cargo is filled, runs only under siege orders.
			moveTo(siege.getTarget());
			return;
		}
		if (siege != null && siegeTicks > 0)
		{
			final LivingEntityManagerItem def = DefinitionRegistry.getDefinition(getTypeId());
			if (siege.getDirection() == 2)
			{
				// The definition's skill ids serve as the item types searched for; a definition
				// without them skips straight to the hunt for living units.
				final Position p = def.getSkillIds() == null ? null
					: Item.findNearestMatch(getPosition(), def.getSkillIds(), true, 0, 0, null);
				if (p != null)
				{
					if (p.equals(getPosition()))
					{
						steal();
					}
					else
					{
						moveTo(p);
					}
					return;
				}
				// The definition's item ids serve as the living types hunted here.
				final LivingEntity prey = findNearestLiving(getPosition(), def.getItemIds(), true, null);
				if (prey != null)
				{
					attack(prey);
					return;
				}
			}
			// Range 0 means nearestFoe looks anywhere on any level.
			final LivingEntity foe = nearestFoe(0);
			if (foe != null)
			{
				attack(foe);
				return;
			}
		}
		// Clamped to at least 1, because a range of 0 would mean anywhere in nearestFoe; a unit
		// with range 0 therefore only attacks adjacent foes.
		final LivingEntity foe = nearestFoe(Math.max(1, getStats().getRange()));
		if (foe != null)
		{
			attack(foe);
			return;
		}
		waitFor(getStats().getMorale(), 3);
	}

	// Takes the item on this cell into the cargo.
	private void steal()
	{
		final Tile tile = World.getTile(getPosition());
		final Building item = tile.getStructure();
		if (item != null)
		{
			// set first, so the item counts as carried while it leaves the map
			cargo.setBuilding(item);
			// Once unregistered, the item is reachable only through the cargo until act removes
			// it.
			item.unregister();
		}
	}

	private void attack(LivingEntity foe)
	{
		// First holds the foe's id and second the allegiance from the foe's definition.
		getTarget().setFirst(foe.getId());
		getTarget().setSecond(DefinitionRegistry.getDefinition(foe.getTypeId()).getAllegiance());
	}

	/**
	 * The nearest reachable citizen, soldier or hero within range (0 = anywhere), or null.
	 */
	private LivingEntity nearestFoe(int range)
	{
		LivingEntity best = null;
		int bestDistance = Integer.MAX_VALUE;
		for (int l = 0; l < 3; l++)
		{
			// Pass 0 scans citizens, pass 1 villages and pass 2 monsters.
			final ArrayList ids = l == 0 ? World.getCities() : l == 1 ? World.getVillages() : World.getMonsters();
			for (int i = 0; i < ids.size(); i++)
			{
				final LivingEntity e = World.getObject((Integer) ids.get(i));
				if (e == null || !canReach(World.getTile(e.getPosition())))
				{
					continue;
				}
				// Chebyshev distance, which ignores z; for example dx 3 and dy 5 give 5.
				final int d = Math.max(Math.abs(e.getX() - getX()), Math.abs(e.getY() - getY()));
				// With range above 0 the foe must also be on this level. The strict < keeps the
				// first one found on a tie, so citizens win over villages and monsters.
				if ((range == 0 || (d <= range && e.getZ() == getZ())) && d < bestDistance)
				{
					best = e;
					bestDistance = d;
				}
			}
		}
		return best;
	}
}
