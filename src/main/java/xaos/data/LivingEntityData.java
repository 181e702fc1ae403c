package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;

import xaos.assets.Assets;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.game.hero.Hero;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.utils.Strings;

/**
 * Holds base stats, which are serialized, and current stats, which are transient and derived from
 * them. After deserialization the current stats read as 0 and the type name as null until
 * loadFromData or applyModifiers runs.
 */
public final class LivingEntityData implements Serializable {

	/** the type name*/
	private transient String typeName;
	
	/** the amount of hitpoints */
	private int health;
	
	/** the base attack strength */
	private int baseAttack;
	
	/** the base defense strength */
	private int baseDefense;
	
	/** the base speed */
	private int baseSpeed;
	
	private int baseMaxHealth;
	
	/** the base amount of armor */
	private int baseArmor;
	
	/** the base range */
	private int baseRange;
	
	/** the base morale */
	private int baseMorale;
	
	/** the base cost */
	private int baseCost;
	
	/** the level */
	private int level;
	
	/** the rank */
	private int rank;
	
	/** the effect list */
	private ArrayList effects;
	
	/** the attack strength */
	private transient int attack;
	
	/** the defense strength */
	private transient int defense;
	
	/** the speed */
	private transient int speed;
	
	private transient int maxHealth;
	
	/** the amount of armor */
	private transient int armor;
	
	/** the range */
	private transient int range;
	
	/** the morale */
	private transient int morale;
	
	/** the cost */
	private transient int cost;
	
	/**
	 * Starts with an empty effect list, so getEffects never returns null on a new instance.
	 */
	public LivingEntityData() {
		effects = new ArrayList();
	}
	
	/**
	 * Takes the type name from the supplied data item and resets the attributes to their base values.
	 * @param data the data item.
	 */
	public void loadFromData(LivingEntityManagerItem data) {
		// Current stats are reset to the bare base values here. The hero bonus, equipment and
		// effects are added only by applyModifiers.
		typeName = data.getLabel();
		attack = baseAttack;
		defense = baseDefense;
		speed = baseSpeed;
		maxHealth = baseMaxHealth;
		armor = baseArmor;
		range = baseRange;
		morale = baseMorale;
		cost = baseCost;
	}
	
	/**
	 * Sets the type name to the supplied one.
	 * @param name the new type name.
	 */
	public void setTypeName(String name) {
		typeName = name;
	}
	
	/**
	 * Gets the type name.
	 * @return the type name.
	 */
	public String getTypeName() {
		return typeName;
	}
	
	/**
	 * Sets the base attack to the supplied value.
	 * @param amount the base attack.
	 */
	public void setBaseAttack(int amount) {
		// Each base setter also overwrites the current value, which discards any modifiers until
		// applyModifiers runs again.
		baseAttack = amount;
		attack = amount;
	}
	
	/**
	 * Sets the base defense to the supplied value.
	 * @param amount the base defense.
	 */
	public void setBaseDefense(int amount) {
		baseDefense = amount;
		defense = amount;
	}
	
	/**
	 * Sets the base speed to the supplied value.
	 * @param amount the base speed.
	 */
	public void setBaseSpeed(int amount) {
		baseSpeed = amount;
		speed = amount;
	}
	
	/**
	 * Gets the amount of health.
	 * @return the health.
	 */
	public int getHealth() {
		return health;
	}
	
	/**
	 * Sets the health to the supplied amount.
	 * @param amount the amount of health.
	 */
	public void setHealth(int amount) {
		health = amount;
	}
	
	/**
	 * Gets the base max health.
	 * @return the base max health.
	 */
	public int getBaseMaxHealth() {
		return baseMaxHealth;
	}
	
	/**
	 * Sets the base maximum health.
	 * @param amount the amount of health.
	 */
	public void setBaseMaxHealth(int amount) {
		baseMaxHealth = amount;
		maxHealth = amount;
	}
	
	/**
	 * Gets the level.
	 * @return the level.
	 */
	public int getLevel() {
		return level;
	}
	
	/**
	 * Sets the level to the supplied one.
	 * @param amount the level.
	 */
	public void setLevel(int amount) {
		level = amount;
	}
	
