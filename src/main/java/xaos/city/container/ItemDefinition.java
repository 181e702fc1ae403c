package xaos.city.container;

import java.util.ArrayList;

import xaos.assets.Assets;
import app.world.terrain.Cleanup;
import xaos.data.EntityFilter;
import xaos.utils.ItemTypeIds;
import xaos.utils.Strings;

/**
 * Definition data for one kind of item. Apart from the constructor arguments and tags, every field
 * keeps its Java default (null, 0 or false) until its setter is called, so list getters such as
 * getRequirements or getEffects can return null.
 */
public final class ItemDefinition {
	private String name;
	private int nameHash;
	private int cost;
	private String description;
	private ArrayList requirements;
	private int sizeX;
	private int sizeY;
	private String imagePath;
	private String icon;
	/**
	 * Tags is the only list the constructor creates; the getters for the other lists return
	 * whatever reference was last set, or null.
	 */
	private ArrayList tags;
	private int durability;
	/**
	 * Condition reads 0 until setCondition is called, although setCondition itself never stores a
	 * value below 1.
	 */
	private int condition;
	private ArrayList classIndices;
	private int strength;
	private int agility;
	private String flavorText;
	private String category;
	private String subCategory;
	private String rarityName;
	private int rarity;
	private String material;
	private boolean stackable;
	private boolean tradeable;
	private boolean droppable;
	private boolean bound;
	private int healthBonus;
	private int manaBonus;
	private int defenseBonus;
	private ArrayList requiredItems;
	private int ammoCapacity;
	private boolean twoHanded;
	private boolean questItem;
	private boolean wieldable;
	private boolean consumable;
	private boolean hidden;
	private boolean membersOnly;
	private boolean noteable;
	private boolean destroyable;
	private boolean lootable;
	private boolean unique;
	private int weight;
	private boolean usable;
	private boolean magic;
	private int attackSpeed;
	private boolean fillable;
	private int requiredLevel;
	private int requiredSkill;
	/**
	 * Equip slot codes are 0 none, 1 head, 2 body, 3 legs, 4 feet and 5 weapon.
	 * MilitaryItem.meetsRankRequirement switches on the same numbers, so both must change
	 * together.
	 */
	private int equipSlot;
	private String examineText;
	private String useText;
	private String attackAnimation;
	private String blockAnimation;
	private String standAnimation;
	private String walkAnimation;
	private String runAnimation;
	private String modelName;
	private boolean requiresName;
	private String pluralName;
	private String duration;
	private String spellName;
	private String effectText;
	private ArrayList optionsList;
	private ArrayList actions;
	private ArrayList effects;
	private ArrayList rewards;
	private boolean requiresOptions;
	private ArrayList optionItems;
	private String skillName;
	private String questName;
	private EntityFilter graphic;
	private String buildingId;
	private boolean bed;
	private boolean table;
	private int comfort;
	private int eatTime;
	private boolean shelter;
	private int workSpeed;
	private boolean accessPositions;
	private boolean needsSupport;

	/**
	 * Constructor of fully defined Item Definition
	 * 
	 * @param _name
	 *            name of the Item
	 * @param _sizex
	 *            graphic width
	 * @param _sizey
	 *            graphic height
	 * @param _imagePath
	 *            path to the image location
	 */
	public ItemDefinition(String _name, int _sizex, int _sizey,
			String _imagePath) {
		this.name = _name;
		// The hash is taken once here. Name has no setter, so the two cannot drift apart.
		nameHash = ItemTypeIds.getId(_name);
		this.sizeX = _sizex;
		this.sizeY = _sizey;
		this.imagePath = _imagePath;
		// Initialize local arraylist variables
		tags = new ArrayList();
	}

	/**
	 * Get the name of the Item
	 */
	public final String getName() {
		return name;
	}

	/**
	 * Get the hash of the item name
	 */
	public final int getNameHash() {
		return nameHash;
	}

	/**
	 * Set the cost of the Item
	 */
	public final void setCost(int _cost) {
		cost = _cost;
	}

	/**
	 * Get the cost of the Item
	 */
	public final int getLevel() {
		return cost;
	}

	public final String getDescription() {
		return description;
	}

	public final void setDescription(String _description) {
		description = _description;
	}

