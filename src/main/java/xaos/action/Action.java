/*
 * Holds one queued run of a named action, built from the steps of the ActionItem registered under
 * that name in GameDataManager. Callers fill in the entity id, target cell, end cell and selection
 * through the setters. The step list is the action's own copy, so steps can be added or removed
 * without changing the ActionItem it came from.
 */
package xaos.action;

import java.io.Serializable;
import java.util.ArrayList;

import xaos.utils.Position;

/**
 * One queued custom action: a copy of the steps of an ActionItem and what it works on. It goes
 * from TaskManager's action lists into a citizen's action queue.
 */
public final class Action implements Serializable {

	private String name;
	private String targetName;
	/**
	 * Stays -1 until setEntityId is called.
	 */
	private int id = -1;
	private Position targetPos;
	private Position endPos;
	private ArrayList steps;
	/**
	 * Every action starts with its own empty selection, so getSelection returns non-null unless
	 * setSelection(null) is called.
	 */
	private ActionSelection selection = new ActionSelection();
	private boolean optional;

	/**
	 * Copies the steps of the named action; an unknown name gives an empty step list.
	 */
	public Action(String name) {
		this.name = name;
		ActionItem item = GameDataManager.getAction(name);
		// An unknown name gives a null item, and setSteps turns null into an empty list.
		setSteps(item != null ? item.getItems() : null);
	}

	public String getName() {
		return name;
	}

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	/**
	 * The id of the item or living entity the action works on, -1 for none.
	 */
	public int getId() {
		return id;
	}

	public void setEntityId(int id) {
		this.id = id;
	}

	/**
	 * The cell the action works on.
	 */
	public Position getTargetPos() {
		return targetPos;
	}

	public void setTargetPosition(Position targetPos) {
		this.targetPos = targetPos;
	}

	/**
	 * Where a created item is put.
	 */
	public Position getEndPos() {
		return endPos;
	}

	public void setDestination(Position endPos) {
		this.endPos = endPos;
	}

	public ArrayList getSteps() {
		return steps;
	}

	/**
	 * Copies the list, because the queue removes and inserts steps as it runs.
	 */
	public void setSteps(ArrayList steps) {
		// The copy is shallow: the list is new, but the ActionStep objects in it are the same ones
		// the ActionItem holds.
		this.steps = steps != null ? new ArrayList(steps) : new ArrayList();
	}

	public ActionSelection getSelection() {
		return selection;
	}

	public void setSelection(ActionSelection selection) {
		this.selection = selection;
	}

	/**
	 * Set on actions queued to fill a quota; these send no message when material is missing.
	 */
	public void setOptional(boolean optional) {
		this.optional = optional;
	}

	public boolean isOptional() {
		return optional;
	}

	public String toString() {
		// steps is never null here, because setSteps is the only place that assigns it and it
		// always assigns a list.
		return "Action " + name + " id " + id + " target " + targetPos + " end " + endPos + " steps " + steps.size() + "\n";
	}
}