	/**
	 * Gets the rank.
	 * @return the rank.
	 */
	public int getRank() {
		return rank;
	}
	
	/**
	 * Sets the rank.
	 * @param amount the rank.
	 */
	public void setRank(int amount) {
		rank = amount;
	}
	
	/**
	 * Sets the base armor to the supplied amount.
	 * @param amount the base armor.
	 */
	public void setBaseArmor(int amount) {
		baseArmor = amount;
		armor = amount;
	}
	
	/**
	 * Sets the base range to the supplied amount.
	 * @param amount the base range.
	 */
	public void setBaseRange(int amount) {
		baseRange = amount;
		range = amount;
	}
	
	/**
	 * Sets the base morale to the supplied value.
	 * @param amount the base morale.
	 */
	public void setBaseMorale(int amount) {
		baseMorale = amount;
		morale = amount;
	}
	
	/**
	 * Sets the base cost to the supplied value.
	 * @param amount the base cost.
	 */
	public void setBaseCost(int amount) {
		baseCost = amount;
		cost = amount;
	}
	
	/**
	 * Gets the effects list.
	 * @return the effects list.
	 */
	public ArrayList getEffects() {
		return effects;
	}
	
	/**
	 * Gets the attack strength.
	 * @return the attack strength.
	 */
	public int getAttack() {
		return attack;
	}
	
	/**
	 * Gets the defense strength.
	 * @return the defense strength.
	 */
	public int getDefense() {
		return defense;
	}
	
	/**
	 * Gets the speed.
	 * @return the speed.
	 */
	public int getSpeed() {
		return speed;
	}
	
	/**
	 * Gets the maximum health.
	 * @return the maximum health.
	 */
	public int getMaxHealth() {
		return maxHealth;
	}
	
	/**
	 * Gets the amount of armor.
	 * @return the armor.
	 */
	public int getArmor() {
		return armor;
	}
	
	/**
	 * Gets the range.
	 * @return the range.
	 */
	public int getRange() {
		return range;
	}
	
	/**
	 * Gets the morale.
	 * @return the morale.
	 */
	public int getMorale() {
		return morale;
	}
	
	/**
	 * Gets the cost.
	 * @return the cost.
	 */
	public int getCost() {
		return cost;
	}
	
	/**
	 * Gets the health as a percentage of the maximum, 0 when the maximum is 0 or below.
	 * @return the health percentage.
	 */
	public int getHpPercent() {
		return maxHealth <= 0 ? 0 : health * 100 / maxHealth;
	}
	
	/**
	 * Gets the regeneration: the health a night's sleep restores is a twentieth of it, so it is the
	 * maximum health.
	 * @return the regeneration.
	 */
	public int getRegeneration() {
		return maxHealth;
	}
	
	/**
	 * Gets the hitpoints description.
	 * @return the hitpoints description.
	 */
	public String getHealthDescription() {
		// Gives the health percentage in tenths, truncated: 45 of 60 gives 4500 / 60 = 75, then 7.
		// A maximum of zero or below yields 0, which avoids dividing by zero.
		int d = (maxHealth <= 0 ? 0 : (100 * health / maxHealth) / 10);
		
		// Integer division truncates toward zero, so a small negative health such as -5 of 100
		// still gives 0. Only health at or below minus a tenth of the maximum gives a negative
		// tier.
		if (d < 0) {
			return Strings.get("LivingEntityData.8");
		} else {
			switch (d) {
				case 7:
					return Strings.get("LivingEntityData.5");
				case 8:
					return Strings.get("LivingEntityData.6");
				case 4:
					return Strings.get("LivingEntityData.3");
				case 3:
					return Strings.get("LivingEntityData.2");
				case 2:
					return Strings.get("LivingEntityData.1");
				case 1:
				case 0:
					return Strings.get("LivingEntityData.0");
				case 5:
				case 6:
					return Strings.get("LivingEntityData.4");
				// Reached for 9 and for 10 or more, which covers full health and health above the
				// maximum.
				default:
					return Strings.get("LivingEntityData.7");
			}
		}
	}
	 
