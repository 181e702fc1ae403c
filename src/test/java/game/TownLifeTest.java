/*
 * Each test calls newWorld, which starts a game, sets World.viewSize to 1 and records the first
 * citizen's cell as start. Helpers then drop items, pick areas and send SidePanel commands at
 * offsets from start. Most tests tick a bounded number of times, then check registries, tiles and
 * the message log. The AfterEach method turns sieges and siege pause off and unpauses, since these
 * are static Game settings shared by every test.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import xaos.Towns;
import xaos.citizen.Citizen;
import xaos.citizen.LivingEntity;
import xaos.city.container.Building;
import xaos.city.container.ItemLibrary;
import xaos.game.hero.Hero;
import xaos.hud.MessageEntry;
import xaos.hud.MessageLog;
import xaos.hud.SidePanel;
import xaos.map.entity.citizen.monster.Monster;
import xaos.map.entity.citizen.soldier.Soldier;
import xaos.route.Route;
import xaos.utils.Arc;
import xaos.utils.Position;
import xaos.utils.Strings;

/**
 * What World.tick runs on its own, on a generated world with the shipped data: needs, hauling,
 * items, workshops, fluids, newcomers, heroes, sieges and soldiers. Each situation is set up the
 * way the game does it (items as a dig drops them, zones and stockpiles picked cell by cell, menu
 * commands through SidePanel), and one call of tick is one game tick.
 */
class TownLifeTest {

  /**
   * newWorld sets this field in each test, and the nested classes use the enclosing instance's
   * field and helpers.
   */
  private World world;
  /** where the first citizens stand when the world is new: the middle of the clear start area */
  private Position start;

  private void newWorld() {
    world = GameFixture.newWorld();
    // World.viewSize is static, so the value 1 stays in place for later tests unless something
    // changes it.
    World.viewSize = 1;
    start = new Position(citizen(0).getPosition());
  }

  @AfterEach
  void settings() {
    Game.setSiegeCount(0);
    Game.setSiegePause(false);
    Game.unpause(false);
  }

  private void ticks(int n) {
    GameFixture.ticks(world, n);
  }

  private static Citizen citizen(int i) {
    // This returns the entry at index i of World.getCities, read fresh on every call.
    return (Citizen) World.getObject(((Integer) World.getCities().get(i)).intValue());
  }

  /** An item put down on a cell of the start area, as a dig drops it. */
  private Building drop(String name, int dx, int dy) {
    Building item = Building.createFrom(ItemLibrary.getDefinition(name));
    item.placeAt(start.x + dx, start.y + dy, start.z);
    item.setOpen(true);
    World.getTile(start.x + dx, start.y + dy, start.z).setAnimated(item);
    return item;
  }

  /** A map action of two picked cells of the start area (stockpile, zone, dig). */
  private void area(int type, String parameter, int dx1, int dy1, int dx2, int dy2) {
    if (parameter == null) {
      Game.beginAction(type);
    } else {
      Game.beginActionWithText(type, parameter);
    }
    Game.getPendingAction().placePoint(new Arc(start.x + dx1, start.y + dy1, start.z));
    Game.getPendingAction().placePoint(new Arc(start.x + dx2, start.y + dy2, start.z));
  }

  private Arc at(int dx, int dy) {
    return new Arc(start.x + dx, start.y + dy, start.z);
  }

  private static void command(String cmd, String p1, String p2, Arc p3) {
    SidePanel.show(cmd, p1, p2, p3, null, 0);
  }

  /** The newest log entry of the channel whose text holds the given text, or null. */
  private static MessageEntry message(int channel, String text) {
    // getChannels holds two entries per channel, so channel c uses index c << 1; channel 2 reads
    // index 4. The scan runs from the last slot back and returns the first match, skipping empty
    // slots.
    MessageEntry[] entries = (MessageEntry[]) MessageLog.getChannels().get(channel << 1);
    for (int i = entries.length - 1; i >= 0; i--) {
      if (entries[i] != null && entries[i].getText().contains(text)) {
        return entries[i];
      }
    }
    return null;
  }

  private static ArrayList<LivingEntity> units(Class<?> type) {
    ArrayList<LivingEntity> found = new ArrayList<>();
    // getObjectMap(true) is the unit map scanned. Only instances of the given class are kept.
    for (Iterator it = World.getObjectMap(true).values().iterator(); it.hasNext();) {
      LivingEntity e = (LivingEntity) it.next();
      if (type.isInstance(e)) {
        found.add(e);
      }
    }
    return found;
  }

