/*
 * Holds two percentages parsed from strings, each starting at -1. A setter stores -1 whenever
 * Utils.parseIntOrDefault yields its default, so the value counts as unread again.
 */
package xaos.map.entity.living.hero;

import java.io.Serializable;

import xaos.utils.Utils;

/**
 * A hero's behaviour shares from heroes.xml: the percentages of the day spent staying (IDLEPCT)
 * and exploring (EXPLOREPCT).
 */
public final class BehaviourSet implements Serializable
{
	// -1 until read
	private int idle = -1;
	private int explore = -1;

	public final void setIdlePct(String value)
	{
		idle = Utils.parseIntOrDefault(value, -1);
	}

	public final void setExplorePct(String value)
	{
		explore = Utils.parseIntOrDefault(value, -1);
	}

	/**
	 * True once both percentages are read.
	 */
	public final boolean isComplete()
	{
		// Any negative value counts as unread; idle 40 with explore -1 gives false.
		return idle >= 0 && explore >= 0;
	}

	/**
	 * The staying percentage.
	 */
	public final int getIdlePct()
	{
		return idle;
	}

	/**
	 * The exploring percentage.
	 */
	public final int getExplorePct()
	{
		return explore;
	}
}
