/*
 * Drives a full world through GameFixture, the toolbar click handler and World.tick, and checks a
 * caravan's arrival, its trade window, and what a confirmed or refused trade does to items and
 * coins. Helpers build the market zone and the stock, call a caravan in through reflection, and
 * click rows at the centre of their button sprites. In trade rows an Arc holds the price in x, the
 * count in y and, for a single item, its entity id in z. Town coins are read through
 * world.getGameSpeed and the caravan's coins through getLoad.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import xaos.caravan.CaravanEntry;
import xaos.citizen.LivingEntity;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.data.CaravanData;
import xaos.hud.Layout;
import xaos.hud.MessageLog;
import xaos.hud.TradeWindow;
import xaos.map.Tile2;
import xaos.route.Route;
import xaos.task.Task;
import xaos.ui.popup.MenuItem;
import xaos.utils.Arc;
import xaos.utils.Position;
import xaos.utils.Strings;

/**
 * Caravans: one comes when the town attracts it, walks to the market zone and opens the trade
 * window; the player moves goods across and confirms; citizens deliver what was sold; the
 * caravan leaves by the map edge.
 */
class CaravanTradeTest {

  /** Game ticks (world.tick calls) given to a caravan to come and reach its zone. */
  private static final int PATIENCE = 1200000;

  @Test
  void aCaravanComesWhenTheTownAttractsOneAndReachesItsZone() {
    World world = GameFixture.newWorld();
    Route market = drawMarket(world);
    // a new town has no stores and no wealth: whatever the dice, no caravan comes
    GameFixture.ticks(world, 120 * 720 * World.viewSize);
    assertNull(world.getSelectedCaravan(), "no caravan while food, wealth and military are at their floor");

    // Places twelve swords from ring 4 outward, clear of the 5 x 5 zone, whose cells lie at most 2
    // from its centre.
    stock(market, "sword", 12, 4);
    assertTrue(world.getStats().getWealth() > 1, "a hundred coins' worth of items raise the wealth");
    CaravanData caravan = arrive(world);
    LivingEntity mule = World.getObject(caravan.getUnitId());
    Route zone = Route.get(World.getTile(mule.getPosition()).getZoneId());
    assertSame(market, zone, "the caravan stands in the market zone");
    assertNotNull(Layout.current, "the trade window opened");
    assertEquals(Strings.get("CaravanData.0"), MessageLog.getMessage(0, 0));
    assertTrue(caravan.getUnits().size() > 0, "it carries goods");
  }

