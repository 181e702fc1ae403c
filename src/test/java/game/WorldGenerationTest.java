/*
 * Checks that a new game builds a 200 by 200 map with World.levelCount levels and opens the
 * surface level while the level below it stays solid. It also checks that MapGenerator.startCount
 * starting citizens are listed in World.getCities and that each one is found among the units of
 * its own tile.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import xaos.citizen.Citizen;
import xaos.citizen.LivingEntity;
import xaos.generator.MapGenerator;
import xaos.map.Tile;

class WorldGenerationTest {

  @Test
  void newGameMakesLevelsSurfaceAndStartingCitizens() {
    World world = GameFixture.newWorld();
    // The length checks read the array as x, then y, then level.
    Tile[][][] tiles = World.getTiles();
    assertEquals(200, tiles.length);
    assertEquals(200, tiles[0].length);
    assertEquals(World.levelCount, tiles[0][0].length);
    int surface = MapGenerator.surfaceLevel;
    Tile air = World.getTile(100, 100, surface);
    // surface + 1 is the level below the surface, so a higher level number is deeper.
    Tile ground = World.getTile(100, 100, surface + 1);
    assertTrue(air.isExplored(), "the surface level is open");
    assertTrue(air.isMarked(), "the surface is known");
    assertFalse(ground.isExplored(), "the ground below is solid");
    assertEquals(MapGenerator.startCount, World.getCities().size());
    for (Object id : World.getCities()) {
      // getCities holds Integer object ids, which World.getObject turns back into entities.
      LivingEntity e = World.getObject((Integer) id);
      assertNotNull(e);
      assertTrue(e instanceof Citizen);
      assertTrue(World.getTile(e.getPosition()).getUnits().contains(e), "registered on its cell");
    }
    assertNotNull(world);
  }
}
