/*
 * Holds one hero's progression and combat numbers: a state, a behaviour table fetched once at
 * construction, a position, stats, a cooldown counter, experience and the tier derived from it.
 * loadTiers turns stored experience into tiers. For each tier gained, it looks up that tier's
 * skill names in the hero type's skill set and appends one ResourceEntry per skill to the entries
 * list. Callers set experience first and then call loadTiers so that tier and entries catch up.
 * getDisplayLevel reads both tier and experience.
 */
package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;

import xaos.hud.MessageLog;
import xaos.action.GameDataManager;
import xaos.skill.Skill;
import xaos.skill.SkillManager;
import xaos.utils.Color2;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntityManagerItem;
import xaos.game.hero.Hero;
import xaos.world.entity.living.hero.HeroState;
import xaos.map.entity.living.hero.BehaviourSet;
import xaos.map.entity.living.hero.SkillSet;

public final class HeroData implements Serializable
{
	private HeroState state;
	private BehaviourSet table;
	private Position handler;
	private int maxTicks;
	private int rank;
	private int cooldown;
	private int attackPower;
	private int defense;
	private int magic;
	private int tier;
	private int experience;
	/**
	 * Grows by one entry per skill unlocked in loadTiers and is never cleared here; the tier
	 * counter is what keeps a tier's skills from being added twice.
	 */
	private ArrayList<ResourceEntry> entries;

	/**
	 * attackPower, defense and handler keep Java defaults (0, 0, null) until their setters run;
	 * the behaviour table is resolved once from the entity's behaviour id.
	 */
	public HeroData(LivingEntityManagerItem entity)
	{
		this.state = new HeroState(0);
		this.table = GameDataManager.getBehaviours(entity.getBehavior());
		this.maxTicks = 2880;
		this.rank = 0;
		this.cooldown = 0;
		this.magic = 0;
		this.tier = 0;
		this.experience = 0;
		this.entries = new ArrayList();
	}

	public final void setState(HeroState value)
	{
		this.state = value;
	}

	public final HeroState getState()
	{
		return this.state;
	}

	public final BehaviourSet getTable()
	{
		return this.table;
	}

	public final void setHandler(Position p)
	{
		this.handler = p;
	}

	public final Position getHandler()
	{
		return this.handler;
	}

	public final void setMaxTicks(int maxTicks)
	{
		this.maxTicks = maxTicks;
	}

	public final int getMaxTicks()
	{
		return this.maxTicks;
	}

	public final int getRank()
	{
		return this.rank;
	}

	public final void setRank(int value)
	{
		this.rank = value;
	}

	public final void setCooldown(int value)
	{
		this.cooldown = value;
	}

	/**
	 * Counts one tick down and clamps at zero, returning true once the cooldown has run out: 3
	 * becomes 2 and returns false, 1 becomes 0 and returns true, and at 0 every further call keeps
	 * returning true.
	 */
	public final boolean tickCooldown()
	{
		--this.cooldown;

		if (this.cooldown <= 0)
		{
			this.cooldown = 0;
			return true;
		}

		return false;
	}

	public final void setAttackPower(int i)
	{
		this.attackPower = i;
	}

	public final int getAttackPower()
	{
		return this.attackPower;
	}

	public final void setDefense(int i)
	{
		this.defense = i;
	}

	public final int getDefense()
	{
		return this.defense;
	}

	public final void setMagic(int i)
	{
		this.magic = i;
	}

	public final int getMagic()
	{
		return this.magic;
	}

	public final int getTier()
	{
		return this.tier;
	}

	public final void setExperience(int value)
	{
		this.experience = value;
	}

	public final int getExperience()
	{
		return this.experience;
	}

	/**
	 * Zero before any tier is reached; otherwise it is the experience within the current 300-point
	 * band divided by 3, giving 0 to 99. For example, 750 experience gives 150 / 3 = 50.
	 */
	public final int getDisplayLevel()
	{
		return this.tier > 0 ? this.experience % 300 / 3 : 0;
	}

	// Raises the tier for every 300 experience points reached (up to 50) and collects the entries unlocked by each new tier
	public final boolean loadTiers(Hero hero, boolean tell)
	{
		// Tier 0 always passes because 300 * 0 is 0, so the first call lifts tier to 1 even at
		// zero experience. The loop ends at experience / 300 + 1, capped at 50; for example, 600
		// experience climbs from 0 to 3 and stops because 600 < 900. Returns true only if at least
		// one tier was added.
		if (this.tier < 50 && this.experience >= 300 * this.tier)
		{
			while (this.tier < 50 && this.experience >= 300 * this.tier)
			{
				++this.tier;

				// The skill set is looked up from the hero's type definition on every tier step; a
				// null set just adds nothing for that tier.
				SkillSet skillSet = GameDataManager.getSkills(DefinitionRegistry.getDefinition(hero.getTypeId()).getBehavior());

				if (skillSet != null)
				{
					ArrayList tierEntries = skillSet.getTierEntries(this.tier);

					if (tierEntries != null)
					{
						for (int i = 0; i < tierEntries.size(); ++i)
						{
							Skill skill = SkillManager.getSkill((String) tierEntries.get(i));

							ResourceEntry re = new ResourceEntry();
							re.setName((String) tierEntries.get(i));
							// The entry's count comes from parsing the skill's cooldown
							// expression, and the skill's use type becomes its limit.
							re.setCount(Utils.parseDiceExpression(skill.getCoolDown()));
							re.setLimit(skill.getUseType());
							this.entries.add(re);

							// The log message is written only when tell is set, so a call without
							// it updates the data silently.
							if (tell)
							{
								MessageLog.addMessage(2, hero.resetOffset().getName() + Strings.get("HeroData.0") + SkillManager.getSkill((String) tierEntries.get(i)).getName() + "]", Color2.MESSAGE, hero.getPosition(), hero.getId());
							}
						}
					}
				}
			}

			return true;
		}
		else
		{
			return false;
		}
	}

	public final ArrayList<ResourceEntry> getEntries()
	{
		return this.entries;
	}
}
