package xaos.skill;

import java.util.ArrayList;
import java.util.HashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import xaos.Towns;
import xaos.assets.Assets;
import game.Game;
import xaos.action.GameDataManager;
import xaos.utils.Strings;
import xaos.utils.Utils;

public final class SkillManager {
	
	private static HashMap skills;

	/**
	 * Skills load lazily on first call; after reset() the next call reloads the file.
	 */
	public static Skill getSkill(String name) {
		if (skills == null) {
			skills = loadSkills("skills.xml");
		}
		
		// A null name returns null, but the file is still loaded first.
		if(name == null) {
			return null;
		} else {
			final Skill f = (Skill)skills.get(name);
			return f;
		}
	}

	/**
	 * Each element under the root becomes a skill keyed by its tag name, not by its name field. A
	 * repeated tag name replaces the earlier skill.
	 */
	private static HashMap loadSkills(String filepath) {
		HashMap temp = new HashMap();
		try {
			Document _doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + filepath);

			NodeList prop_childs = _doc.getDocumentElement().getChildNodes();
			for (int j = 0; j < prop_childs.getLength(); j++) {
				Node n1 = prop_childs.item(j);
				// Node type 1 is an element; text and comment nodes are skipped.
				if (n1.getNodeType() == 1) {
					final String key = n1.getNodeName();
					Skill p = new Skill();
					p.setName(GameDataManager.getNodeText(n1.getChildNodes(), "name"));
					p.setCoolDown(GameDataManager.getNodeText(n1.getChildNodes(), "coolDown"));

					String dUse = GameDataManager.getNodeText(n1.getChildNodes(), "use");
					// The use tag is required and matched case-insensitively; unknown values abort
					// loading.
					if ((dUse == null) || (dUse.length() == 0)) {
						throw new Exception(Strings.get("SkillManagerItem.3"));
					} else if (dUse.equalsIgnoreCase("ALWAYS")) {
						p.setUseType(1);
					} else if (dUse.equalsIgnoreCase("HITTED")) {
						p.setUseType(2);
					} else if (dUse.equalsIgnoreCase("ENEMIES_IN_LOS")) {
						p.setUseType(3);
					} else if (dUse.equalsIgnoreCase("NEAR_DEATH")) {
						p.setUseType(4);
					} else if (dUse.equalsIgnoreCase("NOT_MAX_HP")) {
						p.setUseType(5);
					} else {
						throw new Exception(Strings.get("SkillManagerItem.4") + dUse + "]");
					}
					dUse = GameDataManager.getNodeText(n1.getChildNodes(), "taunt");
					// Only "true" in any case gives true; a missing tag gives false.
					p.setTaunt(Boolean.parseBoolean(dUse));

					p.setRaiseDead(GameDataManager.getNodeText(n1.getChildNodes(), "raiseDead"));
					p.setMaxRaised(Utils.parseIntOrDefault(GameDataManager.getNodeText(n1.getChildNodes(), "maxRaised"), 0));

					p.setEffects(parseEffects(n1.getChildNodes()));

					temp.put(key, p);
				}
			}
		} catch (Exception e) {
			// Any load error logs and exits the game, so the returned map may be partial.
			GameDataManager.log(2, Strings.get("SkillManager.0") + e.toString() + "]", "SkillManager");
			Game.exitGame();
		}
		return temp;
	}

	private static ArrayList parseEffects(NodeList nl) throws Exception {
		ArrayList temp = new ArrayList();
		for (int j = 0; j < nl.getLength(); j++) {
			Node n1 = nl.item(j);
			// Only direct child elements named effect are read, and each needs an id.
			if ((n1.getNodeType() == 1) && (n1.getNodeName().equals("effect"))) {
				SkillEffect p = new SkillEffect();

				p.setId(GameDataManager.getNodeText(n1.getChildNodes(), "id"));

				if (p.getId() == null) {
					throw new Exception(Strings.get("SkillManager.1"));
				}
				p.setTarget(GameDataManager.getNodeText(n1.getChildNodes(), "target"));

				temp.add(p);
				// The referenced effect must exist
				if (Assets.get(p.getId()) == null)
					throw new Exception(Strings.get("SkillManager.2") + p.getId() + "]");
			}
		}
		return temp;
	}

	public static void reset() {
		skills = null;
	}

}
