/*
 * Holds the caravan definitions, which getCaravanItem reads from caravans.xml into a map the first
 * time it is called. Each child element of the root becomes a CaravanManagerItem stored under its
 * tag name. The markup and coins dice text are kept unparsed, and every goods child becomes a
 * CaravanTemplate in parseGoods. reset() drops the map so the next call reads the file again.
 */
package xaos.caravan;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xaos.Towns;
import xaos.action.GameDataManager;
import game.Game;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * Caravan definitions, read from DATA_FOLDER + caravans.xml on first use. Elements:
 * <pre>
 * &lt;caravans&gt;
 *   &lt;trader&gt;                        the tag is the caravan id (a living definition's iconId)
 *     &lt;zone&gt;market&lt;/zone&gt;            zone type the caravan heads for
 *     &lt;markup&gt;120&lt;/markup&gt;          price markup in percent, dice (at least 110)
 *     &lt;coins&gt;20d10&lt;/coins&gt;          coins the caravan carries, dice
 *     &lt;buys&gt;furniture,weapons&lt;/buys&gt; item groups it buys from the town
 *     &lt;goods&gt;                       one goods rule, any number of them
 *       &lt;item&gt;bread&lt;/item&gt;           a fixed item, or
 *       &lt;group&gt;food&lt;/group&gt;          a random item of this group
 *       &lt;chance&gt;100&lt;/chance&gt;        percent chance that the rule applies
 *       &lt;count&gt;1d4&lt;/count&gt;          how many units, dice
 *     &lt;/goods&gt;
 *   &lt;/trader&gt;
 * &lt;/caravans&gt;
 * </pre>
 */
public final class Config {

  /**
   * Stays null until the first getCaravanItem call or after reset().
   */
  private static HashMap caravans;

  /**
   * Caravans load lazily on first call; after reset() the next call reloads the file. A null or
   * unknown id returns null.
   */
  public static CaravanManagerItem getCaravanItem(String id) {
    // The file is read on the first call even when id is null.
    if (caravans == null) {
      caravans = loadCaravans("caravans.xml");
    }
    if (id == null) {
      return null;
    }
    return (CaravanManagerItem) caravans.get(id);
  }

  private static HashMap loadCaravans(String filepath) {
    // Whatever temp holds is returned and cached, so after a caught error it holds the caravans
    // read before the error.
    HashMap temp = new HashMap();
    try {
      Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + filepath);

      NodeList list = doc.getDocumentElement().getChildNodes();
      for (int i = 0; i < list.getLength(); i++) {
        Node n = list.item(i);
        if (n.getNodeType() == Node.ELEMENT_NODE) {
          CaravanManagerItem cmi = new CaravanManagerItem();
          // The zone goes into the name field, while markup and coins go into the min and max
          // count fields as raw dice text.
          cmi.setName(GameDataManager.getNodeText(n.getChildNodes(), "zone"));
          cmi.setMinCountSpec(GameDataManager.getNodeText(n.getChildNodes(), "markup"));
          cmi.setMaxCountSpec(GameDataManager.getNodeText(n.getChildNodes(), "coins"));
          // The result of splitList is stored as it is, with no empty-list fallback when buys is
          // absent.
          cmi.setItems(Utils.splitList(GameDataManager.getNodeText(n.getChildNodes(), "buys")));
          // The same child list is passed on, and parseGoods keeps only its goods elements, in
          // file order.
          cmi.setTemplates(parseGoods(n.getChildNodes()));
          // A repeated tag replaces the earlier caravan.
          temp.put(n.getNodeName(), cmi);
        }
      }
    } catch (Exception e) {
      GameDataManager.log(2, Strings.get("CaravanManager.0") + filepath + "] [" + e.toString() + "]", "CaravanManager");
      Game.exitGame();
    }
    return temp;
  }

  private static ArrayList parseGoods(NodeList nl) {
    ArrayList temp = new ArrayList();
    for (int i = 0; i < nl.getLength(); i++) {
      Node n = nl.item(i);
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals("goods")) {
        CaravanTemplate ct = new CaravanTemplate();
        ct.setItemType(GameDataManager.getNodeText(n.getChildNodes(), "item"));
        ct.setGroup(GameDataManager.getNodeText(n.getChildNodes(), "group"));
        // A rule without a chance element always applies.
        ct.setChance(Utils.parseIntOrDefault(GameDataManager.getNodeText(n.getChildNodes(), "chance"), 100));
        ct.setCountSpec(GameDataManager.getNodeText(n.getChildNodes(), "count"));
        temp.add(ct);
      }
    }
    return temp;
  }

  public static void reset() {
    caravans = null;
  }

}
