/*
 * Decides whether an item effect reaches a living entity by looking up its type id in a list of
 * names; a null or empty list lets every entity through.
 */
package xaos.data;

import java.io.Serializable;
import java.util.ArrayList;

import xaos.citizen.LivingEntity;

/**
 * Which living entities an item's effects reach: those whose definition name is listed, or all
 * when the list is empty.
 */
public final class EntityFilter implements Serializable {
  private ArrayList names;

  public EntityFilter(ArrayList names) {
    this.names = names;
  }

  public boolean matches(LivingEntity e) {
    if (names == null || names.size() == 0) {
      return true;
    }
    // The lookup uses equals on the type id, so case and exact spelling matter.
    return names.contains(e.getTypeId());
  }
}
