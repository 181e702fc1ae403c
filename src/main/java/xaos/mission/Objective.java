/*
 * Describes one mission goal as a type tag, an id and a target amount, and measures progress live
 * each time it is asked. getCurrent reads the city count, building totals or the session counter
 * on every call, and nothing is cached. check combines a list of objectives into one verdict, and
 * toString builds the panel line from the same live value.
 */
package xaos.mission;

import java.util.ArrayList;

import game.Game;
import game.World;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.utils.Strings;

/**
 * One goal of a mission: a population, an item count or a game counter that must reach an amount.
 */
public final class Objective {

  public static final String POPULATION = "population";
  public static final String ITEM = "item";
  public static final String COUNTER = "counter";

  private final String type;
  private final String id;
  private final int amount;

  /**
   * @param type POPULATION, ITEM or COUNTER
   * @param id the item id or the counter key (unused for POPULATION)
   * @param amount the value to reach
   */
  public Objective(String type, String id, int amount) {
    this.type = type;
    this.id = id;
    this.amount = amount;
  }

  /**
   * True when the list holds objectives and every one is met.
   */
  public static boolean check(ArrayList objectives) {
    // A null or empty list counts as not met, so a mission with no objectives never completes
    // through this check.
    if (objectives == null || objectives.size() == 0) {
      return false;
    }
    for (int i = 0; i < objectives.size(); i++) {
      if (!((Objective) objectives.get(i)).isMet()) {
        return false;
      }
    }
    return true;
  }

  public boolean isMet() {
    // Reaching the amount exactly is enough: with amount 8, a current value of 8 meets it.
    return getCurrent() >= amount;
  }

  /**
   * The value the objective compares: citizens, items of the id on the map, or the session counter.
   */
  private int getCurrent() {
    if (POPULATION.equals(type)) {
      return World.cityCount();
    }
    if (ITEM.equals(type)) {
      return xaos.city.container.Building.totalCount(id);
    }
    // Any type other than POPULATION or ITEM falls through to the counter. With no session the
    // counter reads 0, which meets only an amount of 0 or less.
    if (Game.getSession() == null) {
      return 0;
    }
    return Game.getSession().getCount(id);
  }

  /**
   * The line shown in the mission panel, e.g. "Citizens: 3 / 8".
   */
  @Override
  public String toString() {
    String name;
    if (POPULATION.equals(type)) {
      name = Strings.get("Objective.0");
    } else if (ITEM.equals(type)) {
      ItemDefinition item = ItemLibrary.getDefinition(id);
      // Falls back to the raw id when the item has no definition or its definition has no name.
      name = Strings.get("Objective.1") + (item != null && item.getName() != null ? item.getName() : id);
    } else {
      name = Strings.get("Objective.2") + id;
    }
    return name + ": " + getCurrent() + " / " + amount;
  }
}
