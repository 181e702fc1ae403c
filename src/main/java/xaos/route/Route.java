/*
 * Keeps each player zone as a list of cell positions plus an owner id, while the map cells carry
 * the zone id back, so both sides must change together. Zones live in the session's route list and
 * are found by linear search on id. Ids come from a static counter that refreshAll realigns after
 * loading. Removing a zone's last cell deletes the zone, and deleting clears the cells, the
 * owner's stored zone id and the list entry, in that order.
 */
package xaos.route;

import java.io.Serializable;
import java.util.ArrayList;

import game.Game;
import game.World;
import xaos.citizen.Citizen;
import xaos.citizen.LivingEntity;
import xaos.data.CitizenData;
import xaos.data.SoldierGroupData;
import xaos.game.hero.Hero;
import xaos.map.Tile;
import xaos.ui.popup.MenuItem;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * A zone drawn by the player: a set of cells of one zone type. Each cell carries the zone id
 * (Tile.setZoneId, written by World.addRoute); 0 means no zone. The owner is a citizen, a hero
 * or a soldier group, depending on the subclass; -1 means none.
 */
public class Route implements Serializable {

	/**
	 * The constructor increments before assigning, so the first zone gets id 1.
	 */
	private static int nextId = 0;

	private int id;
	private String name;
	/**
	 * Holds Position objects. refreshTile removes a freshly built Position, so removal depends on
	 * Position equality.
	 */
	private ArrayList positions;
	/**
	 * -1 for none, otherwise a citizen or hero object id, or for GroupRoute a group index from 0
	 * to 7.
	 */
	private int ownerId;

	public Route(String typeName) {
		nextId++;
		this.id = nextId;
		this.name = typeName;
		this.positions = new ArrayList();
		this.ownerId = -1;
	}

	public final int getId() {
		return id;
	}

	/**
	 * The zone type name.
	 */
	public final String getName() {
		return name;
	}

	public final ArrayList getPositions() {
		return positions;
	}

	public final boolean isActive() {
		// False until a cell is added, and again once every cell has been removed.
		return positions.size() > 0;
	}

	public final int getOwnerId() {
		return ownerId;
	}

	public final void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public String toString() {
		// Shows the registered type's text when the type is known, else the raw type name.
		RouteType type = Store.find(name);
		return type != null ? type.toString() : name;
	}

	/**
	 * The zone with the given id, or null.
	 */
	public static Route get(int id) {
		ArrayList routes = Game.getSession().getRoutes();
		for (int i = 0; i < routes.size(); i++) {
			if (((Route) routes.get(i)).id == id) {
				return (Route) routes.get(i);
			}
		}
		return null;
	}

