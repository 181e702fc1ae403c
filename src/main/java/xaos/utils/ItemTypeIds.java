/*
 * Turns names into ints with String.hashCode and records each name under its id, so getName only
 * knows names that went through getId or lookupIds.
 */
package xaos.utils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Int type ids for item and entity names. An id is the name's hash; every name seen is kept so
 * the id can be turned back into the name.
 */
public final class ItemTypeIds {
  private static final HashMap names = new HashMap();

  private ItemTypeIds() {
  }

  public static int getId(String name) {
    int id = name.hashCode();
    // Two names with the same hash share an id, and the later call replaces the recorded name.
    names.put(id, name);
    return id;
  }

  /**
   * The name of a type id, null for an id never made by getId.
   */
  public static String getName(int id) {
    return (String) names.get(id);
  }

  public static int[] lookupIds(ArrayList list) {
    int[] ids = new int[list.size()];
    for (int i = 0; i < ids.length; i++) {
      // Every element must be a String, or the cast throws.
      ids[i] = getId((String) list.get(i));
    }
    return ids;
  }
}