  // the citizens will not be hungry for a long time
  private static void fed() {
    for (Object id : World.getCities()) {
      ((Citizen) World.getObject(((Integer) id).intValue())).getCitizenData().setIntelligence(1000000);
    }
  }

  private static int count(String itemName) {
    int n = 0;
    for (Iterator it = World.getEntities().values().iterator(); it.hasNext();) {
      if (((Building) it.next()).getTypeId().equals(itemName)) {
        n++;
      }
    }
    return n;
  }

  @Nested
  class Needs {
    @Test
    void hungryCitizenFetchesAndEatsFoodAndStarvesWithoutIt() {
      newWorld();
      Citizen eater = citizen(0);
      Building bread = drop("bread", 4, 0);
      // Intelligence 1 is the starting point. After 300 ticks it must exceed half of strength, and
      // the bread must be gone from the entities.
      eater.getCitizenData().setIntelligence(1);
      ticks(300);
      assertFalse(World.getEntities().containsKey(bread.getId()), "the bread is gone from the map");
      assertTrue(eater.getCitizenData().getIntelligence() > eater.getCitizenData().getStrength() / 2,
          "eating filled the food counter");

      // no food left: a citizen near the end of its starving time finds nothing to eat and dies
      Citizen starving = citizen(1);
      // With intelligence 0, charisma -5700 and the only bread already eaten, this citizen must
      // leave World.getCities within 100 ticks.
      starving.getCitizenData().setIntelligence(0);
      starving.getCitizenData().setCharisma(-5700);
      ticks(100);
      assertFalse(World.getCities().contains(starving.getId()));
      // The death entry on channel 0 is found by the Citizen.8 text. It must start with the
      // citizen's name and target its id.
      MessageEntry death = message(0, Strings.get("Citizen.8"));
      assertNotNull(death);
      assertTrue(death.getText().startsWith(starving.getCitizenData().getName()));
      assertEquals(starving.getId(), death.getTargetId(), "the message leads to the citizen");
    }

    @Test
    void tiredCitizenSleepsInItsBedroomAndWoundedOneHealsInTheHospital() {
      newWorld();
      area(56, "bedroom", 5, 5, 6, 6);
      area(56, "hospital", -7, -7, -5, -5);
      Citizen sleeper = citizen(0);
      // The bedroom is looked up by the id in getCitizenData().getHealth(). The bedroom order came
      // just before, so this citizen already owns it.
      Route bedroom = Route.get(sleeper.getCitizenData().getHealth());
      assertEquals("bedroom", bedroom.getName(), "the first citizen without a zone owns the new bedroom");
      Citizen patient = citizen(1);
      sleeper.getCitizenData().setMaxStamina(1);
      patient.getStats().setHealth(2);

      boolean sleptInBedroom = false;
      boolean rested = false;
      // The loop ends when the sleeper has rested and the patient is back at full health, at most
      // 6000 ticks.
      for (int i = 0; i < 6000 && !(rested && patient.getStats().getHealth() == patient.getStats().getMaxHealth()); i++) {
        ticks(1);
        boolean sleeping = sleeper.getTask() != null && sleeper.getTask().getTaskType() == 70;
        // sleptInBedroom latches once the sleeper runs task type 70 on a cell of its bedroom.
        // rested latches only afterwards, once that task is over and maxStamina is positive again.
        sleptInBedroom |= sleeping && World.getTile(sleeper.getPosition()).getZoneId() == bedroom.getId();
        rested |= sleptInBedroom && !sleeping && sleeper.getCitizenData().getMaxStamina() > 0;
      }
      assertTrue(sleptInBedroom);
      assertTrue(rested, "sleep was refilled");
      assertEquals(patient.getStats().getMaxHealth(), patient.getStats().getHealth(), "healed in the hospital");
    }

    @Test
    void autoEquipPicksUpWeaponAndArmour() {
      newWorld();
      Citizen c = citizen(0);
      Building sword = drop("sword", -3, 0);
      Building helmet = drop("helmet", -3, 1);
      command("AUTOEQUIP", Integer.toString(c.getId()), null, null);
      ticks(200);
      HashSet<Integer> worn = new HashSet<>();
      // Slots 1 to 5 are read, and the ids of the items in them are collected.
      for (int slot = 1; slot <= 5; slot++) {
        if (c.getEquipment().getSlot(slot) != null) {
          worn.add(c.getEquipment().getSlot(slot).getId());
        }
      }
      assertTrue(worn.contains(sword.getId()) && worn.contains(helmet.getId()), "both are worn");
      assertFalse(World.getEntities().containsKey(sword.getId()), "and no longer lie on the map");
    }
  }

