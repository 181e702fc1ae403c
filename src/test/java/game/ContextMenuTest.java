/*
 * Each test drives the right-click menu of a map cell the way a player does and then checks the
 * game state. It builds a fresh world and opens the menu for a chosen cell. It clicks rows by
 * their full displayed text, usually a localized prefix joined to a unit or item name. It then
 * ticks the world until the ordered effect shows up. menuAt makes the tooltip the active dialog
 * before handing back its panel, so every click goes through the same getItemAt path as a mouse
 * click. The fields are set only by start, which every test calls before any other helper.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;

import xaos.action.Action;
import xaos.citizen.Citizen;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemLibrary;
import xaos.data.SoldierGroupData;
import xaos.game.hero.Hero;
import xaos.hud.MapRenderer;
import xaos.route.Route;
import xaos.stockpile.Stockpile;
import xaos.task.Task;
import xaos.task.Task2;
import xaos.ui.popup.MenuItem;
import xaos.ui.popup.Tooltip;
import xaos.utils.Arc;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.TextUtil;

/**
 * The right-click menu of a map cell, built by MapRenderer.buildContextMenu from every provider,
 * and its commands picked as a click on a row does (MenuItem.getItemAt into SidePanel.show).
 */
class ContextMenuTest {

  /**
   * Set by start and read by menuAt and queued, so those helpers must run after start in each
   * test.
   */
  private World world;
  /**
   * The object whose id is the first entry of World.getCities(); most orders in the tests are
   * given to it.
   */
  private Citizen citizen;
  /** A surface cell next to the starting citizens; the tests work around it. */
  private Position home;

  /**
   * The world is built first because the citizen lookup and Orders.spot both read the world that
   * newWorld leaves in place.
   */
  private void start() {
    world = GameFixture.newWorld();
    citizen = (Citizen) World.getObject((Integer) World.getCities().get(0));
    home = Orders.spot();
  }

  /**
   * Only x and y move and z stays on home's level; with home at (10, 10, 3), near(2, -1) gives
   * (12, 9, 3).
   */
  private Position near(int dx, int dy) {
    return new Position(home.x + dx, home.y + dy, home.z);
  }

  /** Right click on the cell: the cursor is put on it and the click lands on the view's centre. */
  private MenuItem menuAt(Position p) {
    // A fixed view size keeps the click coordinates passed below pointing at the same screen place
    // in every test and every call.
    MapRenderer.setViewSize(1024, 600);
    // The menu is built for the cursor cell, so the cursor has to be moved before buildContextMenu
    // is called.
    world.setCursorPosition(p.x, p.y, p.z);
    Tooltip tooltip = MapRenderer.buildContextMenu(544, 330);
    assertNotNull(tooltip, "a marked cell has a menu");
    // Registering the menu as the active dialog makes Game.getState report an open menu. The tests
    // read that state after clicks: 0 once a command closed it, 2 while it stays open.
    Game.setActiveDialog(tooltip);
    return tooltip.getPanel();
  }

  /**
   * Clicks the rows named by path (submenus, then the command), turning to the next page ("...")
   * where needed; an entry "@label" only marks where the search for the next row starts (the rows
   * of one unit follow its name). Returns what the last click returns.
   */
  private static MenuItem click(MenuItem menu, String... path) {
    // current is the page being searched; from is the first row index the next search may match,
    // moved only by an anchor step.
    MenuItem current = menu;
    int from = 0;
    for (String step : path) {
      // An anchor step clicks nothing. It only records its row, so the following step matches only
      // rows at or below it. This picks the right unit when several units list the same command
      // label.
      boolean anchor = step.startsWith("@");
      String text = anchor ? step.substring(1) : step;
      int row;
      // While the text is not on this page, the "..." row is clicked to get the next page and the
      // search restarts at row 0. After a page turn, any earlier anchor position no longer
      // applies.
      while ((row = rowOf(current, text, from, anchor)) < 0) {
        int more = rowOf(current, "...", 0, false);
        // No match and no further page means the path does not exist; fail throws, so the loop
        // cannot spin on the last page.
        if (more < 0) {
          fail("no menu row " + text);
        }
        // Rows are charHeight pixels tall, and y = 1 + row * charHeight lands one pixel inside the
        // row. With a charHeight of 12, row 3 is clicked at y 37.
        current = current.getItemAt(1 + more * TextUtil.charHeight);
        from = 0;
      }
      if (anchor) {
        from = row;
      } else {
        // The click returns the submenu to search next. It can also return the parent (Back) or
        // null (Close), which is what the caller then receives.
        current = current.getItemAt(1 + row * TextUtil.charHeight);
        from = 0;
      }
    }
    // null when the last click closed the menu, as the Close check at the end of this class
    // expects.
    return current;
  }

