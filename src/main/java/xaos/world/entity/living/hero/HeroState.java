/*
 * Holds a mutable int kind that the hero code reads and sets; the class neither checks nor limits
 * its value.
 */
package xaos.world.entity.living.hero;

import java.io.Serializable;

/**
 * What a hero is doing. Kinds: 0 deciding, 1 heading for a citizen, 2 leaving to its handler
 * cell, 3 digging itself out, 4 staying, 5 exploring, 6 eating, 7 resting, 8 picking up an item.
 */
public final class HeroState implements Serializable
{
	private int kind;

	public HeroState(int kind)
	{
		this.kind = kind;
	}

	public final int getKind()
	{
		return kind;
	}

	public final void setKind(int kind)
	{
		this.kind = kind;
	}
}