  @Test
  void aTradeOfOneBoughtAndOneSoldGoodMovesTheItemsAndTheCoins() throws Exception {
    World world = GameFixture.newWorld();
    Route market = town(world);
    CaravanData caravan = call(world);
    TradeWindow window = Layout.current;

    // prices: the caravan's goods at their value times its markup, the town's at their value
    assertTrue(caravan.getSpeed() >= 110);
    for (int i = 0; i < caravan.getUnits().size(); i++) {
      CaravanEntry entry = (CaravanEntry) caravan.getUnits().get(i);
      MenuItem row = entry(window.getOfferList(), i);
      // getSpeed is a markup in percent, and each offered price is value * speed / 100 in integer
      // arithmetic; for example, value 120 at 110 gives 132, and value 7 gives 7.
      assertEquals(value(entry.getUnit().getTypeId()) * caravan.getSpeed() / 100, row.getArc().x);
      assertEquals(entry.getCount(), row.getArc().y);
    }
    assertEquals(12, window.getReceiveList().getEntries().size(), "a row for each sword of the town");
    MenuItem sword = entry(window.getReceiveList(), 0);
    assertEquals("sword", sword.getTypeId());
    assertEquals(value("sword"), sword.getArc().x);
    assertEquals(1, sword.getArc().y);
    assertNotNull(World.getEntities().get(sword.getArc().z), "a weapon's row names the item itself");

    // one good each way, moved by clicks; a second click on a good merges into its row, a click
    // on that row moves one back
    int row = 0;
    // Picks the offered row with the largest stock, so the two clicks below have the most to draw
    // from.
    for (int i = 0; i < window.getOfferRows().size(); i++) {
      if (entry(window.getOfferList(), i).getArc().y > entry(window.getOfferList(), row).getArc().y) {
        row = i;
      }
    }
    MenuItem good = entry(window.getOfferList(), row);
    int stock = good.getArc().y;
    int price = good.getArc().x;
    click(window.getOfferRows(), row);
    click(window.getOfferRows(), row);
    assertEquals(1, caravan.getOutbound().getEntries().size());
    assertEquals(2, entry(caravan.getOutbound(), 0).getArc().y);
    assertEquals(stock - 2, good.getArc().y);
    // The balance is what the town owes: purchases add their price and sales subtract their value,
    // so after the sale below it is price - value(sword).
    assertEquals(2 * price, window.getBalance());
    // Row 0 of getLeftRows is the outbound row, and a click on it returns one good to the
    // caravan's stock.
    click(window.getLeftRows(), 0);
    assertEquals(1, entry(caravan.getOutbound(), 0).getArc().y);
    assertEquals(stock - 1, good.getArc().y);
    click(window.getReceiveRows(), 0);
    assertEquals(0, sword.getArc().y);
    assertEquals(1, entry(caravan.getInbound(), 0).getArc().y);
    assertEquals(price - value("sword"), window.getBalance(), "bought minus sold");
    assertTrue(window.isValid());

    int coins = world.getGameSpeed();
    int caravanCoins = caravan.getLoad();
    String bought = good.getTypeId();
    int boughtInZone = countInZone(market, bought);
    // Because the town covers the balance, confirming pays for the purchase at once and puts the
    // bought good on a market cell; the sold sword stays until it is delivered.
    click(TradeWindow.tradeConfirm, window.getConfirmPoint());
    assertNull(Layout.current, "confirming closes the window");
    assertEquals(coins - price, world.getGameSpeed(), "the bought good is paid at once");
    assertEquals(caravanCoins + price, caravan.getLoad());
    assertEquals(boughtInZone + 1, countInZone(market, bought), "the bought good lies in the market");
    assertEquals(0, caravan.getOutbound().getEntries().size());

    // a citizen carries one sword to the caravan (task 100), and the town is paid for it
    int swordsBefore = countItems("sword");
    int soldId = sword.getArc().z;
    // The bounded tick loops stop as soon as their condition holds, and the assertions after each
    // loop report one that ran out.
    for (int i = 0; i < 200000 && caravan.getInbound().getEntries().size() > 0; i++) {
      world.tick();
    }
    assertEquals(0, caravan.getInbound().getEntries().size(), "the sold sword was delivered");
    assertEquals(swordsBefore - 1, countItems("sword"));
    assertNull(World.getEntities().get(soldId), "the very sword that was sold");
    // The town nets start - price + value(sword), and the caravan's purse moves by the opposite
    // amount.
    assertEquals(coins - price + value("sword"), world.getGameSpeed());
    assertEquals(caravanCoins + price - value("sword"), caravan.getLoad());

    // with nothing left to trade it walks back to the map edge and goes; another may then come
    LivingEntity mule = World.getObject(caravan.getUnitId());
    for (int i = 0; i < 200000 && world.getSelectedCaravan() != null; i++) {
      world.tick();
    }
    assertNull(world.getSelectedCaravan());
    assertNull(World.getObject(caravan.getUnitId()), "the caravan left the map");
    Position last = mule.getPosition();
    // The map is 200 x 200 cells, so an edge cell has x or y at 0 or 199.
    assertTrue(last.x == 0 || last.y == 0 || last.x == 199 || last.y == 199, "it left by the map edge");
    assertFalse(World.getTile(last).getUnits().contains(mule));
    // call spawns a new caravan, which must be a different object from the one that left.
    assertNotSame(caravan, call(world), "another caravan came");
  }

