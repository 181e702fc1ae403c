package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Holds soldier ids in an unassigned list plus 8 groups indexed 0 to 7.
 */
public final class SoldierGroupManager implements Serializable {

	/** the unassigned soldier list */
	private ArrayList unassigned;
	
	/** the list of groups */
	private ArrayList groups;
	
	/**
	 * Constructs a new <code>SoldierGroupManager</code>; provides default values.
	 */
	public SoldierGroupManager() {
		unassigned = new ArrayList();
		groups = new ArrayList(8);
		reset();
	}
	
	/**
	 * Gets the group with the supplied index.
	 * @param id the group index.
	 * @return the group, or <code>null</code> if the index is out of range.
	 */
	public SoldierGroupData getGroup(int id) {
		if (id >= 0 && id < groups.size()) {
			return (SoldierGroupData) groups.get(id);
		}
		return null;
	}
	
	/**
	 * Gets the unassigned soldier list.
	 * @return the unassigned soldier list.
	 */
	public ArrayList getUnassigned() {
		return unassigned;
	}
	
	/**
	 * Assigns the specified soldier to the supplied group.
	 * @param sid the soldier id.
	 * @param id the group id, or -1 for the unassigned list.
	 */
	public void assign(int sid, int id) {		
		if (id == -1) {
			unassigned.add(sid);
			return;
		}
		// Any id other than -1 outside 0 to 7 makes getGroup return null, and this line then
		// throws. The same soldier id can be added more than once.
		getGroup(id).getSoldiers().add(sid);
	}
	
	/**
	 * Removes the specified soldier from the supplied group.
	 * @param sid the soldier id.
	 * @param id the group id, or -1 for the unassigned list.
	 * @return <code>true</code> when the soldier id was successfully removed.
	 */
	public boolean unassign(int sid, int id) {
		if (id == -1) {
			// Boxing the id selects remove(Object); an int argument would remove by index instead.
			// Only the first occurrence is removed.
			return unassigned.remove(Integer.valueOf(sid));
		}
		return getGroup(id).getSoldiers().remove(Integer.valueOf(sid));
	}
	
	/**
	 * Clears this manager and creates the 8 default groups.
	 */
	public void reset() {
		// Replaces the lists rather than clearing them, so lists obtained earlier are no longer
		// seen by this manager.
		unassigned = new ArrayList();
		groups = new ArrayList(8);
		for (int i = 0; i < 8; i++) {
			SoldierGroupData data = new SoldierGroupData(i);
			
			groups.add(data);
		}
	}
}
