package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;

import game.World;
import xaos.utils.Position;
import xaos.utils.Strings;

public final class SoldierGroupData implements Serializable {

	/** the group index */
	private int index;
	
	/** the name */
	private String name;
	
	/** the assignee list */
	private ArrayList soldiers;
	
	/** the current status */
	private int status;
	
	/** the count */
	private int count;
	
	/** the pending members */
	private ArrayList pending;
	
	/**
	 * Constructs a new <code>SoldierGroupData</code> with default attributes.
	 * @param id the group index.
	 */
	public SoldierGroupData(int id) {
		index = id;
		// Names are 1-based, so group index 0 gets the suffix 1.
		name = new StringBuilder().append(Strings.get("SoldierGroupData.0")).append(id + 1).toString();
		soldiers = new ArrayList();
		// setStatus runs before pending exists, which is why it checks pending for null.
		setStatus(0);
		count = 0;
		pending = new ArrayList();
	}
	
	/**
	 * Gets the group index.
	 * @return the group index.
	 */
	public int getIndex() {
		return index;
	}
	
	/**
	 * Gets the group name.
	 * @return the group name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Assigns a new name to this group.
	 * @param s the new group name.
	 */
	public void setName(String s) {
		name = s;
	}
	
	/**
	 * Gets this group's soldier list.
	 * @return the soldier list.
	 */
	public ArrayList getSoldiers() {
		return soldiers;
	}
	
	/**
	 * Gets the current status code.
	 * @return the status code.
	 */
	public int getStatus() {
		return status;
	}
	
	/**
	 * Sets the current status to the supplied code; any status but 1 clears the pending members.
	 * @param code the new status code.
	 */
	public void setStatus(int code) {
		status = code;
		if (status != 1 && pending != null) {
			// The size is captured first because each pass removes the head of the list. Every
			// removed position has its highlight refreshed.
			int length = pending.size();
			
			for (int i = 0; i < length; i++) {
				World.markCityAt((Position) pending.remove(0));
			}
		}
	}
	
	/**
	 * Sets the current count to the supplied number.
	 * @param count the new count.
	 */
	public void setCount(int count) {
		this.count = count;
	}
	
	/**
	 * Gets the current count.
	 * @return the count.
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Returns whether the count of this group is set.
	 * @return <code>true</code> if the count is not 0.
	 */
	public boolean isAssigned() {
		if (count != 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Gets the pending positions.
	 * @return the pending members.
	 */
	public ArrayList getPending() {
		return pending;
	}
	
	/**
	 * Adds the specified position as a pending member of this group, dropping the oldest one when 8 are held.
	 * @param p the position to add.
	 */
	public void addPending(Position p) {
		if (pending.size() == 8) {
			World.markCityAt((Position) pending.remove(0));
		}
		// Stores a new Position built from the coordinates, so the pending entry is independent of
		// p.
		pending.add(new Position(p.x, p.y, p.z));
		World.getTile(p).setUnderConstruction(true);
	}
	
	/**
	 * Removes the specified member from this group.
	 * @param member the member to remove.
	 */
	public void removePending(Position member) {
		// The highlight is refreshed even if the position was not pending.
		pending.remove(member);
		World.markCityAt(member);
	}
}
