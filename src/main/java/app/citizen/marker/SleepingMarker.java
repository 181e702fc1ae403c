/*
 * Animated marker tile that passes the key "citsleeping" to its AnimatedTile parent and reports
 * null as its type name.
 */
package app.citizen.marker;

import xaos.tiles.animated.AnimatedTile;

@SuppressWarnings("serial")
public final class SleepingMarker extends AnimatedTile
{
	
	/**
	 * Constructor
	 */
	public SleepingMarker()
	{
		super("citsleeping");
	}

	/* (non-Javadoc)
	 * @see xaos.tiles.animated.AnimatedTile#getTypeName()
	 */
	@Override
	public String getTypeName()
	{
		return null;
	}

}