	/**
	 * True when every cell of the rectangle is in the map, known, dug out, holds no stockpile and
	 * belongs to no zone other than existing.
	 */
	public static boolean canCreate(RouteType type, int x1, int y1, int x2, int y2, int z, Route existing) {
		if (type == null) {
			return false;
		}
		// Corners may come in any order; the min/max bounds cover the rectangle inclusively, so
		// corners 3,5 and 1,4 check x 1..3 and y 4..5.
		for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
			for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
				if (!Utils.isValid(x, y, z)) {
					return false;
				}
				Tile tile = World.getTile(x, y, z);
				// One failing cell rejects the whole rectangle.
				if (!tile.isMarked() || !tile.isExplored() || tile.hasStockpile()) {
					return false;
				}
				// Cells of the zone being extended pass, so an extension may overlap its own zone.
				// With existing null, any zone cell fails.
				if (tile.hasZone() && (existing == null || tile.getZoneId() != existing.id)) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Takes the cell out of its zone; a zone left without cells is deleted.
	 */
	public static void refreshTile(int x, int y, int z) {
		Tile tile = World.getTile(x, y, z);
		if (!tile.hasZone()) {
			return;
		}
		Route route = get(tile.getZoneId());
		// The cell is cleared even when its id matches no listed zone, so a stale id is dropped as
		// well.
		tile.setZoneId(0);
		if (route != null) {
			route.positions.remove(new Position(x, y, z));
			if (route.positions.size() == 0) {
				// removeNode then walks an already empty position list, so only the owner link and
				// the list entry remain to clear.
				removeNode(route.id);
			}
		}
	}

	/**
	 * Deletes the zone: its cells lose the zone id, its owner loses the zone, and it leaves the
	 * session's zone list.
	 */
	public static void removeNode(int id) {
		ArrayList routes = Game.getSession().getRoutes();
		for (int i = 0; i < routes.size(); i++) {
			Route route = (Route) routes.get(i);
			if (route.id != id) {
				continue;
			}
			for (int k = 0; k < route.positions.size(); k++) {
				Tile tile = World.getTile((Position) route.positions.get(k));
				// Only cells still carrying this id are cleared, so a cell already given to
				// another zone keeps its new id.
				if (tile.getZoneId() == id) {
					tile.setZoneId(0);
				}
			}
			if (route instanceof GroupRoute) {
				SoldierGroupData group;
				// The group forgets the zone only while its count still holds this id; a group
				// moved to another zone is left alone.
				if ((group = Game.getSession().getEvents().getGroup(route.ownerId)) != null && group.getCount() == id) {
					group.setCount(0);
				}
			} else if (route.ownerId != -1) {
				LivingEntity owner = World.getObject(route.ownerId);
				CitizenData data = null;
				if (owner instanceof Citizen) {
					data = ((Citizen) owner).getCitizenData();
				} else if (owner instanceof Hero) {
					// For a hero, the zone id sits in the CitizenData that resetOffset returns.
					data = ((Hero) owner).resetOffset();
				}
				if (data != null && data.getHealth() == id) {
					data.setHealth(0);
				}
			}
			routes.remove(i);
			break;
		}
	}

	public static boolean hasRouteAt(Position p) {
		return World.getTile(p).hasZone();
	}

	/**
	 * After loading: new zones get ids above every saved one.
	 */
	public static void refreshAll() {
		ArrayList routes = Game.getSession().getRoutes();
		int max = 0;
		for (int i = 0; i < routes.size(); i++) {
			if (((Route) routes.get(i)).id > max) {
				max = ((Route) routes.get(i)).id;
			}
		}
		// Without this, new zones after a load would restart at 1 and reuse saved ids. With saved
		// ids 2, 5 and 9, the next zone gets 10.
		nextId = max;
	}

	/**
	 * A random free cell of the zone in the given cluster (free: no living unit stands on it).
	 */
	public static Position startPoint(Route route, int clusterId) {
		ArrayList free = new ArrayList();
		for (int i = 0; i < route.positions.size(); i++) {
			Position p = (Position) route.positions.get(i);
			if (isFree(p, clusterId)) {
				free.add(p);
			}
		}
		// Null when no cell of the zone is both in the cluster and unoccupied.
		if (free.size() == 0) {
			return null;
		}
		return (Position) free.get(Utils.randomInRange(0, free.size() - 1));
	}

	/**
	 * The first free cell of the zone in the given cluster.
	 */
	public static Position endPoint(Route route, int clusterId) {
		// Scans in list order, so the result is the first free cell in the list, unlike
		// startPoint's random pick.
		for (int i = 0; i < route.positions.size(); i++) {
			Position p = (Position) route.positions.get(i);
			if (isFree(p, clusterId)) {
				return p;
			}
		}
		return null;
	}

	/**
	 * The first cell of the zone in the given cluster, free or not.
	 */
	public static Position getAnyPlace(Route route, int clusterId) {
		for (int i = 0; i < route.positions.size(); i++) {
			Position p = (Position) route.positions.get(i);
			if (World.getTile(p).findClusterId() == clusterId) {
				return p;
			}
		}
		return null;
	}

	private static boolean isFree(Position p, int clusterId) {
		Tile tile = World.getTile(p);
		// A cell is free when its unit list is null or empty.
		return tile.findClusterId() == clusterId && (tile.getUnits() == null || tile.getUnits().size() == 0);
	}

	/**
	 * Zone submenu on a zone cell: extend, delete and, for owned zones, a new owner.
	 */
	public static void addMenuItems(Tile tile, MenuItem menu) {
		Route route;
		// No submenu when the cell has no zone or its id points at a zone no longer listed.
		if (!tile.hasZone() || (route = get(tile.getZoneId())) == null) {
			return;
		}
		String id = Integer.toString(route.id);
		MenuItem zone = new MenuItem(1, route.toString(), menu, null, null);
		zone.addItem(new MenuItem(2, Strings.get("Zone.1"), null, "EXTENDZONE", id));
		zone.addItem(new MenuItem(2, Strings.get("Zone.0"), null, "DELETEZONE", id));
		if (route instanceof CitizenRoute) {
			MenuItem owners = new MenuItem(1, Strings.get("Zone.2"), zone, null, null);
			// Candidates come from both cities and villages. The current owner is left out, and
			// objects that are not citizens are skipped.
			ArrayList ids = new ArrayList(World.getCities());
			ids.addAll(World.getVillages());
			for (int i = 0; i < ids.size(); i++) {
				LivingEntity le = World.getObject((Integer) ids.get(i));
				if (le instanceof Citizen && le.getId() != route.ownerId) {
					owners.addItem(new MenuItem(2, ((Citizen) le).getCitizenData().getName(), null, "ZONEOWNER", id,
						Integer.toString(le.getId())));
				}
			}
			// A separator (kind 0, no text), then a BACK entry whose parent is the zone menu, so
			// picking it returns there.
			owners.addItem(new MenuItem(0, null, null, null, null));
			owners.addItem(new MenuItem(2, Strings.get("Zone.4"), zone, "BACK", null));
			zone.addItem(owners);
		} else if (route instanceof GroupRoute) {
			MenuItem groups = new MenuItem(1, Strings.get("Zone.3"), zone, null, null);
			// Always offers the eight group slots 0 to 7 except the current owner; with ownerId
			// -1, all eight appear.
			for (int i = 0; i < 8; i++) {
				if (i != route.ownerId) {
					groups.addItem(new MenuItem(2, Game.getSession().getEvents().getGroup(i).getName(), null, "ZONEGROUP", id,
						Integer.toString(i)));
				}
			}
			groups.addItem(new MenuItem(0, null, null, null, null));
			groups.addItem(new MenuItem(2, Strings.get("Zone.4"), zone, "BACK", null));
			zone.addItem(groups);
		}
		zone.addItem(new MenuItem(0, null, null, null, null));
		// Here BACK's parent is the outer menu, so it leaves the zone submenu altogether.
		zone.addItem(new MenuItem(2, Strings.get("Zone.4"), menu, "BACK", null));
		menu.addItem(zone);
	}
}
