/*
 * Animated marker tile that passes the key "redcross" to its AnimatedTile parent and reports null
 * as its type name.
 */
package app.citizen.marker;

import xaos.tiles.animated.AnimatedTile;

@SuppressWarnings("serial")
public final class RedCrossMarker extends AnimatedTile
{
	
	/**
	 * Constructor
	 */
	public RedCrossMarker()
	{
		super("redcross");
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
