/*
 * Gives an item's trade value as the weight of its ItemDefinition, looked up through ItemLibrary.
 */
package xaos.caravan;

import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;

/**
 * Trade value of an item: the weight of its item definition, 0 when the definition is unknown.
 */
public final class UnitTypeResolver {

  public static int resolve(Building unit) {
    // A building is valued through its type id, so two buildings of the same type always get the
    // same value.
    return resolve(unit.getTypeId());
  }

  public static int resolve(String definitionName) {
    ItemDefinition id = ItemLibrary.getDefinition(definitionName);
    return id != null ? id.getWeight() : 0;
  }

}
