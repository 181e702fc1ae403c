/*
 * Holds three public ints that set assigns together; toString joins them as "3,4,0", and
 * toPosition copies them into a Position.
 */
package xaos.utils;

import java.io.Serializable;

/**
 * Three ints: a map cell (cursor, task points, menu targets) or a trade row.
 */
public class Arc implements Serializable {
  private static final long serialVersionUID = 1L;

  public int x;
  public int y;
  public int z;

  public Arc(int x, int y, int z) {
    set(x, y, z);
  }

  public void set(int x, int y, int z) {
    this.x = x;
    this.y = y;
    this.z = z;
  }

  public Position toPosition() {
    // Position keeps shorts, so a value above 32767 wraps.
    return new Position(x, y, z);
  }

  @Override
  public String toString() {
    return x + "," + y + "," + z;
  }
}
