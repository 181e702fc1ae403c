/*
 * A mutable definition record for one kind of living entity: appearance, sounds, stats, behaviour
 * strings, and lists of abilities, items, skills and terrain types. Most setters store their
 * argument as given, but several validate names against other registries (Cleanup.lookup,
 * Assets.get, Config.getCaravanItem, ItemLibrary, GameDataManager.hasClip,
 * Utils.parseDiceExpression) and throw an Exception whose message comes from Strings.get. Some
 * inputs are converted when stored: the allegiance word becomes an int code, terrain names become
 * Integer indices, and skill and item names become int ids through ItemTypeIds.getId. The copy
 * constructor makes a new name string but shares every list and array with the source item.
 */
package xaos.citizen;

import java.util.ArrayList;

import xaos.assets.Assets;
import xaos.caravan.Config;
import xaos.action.GameDataManager;
import xaos.utils.ItemTypeIds;
import xaos.utils.Strings;
import xaos.utils.Utils;
import xaos.city.container.ItemLibrary;
import app.world.terrain.Cleanup;
import xaos.map.terrain.TerrainType;

public final class LivingEntityManagerItem
{
    private String name;
    /**
     * Holds the int code set by setAllegiance and stays 0, matching no accepted word, until that
     * call succeeds.
     */
    private int allegiance;
    private int rank;
    private String label;
    private String tooltip;
    private String portrait;
    private boolean enabled;
    private String sound;
    private String model;
    private String texture;
    private String skin;
    private String weapon;
    private String armor;
    private String mount;
    private String race;
    private String voice;
    private String animation;
    private boolean solid;
    private int health;
    private String title;
    private String bio;
    private ArrayList abilities;
    private ArrayList items;
    /**
     * Holds Integer indices from TerrainType.getIndex, not the names passed to setTypeIds, so
     * readers must cast entries to Integer.
     */
    private ArrayList typeIds;
    private int radius;
    private int depth;
    private String attackSound;
    private String deathSound;
    private int cost;
    private ArrayList spells;
    private ArrayList buffs;
    private ArrayList equipment;
    private boolean boss;
    private String displayName;
    private String fullName;
    private String pose;
    private String behavior;
    private String script;
    private String dialogue;
    private String lootTable;
    private String group;
    private String category;
    private String tag;
    /**
     * Both item lists hold the caller's own String lists after every entry passed Assets.get, so
     * later changes to the caller's list show through here.
     */
    private ArrayList requiredItems;
    private ArrayList excludedItems;
    private boolean passive;
    private String iconId;
    /**
     * Int ids of the group-expanded, de-duplicated and validated skill names; null until set or
     * after setSkillIds(null).
     */
    private int[] skillIds;
    /**
     * Int ids of the item names, one per input entry in input order; null until set or after
     * setItemIds(null).
     */
    private int[] itemIds;
    /**
     * Trimmed path, or null when setResourcePath got null or a blank string.
     */
    private String resourcePath;
    // zone type the unit eats in, null = anywhere
    private String foodRoute;
    // the sprite is mirrored for the facings that look the other way
    private boolean mirrored;
    // set when hover text shows the name only
    private String nameOverride;

    public LivingEntityManagerItem()
    {
    }

