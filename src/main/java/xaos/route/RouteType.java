/*
 * Describes one zone type read from the zone file: the name that zones store and look up, an
 * optional display label, an owner kind and a usage category from the constants. Its sprite is
 * created on first request and then reused.
 */
package xaos.route;

import xaos.map.Tile2;

/**
 * One zone type from zones.xml: who may own such a zone (kind) and what citizens and heroes use
 * it for (category). Zones keep only the type name, so this class is not saved.
 */
public final class RouteType {

	/** Owner kinds: a plain zone, a zone owned by a citizen, by a hero, by a soldier group. */
	public static final int NONE = 0;
	public static final int CITIZEN = 1;
	public static final int SPECIAL = 2;
	public static final int GROUP = 3;

	/** Categories: resting (idle citizens and heroes stay there), healing (the injured go there). */
	public static final int REST = 1;
	public static final int HEALING = 2;

	private String name;
	private String label;
	private int kind;
	private int category;
	/**
	 * Null until the first getTexture call.
	 */
	private Tile2 texture;

	public RouteType(String name, String label, int kind, int category) {
		this.name = name;
		this.label = label;
		this.kind = kind;
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public int getKind() {
		return kind;
	}

	public int getCategory() {
		return category;
	}

	/**
	 * The floor sprite, named like the zone type; loaded when first drawn.
	 */
	public Tile2 getTexture() {
		if (texture == null) {
			texture = new Tile2(name);
		}
		return texture;
	}

	public String toString() {
		// Falls back to the type name when the file gave no name element.
		return label != null ? label : name;
	}
}