	/**
	 * Sets the requirements of the item definition
	 * 
	 * @param _list
	 *            list of requirements to craft this item
	 */
	public final void setRequirements(ArrayList _list) {
		requirements = _list;
	}

	public final ArrayList getRequirements() {
		return requirements;
	}

	/**
	 * Get horizontal (x) size of the item graphic
	 */
	public final int getSizeX() {
		return sizeX;
	}

	/**
	 * Get vertical (y) size of the item graphic
	 */
	public final int getSizeY() {
		return sizeY;
	}

	/**
	 * Gets the item image path
	 * @return
	 */
	public final String getImagePath() {
		return imagePath;
	}

	/**
	 * Gets the icon path name
	 * 
	 * @return
	 */
	public final String getIcon() {
		return icon;
	}

	/**
	 * Sets the icon path name
	 */
	public final void setIcon(String _icon) {
		icon = _icon;
	}

	/**
	 * Gets a duplicate of the tags list
	 * 
	 * @return
	 */
	public final ArrayList getTags() {
		// Because this is a copy, callers can change the returned list without touching this
		// definition. Every element is cast to String, so a tag of any other type makes this throw
		// ClassCastException.
		ArrayList result = new ArrayList(tags.size());
		for (int i = 0; i < tags.size(); i++) {
			result.add((String) tags.get(i));
		}
		return result;
	}

	/**
	 * Sets tags for the Item Definition
	 */
	public final void setTags(ArrayList _tags) {
		// The given list is stored as it is, not copied, so later changes by the caller show up in
		// getTags.
		tags = _tags;
	}

	/**
	 * Sets the durability of the item
	 * @param value
	 */
	public final void setDurability(int value) {
		durability = value;
	}

	/**
	 * Gets the durability of the item
	 */
	public final int getDurability() {
		return durability;
	}

	/**
	 * Returns the classes indices for the usage
	 * 
	 * @return list of class indices
	 */
	public final ArrayList getClassIndices() {
		// Returns the stored list itself, which is null until one of the class index setters runs.
		return classIndices;
	}

	/**
	 * Sets the classes indices for usage
	 * 
	 * @param list
	 *            list of classes
	 */
	public final void setClassIndices(ArrayList list) {
		// Replaces any earlier indices. Each entry is a class name resolved through
		// Cleanup.lookup, and only its index is kept. Names that resolve to the same index are
		// stored once, in first-seen order.
		classIndices = new ArrayList();
		for (int i = 0; i < list.size(); i++) {
			Integer index = Cleanup.lookup((String) list.get(i))
					.getIndex();
			if (!classIndices.contains(index)) {
				classIndices.add(index);
			}
		}
	}
	
	/**
	 * Adds the class indices parsed from the given string
	 * @param value
	 */
	public final void addClassIndices(String value) {
		// Unlike setClassIndices, this keeps existing entries and appends the parsed ones,
		// skipping any already present. The parsed values are stored as returned, without a
		// lookup.
		ArrayList result = Cleanup.parseList(value);
		if (classIndices == null) {
			classIndices = new ArrayList();
			for(int i = 0; i < result.size(); i++) {
				if (!classIndices.contains(result.get(i))) {
					classIndices.add(result.get(i));
				}
			}			
		} else {
			if (result != null) { 
			for(int i = 0; i < result.size(); i++) {
				if (!classIndices.contains(result.get(i))) {
					classIndices.add(result.get(i));
				}
			}			
			}
		}
	}

	/**
	 * Gets the strength value
	 * 
	 * @return
	 */
	public final int getStrength() {
		return strength;
	}

	/**
	 * Sets the strength value
	 */
	public final void setStrength(int value) {
		strength = value;
	}

	/**
	 * Gets the agility value
	 * 
	 * @return
	 */
	public final int getAgility() {
		return agility;
	}

	/**
	 * Sets the agility value
	 */
	public final void setAgility(int value) {
		agility = value;
	}

	/**
	 * Gets the flavor text for the item
	 * 
	 * @return
	 */
	public final String getFlavorText() {
		return flavorText;
	}

	/**
	 * Sets the flavor text
	 * 
	 * @param _flavorText
	 */
	public final void setFlavorText(String _flavorText) {
		flavorText = _flavorText;
	}