    /**
     * The source item must have a non-null name, because new String of null throws
     * NullPointerException before any other field is copied.
     */
    public LivingEntityManagerItem(final LivingEntityManagerItem other)
    {
        name = new String(other.name);
        allegiance = other.allegiance;
        rank = other.rank;
        label = other.label;
        tooltip = other.tooltip;
        portrait = other.portrait;
        enabled = other.enabled;
        sound = other.sound;
        model = other.model;
        texture = other.texture;
        skin = other.skin;
        weapon = other.weapon;
        armor = other.armor;
        mount = other.mount;
        race = other.race;
        voice = other.voice;
        animation = other.animation;
        solid = other.solid;
        health = other.health;
        title = other.title;
        bio = other.bio;
        // Lists are copied by reference, so adding to abilities, items, typeIds, spells, buffs,
        // equipment, requiredItems or excludedItems on one item changes the other too.
        abilities = other.abilities;
        items = other.items;
        typeIds = other.typeIds;
        radius = other.radius;
        depth = other.depth;
        attackSound = other.attackSound;
        deathSound = other.deathSound;
        cost = other.cost;
        spells = other.spells;
        buffs = other.buffs;
        equipment = other.equipment;
        boss = other.boss;
        displayName = other.displayName;
        fullName = other.fullName;
        pose = other.pose;
        behavior = other.behavior;
        script = other.script;
        dialogue = other.dialogue;
        lootTable = other.lootTable;
        group = other.group;
        category = other.category;
        tag = other.tag;
        requiredItems = other.requiredItems;
        excludedItems = other.excludedItems;
        passive = other.passive;
        iconId = other.iconId;
        // The int arrays are shared as well, so writing into skillIds or itemIds of either item is
        // seen by both.
        skillIds = other.skillIds;
        itemIds = other.itemIds;
        resourcePath = other.resourcePath;
        foodRoute = other.foodRoute;
        mirrored = other.mirrored;
        nameOverride = other.nameOverride;
    }

    public final void setName(final String name)
    {
        this.name = name;
    }

    public final String getName()
    {
        return name;
    }

    // CITIZEN = 1, ENEMY = 2, FRIENDLY = 3, HERO = 4
    public final void setAllegiance(final String allegiance) throws Exception
    {
        // Null is rejected before any comparison, so equalsIgnoreCase is never called on a null
        // receiver.
        if (allegiance == null)
        {
            throw new Exception(Strings.get("LivingEntityManagerItem.4"));
        }
        // Matching ignores case: for example "hero" and "Hero" both store 4, and "Enemy" stores 2
        // and returns at once.
        if (allegiance.equalsIgnoreCase("CITIZEN"))
        {
            this.allegiance = 1;
        }
        else
        {
            if (allegiance.equalsIgnoreCase("ENEMY"))
            {
                this.allegiance = 2;
                return;
            }
            if (allegiance.equalsIgnoreCase("FRIENDLY"))
            {
                this.allegiance = 3;
                return;
            }
            if (allegiance.equalsIgnoreCase("HERO"))
            {
                this.allegiance = 4;
                return;
            }
            // Any other word throws with the text in brackets, and the earlier allegiance value is
            // kept because nothing was assigned.
            throw new Exception(Strings.get("LivingEntityManagerItem.10") + allegiance + "]");
        }
    }

    public final int getAllegiance()
    {
        return allegiance;
    }

    public final void setRank(final int rank)
    {
        this.rank = rank;
    }

    public final int getRank()
    {
        return rank;
    }

    public final String getLabel()
    {
        return label;
    }

    public final void setLabel(final String label)
    {
        this.label = label;
    }

    public final void setTooltip(final String tooltip)
    {
        this.tooltip = tooltip;
    }

    public final String getTooltip()
    {
        return tooltip;
    }

    public final void setPortrait(final String portrait)
    {
        this.portrait = portrait;
    }

    public final String getPortrait()
    {
        return portrait;
    }

    public final void setEnabled(final boolean enabled)
    {
        this.enabled = enabled;
    }

    public final String getSound()
    {
        return sound;
    }

    public final void setSound(final String sound)
    {
        this.sound = sound;
    }

    public final void setModel(final String model)
    {
        this.model = model;
    }

    public final String getModel()
    {
        return model;
    }

    public final String getTexture()
    {
        return texture;
    }

    public final void setTexture(final String texture)
    {
        this.texture = texture;
    }

    public final String getSkin()
    {
        return skin;
    }

    public final void setSkin(final String skin)
    {
        this.skin = skin;
    }

    public final String getWeapon()
    {
        return weapon;
    }

    public final void setWeapon(final String weapons)
    {
        weapon = weapons;
    }

    public final void setArmor(final String armor)
    {
        this.armor = armor;
    }

    public final String getArmor()
    {
        return armor;
    }

    public final String getMount()
    {
        return mount;
    }

    public final void setMount(final String mount)
    {
        this.mount = mount;
    }

    public final void setRace(final String race)
    {
        this.race = race;
    }

    public final String getRace()
    {
        return race;
    }