	/**
	 * Applies the hero bonus, the equipment and the effects of the supplied entity.
	 * @param entity the parent entity.
	 */
	public void applyModifiers(LivingEntity entity) {
		// Order matters: base values plus the level bonus come first, then flat equipment bonuses,
		// then percentage effects. This way the effects also scale what the equipment added.
		ArrayList statEffects;
		ItemSlots equipment;
		LivingEntityData stats;
		int tierBonus = 0;
		
		// An entity whose definition has allegiance 4 is cast to Hero, so it must be one or this
		// throws ClassCastException.
		if (DefinitionRegistry.getDefinition(entity.getTypeId()).getAllegiance() == 4) {
			Hero hero = (Hero) entity;
			
			if (hero.getHeroData() != null) {
				tierBonus = hero.getHeroData().getTier();
			}
		}
		// apply the bonus to the base values
		attack = baseAttack + (tierBonus * baseAttack / 32);
		defense = baseDefense + (tierBonus * baseDefense / 32);
		speed = baseSpeed + (tierBonus * baseSpeed / 32);
		maxHealth = baseMaxHealth + (tierBonus * baseMaxHealth / 32);
		// Health is clamped here, before equipment and effects change the maximum. Those later
		// changes do not clamp it again.
		if (health > maxHealth) {
			health = maxHealth;
		}
		armor = baseArmor + (tierBonus * baseArmor / 32);
		range = baseRange;
		morale = baseMorale;
		cost = baseCost;
		// apply special equipment
		if ((equipment = entity.getEquipment()) != null) {
			applyEquipment(equipment.getSlot1(), entity);
			applyEquipment(equipment.getSlot2(), entity);
			applyEquipment(equipment.getSlot3(), entity);
			applyEquipment(equipment.getSlot4(), entity);
			applyEquipment(equipment.getSlot5(), entity);
		}
		// apply effect pool
		statEffects = (stats = entity.getStats()).getEffects();
		// Each effect is a percentage, and 100 leaves a value unchanged. 50 halves a value with
		// integer truncation, so 15 becomes 7.
		for (int i = 0; i < statEffects.size(); i++) {
			UnitType effect = (UnitType) statEffects.get(i);
			
			if (effect.getSpeed() != 100) {
				attack = (attack * effect.getSpeed()) / 100;
			}
			if (effect.getDefense() != 100) {
				speed = (speed * effect.getDefense()) / 100;
			}
			if (effect.getAccuracy() != 100) {
				maxHealth = (maxHealth * effect.getAccuracy()) / 100;
			}
			if (effect.getAttack() != 100) {
				armor = (armor * effect.getAttack()) / 100;
			}
		}
	}
	
	/**
	 * Adds one item's flat bonuses to the current stats and attaches every effect named in its
	 * definition's options. A null slot changes nothing.
	 */
	private void applyEquipment(MilitaryItem data, LivingEntity entity) {
		if (data != null) {
			ItemDefinition base;
			
			attack += data.getAttack();
			defense += data.getSpecialCounts();
			speed += data.getDefenseBonus();
			maxHealth += data.getRangedBonus();
			armor += data.getMagicBonus();
			range += data.getPrayerBonus();
			morale += data.getHitpointsBonus();
			cost += data.getSpeedBonus();
			// The library must know the item's name, because a missing definition would throw
			// NullPointerException here.
			if ((base = ItemLibrary.getDefinition(data.getTypeId())).getOptionsList() != null) {
				if (base.getOptionsList().size() > 0) {
					UnitType effect = null;
					int len = base.getOptionsList().size();
					
					for (int i = 0; i < len; i++) {
						// Option names with no matching effect are ignored.
						if ((effect = Assets.get((String) base.getOptionsList().get(i))) != null) {
							entity.addEffect(effect, false);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Gets the string representation of this object.
	 * @return the string.
	 */
	@Override
	public String toString() {
		return new StringBuilder().append(Strings.get("LivingEntityData.10")).append(health).append("/").append(maxHealth).append(Strings.get("LivingEntityData.13"))
			.append(attack).append(Strings.get("LivingEntityData.14")).append(speed).append(Strings.get("LivingEntityData.15")).append(armor).toString();
	}
}
