/*
 * Animated marker tile that passes the key "citeating" to its AnimatedTile parent and reports null
 * as its type name.
 */
package app.citizen.marker;

import xaos.tiles.animated.AnimatedTile;

@SuppressWarnings("serial")
public final class EatingMarker extends AnimatedTile
{
	
	/**
	 * Constructor
	 */
	public EatingMarker()
	{
		super("citeating");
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