    /**
     * The list is stored by reference, not copied; getSpells hands back that same list, and the
     * ability and item accessors below work the same way.
     */
    public final void setSpells(final ArrayList spells)
    {
        this.spells = spells;
    }

    public final ArrayList getSpells()
    {
        return spells;
    }

    public final void setVoice(final String voice)
    {
        this.voice = voice;
    }

    public final String getVoice()
    {
        return voice;
    }

    public final void setAnimation(final String animation)
    {
        this.animation = animation;
    }

    public final String getAnimation()
    {
        return animation;
    }

    public final void setSolid(final boolean v)
    {
        solid = v;
    }

    public final void setHealth(final int v)
    {
        health = v;
    }

    public final int getHealth()
    {
        return health;
    }

    public final String getTitle()
    {
        return title;
    }

    public final void setTitle(final String title)
    {
        this.title = title;
    }

    public final String getBio()
    {
        return bio;
    }

    public final void setBio(final String bio)
    {
        this.bio = bio;
    }

    public final void setAbilities(final ArrayList abilities)
    {
        this.abilities = abilities;
    }

    public final ArrayList getAbilities()
    {
        return abilities;
    }

    public final void setItems(final ArrayList items)
    {
        this.items = items;
    }

    public final ArrayList getItems()
    {
        return items;
    }

    /**
     * A null argument leaves the previous typeIds unchanged rather than clearing them, unlike
     * setItemIds and setSkillIds.
     */
    public final void setTypeIds(final ArrayList typeNames) throws Exception
    {
        if (typeNames != null)
        {
            // The ids are built in a local list and assigned to the field only after every name
            // has resolved, so a failure partway through keeps the previous list intact.
            final ArrayList typeIds = new ArrayList(typeNames.size());
            for (int i = 0; i < typeNames.size(); i++)
            {
                // Every entry must be a String that Cleanup.lookup resolves. The stored list holds the
                // resolved type.getIndex() values as Integers, not the names.
                final TerrainType type = Cleanup.lookup((String) typeNames.get(i));
                if (type == null)
                {
                    throw new Exception(Strings.get("LivingEntityManagerItem.9") + (String) typeNames.get(i) + "]");
                }
                // Each name adds its index in input order; for example two names whose types have
                // indices 3 and 7 store the list [3, 7], and a repeated name adds its index twice.
                typeIds.add(type.getIndex());
            }
            this.typeIds = typeIds;
        }
    }

    public final ArrayList getTypeIds()
    {
        return typeIds;
    }

    public final int getRadius()
    {
        return radius;
    }

    public final void setRadius(final int radius)
    {
        this.radius = radius;
    }

    public final int getDepth()
    {
        return depth;
    }

    public final void setDepth(final int depth)
    {
        this.depth = depth;
    }

    public final void setAttackSound(final String attacksound)
    {
        attackSound = attacksound;
    }

    public final String getAttackSound()
    {
        return attackSound;
    }

    public final void setDeathSound(final String deathsound)
    {
        deathSound = deathsound;
    }

    public final String getDeathSound()
    {
        return deathSound;
    }

    public final void setCost(final int cost)
    {
        this.cost = cost;
    }

    public final int getCost()
    {
        return cost;
    }

    public final void setBuffs(final ArrayList buffs)
    {
        this.buffs = buffs;
    }

    public final ArrayList getBuffs()
    {
        return buffs;
    }

    public final void setEquipment(final ArrayList e)
    {
        equipment = e;
    }

    public final ArrayList getEquipment()
    {
        return equipment;
    }

    /**
     * True just when the equipment list exists and holds at least one entry; a null list and an
     * empty list both give false.
     */
    public final boolean hasEquipment()
    {
        if ((equipment != null) && (equipment.size() > 0))
        {
            return true;
        }
        return false;
    }

    public final void setBoss(final boolean b)
    {
        boss = b;
    }

    public final boolean isBoss()
    {
        return boss;
    }

    public final String getDisplayName()
    {
        return displayName;
    }

