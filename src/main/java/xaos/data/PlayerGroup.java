package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;

import game.Game;
import game.World;
import xaos.utils.Arc;
import xaos.utils.Position;

/**
 * Tracks a group's mode, its target claim and up to 8 member positions.
 */
public final class PlayerGroup implements Serializable {

	/** the current mode */
	private int mode;
	
	/** the formation type */
	private int formation;
	
	/** the selected group member */
	private int selected;
	
	/** the target */
	private int target;
	
	/** the list of member positions */
	private ArrayList members;
	
	/** the order counter */
	private int order;
	
	/** the counter delay */
	private int delay;
	
	/**
	 * Constructs a new <code>PlayerGroup</code> with default attributes.
	 * @param id the group id.
	 */
	public PlayerGroup(int id) {
		// Members must exist before reset, which empties them.
		members = new ArrayList(8);
		reset();
		// Mode is set to 0 before applyTarget, so the constructor only releases the initial target
		// 0 and stores -1 without claiming.
		mode = 0;
		applyTarget(-1, id);
	}
	
	/**
	 * Members are removed one at a time through removeMember so that each position's highlight is
	 * refreshed.
	 */
	private void reset() {
		formation = 0;
		selected = -1;
		order = 0;
		delay = 60;
		while (members.size() > 0) {
			removeMember((Position) members.get(0));
		}
	}
	
	/**
	 * Gets the current group mode.
	 * @return the current mode.
	 */
	public int getState() {
		return mode;
	}
	
	/**
	 * Sets both the group mode and target to the supplied values.
	 * @param newMode the mode flag.
	 * @param segment the target.
	 * @param groupId the group id.
	 */
	public void setModeAndTarget(int newMode, int segment, int groupId) {
		reset();
		// The group is reclassified only when switching between mode 0 and a nonzero mode. Leaving
		// 0 moves the id from cities to villages, and returning to 0 moves it back.
		if (mode != 0 && newMode != 0 || mode == newMode) {
			// nop
		} else {
			// reclassify group
			int index;
			
			if (mode == 0) {
				if ((index = World.getCities().indexOf(groupId)) != -1) {
					World.getVillages().add((Integer) World.getCities().remove(index));
				}
			} else {
				if ((index = World.getVillages().indexOf(groupId)) != -1) {
					World.getCities().add((Integer) World.getVillages().remove(index));
				}
			}
		}
		// Mode must be stored before applyTarget, which branches on it. Only mode 4 keeps the
		// segment; every other mode targets -1.
		mode = newMode;
		if (newMode == 4) {
			applyTarget(segment, groupId);
		} else {
			applyTarget(-1, groupId);
		}
	}
	
	/**
	 * Gets the formation type.
	 * @return the formation type.
	 */
	public int getFormation() {
		return formation;
	}
	
	/**
	 * Sets the formation type to the supplied one.
	 * @param i the formation type.
	 */
	public void setFormation(int i) {
		formation = i;
	}
	
	/**
	 * Sets the selected group member.
	 * @param i the group member.
	 */
	public void setSelected(int i) {
		selected = i;
	}
	
	/**
	 * Gets the selected group member.
	 * @return the selected group member.
	 */
	public int getSelected() {
		return selected;
	}
	
	private void applyTarget(int segment, int groupId) {
		// In mode 0 the old target is released and the new one is stored without a claim.
		if (mode == 0) {
			Game.getSession().getEvents().unassign(groupId, target);
			target = segment;
			return;
		}
		boolean changed = (target != segment);
		
		if (changed) {
			// release the old target
			Game.getSession().getEvents().unassign(groupId, target);
			// set target then claim
			target = segment;
			if (mode != 0) {
				Game.getSession().getEvents().assign(groupId, target);
			}
		} else {
			// An unchanged target is claimed again only when the group id is not already claimed,
			// so repeated calls do not claim twice.
			if (!Game.getSession().getEvents().getUnassigned().contains(groupId)) {
				Game.getSession().getEvents().assign(groupId, target);
			}
		}
	}
	
	/**
	 * Sets the order.
	 * @param i the order.
	 */
	public void setOrder(int i) {
		order = i;
	}
	
	/**
	 * Gets the group order.
	 * @return the order.
	 */
	public int getOrder() {
		return order;
	}
	
	/**
	 * Gets the target.
	 * @return the target.
	 */
	public int getTarget() {
		return target;
	}
	
	/**
	 * Sets the delay to the supplied value.
	 * @param i the delay.
	 */
	public void setDelay(int i) {
		delay = i;
	}
	
	/**
	 * Gets the current delay.
	 * @return the current delay.
	 */
	public int getDelay() {
		return delay;
	}
	
	/**
	 * Gets the member list, which holds at most 8 positions.
	 * @return the list of members.
	 */
	public ArrayList getMembers() {
		return members;
	}
	
	/**
	 * Adds the position of the specified arc as a new group member, dropping the oldest one when 8 are held.
	 * @param data the arc used to derive the actual position.
	 */
	public void addMember(Arc data) {
		if (members.size() == 8) {
			World.markCityAt((Position) members.remove(0));
		}
		// Stores the arc's coordinates in a new Position rather than keeping the arc.
		members.add(new Position(data.x, data.y, data.z));
		World.getTile(data).setUnderConstruction(true);
	}
	
	/**
	 * Removes the specified member from this group.
	 * @param m the member to remove.
	 */
	public void removeMember(Position m) {
		// Removal uses equals, and the highlight is refreshed even if the position was not a
		// member.
		members.remove(m);
		World.markCityAt(m);
	}
	
	/**
	 * Returns whether a mode is set for this group.
	 * @return <code>true</code> if the mode is not 0.
	 */
	public boolean isSoldier() {
		if (mode != 0) {
			return true;
		}
		return false;
	}
}
