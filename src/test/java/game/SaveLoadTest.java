/*
 * These tests cover saving, quitting and starting anew. content flattens what a save must keep
 * into a sorted map of strings: a hash over all tile states, citizens, items, buildings,
 * containers, stockpiles, zones, tasks, two messages per channel, counts and getGameSpeed. A
 * single equality then compares the whole world after a reload. The other tests check that dispose
 * plus newGame leaves nothing of the old game, that start options take effect, and that settings
 * written to towns.ini read back.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import xaos.Towns;
import xaos.citizen.LivingEntity;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemLibrary;
import xaos.hud.MessageLog;
import xaos.hud.SidePanel;
import xaos.route.Route;
import xaos.stockpile.Stockpile;
import xaos.task.Task;
import xaos.task.Task2;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.Position;
import xaos.utils.Utils;

class SaveLoadTest {

  /** Picks two cells for a map action, as two clicks on the map do. */
  private static void pick(int type, String text, int x1, int y1, int x2, int y2, int z) {
    if (text == null) {
      Game.beginAction(type);
    } else {
      Game.beginActionWithText(type, text);
    }
    // Both points go to the same pending task, so the two cells are opposite corners of one area.
    Task t = Game.getPendingAction();
    t.placePoint(new Arc(x1, y1, z));
    t.placePoint(new Arc(x2, y2, z));
  }

  private static Building put(String id, int x, int y, int z) {
    // Unlike Orders.drop, this helper never calls setOpen. It only sets the position and puts the
    // item on the tile.
    Building b = Building.createFrom(ItemLibrary.getDefinition(id));
    b.placeAt(x, y, z);
    World.getTile(x, y, z).setAnimated(b);
    return b;
  }

  private static File save() {
    // This is the file the SAVE command is expected to write under the user folder, and the one a
    // new game is expected to remove.
    return new File(Game.getUserFolder() + "/save/v8a/freemode.zip");
  }

  /** What a save must keep, as text: tiles, units, items, stockpiles, zones, tasks, messages. */
  private static TreeMap<String, String> content(World w) {
    // Sorted keys make a failing assertEquals list the differences in a stable order.
    TreeMap<String, String> m = new TreeMap<String, String>();
    StringBuilder cells = new StringBuilder();
    // The walk covers every level over a 200 by 200 grid, appending three characters per cell:
    // terrain type, o or s for explored, and m or - for marked. Only the hex hash of the whole
    // string is stored, so tile differences show up as one changed entry.
    for (int z = 0; z < World.levelCount; z++) {
      for (int x = 0; x < 200; x++) {
        for (int y = 0; y < 200; y++) {
          xaos.map.Tile t = World.getTile(x, y, z);
          cells.append(t.getTerrain().getTerrainType()).append(t.isExplored() ? 'o' : 's').append(t.isMarked() ? 'm' : '-');
        }
      }
    }
    m.put("cells", Integer.toHexString(cells.toString().hashCode()));
    for (Object id : World.getCities()) {
      LivingEntity e = World.getObject((Integer) id);
      m.put("citizen " + id, e.getTypeName() + " " + e.getPosition().x + "," + e.getPosition().y + "," + e.getPosition().z
          + " hp " + e.getStats().getHealth() + "/" + e.getStats().getMaxHealth() + " speed " + e.getStats().getSpeed());
    }
    for (Object o : World.getEntities().values()) {
      Building b = (Building) o;
      m.put("item " + b.getId(), b.getTypeId() + " " + b.getX() + "," + b.getY() + "," + b.getZ());
    }
    for (Object o : World.getActors()) {
      xaos.map.tiles.building.Building b = (xaos.map.tiles.building.Building) o;
      m.put("building " + b.getId(), b.getTypeId() + " " + b.getX() + "," + b.getY() + "," + b.getZ());
    }
    for (Object o : w.getGroups()) {
      m.put("container " + ((Container) o).getBuildingId(), "" + ((Container) o).getItems().size());
    }
    for (Object o : w.getStockpiles()) {
      m.put("stockpile " + ((Stockpile) o).getId(), "" + ((Stockpile) o).getItems().size());
    }
    for (Object o : w.getRoutes()) {
      m.put("zone " + ((Route) o).getId(), ((Route) o).getName() + " " + ((Route) o).getPositions().size());
    }
    // Tasks from both timeline lists are keyed by serial number, so the temporary list must
    // survive the save too.
    ArrayList tasks = new ArrayList(w.getTimeline().getTasks());
    tasks.addAll(w.getTimeline().getTempTasks());
    for (Object o : tasks) {
      // Each list entry is a Task2, and getKind gives the Task holding the serial, type and start
      // cell.
      Task t = ((Task2) o).getKind();
      m.put("task " + t.getSerialNumber(), t.getTaskType() + " " + t.getStartPos().x + "," + t.getStartPos().y);
    }
    // Channels 0 to 3 are read, first two entries each, joined by a bar.
    for (int ch = 0; ch < 4; ch++) {
      m.put("messages " + ch, MessageLog.getMessage(ch, 0) + "|" + MessageLog.getMessage(ch, 1));
    }
    m.put("counts", LivingEntity.getCount("citizen", true) + " " + LivingEntity.getCount("citizen", false) + " "
        + Building.totalCount("table") + " " + Building.totalCount("chest"));
    m.put("coins", "" + w.getGameSpeed());
    return m;
  }

  @Test
  void savedWorldLoadsBackWithItsContentAndRegistries() {
    World world = GameFixture.newWorld();
    Position p = new Position(World.getObject((Integer) World.getCities().get(0)).getPosition());
    int z = p.z;
    // two cells dug out by the dig routine a citizen runs, one work step at a time
    for (int x = p.x - 3; x <= p.x - 2; x++) {
      // Each dig call is one work step. The loop repeats until the cell reports explored, so the
      // number of steps a cell needs does not matter.
      while (!World.getTile(x, p.y - 3, z + 1).isExplored()) {
        World.getTile(x, p.y - 3, z + 1).getTerrain().dig((short) x, (short) (p.y - 3), (short) (z + 1), false);
      }
    }
    // The area orders here and the workshop below produce the single route, stockpile, actor and
    // group that the assertions after the save count on.
    pick(56, "market", p.x - 1, p.y + 2, p.x + 1, p.y + 3, z);
    pick(50, "general", p.x + 3, p.y - 1, p.x + 4, p.y + 1, z);
    Game.beginActionWithText(25, "carpenter");
    Game.getPendingAction().placePoint(new Arc(p.x - 5, p.y + 5, z));
    // 300 ticks pass before the items are put down and the dig is picked, so the earlier orders
    // are taken up first.
    GameFixture.ticks(world, 300);
    Building table = put("table", p.x + 2, p.y - 4, z);
    Building chest = put("chest", p.x - 2, p.y - 5, z);
    // the building site above waits for its materials; this dig is still in the temporary list
    pick(4, null, p.x + 6, p.y + 6, p.x + 7, p.y + 6, z + 1);
    MessageLog.addMessage(0, "before the save", Color2.INFO);
    TreeMap<String, String> before = content(world);
    assertEquals(1, world.getTimeline().getTempTasks().size());
    assertEquals(1, world.getRoutes().size());
    assertEquals(1, world.getStockpiles().size());
    assertEquals(1, World.getActors().size());
    assertEquals(1, world.getGroups().size());

    SidePanel.show("SAVE", null, null, null, null, 0);
    assertTrue(save().isFile());
    // quit to the menu: nothing of the game is left
    Game.dispose();
    assertNull(Game.getSession());
    assertTrue(World.getCities().isEmpty());
    assertTrue(World.getEntities().isEmpty());
    assertTrue(World.getActors().isEmpty());

    // continue, with the task serials counted from 0 as at a fresh start
    Task.instanceCount = 0;
    // Called with nulls here, saveGame leaves getSession returning the world read back from the
    // file.
    Game.saveGame(null, null);
    World loaded = Game.getSession();
    assertEquals(before, content(loaded));
    // the registries that are not saved are rebuilt from the tiles
    for (Object id : World.getCities()) {
      LivingEntity e = World.getObject((Integer) id);
      assertTrue(World.getTile(e.getPosition()).getUnits().contains(e));
    }
    Building t2 = (Building) World.getEntities().get(table.getId());
    assertSame(t2, World.getTile(t2.getPosition()).getPlaced());
    assertNotNull(loaded.getContainer(chest.getId()));
    assertNotNull(Stockpile.findAt(p.x + 3, p.y, z));
    for (Object o : loaded.getTimeline().getTasks()) {
      assertTrue(((Task2) o).getKind().getSerialNumber() < Task.instanceCount, "new tasks get new serials");
    }
    Route zone = (Route) loaded.getRoutes().get(0);
    assertSame(zone, Route.get(zone.getId()));
    assertTrue(World.getTile(p.x, p.y + 2, z).hasZone(), "the zone's cells keep its id");
    // the game goes on: the dig ordered before the save is carried out (two citizens dig the two
    // cells at once, and either may finish first)
    for (int i = 0; i < 20000 && !(World.getTile(p.x + 6, p.y + 6, z + 1).isExplored()
        && World.getTile(p.x + 7, p.y + 6, z + 1).isExplored()); i++) {
      // Up to 20000 ticks pass until both dig cells are explored. The assertion after the loop
      // repeats the condition, so running out of ticks fails the test.
      loaded.tick();
    }
    assertTrue(World.getTile(p.x + 6, p.y + 6, z + 1).isExplored() && World.getTile(p.x + 7, p.y + 6, z + 1).isExplored());
  }

  @Test
  void newGameAfterQuitStartsWithoutTheOldOne() {
    World world = GameFixture.newWorld();
    Position p = new Position(World.getObject((Integer) World.getCities().get(0)).getPosition());
    pick(56, "market", p.x - 1, p.y + 2, p.x + 1, p.y + 3, p.z);
    pick(50, "general", p.x + 3, p.y - 1, p.x + 4, p.y + 1, p.z);
    put("table", p.x + 2, p.y - 4, p.z);
    MessageLog.addMessage(0, "old game", Color2.INFO);
    // Utils.saveGame writes the save file that the new game must then remove.
    Utils.saveGame();
    ArrayList oldIds = new ArrayList(World.getCities());
    Game.dispose();

    Game.newGame(null, null);
    World fresh = Game.getSession();
    assertFalse(fresh == world);
    assertFalse(save().exists(), "a new game replaces the save");
    assertTrue(fresh.getRoutes().isEmpty());
    assertTrue(fresh.getStockpiles().isEmpty());
    assertTrue(World.getEntities().isEmpty());
    assertTrue(World.getActors().isEmpty());
    assertTrue(fresh.getTimeline().getTasks().isEmpty());
    assertNull(MessageLog.getMessage(0, 0));
    // The new population must number MapGenerator.startCount, share no id with oldIds, and resolve
    // every id to an object.
    assertEquals(xaos.generator.MapGenerator.startCount, World.getCities().size());
    for (Object id : World.getCities()) {
      assertFalse(oldIds.contains(id));
      assertNotNull(World.getObject((Integer) id));
    }
  }

  @Test
  void pauseAtStartAndEmptyNewStockpilesChangeTheGame() {
    // Both options are static Game state. They are read first and restored in finally, together
    // with dispose, whatever the outcome.
    boolean pause = Game.isPauseOnStart(), disabled = Game.isDisabledItems();
    try {
      Game.setPauseOnStart(true);
      Game.setDisabledItems(true);
      World world = GameFixture.newWorld();
      assertTrue(Game.isPaused(), "the new game starts paused");
      Position p = new Position(World.getObject((Integer) World.getCities().get(0)).getPosition());
      pick(50, "general", p.x + 3, p.y - 1, p.x + 4, p.y + 1, p.z);
      // The first stockpile is made while disabled items is on and so lacks the table setting. The
      // second is made after turning it off and has it.
      assertFalse(((Stockpile) world.getStockpiles().get(0)).hasSetting("table"), "a new stockpile takes nothing");
      Game.setDisabledItems(false);
      pick(50, "general", p.x - 4, p.y - 1, p.x - 3, p.y + 1, p.z);
      assertTrue(((Stockpile) world.getStockpiles().get(1)).hasSetting("table"));
    } finally {
      Game.setPauseOnStart(pause);
      Game.setDisabledItems(disabled);
      Game.dispose();
    }
  }

  @Test
  void settingsAreWrittenToTheUserFolderAndReadBack() {
    GameFixture.prepare();
    // Every option is saved here so finally can restore it. The test then flips each one so the
    // written values differ from the current ones.
    boolean music = Game.isMusicEnabled(), fx = Game.isFxEnabled(), scroll = Game.isMouseScroll(), ears = Game.isMouseScrollEars();
    boolean disabled = Game.isDisabledItems(), pause = Game.isPauseOnStart(), siegePause = Game.isSiegePause();
    int days = Game.getAutosaveDays(), sieges = Game.getSiegeCount();
    try {
      Game.setMusicEnabled(!music);
      Game.setFxEnabled(!fx);
      Game.setMouseScroll(!scroll);
      Game.setMouseScrollEars(!ears);
      Game.setDisabledItems(!disabled);
      Game.setPauseOnStart(!pause);
      Game.setSiegePause(!siegePause);
      Game.setAutosaveDays(11);
      // 11 is rejected, so the getter reads 0. The value 3 set next is the one that gets saved.
      assertEquals(0, Game.getAutosaveDays(), "past 10 days autosave is off");
      Game.setAutosaveDays(3);
      Game.setSiegeCount(4);
      Utils.saveSettings();
      assertTrue(new File(Game.getUserFolder(), "towns.ini").isFile());
      // the next start reads the working folder's towns.ini, then the user's over it
      Towns.cachedSettings = null;
      assertEquals("" + !music, Towns.getSetting("MUSIC"));
      assertEquals("" + !fx, Towns.getSetting("FX"));
      assertEquals("" + !scroll, Towns.getSetting("MOUSE_SCROLL"));
      assertEquals("" + !ears, Towns.getSetting("MOUSE_SCROLL_EARS"));
      assertEquals("" + !disabled, Towns.getSetting("DISABLED_ITEMS"));
      assertEquals("" + !pause, Towns.getSetting("PAUSE_START"));
      assertEquals("" + !siegePause, Towns.getSetting("SIEGE_PAUSE"));
      assertEquals(3, Towns.getSetting("AUTOSAVE_DAYS", 0));
      assertEquals(4, Towns.getSetting("SIEGES", 2));
      // WINDOW_WIDTH and DATA_FOLDER were not changed by this test. The expected values come from
      // the files read.
      assertEquals(1024, Towns.getSetting("WINDOW_WIDTH", 0));
      assertEquals("data/", Towns.getSetting("DATA_FOLDER"));
    } finally {
      Game.setMusicEnabled(music);
      Game.setFxEnabled(fx);
      Game.setMouseScroll(scroll);
      Game.setMouseScrollEars(ears);
      Game.setDisabledItems(disabled);
      Game.setPauseOnStart(pause);
      Game.setSiegePause(siegePause);
      Game.setAutosaveDays(days);
      Game.setSiegeCount(sieges);
      Towns.cachedSettings = null;
    }
  }
}
