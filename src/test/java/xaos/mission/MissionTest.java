/*
 * Starts the tutorial mission, reads its objectives through Lookup by world name and path, and
 * changes the world step by step until each objective is met. Objective.check stays false until
 * all three objectives hold at once. A free world is made at the end to show that spawns then come
 * from data/spawns.xml instead of the mission's file.
 */
package xaos.mission;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import game.Game;
import game.GameFixture;
import game.World;
import xaos.city.container.Building;
import xaos.city.container.ItemLibrary;
import xaos.citizen.LivingEntity;

class MissionTest {

  /** The objectives as Game's periodic check reads them. */
  private static ArrayList objectives() {
    // The objectives are looked up again on every call, so met always reads the current list.
    return Lookup.find(World.getWorldName(), World.getWorldPath()).getObjectives();
  }

  private static boolean met(int i) {
    return ((Objective) objectives().get(i)).isMet();
  }

  @Test
  void shippedMissionIsUnmetOnANewWorldAndMetOnceTheWorldReachesIt() {
    GameFixture.prepare();
    Game.newGame("tutorial", "first");
    World world = Game.getSession();
    assertEquals(4, LivingEntity.getCount("goblin", false), "the mission's own spawns.xml made its map");
    assertEquals(3, objectives().size(), "population, item and counter");
    assertFalse(met(0) || met(1) || met(2), "nothing is reached on a new world");
    assertFalse(Objective.check(objectives()));

    LivingEntity first = World.getObject((Integer) World.getCities().get(0));
    int x = first.getX(), y = first.getY(), z = first.getZ();
    for (int i = 0; i < 3; i++) {
      // Three citizens are added at the first citizen's cell, which should bring the population to
      // 8.
      World.placeObject(null, 1, true, x, y, z, true);
    }
    for (int i = 0; i < 10; i++) {
      // dropped on the map as a dig drops its item
      Building plank = Building.createFrom(ItemLibrary.getDefinition("plank"));
      plank.setOpen(true);
      // i % 5 and i / 5 lay the ten planks out in two rows of five, e.g. i = 7 lands at (x - 1, y
      // + 4).
      plank.placeAt(x - 3 + i % 5, y + 3 + i / 5, z);
      World.getTile(plank.getPosition()).setAnimated(plank);
    }
    assertTrue(met(0), "8 citizens");
    assertTrue(met(1), "10 planks");
    assertFalse(Objective.check(objectives()), "the goblins are still to be defeated");

    ArrayList goblins = new ArrayList();
    for (int i = 0; i < 3; i++) {
      goblins.add(World.placeObject("goblin", 2, true, x + 6, y + 6, z, true));
    }
    // Setting health to 0 only marks the goblins; the 200 ticks that follow let the game process
    // their deaths.
    for (Object g : goblins) {
      ((LivingEntity) g).getStats().setHealth(0);
    }
    GameFixture.ticks(world, 200);
    // The goblins are counted under their definition name, so the counter objective can match
    // them.
    assertEquals(3, world.getCount("goblin"), "each death counts under the definition name");
    assertTrue(Objective.check(objectives()));

    GameFixture.newWorld();
    assertEquals(0, LivingEntity.getCount("goblin", false), "a free world is made from data/spawns.xml");
    assertEquals(3, LivingEntity.getCount("dog", false));
  }
}
