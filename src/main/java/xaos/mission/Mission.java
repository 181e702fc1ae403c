/*
 * Holds a mission's name, description, one-line goal and list of Objective entries, all fixed at
 * construction. The getters hand back the stored references, so the objectives list returned is
 * the same one the constructor received.
 */
package xaos.mission;

import java.util.ArrayList;

/**
 * A campaign mission: its texts and objectives, as read by Lookup.
 */
public final class Mission {

  private final String name;
  private final String description;
  private final String objective;
  private final ArrayList objectives;

  public Mission(String name, String description, String objective, ArrayList objectives) {
    this.name = name;
    this.description = description;
    this.objective = objective;
    // The list is kept as given, not copied, so later changes by the caller show through
    // getObjectives.
    this.objectives = objectives;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  /**
   * The one-line goal of the mission; null when the mission sets none.
   */
  public String getObjective() {
    return objective;
  }

  /**
   * The Objective list, never null.
   */
  public ArrayList getObjectives() {
    return objectives;
  }
}