  /**
   * Anchors match by prefix because a unit's row may hold more than its name; every other step
   * needs the exact text. Rows without text are skipped, and -1 means no row at or after from
   * matched.
   */
  private static int rowOf(MenuItem menu, String text, int from, boolean prefix) {
    for (int i = from; i < menu.getEntries().size(); i++) {
      String t = ((MenuItem) menu.getEntries().get(i)).getText();
      if (t != null && (prefix ? t.startsWith(text) : t.equals(text))) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Recurses into each entry's own entries, so a row in any nested submenu counts. Matching is
   * exact, unlike the prefix match of anchors.
   */
  private static boolean has(MenuItem menu, String text) {
    for (Object o : menu.getEntries()) {
      MenuItem e = (MenuItem) o;
      if (text.equals(e.getText()) || has(e, text)) {
        return true;
      }
    }
    return false;
  }

  /** Ticks until the condition holds (at most n calls of World.tick). */
  private void until(int n, BooleanSupplier done) {
    // The boolean result of tickUntil is asserted, so an order that never takes effect fails with
    // the tick limit in the message instead of passing silently.
    assertTrue(Orders.tickUntil(world, n, done), "reached within " + n + " ticks");
  }

  /** An item on the cell: loose, or placed as a citizen places it (made operative and fixed). */
  private static Building put(String name, Position p, boolean placed) {
    // The item is always dropped loose first; only the lock turns it into a placed item, which the
    // door and chest tests need for their rows to appear.
    Building item = Orders.drop(name, p.x, p.y, p.z);
    item.setLocked(placed);
    return item;
  }

  /** The toolbar action of this type over the cells a..b (one cell for a one-point action). */
  private static void mark(int type, String name, Position a, Position b) {
    // a == b compares references. Passing the same Position object twice sends one arc, while two
    // equal but distinct positions still send two arcs.
    Orders.order(type, name, a == b ? new Arc[] { a.toArc() } : new Arc[] { a.toArc(), b.toArc() });
  }

  @Test
  void citizenOrdersEquipAndSoldierStates() {
    start();
    String name = citizen.getCitizenData().getName();
    Building sword = put("sword", near(1, 0), false);
    put("helmet", near(2, 0), false);
    // The waits below watch this slot rather than the item, so they end as soon as anything fills
    // or empties it.
    int slot = ItemLibrary.getDefinition("sword").getSlot();

    // Submenu rows carry the citizen's name after a localized prefix, so the full row text has to
    // be built before it can be matched.
    click(menuAt(citizen.getPosition()), Strings.get("Citizen.13") + name, Strings.get("Citizen.18"), "Sword");
    assertEquals(0, Game.getState(), "the command closes the menu");
    until(3000, () -> citizen.getEquipment().hasSlot(slot));
    // assertSame checks identity: the item in the slot must be the very sword dropped next to the
    // citizen, not another sword.
    assertSame(sword, citizen.getEquipment().getSlot(slot), "WEAR equips that very item");
    assertNull(World.getTile(near(1, 0)).getPlaced(), "taken off the map");

    click(menuAt(citizen.getPosition()), Strings.get("Citizen.20") + name, Strings.get("Citizen.25") + "Sword");
    until(3000, () -> !citizen.getEquipment().hasSlot(slot));

    // This order has no submenu and ends on the citizen row. The wait that follows needs both the
    // sword slot and the helmet slot filled, and it allows twice the ticks because two items are
    // fetched.
    click(menuAt(citizen.getPosition()), Strings.get("Citizen.31") + name);
    int head = ItemLibrary.getDefinition("helmet").getSlot();
    until(6000, () -> citizen.getEquipment().hasSlot(slot) && citizen.getEquipment().hasSlot(head));

    // an item gone before the citizen gets there: the order ends with nothing worn
    Building helmet = (Building) citizen.getEquipment().getSlot(head);
    click(menuAt(citizen.getPosition()), Strings.get("Citizen.20") + name, Strings.get("Citizen.21") + "Helmet");
    until(3000, () -> !citizen.getEquipment().hasSlot(head) && citizen.getTask() == null);
    // A new Position, so the cell clicked later stays the one the helmet was dropped on.
    Position spot = new Position(helmet.getPosition());
    click(menuAt(citizen.getPosition()), Strings.get("Citizen.13") + name, Strings.get("Citizen.14"), "Helmet");
    // The same row that removes the door in doorModesItemActionAndDestroy removes the helmet here.
    // The citizen's wear order is then left pointing at an item no longer on the map.
    click(menuAt(spot), Strings.get("Item.0") + "Helmet");
    until(3000, () -> citizen.getTask() == null);
    assertFalse(citizen.getEquipment().hasSlot(head));

    // The anchor on the citizen's name makes the command row found below belong to this citizen's
    // block of rows.
    click(menuAt(citizen.getPosition()), "@" + name, Strings.get("Citizen.27"));
    until(50, () -> citizen.getOccupation().isSoldier());
    assertEquals(1, citizen.getOccupation().getState(), "a new soldier guards");
    assertTrue(World.getVillages().contains(citizen.getId()));

    click(menuAt(citizen.getPosition()), "@" + name, Strings.get("Citizen.12"), Strings.get("Citizen.35"));
    // Each soldier submenu command is checked only through the occupation state number it leaves,
    // here 3 and then 4.
    until(50, () -> citizen.getOccupation().getState() == 3);
    // getGroup(2) and the later getTarget() of 2 show that the index of the group picked by name
    // is what the occupation stores.
    SoldierGroupData group = world.getEvents().getGroup(2);
    click(menuAt(citizen.getPosition()), "@" + name, Strings.get("Citizen.12"), group.getName());
    until(50, () -> citizen.getOccupation().getState() == 4);
    assertEquals(2, citizen.getOccupation().getTarget(), "joins the group picked");

    click(menuAt(citizen.getPosition()), "@" + name, Strings.get("Citizen.26"));
    until(50, () -> !citizen.getOccupation().isSoldier());
  }

  @Test
  void everyProviderOfTheCellAddsItsEntries() {
    start();
    // A copy of the citizen's cell. The hero, the chest and one corner of the zone are all put on
    // it, so a single menu must carry an entry from every provider.
    Position c = new Position(citizen.getPosition());
    Hero hero = (Hero) World.placeObject("knight", 4, true, c.x, c.y, c.z, true);
    put("chest", c, true);
    // Two distinct positions, so mark sends two arcs and the zone spans the 2 by 2 block from c to
    // c plus (1, 1).
    mark(56, "bedroom", c, new Position(c.x + 1, c.y + 1, c.z));
    MenuItem menu = menuAt(c);
    assertTrue(has(menu, citizen.getCitizenData().getName()), "the citizens");
    assertTrue(has(menu, hero.resetOffset().getName()), "the heroes");
    assertTrue(has(menu, Strings.get("Terrain.4")), "the terrain");
    // has matches exact text, so the item row must read the localized prefix followed by the
    // capitalised item name.
    assertTrue(has(menu, Strings.get("Item.0") + "Chest"), "the item");
    assertTrue(has(menu, Strings.get("Container.2")), "the container in it");
    assertTrue(has(menu, Route.get(World.getTile(c).getZoneId()).toString()), "the zone");
    assertTrue(has(menu, Strings.get("MainPanel.57")), "and the close entry");
  }

  /** The fluid held by the cells within 8 of p on its level. */
  private static int fluidAround(Position p) {
    // Sums a 17 by 17 square (x and y from p - 8 to p + 8, 289 cells), so fluid that spreads up to
    // 8 cells away is still counted.
    int sum = 0;
    for (int x = p.x - 8; x <= p.x + 8; x++) {
      for (int y = p.y - 8; y <= p.y + 8; y++) {
        sum += World.getTile(x, y, p.z).getTerrain().getCount();
      }
    }
    return sum;
  }

  @Test
  void terrainFluidIsAddedFlowsAndIsRemoved() {
    start();
    Position p = near(4, 4);
    click(menuAt(p), Strings.get("Terrain.4"), Strings.get("Terrain.6"));
    until(50, () -> World.getTile(p).getTerrain().isOpen());
    assertEquals(1, World.getTile(p).getTerrain().getType(), "water");
    // The add gives 6 units in all. The next wait lets the clicked cell drop below 6 while the sum
    // stays 6, which shows the fluid moved and was not lost.
    assertEquals(6, fluidAround(p));
    until(300, () -> World.getTile(p).getTerrain().getCount() < 6);
    assertEquals(6, fluidAround(p), "it flows to the neighbours");
    // here is what the clicked cell holds at removal. Expecting 6 - here afterwards shows removal
    // clears only that cell: with 2 left here, the square ends with 4.
    int here = World.getTile(p).getTerrain().getCount();
    assertTrue(here > 0);
    click(menuAt(p), Strings.get("Terrain.4"), Strings.get("Terrain.5"));
    until(50, () -> fluidAround(p) == 6 - here);
  }

  @Test
  void patrolPointsOfASoldierAndOfAGroup() {
    start();
    String name = citizen.getCitizenData().getName();
    click(menuAt(citizen.getPosition()), "@" + name, Strings.get("Citizen.27"));
    until(50, () -> citizen.getOccupation().isSoldier());
    click(menuAt(citizen.getPosition()), "@" + name, Strings.get("Citizen.12"), Strings.get("Citizen.34"));
    // The soldier must reach state 2 before the terrain rows below offer its name as a target.
    until(50, () -> citizen.getOccupation().getState() == 2);

    Position p = near(-4, 0);
    // The patrol point is stored in the occupation's members list, and the tile's construction
    // mark is how it is shown on the map.
    click(menuAt(p), Strings.get("Terrain.9"), name);
    until(50, () -> citizen.getOccupation().getMembers().contains(p));
    assertTrue(World.getTile(p).isUnderConstruction(), "the patrol point is shown");
    click(menuAt(p), Strings.get("Terrain.10"), name);
    until(50, () -> !citizen.getOccupation().getMembers().contains(p));
    assertFalse(World.getTile(p).isUnderConstruction());

    // The same two terrain rows are used again, now with a group's name as the target. The group's
    // points are expected in its pending list rather than in a soldier's members.
    SoldierGroupData group = world.getEvents().getGroup(0);
    group.setStatus(1);
    click(menuAt(p), Strings.get("Terrain.9"), group.getName());
    until(50, () -> group.getPending().contains(p));
    click(menuAt(p), Strings.get("Terrain.10"), group.getName());
    until(50, () -> !group.getPending().contains(p));
    assertFalse(World.getTile(p).isUnderConstruction());
  }

  /** The first cell of the waiting (not yet handed out) map task of this type, or null. */
  private Position queued(int type) {
    // Only the waiting temp tasks are searched, so a task already handed out returns null. The
    // position of the task's first route is taken as its first cell.
    for (Object o : world.getTimeline().getTempTasks()) {
      Task task = ((Task2) o).getKind();
      if (task.getTaskType() == type) {
        return ((xaos.task.Route) task.getRoutes().get(0)).getPosition();
      }
    }
    return null;
  }

  @Test
  void digDigWithLadderAndCustomActionAreQueuedOnTheCell() {
    start();
    click(menuAt(near(2, 2)), Strings.get("Task.2"));
    assertEquals(0, Game.getState(), "no map action is left waiting for cells");
    // The level under the clicked cell is z + 1, so the queued dig sits one z higher than near(2,
    // 2).
    assertEquals(new Position(home.x + 2, home.y + 2, home.z + 1), queued(4), "digging down digs the cell below");
    // The ticks let the first dig leave the waiting list. A null below therefore means the repeat
    // click queued nothing new, not that it found the first dig again.
    GameFixture.ticks(world, World.viewSize);
    // the same cell again while it waits: no second dig
    click(menuAt(near(2, 2)), Strings.get("Task.2"));
    assertNull(queued(4));

    click(menuAt(near(-2, 2)), Strings.get("Task.40"));
    assertEquals(new Position(home.x - 2, home.y + 2, home.z + 1), queued(7));

    // Custom actions are matched by their full row text and land in their own temp list, not among
    // the temp tasks that queued reads.
    click(menuAt(near(1, -2)), "Saw a log grass");
    Action saw = (Action) world.getTimeline().getCustomActionsTemp().get(0);
    assertEquals("sawlog", saw.getName());
    assertEquals(near(1, -2), saw.getTargetPos());
  }

  @Test
  void workshopAutoProductionQueueAndDemolition() {
    start();
    Position origin = near(2, 2);
    // origin is passed twice as the same object, so the workshop order gets a single arc.
    mark(25, "carpenter", origin, origin);
    MenuItem site = menuAt(origin);
    // Before the workshop stands, its menu lists what it still needs and offers no production
    // rows.
    assertTrue(has(site, Strings.get("Building.0")) && has(site, Strings.get("Building.1") + "Log"), "what it still needs");
    assertFalse(has(site, Strings.get("Building.2")), "nothing to produce before it stands");
    // The log is put near home for the citizens to carry; the long wait that follows covers
    // fetching it and finishing the building.
    put("log", near(0, 1), false);
    // Written out in full because the imported Building is the item class; this one is looked up
    // from the tile.
    xaos.map.tiles.building.Building workshop = xaos.map.tiles.building.Building.buildingAtTile(origin);
    until(20000, () -> workshop.isNonStop());

    click(menuAt(origin), Strings.get("Building.10"));
    // Each click swaps which of the two rows the menu shows, so waiting for the other row proves
    // the toggle took effect. menuAt inside the condition rebuilds the menu on every check.
    until(50, () -> has(menuAt(origin), Strings.get("Building.9")));
    click(menuAt(origin), Strings.get("Building.9"));
    until(50, () -> has(menuAt(origin), Strings.get("Building.10")));

    click(menuAt(origin), Strings.get("Building.2"), Strings.get("Building.3") + "Door");
    click(menuAt(origin), Strings.get("Building.2"), Strings.get("Building.3") + "Bed");
    until(50, () -> workshop.getQueuedTasks().size() == 2);
    // Removing the door entry must leave only the bed, so the removal row picks the entry by name
    // rather than by position in the queue.
    click(menuAt(origin), Strings.get("Building.5"), Strings.get("Building.6") + "Door" + Strings.get("Building.7"));
    until(50, () -> workshop.getQueuedTasks().size() == 1);
    assertEquals("bed", ((Building) workshop.getQueuedTasks().get(0)).getTypeId());

    click(menuAt(origin), Strings.get("Building.8") + "Carpenter");
    // An empty actor list and a freed footprint are what the test takes as the demolished
    // workshop.
    until(50, () -> World.getActors().isEmpty());
    assertFalse(World.getTile(origin).hasOrderPos(), "the footprint is freed");
  }

  @Test
  void doorModesItemActionAndDestroy() {
    start();
    Position p = near(2, 0);
    Building door = put("door", p, true);
    assertTrue(door.hasFlag((byte) 4), "a door starts closed");
    // Each mode row is expected to set one flag. The waits go through flags 16 and 8 and then back
    // to 4, the flag the door started with.
    click(menuAt(p), Strings.get("Item.3") + "Door");
    until(50, () -> door.hasFlag((byte) 16));
    click(menuAt(p), Strings.get("Item.8") + "Door");
    until(50, () -> door.hasFlag((byte) 8));
    click(menuAt(p), Strings.get("Item.5") + "Door");
    until(50, () -> door.hasFlag((byte) 4));
    click(menuAt(p), Strings.get("Item.0") + "Door");
    until(50, () -> World.getTile(p).getPlaced() == null);
    // findByKey returning null shows the door is gone from the lookup too, not only from its tile.
    assertNull(Building.findByKey(door.getId()));

    Position q = near(0, -2);
    Building log = put("log", q, false);
    click(menuAt(q), "Saw a log log");
    // The id check ties the queued action to this very log, not just to any log.
    assertEquals(log.getId(), ((Action) world.getTimeline().getCustomActionsTemp().get(0)).getId(), "the action on that log");
  }

  @Test
  void containerFilters() {
    start();
    Position p = near(-2, 0);
    Building chest = put("chest", p, true);
    // The chest's container is found under the chest's own id.
    Container box = world.getContainer(chest.getId());
    // New items not on the map serve only as probes for canAddItem.
    Building bread = Building.createFrom(ItemLibrary.getDefinition("bread"));
    Building stone = Building.createFrom(ItemLibrary.getDefinition("stone"));
    String stored = Strings.get("Container.2");
    assertTrue(box.canAddItem(bread));
    click(menuAt(p), stored, Strings.get("Container.5") + "Bread");
    until(50, () -> !box.canAddItem(bread));
    // Checking stone shows the bread filter refuses bread alone and leaves the rest of the
    // container's filter untouched.
    assertTrue(box.canAddItem(stone), "only that item is refused");
    click(menuAt(p), stored, Strings.get("Container.6") + "Bread");
    until(50, () -> box.canAddItem(bread));
    click(menuAt(p), stored, Strings.get("Container.4"));
    // The two all-items rows are checked with both probes, one row refusing both and the other
    // accepting both again.
    until(50, () -> !box.canAddItem(stone) && !box.canAddItem(bread));
    click(menuAt(p), stored, Strings.get("Container.3"));
    until(50, () -> box.canAddItem(stone) && box.canAddItem(bread));
  }

  @Test
  void stockpileItemsAllAndDelete() {
    start();
    Position p = near(2, 2);
    // Two distinct positions mark a 3 by 2 food area from near(2, 2) to near(4, 3).
    mark(50, "food", p, near(4, 3));
    Stockpile pile = Stockpile.findByItem(p);
    String stored = Strings.get("Stockpile.6");
    click(menuAt(p), stored, Strings.get("Stockpile.1") + "Bread");
    until(50, () -> !pile.getSettings().isEnabled("bread"));
    click(menuAt(p), stored, Strings.get("Stockpile.2") + "Bread");
    until(50, () -> pile.getSettings().isEnabled("bread"));
    click(menuAt(p), stored, Strings.get("Stockpile.5"));
    // The all-items rows are checked through apple, which was never changed on its own, so only
    // the bulk row can account for its state.
    until(50, () -> !pile.getSettings().isEnabled("apple"));
    click(menuAt(p), stored, Strings.get("Stockpile.4"));
    until(50, () -> pile.getSettings().isEnabled("apple") && pile.getSettings().isEnabled("bread"));
    click(menuAt(p), Strings.get("Stockpile.3"));
    until(50, () -> !world.getStockpiles().contains(pile));
    assertFalse(World.getTile(p).hasStockpile(), "its cells are freed");
  }

  @Test
  void zoneOwnerGroupExtendAndDelete() {
    start();
    Position p = near(-5, -5);
    mark(56, "bedroom", p, near(-3, -4));
    until(50, () -> World.getTile(p).hasZone());
    Route bedroom = Route.get(World.getTile(p).getZoneId());
    // The bedroom is handed to the citizen on its own; the menu then moves it to a second citizen.
    assertEquals(citizen.getId(), bedroom.getOwnerId(), "a new bedroom goes to the first citizen without one");
    Citizen other = (Citizen) World.getObject((Integer) World.getCities().get(1));
    click(menuAt(p), bedroom.toString(), Strings.get("Zone.2"), other.getCitizenData().getName());
    until(50, () -> bedroom.getOwnerId() == other.getId());
    Position q = near(-5, -8);
    mark(56, "bedroom", q, near(-4, -8));
    Route second = Route.get(World.getTile(q).getZoneId());
    // The first citizen has lost its bedroom, so the new one goes to it.
    assertEquals(citizen.getId(), second.getOwnerId());
    // giving the first bedroom back: the two owners trade bedrooms
    click(menuAt(p), bedroom.toString(), Strings.get("Zone.2"), citizen.getCitizenData().getName());
    until(50, () -> bedroom.getOwnerId() == citizen.getId());
    assertEquals(other.getId(), second.getOwnerId());

    click(menuAt(p), bedroom.toString(), Strings.get("Zone.1"));
    // State 1 means the menu left a map action of type 58 waiting for its cells instead of acting
    // at once.
    assertEquals(1, Game.getState(), "extending waits for the cells");
    assertEquals(58, Game.getPendingAction().getTaskType());
    // The two points are placed straight on the pending action. near(-4, -3), which lies between
    // them, must join the bedroom.
    Game.getPendingAction().placePoint(near(-5, -3).toArc());
    Game.getPendingAction().placePoint(near(-3, -3).toArc());
    until(50, () -> World.getTile(near(-4, -3)).getZoneId() == bedroom.getId());

    Position b = near(-5, 5);
    mark(56, "barracks", b, near(-3, 6));
    until(50, () -> World.getTile(b).hasZone());
    Route barracks = Route.get(World.getTile(b).getZoneId());
    SoldierGroupData group = world.getEvents().getGroup(4);
    click(menuAt(b), barracks.toString(), Strings.get("Zone.3"), group.getName());
    // The barracks' owner id becomes 4, the index of the group picked.
    until(50, () -> barracks.getOwnerId() == 4);

    click(menuAt(p), bedroom.toString(), Strings.get("Zone.0"));
    // Route.get returning null shows the zone is gone from the lookup, not only from its tiles.
    until(50, () -> Route.get(bedroom.getId()) == null);
    assertFalse(World.getTile(p).hasZone(), "its cells are freed");
  }

  @Test
  void backReturnsToTheParentAndCloseClosesTheMenu() {
    start();
    MenuItem root = menuAt(near(4, 4));
    MenuItem fluids = click(root, Strings.get("Terrain.4"));
    // A submenu keeps a link to the menu it was opened from, and Back returns that very object.
    assertSame(root, fluids.getParent());
    assertSame(root, click(fluids, Strings.get("Terrain.8")), "Back goes to the parent");
    assertEquals(2, Game.getState());
    assertNull(click(root, Strings.get("MainPanel.57")));
    assertEquals(0, Game.getState(), "Close closes the menu");
    // An empty temp task list shows that opening, browsing and closing the menu queued no order.
    assertTrue(world.getTimeline().getTempTasks().isEmpty(), "and orders nothing");
  }
}
