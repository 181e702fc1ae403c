/*
 * Holds the level and the entry list of one creature group. getEntries hands out the live list,
 * which the loader fills directly.
 */
package xaos.spawn;

import java.util.ArrayList;

/**
 * Creatures placed on one level of a new world. Entries are ResourceEntry objects: creature
 * definition name and count.
 */
public final class SpawnGroup {

	/** the level */
	private short level;

	/** the entries */
	private ArrayList entries = new ArrayList();

	public SpawnGroup(short level) {
		this.level = level;
	}

	public short getLevel() {
		return level;
	}

	public ArrayList getEntries() {
		return entries;
	}
}
