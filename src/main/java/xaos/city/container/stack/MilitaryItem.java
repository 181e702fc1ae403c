package xaos.city.container.stack;

import java.awt.Color;

import xaos.citizen.LivingEntity;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.utils.Strings;

/**
 * Military item with optional prefix and suffix stat bonuses
 * 
 */
public final class MilitaryItem extends Building {
	/**
	 * Base values come from the setters. Each stat getter adds the prefix and suffix bonuses on
	 * top, with a missing bonus counting as 0.
	 */
	private int baseAttack;
	private int baseStrength;
	private int baseDefense;
	private int baseRanged;
	private int baseMagic;
	private int basePrayer;
	private int baseHitpoints;
	private int baseSpeed;
	private int tier;
	private StatBonus firstBonus;
	private StatBonus secondBonus;

	/**
	 * Constructs Military Item with a given name
	 * 
	 * @param _name
	 *            name
	 */
	public MilitaryItem(String _name) {
		super(_name);
		reload();
	}

	/**
	 * Gets the name with the prefix and suffix labels
	 * 
	 * @return name
	 */
	@Override
	public final String getTypeName() {
		// With no bonus the plain type name is returned. Otherwise the prefix label goes in
		// brackets before the name and the suffix label after it, e.g. "[Sharp] Sword [of Power]",
		// or "Sword [of Power]" with only a suffix.
		if (firstBonus == null && secondBonus == null) {
			return super.getTypeName();
		}
		StringBuffer sb = new StringBuffer();
		if (firstBonus != null) {
			sb.append("[");
			sb.append(firstBonus.getLabel());
			sb.append("] ");
		}
		sb.append(super.getTypeName());
		if (secondBonus != null) {
			sb.append(" [");
			sb.append(secondBonus.getLabel());
			sb.append("]");
		}
		return sb.toString();
	}

	/**
	 * Get Attack
	 * 
	 * @return Attack
	 */
	public final int getAttack() {
		// Example: base attack 10 with a prefix of +3 and a suffix of -1 gives 12. The other stat
		// getters add up the same way.
		int AB = 0;
		if (firstBonus != null) {
			AB = firstBonus.getAttackBonus();
		}
		if (secondBonus != null) {
			AB += secondBonus.getAttackBonus();
		}
		return baseAttack + AB;
	}

	/**
	 * Sets Attack
	 * 
	 * @param _Attack
	 *            attack
	 */
	public final void setBaseAttack(int _Attack) {
		baseAttack = _Attack;
	}

	/**
	 * Sets Strength
	 * 
	 * @param _Strength
	 *            strength
	 */
	public final void setBaseStrength(int _Strength) {
		baseStrength = _Strength;
	}

	/**
	 * Gets Strength
	 * 
	 * @return Strength
	 */
	public final int getSpecialCounts() {
		// Returns the total strength, using the same sum as getAttack.
		int SB = 0;
		if (firstBonus != null) {
			SB = firstBonus.getStrengthBonus();
		}
		if (secondBonus != null) {
			SB += secondBonus.getStrengthBonus();
		}
		return baseStrength + SB;
	}

	/**
	 * Sets Speed
	 * 
	 * @param _Speed
	 *            speed
	 */
	public final void setBaseSpeed(int _Speed) {
		baseSpeed = _Speed;
	}

	/**
	 * Gets Speed
	 * 
	 * @return Speed
	 */
	public final int getSpeedBonus() {
		int speed = 0;
		if (firstBonus != null) {
			speed = firstBonus.getSpeedBonus();
		}
		if (secondBonus != null) {
			speed += secondBonus.getSpeedBonus();
		}
		return baseSpeed + speed;
	}

	/**
	 * Sets Defense
	 * 
	 * @param _Defense
	 *            defense
	 */
	public final void setBaseDefense(int _Defense) {
		baseDefense = _Defense;
	}

	/**
	 * Gets Defense
	 * 
	 * @return Defense
	 */
	public final int getDefenseBonus() {
		int defense = 0;
		if (firstBonus != null) {
			defense = firstBonus.getDefenseBonus();
		}
		if (secondBonus != null) {
			defense += secondBonus.getDefenseBonus();
		}
		return baseDefense + defense;
	}

	/**
	 * Gets Ranged
	 * 
	 * @return ranged bonus
	 */
	public final int getRangedBonus() {
		int ranged = 0;
		if (firstBonus != null) {
			ranged = firstBonus.getRangedBonus();
		}
		if (secondBonus != null) {
			ranged += secondBonus.getRangedBonus();
		}
		return baseRanged + ranged;
	}

	/**
	 * Sets Ranged
	 * 
	 * @param _Ranged
	 *            ranged
	 */
	public final void setBaseRanged(int _Ranged) {
		baseRanged = _Ranged;
	}

	/**
	 * Gets Magic
	 * 
	 * @return magic
	 */
	public final int getMagicBonus() {
		int magic = 0;
		if (firstBonus != null) {
			magic = firstBonus.getMagicBonus();
		}
		if (secondBonus != null) {
			magic += secondBonus.getMagicBonus();
		}
		return baseMagic + magic;
	}

	/**
	 * Sets magic
	 * 
	 * @param _Magic
	 *            magic
	 */
	public final void setBaseMagic(int _Magic) {
		baseMagic = _Magic;
	}