  @Test
  void aTradeTheCoinsCannotCoverIsRefused() throws Exception {
    World world = GameFixture.newWorld();
    Route market = town(world);
    CaravanData caravan = call(world);
    TradeWindow window = Layout.current;
    assertFalse(window.isValid(), "an empty trade cannot be confirmed");

    // the town cannot pay for what it buys
    int price = entry(window.getOfferList(), 0).getArc().x;
    // Coins one short of the single purchase leave a balance the town cannot cover.
    world.setGameSpeed(price - 1);
    click(window.getOfferRows(), 0);
    assertEquals(price, window.getBalance());
    assertFalse(window.isValid());
    // Counts both the task and the temp task lists of the timeline, so any new delivery order
    // would change the sum.
    int tasks = world.getTimeline().getTasks().size() + world.getTimeline().getTempTasks().size();
    click(TradeWindow.tradeConfirm, window.getConfirmPoint());
    assertSame(window, Layout.current, "the window stays open");
    // State 2 is the caravan waiting in its zone, the same state arrive checks for.
    assertEquals(2, caravan.getState(), "the caravan still waits");
    assertEquals(price - 1, world.getGameSpeed());
    assertEquals(1, caravan.getOutbound().getEntries().size());
    assertEquals(tasks, world.getTimeline().getTasks().size() + world.getTimeline().getTempTasks().size(),
        "no delivery was ordered");

    // the caravan cannot pay for the sword the town adds to the trade
    int purse = caravan.getLoad();
    // The balance turns negative, so the caravan owes value(sword) - price, and its purse is set
    // one coin short of that.
    caravan.setLoad(value("sword") - price - 1);
    click(window.getReceiveRows(), 0);
    assertEquals(price - value("sword"), window.getBalance());
    assertFalse(window.isValid());
    click(TradeWindow.tradeConfirm, window.getConfirmPoint());
    assertSame(window, Layout.current);
    assertEquals(2, caravan.getState());

    // with its purse back the sale pays for the purchase, which waits for the delivery
    caravan.setLoad(purse);
    click(window.getThirdRows(), 0);
    click(window.getReceiveRows(), 0);
    assertTrue(window.isValid());
    String bought = entry(caravan.getOutbound(), 0).getTypeId();
    int boughtInZone = countInZone(market, bought);
    click(TradeWindow.tradeConfirm, window.getConfirmPoint());
    // State 3 follows a confirmed trade whose purchase is waiting for the delivery.
    assertEquals(3, caravan.getState());
    assertEquals(boughtInZone, countInZone(market, bought), "not placed before the town has the coins");
    assertEquals(price - 1, world.getGameSpeed());
    for (int i = 0; i < 200000 && caravan.getInbound().getEntries().size() > 0; i++) {
      world.tick();
    }
    assertEquals(boughtInZone + 1, countInZone(market, bought), "placed once the sword was paid for");
    // This leaves value(sword) - 1; for example, a sword value of 150 with a price of 132 leaves
    // 149.
    assertEquals(price - 1 + value("sword") - price, world.getGameSpeed());
    assertEquals(purse - value("sword") + price, caravan.getLoad());
  }

  /**
   * A 5x5 market zone around the first citizen, drawn with the zone tool (task 56).
   */
  private static Route drawMarket(World world) {
    // The first entry of World.getCities is used as an entity id.
    LivingEntity citizen = World.getObject((Integer) World.getCities().get(0));
    Position p = citizen.getPosition();
    Game.beginActionWithText(56, "market");
    Task task = Game.getPendingAction();
    // Two opposite corner points, 2 cells on either side of the citizen, make the 5 x 5 zone.
    task.placePoint(new Arc(p.x - 2, p.y - 2, p.z));
    task.placePoint(new Arc(p.x + 2, p.y + 2, p.z));
    assertEquals(1, world.getRoutes().size());
    return (Route) world.getRoutes().get(0);
  }