	/**
	 * Gets the category for the item
	 * 
	 * @return
	 */
	public final String getCategory() {
		return category;
	}

	/**
	 * Sets the category for the item
	 */
	public final void setCategory(String value) {
		category = value;
	}

	/**
	 * Sets the sub category for the item
	 */
	public final void setSubCategory(String value) {
		subCategory = value;
	}

	/**
	 * Gets the sub category for the item
	 * 
	 * @return
	 */
	public final String getSubCategory() {
		return subCategory;
	}

	/**
	 * Gets the rarity name
	 * 
	 * @return
	 */
	public final String getRarityName() {
		return rarityName;
	}

	/**
	 * Sets the rarity name
	 */
	public final void setRarityName(String value) {
		rarityName = value;
	}

	/**
	 * Gets the rarity level
	 * 
	 * @return
	 */
	public final int getRarity() {
		return rarity;
	}

	/**
	 * Sets the rarity level
	 */
	public final void setRarity(int value) {
		rarity = value;
	}

	/**
	 * Gets the material name the item is made out of
	 * 
	 * @return
	 */
	public final String getMaterial() {
		return material;
	}

	/**
	 * Sets the material name for the item
	 */
	public final void setMaterial(String value) {
		material = value;
	}

	/**
	 * Sets whether this item can be stacked in an inventory
	 * 
	 * @param value
	 */
	public final void setStackable(boolean value) {
		stackable = value;
	}

	/**
	 * Returns whether this item is stackable
	 */
	public final boolean isStackable() {
		return stackable;
	}

	/**
	 * Sets whether the Item can be traded in the world
	 * 
	 * @param _tradeable
	 */
	public final void setTradeable(boolean _tradeable) {
		tradeable = _tradeable;
	}

	/**
	 * Returns whether this item is tradeable
	 */
	public final boolean isTradeable() {
		return tradeable;
	}

	/**
	 * Sets whether this item is droppable
	 */
	public final void setDroppable(boolean value) {
		droppable = value;
	}

	/**
	 * Whether the item can be dropped
	 */
	public final boolean isDroppable() {
		return droppable;
	}

	/**
	 * Sets whether this item is bound or not
	 */
	public final void setBound(boolean _bound) {
		bound = _bound;
	}

	/**
	 * Returns whether this item is bound
	 */
	public final boolean isBound() {
		return bound;
	}

	/**
	 * Sets the ammunition capacity for the item
	 */
	public final void setAmmoCapacity(int _ammoCapacity) {
		ammoCapacity = _ammoCapacity;
	}

	/**
	 * returns the ammunition capacity for the item
	 * 
	 * @return
	 */
	public final int getAmmoCapacity() {
		return ammoCapacity;
	}

	/**
	 * Sets whether item should be wielded with two hands
	 * 
	 * @param value
	 */
	public final void setTwoHanded(boolean _twoHanded) {
		twoHanded = _twoHanded;
	}

	/**
	 * Returns whether two hands are needed to wield the item
	 * 
	 * @return
	 */
	public final boolean isTwoHanded() {
		return twoHanded;
	}

	/**
	 * Sets whether the item is a quest item
	 * 
	 * @param value
	 */
	public final void setQuestItem(boolean _questItem) {
		questItem = _questItem;
	}

	/**
	 * Returns whether the item is a quest item
	 * 
	 * @return
	 */
	public final boolean isQuestItem() {
		return questItem;
	}

	/**
	 * Sets whether the item is wieldable or not
	 * 
	 * @param value
	 */
	public final void setWieldable(boolean _wieldable) {
		wieldable = _wieldable;
	}

	/**
	 * Returns whether the item is wieldable
	 */
	public final boolean isWieldable() {
		return wieldable;
	}

	/**
	 * Sets whether the item is consumable
	 * 
	 * @param value
	 */
	public final void setConsumable(boolean _consumable) {
		consumable = _consumable;
	}

	/**
	 * Returns whether the item is consumable
	 * 
	 * @return
	 */
	public final boolean isConsumable() {
		return consumable;
	}

	/**
	 * Gets whether the Item is hidden or not
	 * @return
	 */
	public final boolean isHidden() {
		return hidden;
	}

	/**
	 * Sets whether the Item is hidden or not
	 */
	public final void setHidden(boolean _hidden) {
		hidden = _hidden;
	}

