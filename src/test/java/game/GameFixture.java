/*
 * Tests call prepare, or newWorld, which calls it, before touching the world, so every test starts
 * from a fresh session. prepare disposes any running session, makes a new temporary user folder,
 * and writes that folder, a game view and a toolbar into Game's private static fields by
 * reflection. newWorld then starts a game through Game.newGame and returns the session. ticks
 * calls world.tick exactly n times.
 */
package game;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import xaos.hud.GameView;
import xaos.hud.Layout;

/**
 * Starts a game the way the main menu does, without a window: the user folder is a fresh
 * temporary folder, and the game view and toolbar that Game builds after opening the window are
 * put in place.
 */
public final class GameFixture {
  private GameFixture() {
  }

  /**
   * A new free-mode world, entered as "New game" enters it.
   */
  public static World newWorld() {
    prepare();
    Game.newGame(null, null);
    return Game.getSession();
  }

  /**
   * The user folder, game view and toolbar, once per test.
   */
  public static void prepare() {
    try {
      // Disposing first keeps a previous test's session from carrying over into this one.
      if (Game.getSession() != null) {
        Game.dispose();
      }
      File home = Files.createTempDirectory("towns").toFile();
      set("userFolder", xaos.utils.Utils.ensureDataFolder(home.getAbsolutePath()).getAbsolutePath());
      set("gameView", new GameView(0, 0, 1024, 768));
      set("toolbar", new Layout());
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Runs n game ticks: the world ticks once every viewSize calls, as in the main loop.
   */
  public static void ticks(World world, int n) {
    for (int i = 0; i < n; i++) {
      world.tick();
    }
  }

  private static void set(String name, Object value) throws Exception {
    Field f;
    try {
      f = Game.class.getDeclaredField(name);
    } catch (NoSuchFieldException e) {
      return;
    }
    f.setAccessible(true);
    f.set(null, value);
  }
}
