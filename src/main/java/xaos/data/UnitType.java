/*
 * Holds the combat, cost and capacity figures of one named unit type, plus an optional description
 * and a condition icon sprite. The name is fixed by the constructor, while every other value has a
 * setter. The icon is kept as a sprite name and turned into a Tile2 only on the first getIcon
 * call; that cached tile is transient, so it is not serialized and is rebuilt from the name after
 * loading.
 */
package xaos.data;

import java.io.Serializable;

import xaos.map.Tile2;

/**
 *  Describes a unit type.
 */
public final class UnitType implements Serializable {
	private String name;
	private int attack;
	private int defense;
	private int speed;
	private int hitPoints;
	private int accuracy;
	private int evasion;
	private int armor;

	private String description;

	private boolean mounted;
	private boolean siege;

	private int cost;
	private int buildTime;
	private int upkeep;

	private int population;

	private int capacity;

	// sprite name of the condition icon, null for none
	private String icon;
	/**
	 * Not serialized, so after loading it is null until getIcon rebuilds it from icon.
	 */
	private transient Tile2 iconTile;


	/**
	 * Attack, defense, speed, hit points, accuracy and evasion start at 100; armor, cost, build
	 * time, upkeep, population and capacity at 0; mounted and siege start false, description and
	 * icon null.
	 */
	public UnitType(String name) {
		this.name = name;
		this.attack = 100;
		this.defense = 100;
		this.speed = 100;
		this.hitPoints = 100;
		this.accuracy = 100;
		this.evasion = 100;
		this.armor = 0;
		this.mounted = false;
		this.cost = 0;
		this.buildTime = 0;
		this.upkeep = 0;
		this.population = 0;
		this.capacity = 0;
	}


	public final String getName() {
		return this.name;
	}


	public final void setAttack(int attack) {
		this.attack = attack;
	}


	public final int getAttack() {
		return this.attack;
	}


	public final void setDefense(int defense) {
		this.defense = defense;
	}


	public final int getDefense() {
		return this.defense;
	}


	public final void setSpeed(int speed) {
		this.speed = speed;
	}


	public final int getSpeed() {
		return this.speed;
	}


	public final void setHitPoints(int hitPoints) {
		this.hitPoints = hitPoints;
	}


	public final int getHitPoints() {
		return this.hitPoints;
	}


	public final void setAccuracy(int accuracy) {
		this.accuracy = accuracy;
	}


	public final int getAccuracy() {
		return this.accuracy;
	}


	public final void setEvasion(int evasion) {
		this.evasion = evasion;
	}


	public final int getEvasion() {
		return this.evasion;
	}


	public final void setArmor(int armor) {
		this.armor = armor;
	}


	public final int getArmor() {
		return this.armor;
	}


	public final String getDescription() {
		return this.description;
	}


	public final void setDescription(String description) {
		this.description = description;
	}


	public final boolean hasDescription() {
		// False for both a null and an empty description.
		return(
			(this.description != null)
				&& (this.description.length() > 0));
	}


	public final void setMounted(boolean mounted) {
		this.mounted = mounted;
	}


	public final boolean isMounted() {
		return this.mounted;
	}


	public final void setSiege(boolean siege) {
		this.siege = siege;
	}


	public final boolean isSiege() {
		return this.siege;
	}


	public final void setCost(int cost) {
		this.cost = cost;
	}


	public final int getCost() {
		return this.cost;
	}


	public final void setBuildTime(int buildTime) {
		this.buildTime = buildTime;
	}


	public final int getBuildTime() {
		return this.buildTime;
	}


	public final void setUpkeep(int upkeep) {
		this.upkeep = upkeep;
	}


	public final int getUpkeep() {
		return this.upkeep;
	}


	public final void setPopulation(int population) {
		this.population = population;
	}


	public final int getPopulation() {
		return this.population;
	}


	public final void setCapacity(int capacity) {
		this.capacity = capacity;
	}


	public final int getCapacity() {
		return this.capacity;
	}


	public final void setIcon(String icon) {
		this.icon = icon;
		// Clearing the cached tile makes the next getIcon build a sprite for the new name; passing
		// null removes the icon.
		this.iconTile = null;
	}


	/**
	 * The condition icon sprite, made on first use; null when the effect has none.
	 */
	public final Tile2 getIcon() {
		// The tile is built once and reused until setIcon changes the name.
		if (this.iconTile == null && this.icon != null) {
			this.iconTile = new Tile2(this.icon);
		}
		return this.iconTile;
	}
}
