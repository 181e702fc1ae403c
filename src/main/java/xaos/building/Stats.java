/*
 * Holds the building registry, which reset() reads from buildings.xml into a map keyed by id and a
 * list of the ids in file order. Both getters call reset on first use, and clear() drops both
 * collections so the next getter reads the file again. Zone names are turned into terrain indices
 * through Cleanup, so reading buildings also loads the terrain registry. Each building becomes a
 * BuildingInfo, which works out its own entrance from the layout.
 */
package xaos.building;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xaos.Towns;
import game.Game;
import xaos.action.GameDataManager;
import app.world.terrain.Cleanup;
import xaos.utils.Utils;

/**
 * The registry of workshop and spawner buildings, read from buildings.xml.
 *
 * <pre>
 * &lt;buildings&gt;
 *   &lt;building&gt;
 *     &lt;id&gt;           type id, also the sprite name (required)
 *     &lt;name&gt;         shown name
 *     &lt;description&gt;  shown text
 *     &lt;width&gt; &lt;height&gt;  footprint in cells (default 1)
 *     &lt;layout&gt;       width*height chars, row by row: X not occupied, E entrance (items
 *                    come out and workers stand there), any other char occupied (default all 'O')
 *     &lt;type&gt;         SPAWN for a building that releases creatures
 *     &lt;passive&gt;      true: no crafting or task menu
 *     &lt;anyLevel&gt;     true: may also be built at or below the current level
 *     &lt;zones&gt;        comma list of terrain names allowed on the level above (empty: any)
 *     &lt;requiredItems&gt; comma list of item names the building needs
 *     &lt;requiredLivings&gt; comma list of living names the building needs
 *     &lt;autoProduction&gt; true: starts producing its first product by itself
 *     &lt;terrainAbove&gt; true: the product comes from the terrain above it
 *   &lt;/building&gt;
 * &lt;/buildings&gt;
 * </pre>
 */
public final class Stats {
  /**
   * Maps each building id to its BuildingInfo.
   */
  private static HashMap infos;
  // Building ids in file order.
  private static ArrayList ids;

  private Stats() {
  }

  /**
   * The building with this id, null if unknown. Reads the file on first use.
   */
  public static BuildingInfo getInfo(String id) {
    if (infos == null) {
      reset();
    }
    return (BuildingInfo) infos.get(id);
  }

  /**
   * The building ids in file order. Reads the file on first use.
   */
  public static ArrayList getIds() {
    // Only infos is checked, because reset and clear always set both fields together.
    if (infos == null) {
      reset();
    }
    return ids;
  }

  /**
   * Reads buildings.xml again.
   */
  public static void reset() {
    // The building data goes into local collections and is assigned to the static fields after the
    // loop. This happens even after a caught error, in which case the fields hold the buildings
    // read before it.
    HashMap map = new HashMap();
    ArrayList order = new ArrayList();
    String file = "buildings.xml";
    try {
      Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + file);
      NodeList list = doc.getDocumentElement().getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
        Node n = list.item(i);
        if (n.getNodeType() != Node.ELEMENT_NODE) {
          continue;
        }
        NodeList c = n.getChildNodes();
        String id = GameDataManager.getNodeText(c, "id");
        // A building without an id throws, which stops the loop and goes to the catch block.
        if (id == null) {
          throw new Exception("building without id");
        }
        int width = Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "width"), 1);
        int height = Utils.parseIntOrDefault(GameDataManager.getNodeText(c, "height"), 1);
        String layout = GameDataManager.getNodeText(c, "layout");
        // Without a layout every cell is occupied: width 2 and height 3 give "OOOOOO", which has
        // no 'E', so the entrance is the origin.
        if (layout == null) {
          StringBuilder sb = new StringBuilder();
          for (int k = 0; k < width * height; k++) {
            sb.append('O');
          }
          layout = sb.toString();
        }
        // Only leading and trailing whitespace is removed. A layout must be written as one run of
        // characters, because BuildingInfo indexes it row by row with no separators.
        layout = layout.trim();
        if (layout.length() < width * height) {
          throw new Exception("layout of [" + id + "] is shorter than width*height");
        }
        BuildingInfo info = new BuildingInfo(id, GameDataManager.getNodeText(c, "name"), GameDataManager.getNodeText(c, "description"), width, height, layout);
        info.setType(GameDataManager.getNodeText(c, "type"));
        info.setPassive(Boolean.parseBoolean(GameDataManager.getNodeText(c, "passive")));
        info.setAnyLevel(Boolean.parseBoolean(GameDataManager.getNodeText(c, "anyLevel")));
        String zones = GameDataManager.getNodeText(c, "zones");
        // parseList logs and drops unknown terrain names, so a zones list where no name is known
        // also ends up empty, which allows any terrain.
        info.setAllowedZones(zones == null ? new ArrayList() : Cleanup.parseList(zones));
        info.setSettings(list(GameDataManager.getNodeText(c, "requiredItems")));
        info.setLimits(list(GameDataManager.getNodeText(c, "requiredLivings")));
        info.setAutoProduction(Boolean.parseBoolean(GameDataManager.getNodeText(c, "autoProduction")));
        info.setTerrainAbove(Boolean.parseBoolean(GameDataManager.getNodeText(c, "terrainAbove")));
        // For a repeated id the map keeps the later building, while the order list holds the id
        // twice.
        map.put(id, info);
        order.add(id);
      }
    } catch (Exception e) {
      GameDataManager.log(2, "Cannot load [" + file + "] [" + e.toString() + "]", "Stats");
      Game.exitGame();
    }
    infos = map;
    ids = order;
  }

  /**
   * Both fields are set to null, so the next getIds or getInfo call reads the file again.
   */
  public static void clear() {
    infos = null;
    ids = null;
  }

  // A comma list as an ArrayList, empty (never null) when absent.
  private static ArrayList list(String s) {
    // Stats stores an empty list rather than null when the element is absent.
    ArrayList l = Utils.splitList(s);
    return l == null ? new ArrayList() : l;
  }
}
