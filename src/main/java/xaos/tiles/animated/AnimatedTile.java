/*
 * A Tile2 that takes a fresh id from World.nextId and records a grid position. It can clear itself
 * from the Tile at that position, or remove the matching unit from that Tile's unit list.
 */
package xaos.tiles.animated;

import java.io.Serializable;
import java.util.ArrayList;

import game.World;
import xaos.map.Tile;
import xaos.map.Tile2;
import xaos.citizen.LivingEntity;
import xaos.utils.Position;

/**
 * Object that can be placed in grid by keeping reference to grid position where it has been added
 */

public abstract class AnimatedTile extends Tile2 implements Serializable {
  /**
   * Holds -1 on each axis until placed. getPosition returns this same object, so changes made
   * through it move the tile.
   */
  private Position transparentColor = new Position((short) -1, (short) -1, (short) -1);

  public AnimatedTile(String name) {
    super(name);
    // unique id from the world
    setId(World.nextId());
  }

  public void place(short x, short y, short z) {
    transparentColor.set(x, y, z);
  }

  public void setOrderPos(Position p) {
    this.transparentColor.x = p.x;
    transparentColor.y = p.y;
    transparentColor.z = p.z;
  }

  public final Position getPosition() {
    return transparentColor;
  }

  public final short getX() {
    return transparentColor.x;
  }

  public final short getY() {
    return transparentColor.y;
  }

  public final short getZ() {
    return transparentColor.z;
  }

  /**
   * The casts to short make values outside the short range wrap around.
   */
  public void placeAt(int x, int y, int z) {
    transparentColor.x = (short) x;
    transparentColor.y = (short) y;
    transparentColor.z = (short) z;
  }

  public void unregister() {
    Tile tile = World.getTile(transparentColor);
    tile.setAnimated(null);
  }

  /**
   * Removes only the first unit on this position's Tile whose id equals this tile's id. Every unit
   * is cast to LivingEntity along the way.
   */
  public final void unlink() {
    Tile t = World.getTile(transparentColor);
    ArrayList al = t.getUnits();
    for (int i = 0; i < al.size(); i++) {
      LivingEntity cit = (LivingEntity) al.get(i);
      if (cit.getId() == getId()) {
        al.remove(i);
        return;
      }
    }
  }

  public abstract String getTypeName();
}
