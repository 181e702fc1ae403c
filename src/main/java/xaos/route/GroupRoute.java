/*
 * Tags a zone as owned by a soldier group; it adds no behaviour of its own.
 */
package xaos.route;

/**
 * A zone owned by one soldier group (index 0 to 7). The group keeps the zone id in its count.
 */
public class GroupRoute extends Route {

	public GroupRoute(String typeName) {
		super(typeName);
	}
}
