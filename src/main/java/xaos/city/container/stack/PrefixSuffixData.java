package xaos.city.container.stack;

import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * Prefix or suffix definition whose stat texts are parsed into a StatBonus
 * 
 */
public final class PrefixSuffixData {
	/**
	 * Holds "prefix" or "suffix" as passed to setType. toStatBonus does not read it.
	 */
	private String type;
	private String label;
	private String attackText;
	private String strengthText;
	private String defenseText;
	private String rangedText;
	private String magicText;
	private String prayerText;
	private String hitpointsText;
	private String speedText;

	/**
	 * Converts prefix and suffix data to stat bonus
	 * 
	 * @return stat
	 */
	public final StatBonus toStatBonus() {
		// Every call builds a new StatBonus and parses each text again. Nothing is cached, and
		// changing a text afterwards does not affect bonuses already built.
		StatBonus sb = new StatBonus();
		sb.setLabel(label);
		sb.setAttackBonus(Utils.parseDiceExpression(attackText));
		sb.setStrengthBonus(Utils.parseDiceExpression(strengthText));
		sb.setDefenseBonus(Utils.parseDiceExpression(defenseText));
		sb.setRangedBonus(Utils.parseDiceExpression(rangedText));
		sb.setMagicBonus(Utils.parseDiceExpression(magicText));
		sb.setPrayerBonus(Utils.parseDiceExpression(prayerText));
		sb.setHitpointsBonus(Utils.parseDiceExpression(hitpointsText));
		sb.setSpeedBonus(Utils.parseDiceExpression(speedText));
		return sb;
	}

	/**
	 * Sets type
	 * 
	 * @param _type
	 *            type
	 * @throws Exception
	 */
	public final void setType(String _type) throws Exception {
		// The match ignores case, and the value is stored in its original case, e.g. "Prefix". A
		// null type throws NullPointerException here. Any other value throws and leaves the
		// earlier type unchanged.
		if (_type.equalsIgnoreCase("prefix") || _type.equalsIgnoreCase("suffix")) {
			type = _type;
		} else {
			throw new Exception(Strings.get("PrefixSuffixData.2")+ _type + "]");
		}
	}

	/**
	 * Gets Type
	 * 
	 * @return type
	 */
	public final String getType() {
		return type;
	}

	/**
	 * Sets Label
	 * 
	 * @param _label
	 *            label
	 */
	public final void setLabel(String _label) {
		label = _label;
	}

	/**
	 * Sets Attack Text
	 * 
	 * @param _attack
	 *            attack
	 */
	public final void setAttackText(String _attack) {
		attackText = _attack;
	}

	/**
	 * Sets Strength Text
	 * 
	 * @param _strength
	 *            strength
	 */
	public final void setStrengthText(String _strength) {
		strengthText = _strength;
	}

	/**
	 * Sets Speed Text
	 * 
	 * @param _speed
	 *            speed
	 */
	public final void setSpeedText(String _speed) {
		speedText = _speed;
	}

	/**
	 * Sets Defense Text
	 * 
	 * @param _defense
	 *            defense
	 */
	public final void setDefenseText(String _defense) {
		defenseText = _defense;
	}

	/**
	 * Sets Ranged Text
	 * 
	 * @param _ranged
	 *            ranged
	 */
	public final void setRangedText(String _ranged) {
		rangedText = _ranged;
	}

	/**
	 * Sets Magic Text
	 * 
	 * @param _magic
	 *            magic
	 */
	public final void setMagicText(String _magic) {
		magicText = _magic;
	}

	/**
	 * Sets Prayer Text
	 * 
	 * @param _prayer
	 *            prayer
	 */
	public final void setPrayerText(String _prayer) {
		prayerText = _prayer;
	}

	/**
	 * Sets Hitpoints Text
	 * 
	 * @param _hitpoints
	 *            hitpoints
	 */
	public final void setHitpointsText(String _hitpoints) {
		hitpointsText = _hitpoints;
	}
}
