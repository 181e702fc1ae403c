/*
 * Holds one skill effect's id and its target as a number 0 to 3, which setTarget decodes from a
 * target word.
 */
package xaos.skill;

/**
 * One effect of a skill: the effect id and whom it reaches.
 */
public final class SkillEffect
{
	private String id;
	// 0 nobody, 1 the hero itself, 2 friends around, 3 enemies around
	private int type;

	public final void setId(String id)
	{
		this.id = id;
	}

	public final String getId()
	{
		return id;
	}

	/**
	 * SELF, FRIENDS or ENEMIES (any case); anything else reaches nobody.
	 */
	public final void setTarget(String target)
	{
		if ("SELF".equalsIgnoreCase(target))
		{
			type = 1;
		}
		else if ("FRIENDS".equalsIgnoreCase(target))
		{
			type = 2;
		}
		else if ("ENEMIES".equalsIgnoreCase(target))
		{
			type = 3;
		}
		else
		{
			// A null or misspelled target also lands here, so it silently reaches nobody.
			type = 0;
		}
	}

	public final int getType()
	{
		return type;
	}
}