  @Nested
  class Items {
    @Test
    void looseItemIsHauledToTheStockpile() {
      newWorld();
      area(50, "general", 4, 4, 5, 5);
      // The stockpile id is read from one of its cells, to compare with the cell the stone ends up
      // on.
      int stockpile = World.getTile(at(4, 4)).getStockpileId();
      Building stone = drop("stone", -4, 0);
      ticks(400);
      assertTrue(World.getEntities().containsKey(stone.getId()));
      assertEquals(stockpile, World.getTile(stone.getPosition()).getStockpileId(), "the stone lies in the stockpile");
    }

    @Test
    void looseItemIsPutIntoAChest() {
      newWorld();
      Building chest = drop("chest", 5, 5);
      Building log = drop("log", -4, 0);
      ticks(400);
      assertTrue(world.getContainer(chest.getId()).getItems().contains(log));
    }

    @Test
    void appleTreeDropsApplesAroundItAndAnOldAppleGrowsIntoATree() {
      newWorld();
      fed();
      // fed keeps the citizens from eating the apples this test watches.
      Building tree = drop("appletree", -6, -6);
      Building apple = drop("apple", 6, 6);
      ticks(3000);
      int around = 0;
      for (int x = -1; x <= 1; x++) {
        for (int y = -1; y <= 1; y++) {
          // The nine cells around the tree are checked with getStructure, the tree's own cell
          // included.
          Building b = World.getTile(tree.getX() + x, tree.getY() + y, tree.getZ()).getStructure();
          around += b != null && b.getTypeId().equals("apple") ? 1 : 0;
        }
      }
      assertTrue(around >= 1 && around <= 2, "apples fell into neighbouring cells, up to the spawn limit");
      // 16000 more ticks, 19000 in all, must see the dropped apple gone and an apple tree as the
      // structure on its cell.
      ticks(16000);
      assertFalse(World.getEntities().containsKey(apple.getId()), "the apple expired");
      assertEquals("appletree", World.getTile(apple.getPosition()).getStructure().getTypeId(), "and left a tree");
    }

    @Test
    void itemFallsWhenTheGroundUnderItIsDug() {
      newWorld();
      Building table = drop("table", 3, 3);
      // A one-cell area on the table's own cell, with no parameter.
      area(3, null, 3, 3, 3, 3);
      ticks(300);
      // The table must end up on level start.z + 1 and still be an entity.
      assertEquals(start.z + 1, table.getZ(), "the table fell into the hole");
      assertTrue(World.getEntities().containsKey(table.getId()));
    }

    @Test
    void workshopsProduceAndTheKennelReleasesRoamingDogs() {
      newWorld();
      // Five logs lie in a row at dx -3 to 1, dy -3.
      for (int i = 0; i < 5; i++) {
        drop("log", -3 + i, -3);
      }
      Game.beginActionWithText(25, "kennel");
      Game.getPendingAction().placePoint(at(3, 3));
      Game.beginActionWithText(25, "carpenter");
      Game.getPendingAction().placePoint(at(-7, 3));
      ticks(200);
      for (Object actor : World.getActors()) {
        // After 200 ticks every actor must report isNonStop.
        assertTrue(((xaos.map.tiles.building.Building) actor).isNonStop(), "both were built");
      }
      // The command names plank and the carpenter's cell. After 400 ticks one plank must exist and
      // 2 of the 5 logs remain.
      command("CREATEINABUILDING", "plank", null, at(-7, 3));
      ticks(400);
      assertEquals(1, count("plank"), "the carpenter made a plank from a log");
      assertEquals(2, count("log"));

      ArrayList<LivingEntity> dogs = units(Monster.class);
      assertEquals(1, dogs.size(), "the kennel released a dog");
      // The position is copied, so the later comparison is against the cell where the dog stood at
      // that moment.
      Position first = new Position(dogs.get(0).getPosition());
      ticks(300);
      assertNotEquals(first, dogs.get(0).getPosition(), "which roams");
    }
  }

