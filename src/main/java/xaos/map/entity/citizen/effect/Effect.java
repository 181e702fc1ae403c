/*
 * Ages a timed sprite and keeps a shared count of effects per map cell in tileCounts. placeAt
 * raises a cell's count and release lowers it, so each placed effect must be released once when it
 * is removed. tick ages the effect up to the given limit, while isExpired compares the age against
 * duration.
 */
package xaos.map.entity.citizen.effect;

import game.World;
import xaos.tiles.animated.AnimatedTile;

/**
 * A short-lived sprite on a map cell (a flash, a splash). It is drawn over the cell until its age
 * reaches its duration.
 */
public class Effect extends AnimatedTile
{
	// effects per cell, so the renderer can skip cells without any
	private static int[][][] tileCounts;

	private int duration;
	private int age;
	// 8 mirrors the sprite horizontally, 4 vertically
	private int flipFlags;

	public Effect(String name, int duration, int flipFlags)
	{
		super(name);
		this.duration = duration;
		this.flipFlags = flipFlags;
	}

	public static int[][][] getTileCounts()
	{
		if (tileCounts == null)
		{
			// Created on first use with room for 200 by 200 cells on each level; rebuildCounts
			// swaps in a whole new array.
			tileCounts = new int[200][200][World.levelCount];
		}
		return tileCounts;
	}

	public static void rebuildCounts(int[][][] counts)
	{
		tileCounts = counts;
	}

	/**
	 * Lifetime in ticks.
	 */
	public final int getDuration()
	{
		return duration;
	}

	/**
	 * One tick older; the effect expires once its age reaches the limit.
	 */
	public final void tick(int limit)
	{
		// The age stops at limit, so an effect with duration 5 expires only if limit is at least
		// 5.
		if (age < limit)
		{
			age++;
		}
	}

	public final boolean isExpired()
	{
		return age >= duration;
	}

	/**
	 * Counts the effect on its cell once it is placed.
	 */
	@Override
	public final void placeAt(int x, int y, int z)
	{
		super.placeAt(x, y, z);
		getTileCounts()[x][y][z]++;
	}

	/**
	 * Takes the effect off its cell's count.
	 */
	public final void release()
	{
		// getX() below 0 is taken as never placed, and the count is not lowered below 0.
		if (getX() >= 0 && getTileCounts()[getX()][getY()][getZ()] > 0)
		{
			getTileCounts()[getX()][getY()][getZ()]--;
		}
	}

	public final int getFlipFlags()
	{
		return flipFlags;
	}

	@Override
	public String getTypeName()
	{
		return getTypeId();
	}
}
