package xaos.data;

import java.io.Serializable;

import xaos.utils.Position;

/**
 * The type is fixed at construction, while count, position and flag can change. The position is
 * stored as given, not copied, and flag always starts at 0.
 */
public final class SquadSlot implements Serializable {

	/** the type */
	private byte type;
	
	/** the count */
	private int count;
	
	/** the position */
	private Position position;
	
	/** the flag */
	private byte flag;
	
	/**
	 * Constructs a new <code>SquadSlot</code> with the given attributes.
	 * @param t the type.
	 * @param i the count.
	 * @param p the position.
	 */
	public SquadSlot(byte t, int i, Position p) {
		type = t;
		count = i;
		position = p;
		flag = 0;
	}
	
	/**
	 * Gets the type.
	 * @return the type.
	 */
	public byte getType() {
		return type;
	}
	
	/**
	 * Gets the count.
	 * @return the count.
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Sets the count to the supplied value.
	 * @param amount the new count.
	 */
	public void setCount(int amount) {
		count = amount;
	}
	
	/**
	 * Gets the position.
	 * @return the position.
	 */
	public Position getPosition() {
		return position;
	}
	
	/**
	 * Sets the position to the supplied value.
	 * @param p the new position.
	 */
	public void setPosition(Position p) {
		position = p;
	}
	
	
	/**
	 * Sets the flag to the supplied value.
	 * @param i the new flag.
	 */
	public void setFlag(byte i) {
		flag = i;
	}
	
	/**
	 * Gets the flag.
	 * @return the flag.
	 */
	public byte getFlag() {
		return flag;
	}
}
