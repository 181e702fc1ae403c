/*
 * Marks a zone as hero-owned. assign records the hero as owner and stores the zone id through
 * setHealth on the CitizenData that resetOffset returns. An unknown zone id changes nothing.
 */
package xaos.route;

import xaos.game.hero.Hero;

/**
 * A zone owned by one hero. The hero keeps the zone id in its CitizenData.
 */
public class SpecialRoute extends Route {

	public SpecialRoute(String typeName) {
		super(typeName);
	}

	/**
	 * Gives the zone to the hero.
	 */
	public static void assign(Hero hero, int routeId) {
		Route route = get(routeId);
		if (route != null) {
			route.setOwnerId(hero.getId());
			hero.resetOffset().setHealth(routeId);
		}
	}
}
