/*
 * These tests cover areas made by map orders: stockpiles that take items matching their template,
 * containers that take loose items and give back disabled ones, and zones of every route type with
 * their owners and extensions. Items are dropped near Orders.spot, orders go through Orders.order,
 * and tickUntil waits for citizens to carry things.
 */
package game;

import static game.Orders.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import xaos.citizen.Citizen;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.hud.SidePanel;
import xaos.route.Route;
import xaos.route.RouteType;
import xaos.route.Store;
import xaos.stockpile.Stockpile;
import xaos.utils.Arc;
import xaos.utils.Position;

/** Stockpiles, containers and zones: the areas made by an order and what citizens bring there. */
class StoreOrdersTest {

  private static boolean inStockpile(Building item) {
    Position at = item.getPosition();
    // An item counts only if its tile still holds it as the placed item and that cell belongs to a
    // stockpile.
    return World.getTile(at).getPlaced() == item && Stockpile.findAt(at.x, at.y, at.z) != null;
  }

  @Test
  void stockpileTakesTheItemsOfItsTemplate() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    Building apple = Orders.drop("apple", p.x + 3, p.y, p.z);
    Building log = Orders.drop("log", p.x + 3, p.y + 1, p.z);
    order(50, "food", new Arc(p.x - 3, p.y - 3, p.z), new Arc(p.x - 2, p.y - 2, p.z));
    assertEquals(1, world.getStockpiles().size());
    // The two picked cells span a 2 by 2 area, so getItems reports 4.
    assertEquals(4, ((Stockpile) world.getStockpiles().get(0)).getItems().size());
    assertNotNull(Stockpile.findAt(p.x - 2, p.y - 3, p.z));
    assertTrue(Orders.tickUntil(world, 3000, () -> inStockpile(apple)), "the apple is hauled in");
    // A condition that is always false runs the full 1000 ticks, giving citizens time to move the
    // log if they would.
    Orders.tickUntil(world, 1000, () -> false);
    assertEquals(new Position(p.x + 3, p.y + 1, p.z), log.getPosition(), "a log is no food");
  }

  @Test
  void containerTakesItemsAndGivesBackTheOnesTurnedOff() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    Building chest = Orders.drop("chest", p.x - 3, p.y, p.z);
    Building log = Orders.drop("log", p.x + 3, p.y, p.z);
    Container container = world.getContainer(chest.getId());
    assertTrue(Orders.tickUntil(world, 3000, () -> container.getItems().contains(log)), "the log goes in");
    // Once inside the chest the log is no longer a map entity, so the count is 0.
    assertEquals(0, Orders.count("log"));
    // The command turns logs off for this chest. The stockpile made next gives the log somewhere
    // to go.
    SidePanel.show("CONTAINERDISABLEITEM", Integer.toString(chest.getId()), "log", null, null, 0);
    order(50, "general", new Arc(p.x - 6, p.y - 6, p.z), new Arc(p.x - 5, p.y - 5, p.z));
    assertTrue(Orders.tickUntil(world, 3000, () -> inStockpile(log)), "the log comes out to the stockpile");
    assertTrue(container.getItems().isEmpty());
  }

  @Test
  void zoneOfEachTypeIsCreatedAndExtended() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    ArrayList types = Store.getTypes();
    assertTrue(types.size() >= 4);
    for (int i = 0; i < types.size(); i++) {
      RouteType type = (RouteType) types.get(i);
      // Each type gets its own strip starting 4 cells after the last: x = p.x - 8, then p.x - 4,
      // and so on. The 2 cell zone plus its extension column at x + 2 never reaches the next
      // strip.
      int x = p.x - 8 + 4 * i;
      int y = p.y + 3;
      order(56, type.getName(), new Arc(x, y, p.z), new Arc(x + 1, y + 1, p.z));
      Route zone = (Route) world.getRoutes().get(world.getRoutes().size() - 1);
      assertEquals(type.getName(), zone.getName());
      assertEquals(4, zone.getPositions().size());
      assertEquals(zone.getId(), World.getTile(x + 1, y + 1, p.z).getZoneId());
      if (type.getKind() == RouteType.CITIZEN) {
        assertTrue(World.getObject(zone.getOwnerId()) instanceof Citizen, "a free citizen owns it");
      } else if (type.getKind() == RouteType.GROUP) {
        assertEquals(0, zone.getOwnerId(), "the first soldier group owns it");
      }
      // The extension names the zone by id and adds a column of 2 cells, so 4 cells become 6.
      order(58, Integer.toString(zone.getId()), new Arc(x + 2, y, p.z), new Arc(x + 2, y + 1, p.z));
      assertEquals(6, zone.getPositions().size());
      assertEquals(zone.getId(), World.getTile(x + 2, y + 1, p.z).getZoneId());
    }
    int zones = world.getRoutes().size();
    Route first = (Route) world.getRoutes().get(0);
    // This area starts at p.x - 7, on the first zone's cells, so the order must be refused and the
    // cell must keep the first zone's id.
    order(56, "market", new Arc(p.x - 7, p.y + 3, p.z), new Arc(p.x - 7, p.y + 6, p.z));
    assertEquals(zones, world.getRoutes().size(), "no zone over another zone's cells");
    assertSame(first, Route.get(World.getTile(p.x - 7, p.y + 3, p.z).getZoneId()));
  }
}
