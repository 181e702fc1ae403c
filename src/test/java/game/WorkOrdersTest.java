/*
 * Drives a freshly made world through workshop building, item orders and custom actions, then
 * ticks the simulation until the ordered result shows up on the map. Each test takes a new world
 * from GameFixture and a spot from Orders.spot, so every position is an offset from p. build lays
 * out a workshop and waits for it, because later item orders depend on that workshop.
 * Orders.tickUntil must return true for the awaited condition to count; a condition that is never
 * true just lets the clock run.
 */
package game;

import static game.Orders.itemAt;
import static game.Orders.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import xaos.action.Action;
import xaos.building.Stats;
import xaos.citizen.LivingEntity;
import xaos.hud.SidePanel;
import xaos.map.tiles.building.Building;
import xaos.utils.Arc;
import xaos.utils.Position;

/** Workshops, item placement and custom actions: orders that end in something made. */
class WorkOrdersTest {

  /** Places the workshop at (x, y) with its required log lying nearby, and waits until it is built. */
  private static Building build(World world, String id, int x, int y, int z) {
    // The log is dropped a few cells from the site before the order, so the builders have the
    // material close by; the final count of zero proves it was used up.
    Orders.drop("log", x + 5, y - 2, z);
    order(25, id, new Arc(x, y, z));
    Building site = Building.buildingAt(x, y, z);
    assertNotNull(site, "the site is laid out");
    assertFalse(site.isNonStop(), "a new site is not running yet");
    // isNonStop serves as the built check here: it is false on a new site and must turn true
    // within 5000 ticks, once the log has been brought and the building finished.
    assertTrue(Orders.tickUntil(world, 5000, site::isNonStop), "citizens bring the log and build it");
    assertEquals(0, Orders.count("log"), "the log went into the building");
    return site;
  }

