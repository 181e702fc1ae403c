/*
 * Each value works as a ratchet: a getter raises the stored value to the present level and never
 * lowers it, and only decay lowers it, by at most one per call. Levels are recomputed from World
 * on every call. For example, with food stored at 4 and a present level of 2, getters keep 4, one
 * decay gives 3, the next gives 2, and further decays stay at 2.
 */
package xaos.utils;

import java.io.Serializable;
import java.util.Iterator;

import game.World;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;

/**
 * How much the town attracts heroes, caravans and sieges. Each value follows the town: food from
 * the stored food per inhabitant (1 = none), wealth from the value of its items (1 = none),
 * military from its soldiers (0 = none). A value that drops keeps its peak until decay, which
 * runs once a day and lowers it one step toward the present value.
 */
public final class Pressure implements Serializable {
  private static final long serialVersionUID = 1L;

  private int food = 1;
  private int wealth = 1;
  private int military = 0;

  public int getFood() {
    food = Math.max(food, foodLevel());
    return food;
  }

  public int getWealth() {
    wealth = Math.max(wealth, wealthLevel());
    return wealth;
  }

  public int getMilitary() {
    military = Math.max(military, militaryLevel());
    return military;
  }

  public void decay() {
    food = Math.max(food - 1, foodLevel());
    wealth = Math.max(wealth - 1, wealthLevel());
    military = Math.max(military - 1, militaryLevel());
  }

  // 1 plus the food items on the map per inhabitant, e.g. 12 loaves for 5 people give 3.
  private static int foodLevel() {
    int count = 0;
    Iterator it = World.getEntities().values().iterator();
    while (it.hasNext()) {
      // Every entity is cast to Building and counts when its definition is bound; the sum is
      // divided by cityCount plus villageCount, taken as at least 1.
      ItemDefinition def = ItemLibrary.getDefinition(((Building) it.next()).getTypeId());
      if (def != null && def.isBound())
        count++;
    }
    return 1 + count / Math.max(1, World.cityCount() + World.villageCount());
  }

  // 1 plus the integer root of the item value in hundreds: 100 gives 2, 400 gives 3.
  private static int wealthLevel() {
    return 1 + Utils.isqrt(Math.max(0, World.getDifficulty()) / 100);
  }

  private static int militaryLevel() {
    // The military level is the present village count.
    return World.villageCount();
  }
}
