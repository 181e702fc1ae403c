/*
 * Holds one citizen's name, attributes and inventory, all serialized with the citizen. The
 * constructor builds the name from Nicknames when the source item has a tooltip, and otherwise
 * takes its label. It then derives strength, intelligence, max health and max stamina from the
 * source's dice texts. Happiness is clamped by its setter; the other setters store the value as
 * given.
 */
package xaos.data;

import java.io.Serializable;

import xaos.citizen.LivingEntityManagerItem;
import xaos.utils.Nicknames;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 *  Per-citizen data: name and attributes.
 */
public final class CitizenData implements Serializable {

	private String name;
	/**
	 * Set only through setHealth; isAlive treats exactly 0 as dead.
	 */
	private int health;
	// clamped to 0..100
	private int happiness;
	private int productivity;
	/**
	 * Productivity, experience, charisma and fatigue are not set by the constructor and start at
	 * 0.
	 */
	private int experience;
	private int strength;
	private int intelligence;
	private int charisma;
	private int maxHealth;
	private int maxStamina;
	private int stamina;
	private int fatigue;
	/**
	 * A new, empty Shipment is made per citizen; getInventory returns this same object, so changes
	 * to it change the citizen's inventory.
	 */
	private Shipment inventory;


	/**
	 * The name is built from Nicknames using the tooltip, then the portrait. The portrait is used
	 * only when a tooltip exists, and the label is used when there is no tooltip.
	 */
	public CitizenData(LivingEntityManagerItem mi) {
		// With a portrait and a nickname the result has the form first + " '" + nick + "' " +
		// last; without a nickname it is first + " " + last.
		StringBuffer sb = new StringBuffer();
		if (mi.getTooltip() != null) {
			sb.append(
				Nicknames.get(
					mi.getTooltip()));
			// Without a portrait, the name is only the part drawn for the tooltip.
			if (mi.getPortrait() != null) {
				sb.append(" ");
				// one in a hundred citizens gets a nickname
				if (Utils.randomInRange(1, 100) == 1) {
					sb.append("'");
					sb.append(Nicknames.get("nick"));
					sb.append("' ");
				}
				sb.append(Nicknames.get(mi.getPortrait()));
			}
			this.name = sb.toString();
		} else {
			this.name = mi.getLabel();
		}

		// Allegiance 4 adds a suffix string to whatever name was built.
		if (mi.getAllegiance() == 4) {
			this.name += Strings.get("CitizenData.3");
		}

		// The start value of 35 goes through the clamping setter.
		this.setHappiness(35);

		// Strength is the integer square root of the definition value. For example, 400 gives 20,
		// and the same method sets maxHealth below.
		int str =
			Utils.isqrt(
				Utils.parseDiceExpression(mi.getDisplayName()));
		// A dice text that gives 99 yields 9, assuming isqrt rounds down, since 9 * 9 = 81 and 10
		// * 10 = 100.
		this.strength = str;

		int hp =
			Utils.isqrt(
				Utils.parseDiceExpression(mi.getFullName()));
		this.maxHealth = hp;

		// Intelligence starts equal to strength.
		this.intelligence = this.strength;

		// Max stamina is drawn between half and double max health. For example, max health 20
		// gives a value from 10 to 40. Health and stamina themselves start at 0.
		int maxStam =
			Utils.randomInRange((this.maxHealth / 2), (this.maxHealth << 1));
		this.maxStamina = maxStam;

		this.inventory = new Shipment();
	}


	public final String getName() {
		return this.name;
	}


	public final void setHealth(int health) {
		this.health = health;
	}


	public final int getHealth() {
		return this.health;
	}


	public final boolean isAlive() {
		// Only exactly 0 counts as dead; any other value, including a negative one, counts as
		// alive.
		return !(this.health == 0);
	}


	/**
	 * Values outside 0..100 are clamped, not refused: 150 gives 100 and -5 gives 0.
	 */
	public final void setHappiness(int y) {
		if (y > 100) {
			y = 100;
		} else if (y < 0) {
			y = 0;
		}
		this.happiness = y;
	}


	public final int getHappiness() {
		return this.happiness;
	}


	public final void setProductivity(int productivity) {
		this.productivity = productivity;
	}


	public final int getProductivity() {
		return this.productivity;
	}


	public final void setExperience(int experience) {
		this.experience = experience;
	}


	public final int getExperience() {
		return this.experience;
	}


	public final int getIntelligence() {
		return this.intelligence;
	}


	public final void setIntelligence(int intelligence) {
		this.intelligence = intelligence;
	}


	public final int getMaxStamina() {
		return this.maxStamina;
	}


	public final void setMaxStamina(int maxStamina) {
		this.maxStamina = maxStamina;
	}


	public final int getStrength() {
		return this.strength;
	}


	public final int getMaxHealth() {
		return this.maxHealth;
	}


	public final int getCharisma() {
		return this.charisma;
	}


	public final void setCharisma(int charisma) {
		this.charisma = charisma;
	}


	public final int getStamina() {
		return this.stamina;
	}


	public final void setStamina(int stamina) {
		this.stamina = stamina;
	}


	public final void setFatigue(int fatigue) {
		this.fatigue = fatigue;
	}


	public final int getFatigue() {
		return this.fatigue;
	}


	public final Shipment getInventory() {
		// The returned object is the citizen's own inventory, not a copy.
		return this.inventory;
	}
}
