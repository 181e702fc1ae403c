package xaos.data;

import java.io.Serializable;

/**
 * There is no constructor, so name starts null and count and limit start at 0. setCount does not
 * check the count against the limit.
 */
public final class ResourceEntry implements Serializable {

	/** the name */
	private String name;
	
	/** the count */
	private int count;
	
	/** the upper limit */
	private int limit;
	
	/**
	 * Gets the name.
	 * @return the name.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Sets the name to the supplied one.
	 * @param s the new name.
	 */
	public void setName(String s) {
		name = s;
	}
	
	/**
	 * Gets the count.
	 * @return the count.
	 */
	public int getCount() {
		return count;
	}
	
	/**
	 * Sets the count to the supplied amount.
	 * @param i the amount.
	 */
	public void setCount(int i) {
		count = i;
	}
	
	/**
	 * Sets the upper limit to the supplied amount.
	 * @param i the amount.
	 */
	public void setLimit(int i) {
		limit = i;
	}
	
	/**
	 * Gets the upper limit.
	 * @return the limit.
	 */
	public int getLimit() {
		return limit;
	}
}