  /**
   * n items of a type on free cells outside the zone, in rings from the given distance on.
   */
  private static void stock(Route market, String item, int n, int from) {
    ItemDefinition def = ItemLibrary.getDefinition(item);
    // The middle entry of the zone's position list is taken as the centre.
    Position c = (Position) market.getPositions().get(market.getPositions().size() / 2);
    // The radius grows from from up to 39 until n items are placed, and the bounds check keeps
    // cells inside the 200 x 200 map.
    for (int r = from; n > 0 && r < 40; r++) {
      for (int x = c.x - r; x <= c.x + r && n > 0; x++) {
        // Walks only the ring's border: every y on its first and last columns, and elsewhere only
        // the top and bottom by stepping 2r. For example, r 4 on an inner column visits c.y - 4
        // and c.y + 4.
        for (int y = c.y - r; y <= c.y + r && n > 0; y += (x == c.x - r || x == c.x + r) ? 1 : 2 * r) {
          Position q = new Position(x, y, c.z);
          if (x >= 0 && y >= 0 && x < 200 && y < 200 && Building.canPlaceAt(def, q, false, true, false)) {
            Building b = Building.createFrom(def);
            b.placeAt(q.x, q.y, q.z);
            World.getTile(q).setAnimated(b);
            n--;
          }
        }
      }
    }
    // Fails when fewer than n free cells were found within radius 39.
    assertEquals(0, n, "room for the " + item);
  }

  /**
   * A town with a market zone and twelve swords (weapons, which caravans buy).
   */
  private static Route town(World world) {
    Route market = drawMarket(world);
    stock(market, "sword", 12, 4);
    return market;
  }

  /**
   * Calls a caravan as World.tick does when the town attracts one (spawnPatrol rolls its own
   * dice), then ticks until it stands in its zone.
   */
  private static CaravanData call(World world) throws Exception {
    // spawnPatrol is private, so it is invoked through reflection, up to 10000 times, until one of
    // its rolls brings a caravan.
    Method spawn = World.class.getDeclaredMethod("spawnPatrol");
    spawn.setAccessible(true);
    for (int i = 0; i < 10000 && world.getSelectedCaravan() == null; i++) {
      spawn.invoke(world);
    }
    return arrive(world);
  }

  /**
   * Ticks until a caravan has come and stands in its zone, ready to trade.
   */
  private static CaravanData arrive(World world) {
    for (int i = 0; i < PATIENCE; i++) {
      CaravanData caravan = world.getSelectedCaravan();
      // Only state 2 counts as arrived, so a caravan still walking keeps the loop ticking.
      if (caravan != null && caravan.getState() == 2) {
        return caravan;
      }
      world.tick();
    }
    throw new AssertionError("no caravan reached the market");
  }

  private static void click(ArrayList rows, int i) {
    // Every row is clicked using the size of the tradeButton sprite.
    click(TradeWindow.tradeButton, (Point) rows.get(i));
  }

  private static void click(Tile2 sprite, Point p) {
    // Clicks the centre of the sprite placed at p, with button 0.
    Game.getToolbar().handleClick(p.x + sprite.getWidth() / 2, p.y + sprite.getHeight() / 2, 0);
  }

  private static MenuItem entry(MenuItem list, int i) {
    return (MenuItem) list.getEntries().get(i);
  }

  private static int value(String item) {
    // getWeight is the value that the trade prices are checked against.
    return ItemLibrary.getDefinition(item).getWeight();
  }

  private static int countInZone(Route zone, String item) {
    int n = 0;
    for (int i = 0; i < zone.getPositions().size(); i++) {
      // Counts only structures on the zone's own cells, so items outside the zone are ignored.
      Building b = World.getTile((Position) zone.getPositions().get(i)).getStructure();
      if (b != null && b.getTypeId().equals(item)) {
        n++;
      }
    }
    return n;
  }

  private static int countItems(String item) {
    int n = 0;
    for (Object o : World.getEntities().values()) {
      // Every entity is cast to Building.
      if (((Building) o).getTypeId().equals(item)) {
        n++;
      }
    }
    return n;
  }
}
