package xaos.task;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * An in-memory Task, with the ids of linked inhabitants
 */

public final class Task2 implements Serializable {
  private Task kind;
  private ArrayList cits;

  public Task2(Task kind) {
    this.kind = kind;
    cits = new ArrayList();
  }

  public final Task getKind() {
    return kind;
  }

  public final ArrayList getCits() {
    return cits;
  }

  /**
   * check if inhabitant is linked to task
   *
   * @param id id
   * @return true if inhabitant is linked with task false otherwise
   */
  public final boolean hasCit(int id) {
    // Ids are boxed so contains and remove match by value. A plain int would make remove treat the
    // id as a list index.
    return cits.contains(new Integer(id));
  }

  /**
   * links inhabitant to task
   * warning: task doesn't check if inhabitant can have it
   *
   * @param id id of inhabitant
   */
  public final void addCit(int id) {
    // Duplicates are not checked: an id added twice needs two removeCit calls to unlink it.
    cits.add(new Integer(id));
  }

  /**
   * Unlinks inhabitant from this task
   *
   * @param id id
   */
  public final void removeCit(int id) {
    cits.remove(new Integer(id));
  }

  @Override
  public final String toString() {
    StringBuffer sb = new StringBuffer("Task\n");
    // kind must be non-null here or this throws.
    sb.append(kind.toString());
    sb.append("\n Cits: ");
    sb.append(cits.size());
    sb.append("\n");
    return sb.toString();
  }
}