    /**
     * Either failed check throws before the assignment, so the previous display name stays in
     * place.
     */
    public final void setDisplayName(final String disp) throws Exception
    {
        // Only whitespace counts as blank here: "   " throws with message key .0, while " x "
        // passes this check and is stored untrimmed if the parse check also passes.
        if ((disp == null) || (disp.trim().length() == 0))
        {
            throw new Exception(Strings.get("LivingEntityManagerItem.0"));
        }
        // A non-blank name can still be rejected when Utils.parseDiceExpression returns 0.
        if (Utils.parseDiceExpression(disp) == 0)
        {
            throw new Exception(Strings.get("LivingEntityManagerItem.1") + disp + "]");
        }
        displayName = disp;
    }

    public final String getFullName()
    {
        return fullName;
    }

    public final void setFullName(final String fullName) throws Exception
    {
        // The same two checks apply as in setDisplayName: null or blank throws first, then a
        // Utils.parseDiceExpression result of 0 throws.
        if ((fullName == null) || (fullName.trim().length() == 0))
        {
            throw new Exception(Strings.get("LivingEntityManagerItem.3"));
        }
        if (Utils.parseDiceExpression(fullName) == 0)
        {
            throw new Exception(Strings.get("LivingEntityManagerItem.5") + fullName + "]");
        }
        // Reached only after both checks pass; the string is stored as given, surrounding spaces
        // included.
        this.fullName = fullName;
    }

    public final void setPose(final String pose)
    {
        this.pose = pose;
    }

    public final String getPose()
    {
        return pose;
    }

    public final void setBehavior(final String b)
    {
        behavior = b;
    }

    public final String getBehavior()
    {
        return behavior;
    }

    public final void setScript(final String s)
    {
        script = s;
    }

    public final String getScript()
    {
        return script;
    }

    public final void setDialogue(final String d)
    {
        dialogue = d;
    }

    public final String getDialogue()
    {
        return dialogue;
    }

    public final void setLootTable(final String lt)
    {
        lootTable = lt;
    }

    public final String getLootTable()
    {
        return lootTable;
    }

    public final void setGroup(final String g)
    {
        group = g;
    }

    public final String getGroup()
    {
        return group;
    }

    public final void setCategory(final String c)
    {
        category = c;
    }

    public final String getCategory()
    {
        return category;
    }

    public final void setTag(final String t)
    {
        tag = t;
    }

    public final String getTag()
    {
        return tag;
    }

    public final void setRequiredItems(final ArrayList s) throws Exception
    {
        // Null is accepted and clears the list. Otherwise every entry must resolve through
        // Assets.get before the list is stored. The caller's list is kept by reference, not copied.
        if (s != null)
        {
            for (int i = 0; i < s.size(); i++)
            {
                if (Assets.get((String) s.get(i)) == null)
                {
                    throw new Exception(Strings.get("LivingEntityManagerItem.2") + (String) s.get(i) + "]");
                }
            }
        }
        requiredItems = s;
    }

    public final ArrayList getRequiredItems()
    {
        return requiredItems;
    }

    /**
     * Validation runs exactly as in setRequiredItems and uses the same message key .2; the loop
     * throws on the first name Assets.get cannot resolve, and the earlier list is kept.
     */
    public final void setExcludedItems(final ArrayList s) throws Exception
    {
        if (s != null)
        {
            for (int i = 0; i < s.size(); i++)
            {
                if (Assets.get((String) s.get(i)) == null)
                {
                    throw new Exception(Strings.get("LivingEntityManagerItem.2") + (String) s.get(i) + "]");
                }
            }
        }
        excludedItems = s;
    }

    public final ArrayList getExcludedItems()
    {
        return excludedItems;
    }

    public final void setPassive(final boolean v)
    {
        passive = v;
    }

    public final boolean isPassive()
    {
        return passive;
    }

    public final void setIconId(final String id) throws Exception
    {
        // Null clears the icon. A non-null id must resolve through Config.getCaravanItem, or the old value is
        // kept and an exception is thrown.
        if ((id != null) && (Config.getCaravanItem(id) == null))
        {
            throw new Exception(Strings.get("LivingEntityManagerItem.8") + id + "]");
        }
        iconId = id;
    }

    public final String getIconId()
    {
        return iconId;
    }