  @Test
  void addedWaterSpreadsAndSettles() {
    newWorld();
    // The command's 1 and 6 match what levels counts: cells of terrain type 1 whose counts must
    // add up to 6.
    command("TERRAINADDFLUID", "1", "6", at(3, 3));
    ticks(60);
    // Two snapshots 60 ticks apart. The second must total 6 over more than one cell, and neither
    // number may change between them.
    int[] before = levels();
    ticks(60);
    int[] after = levels();
    assertEquals(6, after[0], "no water is lost or made");
    assertTrue(after[1] > 1, "it spread to neighbouring cells");
    assertEquals(before[0], after[0]);
    assertEquals(before[1], after[1], "and settled");
  }

  // the water around the source: total level and wet cells
  private int[] levels() {
    int[] r = new int[2];
    // The scan covers a 17 by 17 square around start, offsets -8 to 8. Water spreading further
    // would be missed.
    for (int x = -8; x <= 8; x++) {
      for (int y = -8; y <= 8; y++) {
        xaos.map.terrain.Tile t = World.getTile(start.x + x, start.y + y, start.z).getTerrain();
        if (t.getType() == 1 && t.getCount() > 0) {
          r[0] += t.getCount();
          r[1]++;
        }
      }
    }
    return r;
  }

  @Test
  void newcomersArriveForFreeBedrooms() {
    newWorld();
    // Seven two-cell bedrooms at dx -7, -5, up to 5, each 2 cells deep in y. After 361 ticks there
    // must be 7 citizens, and every route must have an owner other than -1.
    for (int k = 0; k < 7; k++) {
      area(56, "bedroom", -7 + 2 * k, 6, -7 + 2 * k, 7);
    }
    assertEquals(7, world.getRoutes().size());
    ticks(361);
    assertEquals(7, World.getCities().size(), "one newcomer for each of the two unowned bedrooms");
    for (Object r : world.getRoutes()) {
      assertNotEquals(-1, ((Route) r).getOwnerId());
    }
    // The newcomer message must read the World.1 text followed by the count (2).
    assertNotNull(message(0, Strings.get("World.1") + " (2)"));
  }

  @Test
  void heroComesForAFreeDenAndLeavesWhenItIsGone() {
    newWorld();
    // food draws heroes; the townsfolk are fed, so it stays
    for (int i = 0; i < 20; i++) {
      // 20 breads in two rows of 10: i % 10 gives x and i / 10 gives y. For example, i 13 lands at
      // dx -2, dy -5.
      drop("bread", -5 + i % 10, -4 - i / 10);
    }
    fed();
    ticks(480);
    // 480 ticks without a hero den must bring no monster. Another 480 ticks after the den is made
    // must bring exactly one.
    assertEquals(0, World.getMonsters().size(), "no hero comes without a free hero den");

    area(56, "heroden", 5, 5, 7, 7);
    Route den = (Route) world.getRoutes().get(0);
    ticks(480);
    assertEquals(1, World.getMonsters().size());
    Hero hero = (Hero) World.getObject(((Integer) World.getMonsters().get(0)).intValue());
    assertEquals(hero.getId(), den.getOwnerId(), "the hero took the den");
    MessageEntry arrived = message(2, Strings.get("World.15"));
    assertEquals(hero.getId(), arrived.getTargetId());

    command("DELETEZONE", Integer.toString(den.getId()), null, null);
    // The test ticks one at a time, up to 8000 ticks, until the monster list is empty.
    for (int i = 0; i < 8000 && World.getMonsters().size() > 0; i++) {
      ticks(1);
    }
    assertEquals(0, World.getMonsters().size(), "without its den the hero left");
    assertEquals(hero.getId(), message(2, Strings.get("World.17")).getTargetId());
    assertNull(World.getObject(hero.getId()));
  }

