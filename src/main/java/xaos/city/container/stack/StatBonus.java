package xaos.city.container.stack;

import java.io.Serializable;

/**
 * Stat Bonus is basically the prefix and suffix for tiered items
 * 
 */
public final class StatBonus implements Serializable {
	/**
	 * Every bonus stays 0 and the label stays null until set. Values are added unchanged to the
	 * MilitaryItem totals, so a negative bonus lowers the stat. The class declares no
	 * serialVersionUID, so the JVM derives one from the class shape. Adding, removing or retyping
	 * fields can stop previously serialized instances from loading.
	 */
	private String label;
	private int attackBonus;
	private int strengthBonus;
	private int defenseBonus;
	private int rangedBonus;
	private int magicBonus;
	private int prayerBonus;
	private int hitpointsBonus;
	private int speedBonus;

	/**
	 * Get label of StatBonus
	 * 
	 * @return label
	 */
	public final String getLabel() {
		return label;
	}

	/**
	 * Set Label
	 * 
	 * @param _label
	 *            label
	 */
	public final void setLabel(String _label) {
		label = _label;
	}

	/**
	 * Gets Attack Bonus
	 * 
	 * @return Attack Bonus
	 */
	public final int getAttackBonus() {
		return attackBonus;
	}

	/**
	 * Sets Attack Bonus
	 * 
	 * @param ab
	 *            bonus
	 */
	public final void setAttackBonus(int ab) {
		attackBonus = ab;
	}

	/**
	 * Sets Strength Bonus
	 * 
	 * @param bonus
	 *            bonus
	 */
	public final void setStrengthBonus(int bonus) {
		strengthBonus = bonus;
	}

	/**
	 * Gets Strength Bonus
	 * 
	 * @return Strength Bonus
	 */
	public final int getStrengthBonus() {
		return strengthBonus;
	}

	/**
	 * Gets Defense Bonus
	 * 
	 * @return Defense Bonus
	 */
	public final int getDefenseBonus() {
		return defenseBonus;
	}

	/**
	 * Sets Defense Bonus
	 * 
	 * @param bonus
	 *            bonus
	 */
	public final void setDefenseBonus(int bonus) {
		defenseBonus = bonus;
	}

	/**
	 * Gets Ranged Bonus
	 * 
	 * @return Ranged Bonus
	 */
	public final int getRangedBonus() {
		return rangedBonus;
	}

	/**
	 * Sets Ranged Bonus
	 * 
	 * @param bonus
	 *            bonus
	 */
	public final void setRangedBonus(int bonus) {
		rangedBonus = bonus;
	}

	/**
	 * Gets Magic Bonus
	 * 
	 * @return Magic Bonus
	 */
	public final int getMagicBonus() {
		return magicBonus;
	}

	/**
	 * Sets Magic Bonus
	 * 
	 * @param bonus
	 *            bonus
	 */
	public final void setMagicBonus(int bonus) {
		magicBonus = bonus;
	}

	/**
	 * Sets Prayer Bonus
	 * 
	 * @param bonus
	 *            bonus
	 */
	public final void setPrayerBonus(int bonus) {
		prayerBonus = bonus;
	}

	/**
	 * Gets Prayer Bonus
	 * 
	 * @return Prayer Bonus
	 */
	public final int getPrayerBonus() {
		return prayerBonus;
	}

	/**
	 * Sets Hitpoints Bonus
	 * 
	 * @param bonus
	 *            bonus
	 */
	public final void setHitpointsBonus(int bonus) {
		hitpointsBonus = bonus;
	}

	/**
	 * Gets Hitpoints Bonus
	 * 
	 * @return Hitpoints Bonus
	 */
	public final int getHitpointsBonus() {
		return hitpointsBonus;
	}

	/**
	 * Sets Speed Bonus
	 * 
	 * @param bonus
	 *            bonus
	 */
	public final void setSpeedBonus(int bonus) {
		speedBonus = bonus;
	}

	/**
	 * Gets Speed Bonus
	 * 
	 * @return Speed Bonus
	 */
	public final int getSpeedBonus() {
		return speedBonus;
	}
}
