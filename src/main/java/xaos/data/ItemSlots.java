/*
 * Holds up to five equipped items, one per slot numbered 1 to 5, each a separate field. insert
 * chooses the slot from the item type's definition, and removeSlot empties a slot and hands its
 * item back. releaseAll passes every held item to Building.releaseId, and refresh reloads each
 * held item. The lookups treat any number outside 1 to 5 as an empty slot.
 */
package xaos.data;

import java.io.Serializable;

import xaos.city.container.Building;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;

public final class ItemSlots implements Serializable
{
	/**
	 * Slot numbers 1 to 5 map to these fields in order; which one an item occupies is decided by
	 * its type definition, not by the caller.
	 */
	private MilitaryItem slot1;
	private MilitaryItem slot2;
	private MilitaryItem slot3;
	private MilitaryItem slot4;
	private MilitaryItem slot5;

	/**
	 * Only occupied slots are passed on. The fields keep their references after this call.
	 */
	public final void releaseAll()
	{
		if (this.slot1 != null)
		{
			Building.releaseId(this.slot1);
		}

		if (this.slot2 != null)
		{
			Building.releaseId(this.slot2);
		}

		if (this.slot3 != null)
		{
			Building.releaseId(this.slot3);
		}

		if (this.slot4 != null)
		{
			Building.releaseId(this.slot4);
		}

		if (this.slot5 != null)
		{
			Building.releaseId(this.slot5);
		}
	}

	public final MilitaryItem getSlot1()
	{
		return this.slot1;
	}

	public final MilitaryItem getSlot2()
	{
		return this.slot2;
	}

	public final MilitaryItem getSlot3()
	{
		return this.slot3;
	}

	public final MilitaryItem getSlot4()
	{
		return this.slot4;
	}

	public final MilitaryItem getSlot5()
	{
		return this.slot5;
	}

	/**
	 * Any number outside 1 to 5 counts as empty.
	 */
	public final boolean hasSlot(int slot)
	{
		switch (slot)
		{
		case 1:
			return this.slot1 == null ? false : true;
		case 2:
			return this.slot2 == null ? false : true;
		case 3:
			return this.slot3 == null ? false : true;
		case 4:
			return this.slot4 == null ? false : true;
		case 5:
			return this.slot5 == null ? false : true;
		default:
			return false;
		}
	}

	/**
	 * Returns null both for an empty slot and for a number outside 1 to 5, so callers cannot tell
	 * those two cases apart from the result.
	 */
	public final MilitaryItem getSlot(int slot)
	{
		switch (slot)
		{
		case 1:
			return this.slot1;
		case 2:
			return this.slot2;
		case 3:
			return this.slot3;
		case 4:
			return this.slot4;
		case 5:
			return this.slot5;
		default:
			return null;
		}
	}

	// Puts the item into the slot its type belongs to, if that slot is free
	public final boolean insert(MilitaryItem item)
	{
		// An occupied slot is never replaced: the new item is rejected and false returned. A
		// definition slot outside 1 to 5 is rejected the same way.
		switch (ItemLibrary.getDefinition(item.getTypeId()).getSlot())
		{
		case 1:
			if (this.slot1 == null)
			{
				this.slot1 = item;
				return true;
			}
			break;
		case 2:
			if (this.slot2 == null)
			{
				this.slot2 = item;
				return true;
			}
			break;
		case 3:
			if (this.slot3 == null)
			{
				this.slot3 = item;
				return true;
			}
			break;
		case 4:
			if (this.slot4 == null)
			{
				this.slot4 = item;
				return true;
			}
			break;
		case 5:
			if (this.slot5 == null)
			{
				this.slot5 = item;
				return true;
			}
			break;
		default:
			return false;
		}

		return false;
	}

	/**
	 * Returns the removed item, or null for an empty slot or a number outside 1 to 5; the item is
	 * not passed to Building.releaseId here.
	 */
	public final MilitaryItem removeSlot(int slot)
	{
		MilitaryItem toReturn = null;

		switch (slot)
		{
		case 1:
			if (this.slot1 != null)
			{
				toReturn = this.slot1;
				this.slot1 = null;
			}
			break;
		case 2:
			if (this.slot2 != null)
			{
				toReturn = this.slot2;
				this.slot2 = null;
			}
			break;
		case 3:
			if (this.slot3 != null)
			{
				toReturn = this.slot3;
				this.slot3 = null;
			}
			break;
		case 4:
			if (this.slot4 != null)
			{
				toReturn = this.slot4;
				this.slot4 = null;
			}
			break;
		case 5:
			if (this.slot5 != null)
			{
				toReturn = this.slot5;
				this.slot5 = null;
			}
			break;
		default:
			return null;
		}

		return toReturn;
	}

	/**
	 * Reloads the sprite of each held item, as after loading a saved game.
	 */
	public final void refresh()
	{
		// Empty slots are skipped, so a partly filled set is reloaded without null checks by the
		// caller.
		if (this.slot1 != null)
		{
			this.slot1.reload();
		}

		if (this.slot2 != null)
		{
			this.slot2.reload();
		}

		if (this.slot3 != null)
		{
			this.slot3.reload();
		}

		if (this.slot4 != null)
		{
			this.slot4.reload();
		}

		if (this.slot5 != null)
		{
			this.slot5.reload();
		}
	}
}