  @Test
  void siegeWaveEntersAtTheBorderPausesTheGameAndAttacks() {
    newWorld();
    // The siege count comes from the SIEGES setting, defaulting to 2 when absent.
    Game.setSiegeCount(Towns.getSetting("SIEGES", 2));
    Game.setSiegePause(true);
    // a well stocked town draws waves; its people are fed, so the stock stays
    for (int i = 0; i < 80; i++) {
      // 80 breads in 5 rows of 16, i % 16 for x and i / 16 for y.
      drop("bread", -8 + i % 16, -4 - i / 16);
    }
    fed();
    ArrayList<LivingEntity> wave = units(Soldier.class);
    // The Soldier list is polled after every tick, for up to 200000 ticks.
    for (int i = 0; i < 200000 && wave.size() == 0; i++) {
      ticks(1);
      wave = units(Soldier.class);
    }
    assertTrue(wave.size() > 0, "a wave came");
    Position entry = wave.get(0).getPosition();
    // On a 200-cell map the border is 0 or 199 on either axis.
    assertTrue(entry.x == 0 || entry.y == 0 || entry.x == 199 || entry.y == 199, "from the map border");
    MessageEntry siege = message(0, Strings.get("World.3"));
    assertTrue(siege.getText().endsWith(Strings.get("World.22")));
    // The siege message carries the first soldier's position as its location.
    assertEquals(entry, siege.getLocation());
    assertTrue(Game.isPaused(), "siege pause stops the game");

    Game.unpause(false);
    // Ticks continue one at a time, up to 2000, until hurt reports a wounded or missing citizen.
    for (int i = 0; i < 2000 && !hurt(); i++) {
      ticks(1);
    }
    assertTrue(hurt(), "the townsfolk were attacked");
  }

  // a citizen is wounded or was killed
  private static boolean hurt() {
    for (Object id : World.getCities()) {
      Citizen c = (Citizen) World.getObject(((Integer) id).intValue());
      if (c.getStats().getHealth() < c.getStats().getMaxHealth()) {
        return true;
      }
    }
    // Fewer than 5 citizens left counts as a loss, even when everyone remaining is at full health.
    return World.getCities().size() < 5;
  }

  @Nested
  class Soldiers {
    @Test
    void soldierPatrolsItsPointsInTurn() {
      newWorld();
      Citizen c = citizen(0);
      String id = Integer.toString(c.getId());
      command("CONVERTTOSOLDIER", id, null, null);
      ticks(1);
      // One tick after the command, the id must be in World.getVillages.
      assertTrue(World.getVillages().contains(c.getId()), "it is counted as a soldier");
      command("ADDPATROLPOINT", id, null, at(6, 0));
      ticks(1);
      // The patrol point sent before the state command leaves getOccupation().getMembers() empty.
      assertEquals(0, c.getOccupation().getMembers().size(), "a guard takes no patrol points");

      command("SOLDIERSETSTATE", id, "2", new Arc(-1, -1, -1));
      ticks(1);
      command("ADDPATROLPOINT", id, null, at(6, 0));
      command("ADDPATROLPOINT", id, null, at(0, 6));
      // Only after the state command are the two points taken up, and the soldier must reach them
      // at least 4 times.
      assertTrue(visits(c, at(6, 0), at(0, 6)) >= 4, "it walks from one point to the other and back");
    }

    @Test
    void groupSoldiersFollowTheGroupMode() {
      newWorld();
      for (int i = 0; i < 2; i++) {
        String id = Integer.toString(citizen(0).getId());
        command("CONVERTTOSOLDIER", id, null, null);
        ticks(1);
        command("SOLDIERSETSTATE", id, "4", new Arc(2, -1, -1));
        ticks(1);
      }
      // The soldier watched is the first id in World.getVillages.
      Citizen c = (Citizen) World.getObject(((Integer) World.getVillages().get(0)).intValue());
      command("ADDPATROLPOINTGROUP", "2", null, at(-6, 0));
      ticks(1);
      // Before GROUPSETSTATE, group 2's pending points must stay empty after the add command.
      assertEquals(0, world.getEvents().getGroup(2).getPending().size(), "a guarding group takes no patrol points");

      command("GROUPSETSTATE", "2", "1", null);
      command("ADDPATROLPOINTGROUP", "2", null, at(-6, 0));
      command("ADDPATROLPOINTGROUP", "2", null, at(0, -6));
      assertTrue(visits(c, at(-6, 0), at(0, -6)) >= 4, "its soldiers walk the group's points");
    }

    // how often the unit arrives at one of the two points coming from the other one, in 600 ticks
    private int visits(LivingEntity unit, Arc a, Arc b) {
      int arrivals = 0;
      Position last = null;
      for (int i = 0; i < 600; i++) {
        ticks(1);
        Position p = unit.getPosition();
        // An arrival counts only when the unit is on one of the two points and that point differs
        // from the last one counted. Waiting on a point counts once, and 4 arrivals mean the unit
        // went a, b, a, b or b, a, b, a within 600 ticks.
        if ((p.equals(a.toPosition()) || p.equals(b.toPosition())) && !p.equals(last)) {
          arrivals++;
          last = new Position(p);
        }
      }
      return arrivals;
    }
  }
}
