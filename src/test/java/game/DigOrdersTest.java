/*
 * Each test gives dig orders through the toolbar path and follows them tick by tick. Orders.order
 * takes a task type and the picked arcs. The tests then wait for cells to be explored, for tasks
 * to leave the timeline and for citizens to be freed. Each test builds its own world and works
 * around Orders.spot, one level under it (z + 1) or on its own level.
 */
package game;

import static game.Orders.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import xaos.city.container.Building;
import xaos.citizen.Citizen;
import xaos.map.Tile;
import xaos.task.Task2;
import xaos.utils.Arc;
import xaos.utils.Position;

/** Dig, dig below, mine with ladder and cancel, from the toolbar to the dug cells. */
class DigOrdersTest {

  /**
   * A cell is taken as dug once it is explored.
   */
  private static boolean dug(int x, int y, int z) {
    return World.getTile(x, y, z).isExplored();
  }

  @Test
  void digAreaIsDugOutByCitizens() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    int z = p.z + 1;
    // Two arcs span a 2 by 2 block; the four cells are checked one by one below.
    order(4, null, new Arc(p.x + 1, p.y + 1, z), new Arc(p.x + 2, p.y + 2, z));
    assertEquals(0, Game.getState(), "the second pick queues the order");
    assertTrue(World.getTile(p.x + 1, p.y + 1, z).isPlacedFlag(), "picked cells are marked");
    assertFalse(dug(p.x + 1, p.y + 1, z));
    assertTrue(Orders.tickUntil(world, 5000, () -> dug(p.x + 1, p.y + 1, z) && dug(p.x + 2, p.y + 1, z)
        && dug(p.x + 1, p.y + 2, z) && dug(p.x + 2, p.y + 2, z)), "all four cells dug");
    // The result is ignored here and asserted on the next line so the failure message names the
    // timeline.
    Orders.tickUntil(world, 500, () -> world.getTimeline().getTasks().isEmpty());
    assertTrue(world.getTimeline().getTasks().isEmpty(), "the finished dig leaves the timeline");
    assertFalse(World.getTile(p.x + 2, p.y + 2, z).isPlacedFlag());
    // z - 1 is the level above the dug cell.
    assertTrue(World.getTile(p.x + 2, p.y + 2, z - 1).isMarked(), "the level above the hole is known");
  }

  @Test
  void digBelowIsQueuedAsDigOfTheLevelUnder() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    // Type 3 is picked on the surface level, yet the queued task is of type 4 and the cells dug
    // are at p.z + 1.
    order(3, null, new Arc(p.x + 1, p.y, p.z), new Arc(p.x + 2, p.y, p.z));
    assertEquals(4, ((Task2) world.getTimeline().getTempTasks().get(0)).getKind().getTaskType());
    assertTrue(Orders.tickUntil(world, 5000, () -> dug(p.x + 1, p.y, p.z + 1) && dug(p.x + 2, p.y, p.z + 1)));
  }

  @Test
  void mineWithLadderLeavesALadderInTheShaft() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    int x = p.x + 2;
    int y = p.y + 1;
    order(4, null, new Arc(x, y, p.z + 1), new Arc(x, y, p.z + 1));
    // The shaft cell under the dug one is ordered separately with type 7; the test expects exactly
    // one ladder in the world afterwards.
    order(7, null, new Arc(x, y, p.z + 2), new Arc(x, y, p.z + 2));
    assertTrue(Orders.tickUntil(world, 8000, () -> dug(x, y, p.z + 2)), "the shaft is dug");
    Building ladder = (Building) World.getTile(x, y, p.z + 2).getPlaced();
    assertEquals("ladder", ladder.getTypeId());
    assertTrue(ladder.isLocked(), "the ladder stays where it was built");
    assertEquals(1, Orders.count("ladder"));
  }

  @Test
  void cancelTakesBackThePickedCellsOnly() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    int z = p.z + 1;
    order(4, null, new Arc(p.x + 1, p.y, z), new Arc(p.x + 3, p.y, z));
    // The cancel area overlaps the last two cells of the dig, x + 2 to x + 3, so only x + 1 stays
    // marked and gets dug.
    order(5, null, new Arc(p.x + 2, p.y, z), new Arc(p.x + 3, p.y, z));
    assertEquals(0, Game.getState());
    assertNull(Game.getPendingAction(), "cancel itself is never queued");
    Tile cancelled = World.getTile(p.x + 3, p.y, z);
    assertFalse(cancelled.isPlacedFlag());
    assertTrue(World.getTile(p.x + 1, p.y, z).isPlacedFlag());
    assertTrue(Orders.tickUntil(world, 5000, () -> dug(p.x + 1, p.y, z)));
    Orders.tickUntil(world, 2000, () -> world.getTimeline().getTasks().isEmpty());
    assertTrue(world.getTimeline().getTasks().isEmpty());
    assertFalse(dug(p.x + 2, p.y, z));
    assertFalse(dug(p.x + 3, p.y, z));
  }

  @Test
  void cancellingADigWorkedByManyFreesEveryOneOfThem() {
    World world = GameFixture.newWorld();
    Position p = Orders.spot();
    int z = p.z + 1;
    order(4, null, new Arc(p.x + 1, p.y, z), new Arc(p.x + 4, p.y + 1, z));
    // The cancel is given only once at least two citizens work the task, so it must free several
    // workers at once.
    assertTrue(Orders.tickUntil(world, 2000, () -> !world.getTimeline().getTasks().isEmpty()
        && ((Task2) world.getTimeline().getTasks().get(0)).getCits().size() >= 2));
    order(5, null, new Arc(p.x + 1, p.y, z), new Arc(p.x + 4, p.y + 1, z));
    // Ten ticks suffice, so the cancel acts almost at once.
    assertTrue(Orders.tickUntil(world, 10, () -> world.getTimeline().getTasks().isEmpty()));
    for (Object id : World.getCities()) {
      assertNull(((Citizen) World.getObject((Integer) id)).getTask(), "the purge frees each citizen of the dig");
    }
  }
}