	public final boolean isMembersOnly() {
		return membersOnly;
	}

	public final void setMembersOnly(boolean _membersOnly) {
		membersOnly = _membersOnly;
	}

	/**
	 * Sets the item to be notable
	 * 
	 * @param value
	 */
	public final void setNoteable(boolean _noteable) {
		noteable = _noteable;
	}

	/**
	 * return whether the item is noteable
	 * 
	 * @return
	 */
	public final boolean isNoteable() {
		return noteable;
	}

	/**
	 * Sets the destroyable boolean value
	 * 
	 * @param _destroyable
	 */
	public final void setDestroyable(boolean _destroyable) {
		destroyable = _destroyable;
	}

	/**
	 * Return whether the item is destroyable
	 * 
	 * @return
	 */
	public final boolean isDestroyable() {
		return destroyable;
	}

	/**
	 * Sets whether the item is lootable
	 * 
	 * @param value
	 */
	public final void setLootable(boolean _lootable) {
		lootable = _lootable;
	}

	/**
	 * Returns whether the object is lootable
	 * 
	 * @return
	 */
	public final boolean isLootable() {
		return lootable;
	}

	/**
	 * Sets whether the item is a one of a kind item or not
	 * 
	 * @param value
	 */
	public final void setUnique(boolean _unique) {
		unique = _unique;
	}

	/**
	 * Returns whether the object is a one of a kind unique item
	 * 
	 * @return
	 */
	public final boolean isUnique() {
		return unique;
	}

	/**
	 * Gets the weight of the item
	 */
	public final int getWeight() {
		return weight;
	}

	/**
	 * Sets the weight of the item
	 * 
	 * @param value
	 */
	public final void setWeight(int value) {
		weight = value;
	}

	/**
	 * Sets the item usable or not
	 * 
	 * @param value
	 */
	public final void setUsable(boolean _usable) {
		usable = _usable;
	}

	/**
	 * Whether the item is usable or not
	 * 
	 * @return
	 */
	public final boolean isUsable() {
		return usable;
	}

	/**
	 * Sets the equip slot from its name (HEAD, BODY, LEGS, FEET or WEAPON);
	 * any other value means no slot
	 * 
	 * @param value
	 */
	public final void setEquipSlot(String value) {
		// Matching ignores case, so "head" and "Head" both give slot 1. Null, empty or unknown
		// names all give 0, which hasEquipSlot reports as no slot.
		if (value != null && value.length() != 0) {
			if (value.equalsIgnoreCase("HEAD")) {
				equipSlot = 1;
			} else if (value.equalsIgnoreCase("BODY")) {
				equipSlot = 2;
			} else if (value.equalsIgnoreCase("LEGS")) {
				equipSlot = 3;
			} else if (value.equalsIgnoreCase("FEET")) {
				equipSlot = 4;
			} else if (value.equalsIgnoreCase("WEAPON")) {
				equipSlot = 5;
			} else {
				equipSlot = 0;
			}
		} else {
			equipSlot = 0;
		}
	}

	/**
	 * Returns the equip slot (0 when there is none)
	 * 
	 * @return
	 */
	public final int getSlot() {
		return equipSlot;
	}

	/**
	 * Sets the examine text for the Item
	 * 
	 * @param _examineText
	 */
	public final void setExamineText(String _examineText) {
		examineText = _examineText;
	}

	/**
	 * Gets the examine text for the Item
	 * 
	 * @return
	 */
	public final String getExamineText() {
		return this.examineText;
	}

	/**
	 * sets the use text for the Item
	 * 
	 * @param _useText
	 */
	public final void setUseText(String _useText) {
		useText = _useText;
	}

	/**
	 * Gets the use text for the Item
	 * 
	 * @return
	 */
	public final String getUseText() {
		return useText;
	}

	/**
	 * Gets the model name
	 */
	public final String getModelName() {
		return modelName;
	}

	/**
	 * Sets the model name
	 */
	public final void setModelName(String value) {
		modelName = value;
	}

	/**
	 * Sets the attack animation for the Item
	 * @param value
	 */
	public final void setAttackAnimation(String value) {
		attackAnimation = value;
	}

