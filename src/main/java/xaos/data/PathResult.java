/*
 * Wraps a path search result, so that "no path" (null steps, length -1) can be told apart from
 * "already there" (empty steps, length 0).
 */
package xaos.data;

import java.util.ArrayList;

/**
 * What a path search returns: the cells to walk, in order, without the start cell.
 */
public final class PathResult
{
	// null when no path was found
	private final ArrayList steps;

	public PathResult(ArrayList steps)
	{
		this.steps = steps;
	}

	/**
	 * Number of steps, 0 when already there, -1 when there is no path.
	 */
	public final int getLength()
	{
		return steps == null ? -1 : steps.size();
	}

	public final ArrayList getSteps()
	{
		// The list itself is returned, and it is null when no path was found.
		return steps;
	}
}