    /**
     * Builds skillIds in three passes: expand group names into their members, check every
     * resulting name with ItemLibrary.getDefinition, then map each name to an int id.
     */
    public final void setSkillIds(final ArrayList ids) throws Exception
    {
        if (ids != null)
        {
            // Entries naming a group are replaced by the group's members, without duplicates
            final ArrayList newList = new ArrayList();
            // For example ids ["a", "G"], where "a" has an empty group and G's group is ["b",
            // "a"], gives ["a", "b"]: "a" is added directly, then "b" is added from G and G's "a"
            // is skipped as a duplicate.
            for (int j = 0; j < ids.size(); j++)
            {
                // ItemLibrary.getGroup must return a list, never null. An empty list means the entry is
                // used as a plain id.
                final ArrayList group = ItemLibrary.getGroup((String) ids.get(j));
                if (group.size() != 0)
                {
                    for (int k = 0; k < group.size(); k++)
                    {
                        // The contains test spans the whole result, so a member shared by two
                        // groups, or named both alone and in a group, is kept once at its first
                        // position.
                        if (!newList.contains(group.get(k)))
                        {
                            newList.add((String) group.get(k));
                        }
                    }
                }
                else if (!newList.contains(ids.get(j)))
                {
                    newList.add((String) ids.get(j));
                }
            }
            // Validation runs on the expanded names, so a group member with no definition fails
            // the whole call even when the group name itself was valid.
            for (int j = 0; j < newList.size(); j++)
            {
                if (ItemLibrary.getDefinition((String) newList.get(j)) == null)
                {
                    throw new Exception(Strings.get("LivingEntityManagerItem.11") + " [" + (String) newList.get(j) + "]");
                }
            }
            // The field is replaced only after every name has a definition, so a thrown exception
            // leaves the previous skillIds unchanged.
            skillIds = new int[newList.size()];
            for (int j = 0; j < newList.size(); j++)
            {
                skillIds[j] = ItemTypeIds.getId((String) newList.get(j));
            }
        }
        else
        {
            skillIds = null;
        }
    }

    public final int[] getSkillIds()
    {
        return skillIds;
    }

    public final void setItemIds(final ArrayList ids)
    {
        // Null clears the array. Unlike setSkillIds, this performs no validation and no
        // de-duplication, so every entry maps through ItemTypeIds.getId in input order and repeats are kept.
        if (ids == null)
        {
            itemIds = null;
            return;
        }
        // The new array is assigned before the loop fills it, so if ItemTypeIds.getId throws
        // partway, itemIds already holds a partly filled array.
        itemIds = new int[ids.size()];
        for (int i = 0; i < ids.size(); i++)
        {
            itemIds[i] = ItemTypeIds.getId((String) ids.get(i));
        }
    }

    public final int[] getItemIds()
    {
        return itemIds;
    }

    public final void setResourcePath(final String path) throws Exception
    {
        // Whitespace-only input counts as absent: "  " stores null, while " walk " stores "walk"
        // and is then checked with GameDataManager.hasClip.
        if ((path != null) && (path.trim().length() != 0))
        {
            // The field is assigned before GameDataManager.hasClip checks it. When the check fails, the
            // trimmed path remains stored when the exception is thrown.
            resourcePath = path.trim();
            if (!GameDataManager.hasClip(resourcePath))
            {
                throw new Exception(Strings.get("LivingEntityManagerItem.12") + " [" + resourcePath + "]");
            }
        }
        else
        {
            // Clearing never throws, because the hasClip check runs only for a non-blank path.
            resourcePath = null;
        }
    }

    public final String getResourcePath()
    {
        return resourcePath;
    }

    /**
     * No validation happens here; any string or null is stored as given.
     */
    public final void setFoodRoute(final String route)
    {
        foodRoute = route;
    }

    public final String getFoodRoute()
    {
        return foodRoute;
    }

    public final void setMirrored(final boolean v)
    {
        mirrored = v;
    }

    public final boolean isMirrored()
    {
        return mirrored;
    }

    /**
     * Stored as given with no check, and independent of name, which setName sets separately.
     */
    public final void setNameOverride(final String name)
    {
        nameOverride = name;
    }

    public final String getNameOverride()
    {
        return nameOverride;
    }
}