	/**
	 * Returns the attack animation name
	 * @return
	 */
	public final String getAttackAnimation() {
		return attackAnimation;
	}

	/**
	 * Sets the blocking animation for the Item
	 * @param value
	 */
	public final void setBlockAnimation(String value) {
		blockAnimation = value;
	}

	/**
	 * Returns the blocking animation name
	 * @return
	 */
	public final String getBlockAnimation() {
		return blockAnimation;
	}

	/**
	 * Sets the stand animation for the Item
	 * 
	 * @param value
	 */
	public final void setStandAnimation(String value) {
		standAnimation = value;
	}

	/**
	 * Returns the standing animation name
	 * 
	 * @return
	 */
	public final String getStandAnimation() {
		return standAnimation;
	}

	/**
	 * Sets the walking animation for the Item
	 * 
	 * @param value
	 */
	public final void setWalkAnimation(String value) {
		walkAnimation = value;
	}

	/**
	 * Returns the walking animation name
	 * 
	 * @return
	 */
	public final String getWalkAnimation() {
		return walkAnimation;
	}

	/**
	 * Sets the running animation for the Item
	 * 
	 * @param value
	 */
	public final void setRunAnimation(String value) {
		runAnimation = value;
	}

	/**
	 * Returns the running animation name
	 * 
	 * @return
	 */
	public final String getRunAnimation() {
		return runAnimation;
	}

	/**
	 * Sets whether item requires a name
	 * 
	 * @param value
	 */
	public final void setRequiresName(boolean _requiresName) {
		requiresName = _requiresName;
	}

	/**
	 * Returns whether item requires name
	 * 
	 * @return
	 */
	public final boolean isRequiresName() {
		return requiresName;
	}

	/**
	 * Sets the plural name for the Item
	 * 
	 * @param value
	 */
	public final void setPluralName(String _pluralName) throws Exception {
		// The check reads requiresName, so setRequiresName has to be called first. Setting it
		// afterwards does not recheck a plural name already stored. Blank means empty after trim,
		// so "  " is rejected.
		if (requiresName
				&& (_pluralName == null || _pluralName.trim().length() == 0)) {
			throw new Exception(Strings.get("ItemManagerItem.2")

			+ this.name + "]");
		}
		// Reached only when the check passes; on failure the earlier plural name stays.
		pluralName = _pluralName;
	}

	/**
	 * Returns the plural name for the Item
	 * 
	 * @return
	 */
	public final String getPluralName() {
		return pluralName;
	}

	/**
	 * Sets the duration of the item, if it is used
	 * 
	 * @param value
	 */
	public final void setDuration(String value) {
		// "INFINITE", in any case, is stored as "-1". The recursive call stops after one step
		// because "-1" does not match again. Null is stored as null.
		if (value != null && value.equalsIgnoreCase("INFINITE")) {
			setDuration("-1");
		} else {
			this.duration = value;
		}
	}

	/**
	 * Returns the duration of the item
	 * 
	 * @return
	 */
	public final String getDuration() {
		return duration;
	}

	/**
	 * Sets the spell name
	 * 
	 * @param value
	 */
	public final void setSpellName(String value) {
		spellName = value;
	}

	/**
	 * Returns the spell name
	 * 
	 * @return
	 */
	public final String getSpellName() {
		return spellName;
	}

	/**
	 * Sets the effect text
	 * 
	 * @param value
	 */
	public final void setEffectText(String value) {
		effectText = value;
	}

	/**
	 * Returns the effect text
	 * 
	 * @return
	 */
	public final String getEffectText() {
		return effectText;
	}

	/**
	 * Sets the options list for the item
	 * 
	 * @param value
	 */
	public final void setOptionsList(ArrayList value) {
		optionsList = value;
	}

	/**
	 * Gets the options list
	 * 
	 * @return
	 */
	public final ArrayList getOptionsList() {
		return optionsList;
	}

	/**
	 * Sets the action list for the item
	 * 
	 * @param value
	 */
	public final void setActions(ArrayList value) {
		actions = value;
	}

	/**
	 * Gets the action list
	 * 
	 * @return
	 */
	public final ArrayList getActions() {
		return actions;
	}

	/**
	 * Sets the effect list for the item
	 * 
	 * @param value
	 */
	public final void setEffects(ArrayList value) {
		effects = value;
	}

