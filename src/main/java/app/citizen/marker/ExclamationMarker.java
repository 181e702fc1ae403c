/*
 * Animated marker tile that passes the key "citexclamation" to its AnimatedTile parent and reports
 * null as its type name.
 */
package app.citizen.marker;

import xaos.tiles.animated.AnimatedTile;

@SuppressWarnings("serial")
public final class ExclamationMarker extends AnimatedTile
{
	
	/**
	 * Constructor
	 */
	public ExclamationMarker()
	{
		super("citexclamation");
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
