/*
 * Holds one hero rule: setName maps the element name to a kind code, setValue stores the trimmed
 * text and its integer value, and the static get finds the first rule of a kind in a list.
 */
package xaos.data;

import java.util.ArrayList;

/**
 * A hero's come or stay rule from heroes.xml. The element name gives the kind, the text the value:
 *   MINPOPULATION 1  population at least the amount
 *   MAXPOPULATION 2  population at most the amount
 *   MINLEVELS     3  levels dug at least the amount
 *   ZONE          4  true: needs a free drop zone, or keeps its own zone
 *   DEEPZONE      5  true: the zone lies at or below the current level
 *   HIGHZONE      6  the zone lies at least the amount of levels above the current level
 *   ZONENAME      7  a zone of the named type must exist
 * Other names get kind 0, which no rule checks.
 */
public final class Requirement {

	private static final String[] TAGS = { "MINPOPULATION", "MAXPOPULATION", "MINLEVELS", "ZONE", "DEEPZONE", "HIGHZONE", "ZONENAME" };

	/** the kind */
	private int kind;

	/** the value */
	private String value;

	/** the value as a number */
	private int amount;

	/**
	 * The match ignores case and the kind is the array index plus one, so "zone" gives 4; an
	 * unmatched tag leaves kind at 0.
	 */
	public void setName(String tag) {
		kind = 0;
		for (int i = 0; i < TAGS.length; i++) {
			if (TAGS[i].equalsIgnoreCase(tag))
				kind = i + 1;
		}
	}

	/**
	 * Text that is not a number gives amount 0: "true" gives 0, " 12 " gives 12, and a null value
	 * also gives 0 because the parse failure is caught.
	 */
	public void setValue(String value) {
		this.value = value == null ? null : value.trim();
		try {
			amount = Integer.parseInt(this.value);
		} catch (Exception e) {
			amount = 0;
		}
	}

	public int getKind() {
		return kind;
	}

	public int getAmount() {
		return amount;
	}

	/**
	 * True for the value "true" or a non-zero number.
	 */
	public boolean isActive() {
		// "0" and "false" are inactive; "TRUE" and "-1" are active.
		return amount != 0 || "true".equalsIgnoreCase(value);
	}

	/**
	 * The value itself, e.g. the zone type name of kind 7.
	 */
	public String getName() {
		return value;
	}

	/**
	 * @return the first rule of the given kind, or null
	 */
	public static Requirement get(ArrayList rules, int kind) {
		// The rules are checked in list order, so if a kind appears twice only the first one
		// counts.
		if (rules == null)
			return null;
		for (int i = 0; i < rules.size(); i++) {
			if (((Requirement) rules.get(i)).getKind() == kind)
				return (Requirement) rules.get(i);
		}
		return null;
	}
}
