/*
 * Marks a zone as citizen-owned. assign records the citizen as the zone's owner and stores the
 * zone id in the citizen's data through setHealth. An unknown zone id changes nothing.
 */
package xaos.route;

import xaos.citizen.Citizen;

/**
 * A zone owned by one citizen (a bedroom). The citizen keeps the zone id in its CitizenData.
 */
public class CitizenRoute extends Route {

	public CitizenRoute(String typeName) {
		super(typeName);
	}

	/**
	 * Gives the zone to the citizen.
	 */
	public static void assign(Citizen citizen, int routeId) {
		Route route = get(routeId);
		if (route != null) {
			route.setOwnerId(citizen.getId());
			citizen.getCitizenData().setHealth(routeId);
		}
	}
}
