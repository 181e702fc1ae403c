/*
 * Holds a string key and value with integer min and max bounds that arrive as text and are
 * converted when set.
 */
package xaos.data;

import xaos.utils.Utils;

/**
 *  A key/value parameter with integer bounds.
 */
public final class Parameter {
	private String key;
	private String value;
	private int min;
	private int max;


	public final String getKey() {
		return this.key;
	}


	public final void setKey(String key) {
		this.key = key;
	}


	public final String getValue() {
		return this.value;
	}


	public final void setValue(String value) {
		this.value = value;
	}


	public final int getMin() {
		return this.min;
	}


	public final void setMin(String min) {
		// Converted by Utils.parseIntOrDefault with 0 as the default argument; setMax works the
		// same way.
		this.min = Utils.parseIntOrDefault(min, 0);
	}


	public final int getMax() {
		return this.max;
	}


	public final void setMax(String max) {
		this.max = Utils.parseIntOrDefault(max, 0);
	}
}