  @Test
  void kennelIsBuiltAndSpawnsItsCreatures() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    Building kennel = build(world, "kennel", p.x + 2, p.y + 2, p.z);
    // The entrance offset from the kennel's Stats info is turned into world coordinates from the
    // building's position, giving the cell a new creature should appear beside.
    Position entrance = Stats.getInfo("kennel").getEntrance().toWorld(kennel.getPosition());
    // Dogs are counted first so that dogs already in the world can't satisfy the wait; the test
    // needs strictly more.
    int dogs = LivingEntity.getCount("dog", true);
    assertTrue(Orders.tickUntil(world, 20000, () -> LivingEntity.getCount("dog", true) > dogs), "a dog is born");
    boolean near = false;
    // Scans the 3x3 block around the entrance on its level, e.g. an entrance at (10, 10) checks x
    // 9 to 11 and y 9 to 11; the cast requires every unit on those tiles to be a LivingEntity.
    for (int dx = -1; dx <= 1; dx++) {
      for (int dy = -1; dy <= 1; dy++) {
        for (Object unit : World.getTile(entrance.x + dx, entrance.y + dy, entrance.z).getUnits()) {
          near |= ((LivingEntity) unit).getTypeId().equals("dog");
        }
      }
    }
    assertTrue(near, "it comes out at the entrance");
  }

  @Test
  void placedItemsAndItemLinesAreMadeAtTheWorkshop() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    Building carpenter = build(world, "carpenter", p.x + 2, p.y + 2, p.z);
    order(40, "plank", new Arc(p.x - 3, p.y - 3, p.z));
    // Two arcs mark a line from (x-5, y-5) to (x-5, y-3), three cells, so with the single order
    // above the carpenter queues four tasks.
    order(45, "plank", new Arc(p.x - 5, p.y - 5, p.z), new Arc(p.x - 5, p.y - 3, p.z));
    assertEquals(4, carpenter.getQueuedTasks().size(), "one order and a line of three");
    // The middle cell of the line is flagged too, so the line is filled between its ends and not
    // only at them.
    assertTrue(World.getTile(p.x - 5, p.y - 4, p.z).isPlacedFlag());
    assertTrue(Orders.tickUntil(world, 8000, () -> "plank".equals(itemAt(p.x - 3, p.y - 3, p.z))
        && "plank".equals(itemAt(p.x - 5, p.y - 5, p.z)) && "plank".equals(itemAt(p.x - 5, p.y - 4, p.z))
        && "plank".equals(itemAt(p.x - 5, p.y - 3, p.z))));
    // With all four planks placed, finished tasks have left the queue.
    assertFalse(carpenter.hasQueuedTasks());
  }

  @Test
  void workshopOnRepeatMakesItsItemFromEachLog() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    Building carpenter = build(world, "carpenter", p.x + 2, p.y + 2, p.z);
    order(40, "plank", new Arc(p.x - 3, p.y - 3, p.z));
    // Switches the carpenter to non-stop through the side panel command, with the building's
    // position as the target.
    SidePanel.show("TURNONNONSTOP", null, null, carpenter.getPosition().toArc(), null, 0);
    // The ordered plank plus one plank for each of these two logs gives the expected total of 3.
    Orders.drop("log", p.x + 7, p.y, p.z);
    Orders.drop("log", p.x + 7, p.y + 1, p.z);
    assertTrue(Orders.tickUntil(world, 10000, () -> Orders.count("plank") == 3), "the order, then one plank per log");
    assertEquals(0, Orders.count("log"));
    // Runs 2000 more ticks only to let time pass, then checks that no fourth plank appears once
    // the logs are gone.
    Orders.tickUntil(world, 2000, () -> false);
    assertEquals(3, Orders.count("plank"), "no log, no plank");
  }

  @Test
  void itemOrderWithoutItsWorkshopIsRefused() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    // No carpenter exists, so the order leaves no trace: the state stays 0, nothing is pending and
    // the cell gets no placed flag.
    order(40, "plank", new Arc(p.x - 3, p.y - 3, p.z));
    assertEquals(0, Game.getState());
    assertNull(Game.getPendingAction());
    assertFalse(World.getTile(p.x - 3, p.y - 3, p.z).isPlacedFlag());
    Orders.tickUntil(world, 1000, () -> false);
    assertEquals(0, Orders.count("plank"));
  }

  @Test
  void customActionOnACellSawsTheLogThere() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    // The log's id is kept to check that the queued action targets this very log.
    int log = Orders.drop("log", p.x + 3, p.y, p.z).getId();
    // Both arcs are the same cell, so the action covers exactly that cell.
    order(80, "sawlog", new Arc(p.x + 3, p.y, p.z), new Arc(p.x + 3, p.y, p.z));
    // Before any update the new action waits in the timeline's temporary custom action list.
    assertEquals(1, world.getTimeline().getCustomActionsTemp().size());
    assertEquals(log, ((Action) world.getTimeline().getCustomActionsTemp().get(0)).getId(), "the action is for the log");
    assertTrue(Orders.tickUntil(world, 5000, () -> Orders.count("plank") == 1));
    assertEquals(0, Orders.count("log"));
  }

  @Test
  void actionOutputIsCarriedToEachPickedCell() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    // Four logs in a column, one for each target cell further down.
    for (int i = 0; i < 4; i++) {
      Orders.drop("log", p.x + 3, p.y + i, p.z);
    }
    order(82, "sawlog", new Arc(p.x - 3, p.y - 3, p.z));
    // The test expects this line's three planks along row y-6, from x-5 to x-3; with the
    // single-cell order that makes four queued actions.
    order(83, "sawlog", new Arc(p.x - 5, p.y - 6, p.z), new Arc(p.x - 3, p.y - 5, p.z));
    assertEquals(4, world.getTimeline().getCustomActionsTemp().size());
    // One update with true drains the whole temporary list at once.
    world.getTimeline().update(true);
    assertTrue(world.getTimeline().getCustomActionsTemp().isEmpty(), "one update takes in every queued action");
    assertTrue(Orders.tickUntil(world, 8000, () -> "plank".equals(itemAt(p.x - 3, p.y - 3, p.z))
        && "plank".equals(itemAt(p.x - 5, p.y - 6, p.z)) && "plank".equals(itemAt(p.x - 4, p.y - 6, p.z))
        && "plank".equals(itemAt(p.x - 3, p.y - 6, p.z))));
    assertEquals(0, Orders.count("log"));
  }
}
