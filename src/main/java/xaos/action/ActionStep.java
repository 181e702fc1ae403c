/*
 * Holds one step of an action. setName maps the element name to a kind number by looking it up in
 * NAMES, and the value is the text of the element. The sound name and its interval in turns are
 * kept for whoever runs the step.
 */
package xaos.action;

import java.io.Serializable;

import xaos.utils.Utils;

/**
 * One step of an action queue. The element name in actions.xml gives the kind, which
 * Citizen.runActionQueue carries out; the value is the element text.
 */
public final class ActionStep implements Serializable {

	/**
	 * Element names by kind. Kind 7 (carry the created item to the end position) is made by
	 * Citizen only and has no name.
	 */
	private static final String[] NAMES = { null, "pick", "use", "wait", "destroyItem", "unselect", "create", null,
		"pickLiving", "destroyLiving", "createLiving", "removeItems", "replaceItem", "changeTerrain", "move" };

	private String name;
	private int type;
	private String value;
	private boolean specific;
	private String sound;
	private int soundInterval;

	/**
	 * Sets the element name and the kind it stands for; an unknown name is rejected.
	 */
	public void setName(String name) throws Exception {
		// The kind is the position of the name in NAMES: "wait" gives 3 and "move" gives 14. The
		// null entries are skipped, so kinds 0 and 7 can only be set through setType, and a null
		// name always throws.
		for (int i = 0; i < NAMES.length; i++) {
			if (NAMES[i] != null && NAMES[i].equals(name)) {
				this.name = name;
				// This is the only place where the name and the kind are set together. setType
				// changes the kind and leaves the name as it was.
				this.type = i;
				return;
			}
		}
		throw new Exception("Unknown action step [" + name + "]");
	}

	public String getName() {
		return name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	/**
	 * Set when the step works on the action's own item or creature instead of any of the listed
	 * ones.
	 */
	public void setUseSource(boolean specific) {
		this.specific = specific;
	}

	public boolean isSpecific() {
		return specific;
	}

	public void setFx(String sound) {
		this.sound = sound;
	}

	public String getSound() {
		return sound;
	}

	public void setFxTurns(String turns) {
		// A turn count that is absent or not a number gives an interval of 0.
		this.soundInterval = Utils.parseIntOrDefault(turns, 0);
	}

	public int getSoundInterval() {
		return soundInterval;
	}
}