	/**
	 * Gets the effect list
	 * 
	 * @return
	 */
	public final ArrayList getEffects() {
		return effects;
	}

	/**
	 * Whether effect list has any data
	 * 
	 * @return
	 */
	public final boolean hasEffects() {
		// False for both a null list and an empty one, so callers need no separate null check.
		if (effects != null && effects.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the rewards list
	 * 
	 * @param value
	 */
	public final void setRewards(ArrayList value) {
		rewards = value;
	}

	/**
	 * Returns the reward list
	 * 
	 * @return
	 */
	public final ArrayList getRewards() {
		return rewards;
	}

	/**
	 * Sets whether the effect requires options or not
	 * 
	 * @param value
	 */
	public final void setRequiresOptions(boolean value) {
		requiresOptions = value;
	}

	/**
	 * Whether the effect requires options
	 * 
	 * @return
	 */
	public final boolean isRequiresOptions() {
		return requiresOptions;
	}

	/**
	 * Sets the option list
	 * 
	 * @param value
	 * @throws Exception
	 */
	public final void setOptionItems(ArrayList value) throws Exception {
		// The list is stored before the check, so when the exception is thrown the field already
		// holds the rejected null or empty list. requiresOptions must be set before this call for
		// the check to apply.
		optionItems = value;
		if (requiresOptions) {
			if (optionItems == null || optionItems.size() == 0) {
				throw new Exception(Strings.get("ItemManagerItem.6"));
			}
		}
	}

	/**
	 * Gets the options list
	 * 
	 * @return
	 */
	public final ArrayList getOptionItems() {
		return optionItems;
	}

	/**
	 * Sets the name of the required skill
	 * 
	 * @param value
	 */
	public final void setSkillName(String value) {
		skillName = value;
	}

	/**
	 * Returns the skill name
	 * 
	 * @return
	 */
	public final String getSkillName() {
		return skillName;
	}

	/**
	 * Sets the quest name
	 * 
	 * @param _questName
	 */
	public final void setQuestName(String _questName) {
		questName = _questName;
	}

	/**
	 * Returns the quest name
	 * 
	 * @return
	 */
	public final String getQuestName() {
		return questName;
	}

	/**
	 * sets a graphics data
	 * 
	 * @param _graphic
	 */
	public final void setGraphic(EntityFilter _graphic) {
		graphic = _graphic;
	}

	/**
	 * Returns the graphics
	 * 
	 * @return
	 */
	public final EntityFilter getGraphic() {
		return graphic;
	}

	/**
	 * sets the item to be a magical type item
	 * 
	 * @param value
	 */
	public final void setMagic(boolean value) {
		magic = value;
	}

	/**
	 * Returns whether the item is a magical type item
	 * 
	 * @return
	 */
	public final boolean isMagic() {
		return magic;
	}

	/**
	 * Sets the attack speed for the item
	 * 
	 * @param value
	 */
	public final void setAttackSpeed(int value) {
		attackSpeed = value;
	}

	/**
	 * Returns the attack speed for the item
	 * 
	 * @return
	 */
	public final int getAttackSpeed() {
		return attackSpeed;
	}

	/**
	 * Sets whether the item is fillable
	 * 
	 * @param value
	 */
	public final void setFillable(boolean value) {
		fillable = value;
	}

	/**
	 * Returns whether the item is fillable or not
	 * 
	 * @return
	 */
	public final boolean isFillable() {
		return fillable;
	}

	/**
	 * Sets the required level for the item usage
	 * 
	 * @param value
	 */
	public final void setRequiredLevel(int value) {
		requiredLevel = value;
	}

	/**
	 * Returns the required level for the item
	 * 
	 * @return
	 */
	public final int getRequiredLevel() {
		return requiredLevel;
	}

	/**
	 * Sets the required skill
	 * 
	 * @param value
	 */
	public final void setRequiredSkill(int value) {
		requiredSkill = value;
	}

	/**
	 * Gets the required skill
	 * 
	 * @return
	 */
	public final int getRequiredSkill() {
		return requiredSkill;
	}

	/**
	 * Sets the condition of the item; values outside 1 to 100 become 100
	 * 
	 * @param value
	 */
	public final void setCondition(int value) {
		// Only values from 1 to 100 are kept as given; anything else becomes 100. For example 42
		// stays 42, while 0, -5 and 150 all become 100.
		if (value > 0 && value <= 100) {
			condition = value;
		} else {
			condition = 100;
		}
	}

	/**
	 * Returns the condition of the item
	 * 
	 * @return
	 */
	public final int getCondition() {
		return condition;
	}

	/**
	 * Has equip slot
	 * 
	 * @return
	 */
	public final boolean hasEquipSlot() {
		// True for any nonzero slot, and setEquipSlot only ever produces 1 to 5 as nonzero values.
		if (equipSlot != 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets the health bonus for the material item
	 * 
	 * @param value
	 */
	public final void setHealthBonus(int value) {
		healthBonus = value;
	}

	/**
	 * Returns the health bonus
	 * 
	 * @return
	 */
	public final int getHealthBonus() {
		return healthBonus;
	}

	/**
	 * Sets the mana bonus for the material item
	 */
	public final void setManaBonus(int value) {
		manaBonus = value;
	}

	/**
	 * Returns the mana bonus
	 * 
	 * @return
	 */
	public final int getManaBonus() {
		return manaBonus;
	}

	/**
	 * Sets the defense bonus for the material item
	 * 
	 * @param value
	 */
	public final void setDefenseBonus(int value) {
		defenseBonus = value;
	}

	/**
	 * Returns the defense bonus
	 * 
	 * @return
	 */
	public final int getDefenseBonus() {
		return defenseBonus;
	}

	/**
	 * Sets the required items list (this is a list of strings, not the actual
	 * items)
	 * 
	 * @param _str
	 */
	public final void setRequiredItems(ArrayList _str) throws Exception {
		// A null list is accepted without checks. Otherwise every name must resolve through
		// Assets.get, and the first one that does not aborts the call with an exception naming
		// it.
		if (_str != null) {
			for (int i = 0; i < _str.size(); i++) {
				if (Assets.get((String) _str.get(i)) == null) {
					throw new Exception(
							Strings.get("ItemManagerItem.11")
									+ (String) _str.get(i) + "]");
				}
			}
		}
		// Assigned only after every name has been checked, so a failed call leaves the earlier
		// list in place.
		requiredItems = _str;
	}

	/**
	 * Returns the list of string for the required items
	 * 
	 * @return
	 */
	public final ArrayList getRequiredItems() {
		return requiredItems;
	}

	/**
	 * Gets the id of the workshop building that makes this item, null if none does
	 */
	public final String getBuildingId() {
		return buildingId;
	}

	public final void setBuildingId(String value) {
		buildingId = value;
	}

	/**
	 * True if citizens sleep in this item
	 */
	public final boolean isBed() {
		return bed;
	}

	public final void setBed(boolean value) {
		bed = value;
	}

	/**
	 * True if citizens eat at this item
	 */
	public final boolean isTable() {
		return table;
	}

	public final void setTable(boolean value) {
		table = value;
	}

	/**
	 * Gets the morale a citizen gains when sleeping in or eating at this item
	 */
	public final int getComfort() {
		return comfort;
	}

	public final void setComfort(int value) {
		comfort = value;
	}

	/**
	 * Gets the ticks needed to eat this item; 0 or less means the default
	 */
	public final int getEatTime() {
		return eatTime;
	}

	public final void setEatTime(int value) {
		eatTime = value;
	}

	/**
	 * True if this item covers the cells below it
	 */
	public final boolean isShelter() {
		return shelter;
	}

	public final void setShelter(boolean value) {
		shelter = value;
	}

	/**
	 * Gets the work speed on this item's cell, 100 being neutral
	 */
	public final int getWorkSpeed() {
		return workSpeed;
	}

	public final void setWorkSpeed(int value) {
		workSpeed = value;
	}

	/**
	 * True if this item is put down from a cell next to its target
	 */
	public final boolean usesAccessPositions() {
		return accessPositions;
	}

	public final void setAccessPositions(boolean value) {
		accessPositions = value;
	}

	/**
	 * True if this item must be built next to something
	 */
	public final boolean needsSupport() {
		return needsSupport;
	}

	public final void setNeedsSupport(boolean value) {
		needsSupport = value;
	}
}
