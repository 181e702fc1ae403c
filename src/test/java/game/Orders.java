/*
 * These helpers drive the game the way the HUD does. order begins an action on Game and feeds each
 * cell to the pending task. drop and itemAt write and read items on tiles, and spot gives a start
 * cell. tickUntil and count let tests wait for results and check them.
 */
package game;

import java.util.function.BooleanSupplier;

import xaos.city.container.Building;
import xaos.city.container.ItemLibrary;
import xaos.generator.MapGenerator;
import xaos.utils.Arc;
import xaos.utils.Position;

/**
 * Gives map orders as the HUD does: a toolbar entry starts the action, then each picked cell goes
 * to the pending task as MapRenderer.handleClick passes it.
 */
final class Orders {
  private Orders() {
  }

  /** Game.beginAction / beginActionWithText, then one placePoint per picked cell. */
  static void order(int type, String parameter, Arc... cells) {
    if (parameter == null) {
      Game.beginAction(type);
    } else {
      Game.beginActionWithText(type, parameter);
    }
    for (Arc cell : cells) {
      // Every cell goes to the task that Game holds as pending at that moment, so the cells must
      // come after the begin call.
      Game.getPendingAction().placePoint(cell);
    }
  }

  /** A surface cell beside the first citizen, kept away from the map's edges. */
  static Position spot() {
    Position p = World.getObject((Integer) World.getCities().get(0)).getPosition();
    // Both coordinates are clamped to the range 12 to 185. For example, x 3 becomes 12 and x 190
    // becomes 185. The level is always MapGenerator.surfaceLevel, whatever level the citizen is
    // on.
    return new Position(Math.max(12, Math.min(185, p.x)), Math.max(12, Math.min(185, p.y)), MapGenerator.surfaceLevel);
  }

  /** A loose item lying on the map, as a dig leaves one. */
  static Building drop(String name, int x, int y, int z) {
    Building item = Building.createFrom(ItemLibrary.getDefinition(name));
    item.placeAt(x, y, z);
    item.setOpen(true);
    World.getTile(x, y, z).setAnimated(item);
    return item;
  }

  /** The type id of the item on the cell, or null. */
  static String itemAt(int x, int y, int z) {
    return World.getTile(x, y, z).getPlaced() == null ? null : World.getTile(x, y, z).getPlaced().getTypeId();
  }

  /** Ticks the world until done holds, at most max frames; true if it held. */
  static boolean tickUntil(World world, int max, BooleanSupplier done) {
    for (int i = 0; i < max; i++) {
      if (done.getAsBoolean()) {
        return true;
      }
      world.tick();
    }
    // There is one last check after the final tick, so a condition met on tick max still counts.
    return done.getAsBoolean();
  }

  /** Number of loose or placed items of this type on the map. */
  static int count(String name) {
    int n = 0;
    for (Object item : World.getEntities().values()) {
      // Every entity is cast to Building, so this helper expects the entity map to hold only
      // Buildings.
      if (((Building) item).getTypeId().equals(name)) {
        n++;
      }
    }
    return n;
  }
}