	/**
	 * Sets Prayer
	 * 
	 * @param _Prayer
	 *            prayer
	 */
	public final void setBasePrayer(int _Prayer) {
		basePrayer = _Prayer;
	}

	/**
	 * Gets Prayer
	 * 
	 * @return Prayer
	 */
	public final int getPrayerBonus() {
		int prayer = 0;
		if (firstBonus != null) {
			prayer = firstBonus.getPrayerBonus();
		}
		if (secondBonus != null) {
			prayer += secondBonus.getPrayerBonus();
		}
		return basePrayer + prayer;
	}

	/**
	 * Sets Health
	 * 
	 * @param _Health
	 *            health
	 */
	public final void setBaseHitpoints(int _Health) {
		baseHitpoints = _Health;
	}

	/**
	 * Gets Health
	 * 
	 * @return Health
	 */
	public final int getHitpointsBonus() {
		int hitpoints = 0;
		if (firstBonus != null) {
			hitpoints = firstBonus.getHitpointsBonus();
		}
		if (secondBonus != null) {
			hitpoints += secondBonus.getHitpointsBonus();
		}
		return baseHitpoints + hitpoints;
	}

	/**
	 * Sets Tier
	 * 
	 * @param t
	 *            tier
	 */
	public final void setTier(int t) {
		tier = t;
	}

	/**
	 * Gets Tier
	 * 
	 * @return Tier
	 */
	public final int getTier() {
		return tier;
	}

	/**
	 * Sets First Bonus
	 * 
	 * @param sb
	 *            bonus
	 */
	public final void countOf(StatBonus sb) {
		// Passing null removes the prefix from the name, the stat totals and the color.
		firstBonus = sb;
	}

	/**
	 * Sets Second Bonus
	 * 
	 * @param sb
	 *            bonus
	 */
	public final void releaseId(StatBonus sb) {
		// Passing null removes the suffix in the same way.
		secondBonus = sb;
	}

	/**
	 * Builds description
	 * 
	 * @return description
	 */
	public final String buildDescription() {
		// The cost part is added only when the definition is found and its cost is above 0. Each
		// stat appears only when its total is nonzero. Strength, speed and hitpoints are never
		// listed.
		ItemDefinition def = ItemLibrary.getDefinition(getTypeId());
		StringBuffer sb = new StringBuffer(getTypeName());
		if (def != null) {
			if (def.getLevel() > 0) {
				sb.append(Strings.get("MilitaryItem.1")
						+ def.getLevel() + ")");
			}
		}
		if (getAttack() != 0) {
			sb.append(Strings.get("MilitaryItem.0")
					+ getAttack() + "]");
		}
		if (getDefenseBonus() != 0) {
			sb.append(Strings.get("MilitaryItem.2")
					+ getDefenseBonus() + "]");
		}
		if (getRangedBonus() != 0) {
			sb.append(Strings.get("MilitaryItem.4")
					+ getRangedBonus() + "]");
		}
		if (getMagicBonus() != 0) {
			sb.append(Strings.get("MilitaryItem.6")
					+ getMagicBonus() + "]");
		}
		if (getPrayerBonus() != 0) {
			sb.append(Strings.get("MilitaryItem.7")
					+ getPrayerBonus() + "]");
		}
		return sb.toString();
	}

	/**
	 * Gets color based on the number of bonuses
	 * 
	 * @return color
	 */
	public final Color getQualityColor() {
		// Null with no bonus, green with either one bonus, blue with both.
		Color result = null;
		if (firstBonus != null) {
			if (secondBonus != null) {
				result = Color.BLUE;
			} else {
				result = Color.GREEN;
			}
		} else if (secondBonus != null) {
			result = Color.GREEN;
		}
		return result;
	}

	/**
	 * Static method to determine if a new item is an upgrade or not
	 * 
	 * @param e
	 *            LivingEntity instance
	 * @param mi
	 *            MilitaryItem instance
	 * @return true if upgrade false otherwise
	 */
	public static boolean meetsRankRequirement(LivingEntity e, MilitaryItem mi) {
		MilitaryItem currentItm = null;
		// The slot number here follows ItemDefinition.setEquipSlot, from 1 head to 5 weapon. Slot
		// 0 matches no case, which leaves currentItm null so the result is true.
		ItemDefinition def = ItemLibrary.getDefinition(mi
				.getTypeId());
		switch (def.getSlot()) {
		case 1:
			currentItm = e.getEquipment().getSlot1();
			break;
		case 2:
			currentItm = e.getEquipment().getSlot2();
			break;
		case 3:
			currentItm = e.getEquipment().getSlot3();
			break;
		case 4:
			currentItm = e.getEquipment().getSlot4();
			break;
		case 5:
			currentItm = e.getEquipment().getSlot5();
			break;
		}
		if (currentItm != null) {
			ItemDefinition candidate = ItemLibrary
					.getDefinition(currentItm.getTypeId());
			// Only a strictly higher cost counts. An item costing the same as the one already
			// equipped returns false.
			if (candidate.getLevel() < def.getLevel()) {
				return true;
			} else {
				// upgrade is not meeting requirement
				return false;
			}
		} else {
			// nothing equipped in that slot yet
			return true;
		}
	}

}
