/*
 * Holds one building definition. The constructor takes the fixed fields and works out the entrance
 * cell from the layout string. The other fields are set through package-private setters, so only
 * code in this package, such as Stats, fills them in. Spot stores a layout cell as an offset, and
 * toWorld adds it to a building's origin on the same level.
 */
package xaos.building;

import java.util.ArrayList;

import xaos.utils.Position;

/**
 * The definition of one workshop or spawner building, read by Stats from buildings.xml.
 */
public final class BuildingInfo {
  private String id;
  private String name;
  private String description;
  private int width;
  private int height;
  private String layout;
  private Spot entrance;
  private String type;
  private boolean passive;
  private boolean anyLevel;
  /**
   * Holds Integer terrain indices, as given by Cleanup.parseList.
   */
  private ArrayList allowedZones;
  private ArrayList settings;
  private ArrayList limits;
  private boolean autoProduction;
  private boolean terrainAbove;

  /**
   * A cell of the layout, as an offset from the building's origin cell.
   */
  public static final class Spot {
    private int dx;
    private int dy;

    /**
     * Package-private, so Spots come only from BuildingInfo itself.
     */
    Spot(int dx, int dy) {
      this.dx = dx;
      this.dy = dy;
    }

    /**
     * The z level is taken from the origin unchanged. Example: origin (10, 5, 2) with offset (1,
     * 2) gives (11, 7, 2).
     */
    public Position toWorld(Position origin) {
      return new Position(origin.x + dx, origin.y + dy, origin.z);
    }
  }

  /**
   * width must be positive when the layout holds an 'E', because it is the divisor for the
   * entrance offsets.
   */
  BuildingInfo(String id, String name, String description, int width, int height, String layout) {
    this.id = id;
    this.name = name;
    this.description = description;
    this.width = width;
    this.height = height;
    this.layout = layout;
    // The entrance is the first 'E' of the row-major layout; the origin when there is none.
    int e = layout.indexOf('E');
    // Example: width 3 and layout "XOOOEO" put the first 'E' at 4, so dx = 4 % 3 = 1 and dy = 4 /
    // 3 = 1, the middle cell of the second row.
    entrance = e == -1 ? new Spot(0, 0) : new Spot(e % width, e / width);
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public String getDescription() {
    return description;
  }

  public int getWidth() {
    return width;
  }

  public int getHeight() {
    return height;
  }

  public String getLayout() {
    return layout;
  }

  public Spot getEntrance() {
    return entrance;
  }

  public String getType() {
    return type;
  }

  void setType(String type) {
    this.type = type;
  }

  public boolean isPassive() {
    return passive;
  }

  void setPassive(boolean passive) {
    this.passive = passive;
  }

  public boolean allowsAnyLevel() {
    return anyLevel;
  }

  void setAnyLevel(boolean anyLevel) {
    this.anyLevel = anyLevel;
  }

  /**
   * Terrain type indices (Integer) the level above may have; empty allows any.
   */
  public ArrayList getAllowedZones() {
    // Stats stores an empty list when there is no zones element, so this is never null for
    // buildings it reads.
    return allowedZones;
  }

  void setAllowedZones(ArrayList allowedZones) {
    this.allowedZones = allowedZones;
  }

  /**
   * Names of the items the building needs to run.
   */
  public ArrayList getSettings() {
    // Stats stores an empty list when the element is absent.
    return settings;
  }

  void setSettings(ArrayList settings) {
    this.settings = settings;
  }

  /**
   * Names of the living entities the building needs to run.
   */
  public ArrayList getLimits() {
    // Stats stores an empty list when the element is absent.
    return limits;
  }

  void setLimits(ArrayList limits) {
    this.limits = limits;
  }

  public boolean isAutoProduction() {
    return autoProduction;
  }

  void setAutoProduction(boolean autoProduction) {
    this.autoProduction = autoProduction;
  }

  /**
   * True when the product comes from the terrain above the building.
   */
  public boolean usesTerrainAbove() {
    return terrainAbove;
  }

  void setTerrainAbove(boolean terrainAbove) {
    this.terrainAbove = terrainAbove;
  }
}
