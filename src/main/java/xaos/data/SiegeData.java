/*
 * Immutable carrier of one wave creature's orders, fixed at construction and read through getters.
 */
package xaos.data;

import java.io.Serializable;

import xaos.utils.Position;

/**
 * Orders of one wave creature: direction 1 is a full-strength wave, direction 2 goes for the
 * town's buildings, items or creatures. The orders last duration ticks; target is where the wave
 * entered the map.
 */
public final class SiegeData implements Serializable {

	/** the direction */
	private byte direction;

	/** the duration in ticks */
	private int duration;

	/** the target */
	private Position target;

	public SiegeData(byte direction, int duration, Position target) {
		this.direction = direction;
		this.duration = duration;
		this.target = target;
	}

	public byte getDirection() {
		return direction;
	}

	public int getDuration() {
		return duration;
	}

	public Position getTarget() {
		return target;
	}
}
