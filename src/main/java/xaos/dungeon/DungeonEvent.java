/*
 * Immutable record of one dungeon to carve: the level it sits on and its type text.
 */
package xaos.dungeon;

/**
 * A dungeon carved into a new world: its level and its type, "__CAVE__" or "__ROOMS__".
 */
public final class DungeonEvent {

	/** the level */
	private short level;

	/** the type */
	private String type;

	public DungeonEvent(short level, String type) {
		this.level = level;
		this.type = type;
	}

	public short getLevel() {
		return level;
	}

	public String getType() {
		return type;
	}
}
