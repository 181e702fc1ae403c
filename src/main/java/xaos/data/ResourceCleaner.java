/*
 * Keeps settings as two parallel lists, keys and values, that share indices, so the insertion
 * order is kept and enabling an item means adding its key. A shared static cache turns dotted
 * group paths into menu labels; release empties that cache.
 */
package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named, ordered list of settings (item name to value), used as a stockpile or container
 * template and as the per-stockpile and per-container filter. A key that is present is enabled.
 */
public final class ResourceCleaner implements Serializable {
  // Labels of group paths, made on first use.
  private static HashMap groupNames;

  private String name;
  /**
   * Every change removes or adds entries at the same index in keys and values, which keeps the two
   * lists aligned.
   */
  private ArrayList keys = new ArrayList();
  private ArrayList values = new ArrayList();

  public ResourceCleaner(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * Sets the value of a key; a new key goes to the end.
   */
  public void put(String key, String value) {
    int i = keys.indexOf(key);
    if (i != -1) {
      // An existing key keeps its position and only its value changes.
      values.set(i, value);
    } else {
      keys.add(key);
      values.add(value);
    }
  }

  public void remove(String key) {
    int i = keys.indexOf(key);
    if (i != -1) {
      keys.remove(i);
      values.remove(i);
    }
  }

  public boolean isEnabled(String key) {
    return keys.contains(key);
  }

  public ArrayList getKeys() {
    // The live list is returned, so a caller that changes it changes this object and can break the
    // alignment with values.
    return keys;
  }

  /**
   * Values in the same order as getKeys.
   */
  public ArrayList getValues() {
    return values;
  }

  public String getTemplateValue(String key) {
    int i = keys.indexOf(key);
    return i == -1 ? null : (String) values.get(i);
  }

  /**
   * Drops every setting; the name stays.
   */
  public void clear() {
    keys.clear();
    values.clear();
  }

  /**
   * Menu label of a dotted group path: its last part with a capital first letter, e.g.
   * "food.fruit" gives "Fruit".
   */
  public static String getGroupName(String group) {
    if (groupNames == null) {
      groupNames = new HashMap();
    }
    String label = (String) groupNames.get(group);
    if (label == null) {
      // A path with no dot gives lastIndexOf -1, so the whole text is used: "wood" gives "Wood". A
      // trailing dot, as in "food.", gives an empty label, which is cached unchanged.
      label = group.substring(group.lastIndexOf('.') + 1);
      if (label.length() > 0) {
        label = Character.toUpperCase(label.charAt(0)) + label.substring(1);
      }
      groupNames.put(group, label);
    }
    return label;
  }

  public static void release() {
    // The cache is rebuilt lazily on the next getGroupName call.
    groupNames = null;
  }
}
