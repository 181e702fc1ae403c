/*
 * Builds a caravan's cargo from weighted templates and holds that setup's store name, dice specs
 * and template lists. createCaravan rolls each template's chance, then rolls its count from a dice
 * expression, and turns each picked item definition into a Building. It stacks non-military units
 * of the same type into one CaravanEntry, while each military item gets its own entry. The unit
 * list and rolled values are then set on a new CaravanData. setName must be given a name that
 * Store.find resolves, and setTemplates must be called before createCaravan.
 */
package xaos.caravan;

import java.util.ArrayList;

import lombok.SneakyThrows;
import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.city.container.stack.MilitaryItem;
import xaos.data.CaravanData;
import xaos.route.Store;
import xaos.ui.popup.MenuItem;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

public final class CaravanManagerItem {
  
  private String name;
  private String minCountSpec;
  private String maxCountSpec;
  private ArrayList items;
  private ArrayList templates;
  private int weight;
  
    
  public final CaravanData createCaravan(int unitId, int X, int Y, int Z) {
    CaravanData caravan = new CaravanData();
    ArrayList units = new ArrayList();
    for (int i = 0; i < templates.size(); i++) {
      CaravanTemplate template = (CaravanTemplate)templates.get(i);
      // Roll in 1..100 against the template's chance, so a chance of 30 passes on rolls 1 to 30.
      if (Utils.randomInRange(1,100) <= template.getChance()) {
        int count = Utils.parseDiceExpression(template.getCountSpec());
        for (int k = 0; k < count; k++) {
          String type;
          if (template.getItemType() != null) {
            type = template.getItemType();
          } else {
            // With no fixed item type, a random type is drawn from the template's group; a null
            // result skips this unit.
            type = ItemLibrary.getRandomType(template.getGroup());
          }
          if (type != null) {
            ItemDefinition definition = ItemLibrary.getDefinition(type);   
            // Definitions that are missing or have a weight of zero or less are dropped without
            // creating a unit.
            if (definition != null && definition.getWeight() > 0) { 
              Building unit = Building.createFrom(definition);
              int unitType = UnitTypeResolver.resolve(unit);
              boolean needNew = true;
              // Non-military units of the same type are stacked into one entry
              if (!(unit instanceof MilitaryItem)) {
                for (int m = 0; m < units.size(); m++) {
                  // A match needs both the resolved type id and the Building's own type string to
                  // be equal; the first match gets its count raised by one.
                  if (unitType == ((CaravanEntry)units.get(m)).getTypeId() 
                      && ((CaravanEntry)units.get(m)).getUnit().getTypeId().equals(type) 
                     ) {
                    ((CaravanEntry)units.get(m)).setCount(((CaravanEntry)units.get(m)).getCount() + 1);
                    needNew = false;
                    break;
                  }
                }
              }
              if (needNew) {
                CaravanEntry entry = new CaravanEntry();
                entry.setUnit(unit);
                entry.setTypeId(unitType);
                entry.setCount(1);
                units.add(entry);
              }
            }
          }
        }
      }
    }
    caravan.setUnits(units);
    caravan.setState(1);
    caravan.setUnitId(unitId);
    // The min spec is rolled as the speed and the max spec as the load.
    caravan.setSpeed(Utils.parseDiceExpression(minCountSpec));
    caravan.setLoad(Utils.parseDiceExpression(maxCountSpec));
    caravan.setTargetTile(new Position(X,Y,Z));
    caravan.setCooldown(8640);
    caravan.setOutbound(new MenuItem());
    caravan.setInbound(new MenuItem());
    return caravan;
  }
  
  @SneakyThrows
  public final void setName(final String name) {
    if (name != null && name.length() != 0) {
      if (Store.find(name) != null) {
        this.name = name;
      } else {
        throw new Exception(Strings.get("CaravanManagerItem.2")+name+"]");
      }
    } else {
      throw new Exception(Strings.get("CaravanManagerItem.1"));
    }
  }

  public final String getName() {return name;}

  public final void setMinCountSpec(String minCountSpec) {this.minCountSpec = minCountSpec;}

  public final void setMaxCountSpec(String maxCountSpec) {this.maxCountSpec = maxCountSpec;}

  public final void setItems(ArrayList items) {this.items = items;}

  public final ArrayList getItems() {return items;}

  public final void setTemplates(ArrayList templates) {this.templates = templates;}

  public final void setWeight(int weight) {this.weight = weight;}

  public final int getWeight() {return weight;}

}
