/*
 * Splits two comma lists into lists matched by index and answers, for a tier, which skills have
 * that level.
 */
package xaos.map.entity.living.hero;

import java.util.ArrayList;

import xaos.utils.Utils;

/**
 * A hero's skills from heroes.xml: SKILLS and LEVELS are comma lists of the same length, the n-th
 * skill is learnt at the n-th tier.
 */
public final class SkillSet
{
	private final ArrayList skills;
	private final ArrayList levels;

	public SkillSet(String skills, String levels)
	{
		final ArrayList s = Utils.splitList(skills);
		final ArrayList l = Utils.splitList(levels);
		// A null from splitList becomes an empty list, so getTierEntries then returns an empty
		// list.
		this.skills = s == null ? new ArrayList() : s;
		this.levels = l == null ? new ArrayList() : l;
	}

	/**
	 * The skill names learnt at that tier.
	 */
	public final ArrayList getTierEntries(int tier)
	{
		final ArrayList found = new ArrayList();
		// Stops at the shorter list, so with skills "a,b,c" and levels "1,2", c is never returned.
		for (int i = 0; i < skills.size() && i < levels.size(); i++)
		{
			// A level that yields the default -1 matches only a request for tier -1.
			if (Utils.parseIntOrDefault(((String)levels.get(i)).trim(), -1) == tier)
			{
				found.add(((String)skills.get(i)).trim());
			}
		}
		return found;
	}
}
