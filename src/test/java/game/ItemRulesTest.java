/*
 * Each test starts a new world through GameFixture and puts items down with place. Some tests
 * change a shared ItemDefinition, which lasts only until the next game reloads the items. Results
 * are read back from World registries, counts and tile state, often after ticking.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.citizen.LivingEntity;
import xaos.hud.SidePanel;
import xaos.map.Tile;
import xaos.utils.Arc;

/**
 * Rules of items and buildings that the jobs rest on.
 */
class ItemRulesTest {

  /** A cell on the surface a few cells off the starting citizens. */
  private static Tile freeCell(int dx, int dy) {
    // World.getCities holds ids. The first one's entity fixes the cell that dx and dy are added
    // to, on that entity's own level.
    LivingEntity first = World.getObject((Integer) World.getCities().get(0));
    return World.getTile(first.getX() + dx, first.getY() + dy, first.getZ());
  }

  /** Puts an item on the map as a dig drops one. */
  private static Building place(String name, Tile tile) {
    Building b = Building.createFrom(ItemLibrary.getDefinition(name));
    b.setOpen(true);
    b.placeAt(tile.getPosition().x, tile.getPosition().y, tile.getPosition().z);
    tile.setAnimated(b);
    return b;
  }

  @Test
  void spawnerItemSpawnsItsCreatureOnTheFreeNeighbourCell() {
    World world = GameFixture.newWorld();
    // No shipped item spawns: the apple becomes a dog spawner (one each tick) for this world only;
    // the next game reloads the items.
    ItemDefinition def = ItemLibrary.getDefinition("apple");
    def.setRarityName("dog");
    def.setMaterial("1");
    Tile cell = freeCell(5, 5);
    place("apple", cell);
    int dogs = LivingEntity.getCount("dog", true);
    // The loop ticks until the dog count changes, at most 100 times. A spawner that never fires
    // fails the assertion below instead of hanging the test.
    for (int i = 0; i < 100 && LivingEntity.getCount("dog", true) == dogs; i++) {
      world.tick();
    }
    assertEquals(dogs + 1, LivingEntity.getCount("dog", true), "one dog per spawn period");
    assertTrue(cell.getUnits().isEmpty(), "nothing on the spawner's own cell");
    // This counts units over the 3 by 3 block centred on the spawner. Its own cell was just shown
    // empty, so a total of exactly 1 means the dog stands on a neighbour.
    int around = 0;
    for (int x = -1; x <= 1; x++) {
      for (int y = -1; y <= 1; y++) {
        around += World.getTile(cell.getPosition().x + x, cell.getPosition().y + y, cell.getPosition().z).getUnits().size();
      }
    }
    assertEquals(1, around, "the dog stands next to it");
  }

  @Test
  void aChestMovedWithItsContentsKeepsTheTownsWealth() {
    GameFixture.newWorld();
    Tile from = freeCell(5, -5);
    Tile to = freeCell(7, -5);
    Building chest = place("chest", from);
    Container box = Game.getSession().getContainer(chest.getId());
    box.addItem(Building.createFrom(ItemLibrary.getDefinition("plank")));
    // The expected drop in World.getDifficulty is the chest's weight plus the plank's. Weights of
    // 10 and 2, for example, would mean a fall of 12 when the tile is cleared.
    int full = ItemLibrary.getDefinition("chest").getWeight() + ItemLibrary.getDefinition("plank").getWeight();
    int wealth = World.getDifficulty();
    from.setAnimated(null);
    assertEquals(wealth - full, World.getDifficulty(), "picked up: the chest and its contents leave");
    chest.placeAt(to.getPosition().x, to.getPosition().y, to.getPosition().z);
    to.setAnimated(chest);
    assertEquals(wealth, World.getDifficulty(), "put down: both come back");
  }

  @Test
  void removingAQueueEntryOfADemolishedBuildingFinishesInTheTick() {
    World world = GameFixture.newWorld();
    // the menu entry of a workshop queue, sent after the workshop is gone
    SidePanel.show("REMOVEBULDINGTASK", "plank", "0", freeCell(3, 3).getPosition().toArc(), null, 0);
    // The test ticks for three view periods and then expects both task lists to be empty.
    GameFixture.ticks(world, 3 * World.viewSize);
    assertTrue(world.getTimeline().getTempTasks().isEmpty() && world.getTimeline().getTasks().isEmpty());
  }

  @Test
  void aCitizenTakesAnActionOnASpecificItem() {
    World world = GameFixture.newWorld();
    Building log = place("log", freeCell(2, 2));
    // the item's context menu: saw this very log (the action's queue has no step of kind "use")
    SidePanel.show("CADIRECT_I", "sawlog", String.valueOf(log.getId()), null, null, 0);
    // The loop stops as soon as a plank exists, at most 3000 ticks. The log count of 0 afterwards
    // shows that the placed log was the one used.
    for (int i = 0; i < 3000 && Building.totalCount("plank") == 0; i++) {
      world.tick();
    }
    assertEquals(1, Building.totalCount("plank"));
    assertEquals(0, Building.totalCount("log"));
  }

  @Test
  void closingAnOpenLockedLadderRefreshesTheWorld() {
    GameFixture.newWorld();
    Building ladder = place("ladder", freeCell(4, 4));
    ladder.setLocked(true);
    // Turbo is cleared first, so only closing the locked ladder can set it again.
    World.setTurbo(false);
    ladder.setOpen(false);
    assertTrue(World.isTurbo(), "the paths over the ladder are worked out again");
  }

  @Test
  void anItemThatNeverExpiresLeavesNoFollowUpWhenTakenAway() {
    GameFixture.newWorld();
    // apples of this world never rot; the next game reloads the items
    ItemLibrary.getDefinition("apple").setFlavorText(null);
    place("apple", freeCell(4, 4)).unregister();
    assertEquals(0, Building.totalCount("appletree"));
  }

  @Test
  void anItemCarriedToAReservedCellReleasesIt() {
    World world = GameFixture.newWorld();
    place("log", freeCell(3, 0));
    Tile target = freeCell(-3, -3);
    // The cell is reserved before the order, so the test can see that putting the plank there
    // clears the reservation.
    target.markReserved(true);
    Orders.order(82, "sawlog", target.getPosition().toArc());
    // tickUntil checks before each tick. It waits for one plank on the map and an item placed on
    // the target cell.
    assertTrue(Orders.tickUntil(world, 8000, () -> Orders.count("plank") == 1 && target.getPlaced() != null), "the plank is put down there");
    assertFalse(target.isReserved());
  }
}
