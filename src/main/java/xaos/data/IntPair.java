/*
 * Mutable, serializable pair of ints, set in the constructor and changeable afterwards through the
 * setters.
 */
package xaos.data;

import java.io.Serializable;

public final class IntPair implements Serializable
{
	private int first;
	private int second;

	public IntPair(int x, int y)
	{
		this.first = x;
		this.second = y;
	}

	public final int getFirst()
	{
		return this.first;
	}

	public final void setFirst(int value)
	{
		this.first = value;
	}

	public final int getSecond()
	{
		return this.second;
	}

	public final void setSecond(int value)
	{
		this.second = value;
	}
}
