/*
 * Finds mission folders on disk and turns mission.xml into Mission objects, cached in a static map
 * keyed by campaign and mission joined with the path separator. getCampaigns keeps only folders
 * with at least one mission, and getMissions only folders holding mission.xml; both sort in File
 * order. load reads the root element's direct children, builds an Objective for each objective
 * element after checking its type and id, and on any failure logs the error and calls
 * Game.exitGame. clear empties the cache, so later find calls read the files again.
 */
package xaos.mission;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;

/**
 * Campaigns and their missions, read from CAMPAIGNS_FOLDER/<campaign>/<mission>/mission.xml:
 *
 * <pre>
 * &lt;mission&gt;
 *   &lt;name&gt;shown name&lt;/name&gt;
 *   &lt;description&gt;text&lt;/description&gt;          (optional)
 *   &lt;goal&gt;one-line goal&lt;/goal&gt;               (optional; without it there is no mission panel)
 *   &lt;objective&gt;                                (any number)
 *     &lt;type&gt;population | item | counter&lt;/type&gt;
 *     &lt;id&gt;item id or counter key&lt;/id&gt;          (item and counter only)
 *     &lt;amount&gt;number to reach&lt;/amount&gt;
 *   &lt;/objective&gt;
 * &lt;/mission&gt;
 * </pre>
 */
public final class Lookup {

  private static final String FILE = "mission.xml";

  private static HashMap missions = new HashMap();

  private Lookup() {
  }

  /**
   * The mission, read on first use. A missing or bad file is logged and ends the game.
   */
  public static Mission find(String campaign, String mission) {
    String key = campaign + File.separator + mission;
    Mission m = (Mission) missions.get(key);
    // A failed load stores null, which reads as absent here, so the next find tries the file
    // again.
    if (m == null) {
      m = load(campaign, mission);
      missions.put(key, m);
    }
    return m;
  }

  public static void clear() {
    missions.clear();
  }

  /**
   * The campaign folder names, sorted.
   */
  public static ArrayList getCampaigns() {
    ArrayList list = new ArrayList();
    // listFiles returns null when the folder is missing or not a directory, which gives an empty
    // list.
    File[] dirs = new File(Towns.getSetting("CAMPAIGNS_FOLDER")).listFiles();
    if (dirs != null) {
      Arrays.sort(dirs);
      for (int i = 0; i < dirs.length; i++) {
        // Each campaign folder is listed again through getMissions, so a campaign with no
        // mission.xml anywhere is left out.
        if (dirs[i].isDirectory() && getMissions(dirs[i].getName()).size() > 0) {
          list.add(dirs[i].getName());
        }
      }
    }
    return list;
  }

  /**
   * The mission folder names of a campaign (those holding mission.xml), sorted.
   */
  public static ArrayList getMissions(String campaign) {
    ArrayList list = new ArrayList();
    // CAMPAIGNS_FOLDER is joined to the campaign with no separator, so the setting must end in
    // one; for example, campaigns/ + tutorial.
    File[] dirs = new File(Towns.getSetting("CAMPAIGNS_FOLDER") + campaign).listFiles();
    if (dirs != null) {
      Arrays.sort(dirs);
      for (int i = 0; i < dirs.length; i++) {
        if (new File(dirs[i], FILE).isFile()) {
          list.add(dirs[i].getName());
        }
      }
    }
    return list;
  }

  private static Mission load(String campaign, String mission) {
    String file = Towns.getSetting("CAMPAIGNS_FOLDER") + campaign + File.separator + mission + File.separator + FILE;
    try {
      Document doc = GameDataManager.parseXml(file);
      NodeList nodes = doc.getDocumentElement().getChildNodes();
      ArrayList objectives = new ArrayList();
      for (int i = 0; i < nodes.getLength(); i++) {
        Node n = nodes.item(i);
        // The element check skips the whitespace text nodes between elements; only direct children
        // named objective count.
        if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("objective")) {
          String type = GameDataManager.getNodeText(n.getChildNodes(), "type");
          String id = GameDataManager.getNodeText(n.getChildNodes(), "id");
          // A non-numeric amount throws NumberFormatException, which the catch below turns into a
          // logged exit.
          int amount = Integer.parseInt(GameDataManager.getNodeText(n.getChildNodes(), "amount").trim());
          if (!Objective.POPULATION.equals(type) && !Objective.ITEM.equals(type) && !Objective.COUNTER.equals(type)) {
            throw new Exception("unknown objective type [" + type + "]");
          }
          // Only population objectives may leave out id; item and counter objectives need one.
          if (!Objective.POPULATION.equals(type) && id == null) {
            throw new Exception("objective without id [" + type + "]");
          }
          objectives.add(new Objective(type, id, amount));
        }
      }
      return new Mission(GameDataManager.getNodeText(nodes, "name"), GameDataManager.getNodeText(nodes, "description"),
                         GameDataManager.getNodeText(nodes, "goal"), objectives);
    } catch (Exception e) {
      GameDataManager.log(2, "Cannot read the mission [" + file + "] [" + e.toString() + "]", "Lookup");
      // After exitGame the method still returns null, and find caches that null.
      Game.exitGame();
      return null;
    }
  }
}
