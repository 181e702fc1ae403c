/*
 * Serializable record of one caravan unit: the Building instance, its resolved type id, and how
 * many identical units it stands for.
 */
package xaos.caravan;

import java.io.Serializable;

import xaos.city.container.Building;

public final class CaravanEntry implements Serializable {

   private Building unit;
   
   private int typeId;
   
   /**
    * Stacking count; new entries start at 1.
    */
   private int count;

   
   public final Building getUnit() {return unit;}

   public final void setUnit(Building unit) {this.unit = unit;}

   public final void setTypeId(int typeId) {this.typeId = typeId;}

   public final int getTypeId() {return typeId;}

   public final int getCount() {return count;}

   public final void setCount(int count) {this.count = count;} 

}
