/*
 * Declares what a placed map item offers: id, type, position, open and lock state, and contained
 * items. Its static helpers each pass their arguments unchanged to the static Building method of
 * the same name and return its result, so callers can work through Item alone. Any rule on
 * placement, counting or searching is Building's.
 */
package xaos.map.entity.item;

import java.util.ArrayList;

import xaos.city.container.Building;
import xaos.city.container.ItemDefinition;
import xaos.utils.Position;

/**
 * An item placed on the map. Its one implementation is xaos.city.container.Building; the static
 * members hand on to Building's.
 */
public interface Item {
  int getId();

  String getTypeId();

  String getTypeName();

  Position getPosition();

  short getX();

  short getY();

  short getZ();

  void place(short x, short y, short z);

  void setOrderPos(Position p);

  void placeAt(int x, int y, int z);

  void reload();

  void unregister();

  boolean isOpen();

  void setOpen(boolean mode);

  boolean isLocked();

  void setLocked(boolean mode);

  void applyLockType(byte mode, boolean manual);

  ArrayList getItems();

  void setItems(ArrayList items);

  void addItem(String name);

  /**
   * Makes a Building from a definition.
   */
  static Building createFrom(ItemDefinition item) {
    return Building.createFrom(item);
  }

  /**
   * Same check as the coordinate overload below, given one Position.
   */
  static boolean canPlaceAt(ItemDefinition item, Position position, boolean checkRoute, boolean requireMarked) {
    return Building.canPlaceAt(item, position, checkRoute, requireMarked);
  }

  static boolean canPlaceAt(ItemDefinition item, int x, int y, int z, boolean checkRoute, boolean requireMarked) {
    return Building.canPlaceAt(item, x, y, z, checkRoute, requireMarked);
  }

  static int getCount(String key, boolean special) {
    return Building.getCount(key, special);
  }

  static int totalCount(String key) {
    return Building.totalCount(key);
  }

  static Building findByKey(int key) {
    return Building.findByKey(key);
  }

  static Position findLocation(int key) {
    return Building.findLocation(key);
  }

  static void destroyAt(Position coord) {
    Building.destroyAt(coord);
  }

  static ArrayList collectLinked(int citizenId) {
    return Building.collectLinked(citizenId);
  }

  /**
   * The shorter overload of findNearestMatch; the longer one adds the separate and
   * searchContainers flags.
   */
  static Position findNearestMatch(Position start, int[] typeIds, boolean closest, int lockFilter, int openFilter, ArrayList excluded) {
    return Building.findNearestMatch(start, typeIds, closest, lockFilter, openFilter, excluded);
  }

  static Position findNearestMatch(Position start, int[] typeIds, boolean closest, int lockFilter, int openFilter, ArrayList excluded, boolean separate, boolean searchContainers) {
    return Building.findNearestMatch(start, typeIds, closest, lockFilter, openFilter, excluded, separate, searchContainers);
  }

  static Position findBestTarget(Position center, int mode) {
    return Building.findBestTarget(center, mode);
  }
}
