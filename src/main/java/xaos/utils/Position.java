/*
 * Stores a map cell as three shorts; equals and hashCode use all three, so Positions work as keys
 * in hash maps and sets.
 */
package xaos.utils;

import java.io.Serializable;

/**
 * A map cell: x and y on the level, z the level (0 is the top).
 */
public class Position implements Serializable {
  private static final long serialVersionUID = 1L;

  public short x;
  public short y;
  public short z;

  public Position(int x, int y, int z) {
    set(x, y, z);
  }

  public Position(Position p) {
    this(p.x, p.y, p.z);
  }

  public void set(int x, int y, int z) {
    // Values outside -32768 to 32767 wrap; for example, 40000 becomes -25536.
    this.x = (short) x;
    this.y = (short) y;
    this.z = (short) z;
  }

  public Arc toArc() {
    return new Arc(x, y, z);
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof Position)) {
      return false;
    }
    Position p = (Position) o;
    return p.x == x && p.y == y && p.z == z;
  }

  @Override
  public int hashCode() {
    // Packs z, y and x in base 256: x 1, y 2, z 3 give (3 * 256 + 2) * 256 + 1 = 197121.
    return (z * 256 + y) * 256 + x;
  }

  @Override
  public String toString() {
    return x + "," + y + "," + z;
  }
}
