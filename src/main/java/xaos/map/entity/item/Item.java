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

  void sortKey(int x, int y, int z);

  void getZone();

  void unregister();

  boolean isOpen();

  void setOpen(boolean mode);

  boolean isLocked();

  void setLocked(boolean mode);

  void applyLockType(byte mode, boolean manual);

  ArrayList getItems();

  void setItems(ArrayList items);

  void addItem(String name);

  static Building createFrom(ItemDefinition item) {
    return Building.createFrom(item);
  }

  static boolean canPlaceAt(ItemDefinition item, Position position, boolean ignoreVisibility, boolean requireOwnZone) {
    return Building.canPlaceAt(item, position, ignoreVisibility, requireOwnZone);
  }

  static boolean canPlaceAt(ItemDefinition item, int x, int y, int z, boolean ignoreVisibility, boolean requireOwnZone) {
    return Building.canPlaceAt(item, x, y, z, ignoreVisibility, requireOwnZone);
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

  static ArrayList collectLinked(int doorId) {
    return Building.collectLinked(doorId);
  }

  static Position findNearestMatch(Position next, int[] resources, boolean useDistance, int filter, int excluded, ArrayList ignored) {
    return Building.findNearestMatch(next, resources, useDistance, filter, excluded, ignored);
  }

  static Position findNearestMatch(Position start, int[] attributes, boolean closest, int mode, int open, ArrayList excluded, boolean separate, boolean entity) {
    return Building.findNearestMatch(start, attributes, closest, mode, open, excluded, separate, entity);
  }

  static Position findBestTarget(Position center, int mode) {
    return Building.findBestTarget(center, mode);
  }
}
