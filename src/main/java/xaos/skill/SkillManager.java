/*
 * Loads skills lazily from skills.xml in the data folder into a static map and serves lookups from
 * it. The first getSkill call triggers the parse, and reset clears the map so that the next lookup
 * reads the file again. Each top-level element becomes one Skill whose effects must refer to
 * existing assets. Any parse or validation error is logged and the game is told to exit.
 */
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
	
	/**
	 * Null until the first getSkill call and again after reset; maps element tag name to Skill.
	 */
	private static HashMap skills;

	public static Skill getSkill(String name) {
		// Loading comes before the null check, so even getSkill(null) parses the file on first
		// use.
		if (skills == null) {
			skills = loadSkills("skills.xml");
		}
		
		if(name == null) {
			return null;
		} else {
			return (Skill)skills.get(name);
		}
	}

	private static HashMap loadSkills(String filepath) {
		HashMap loaded = new HashMap();
		try {
			Document doc = GameDataManager.parseXml(Towns.getSetting("DATA_FOLDER") + filepath);

			NodeList children = doc.getDocumentElement().getChildNodes();
			for (int j = 0; j < children.getLength(); j++) {
				Node node = children.item(j);
				// Text and comment nodes are skipped.
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					// The key is the element's tag, not its name child, so lookups use the tag; a
					// repeated tag replaces the earlier skill.
					final String key = node.getNodeName();
					Skill skill = new Skill();
					skill.setName(GameDataManager.getNodeText(node.getChildNodes(), "name"));
					skill.setCoolDown(GameDataManager.getNodeText(node.getChildNodes(), "coolDown"));

					String value = GameDataManager.getNodeText(node.getChildNodes(), "use");
					// A missing or empty use tag aborts loading; matching ignores case, so
					// "always" gives 1.
					if ((value == null) || (value.length() == 0)) {
						throw new Exception(Strings.get("SkillManagerItem.3"));
					} else if (value.equalsIgnoreCase("ALWAYS")) {
						skill.setUseType(1);
					} else if (value.equalsIgnoreCase("HITTED")) {
						skill.setUseType(2);
					} else if (value.equalsIgnoreCase("ENEMIES_IN_LOS")) {
						skill.setUseType(3);
					} else if (value.equalsIgnoreCase("NEAR_DEATH")) {
						skill.setUseType(4);
					} else if (value.equalsIgnoreCase("NOT_MAX_HP")) {
						skill.setUseType(5);
					} else {
						throw new Exception(Strings.get("SkillManagerItem.4") + value + "]");
					}
					value = GameDataManager.getNodeText(node.getChildNodes(), "taunt");
					// Boolean.parseBoolean gives false for null or any text other than "true" in
					// any case, so a missing taunt tag means no taunt.
					skill.setTaunt(Boolean.parseBoolean(value));

					skill.setRaiseDead(GameDataManager.getNodeText(node.getChildNodes(), "raiseDead"));
					// A default of 0 is passed for maxRaised.
					skill.setMaxRaised(Utils.parseIntOrDefault(GameDataManager.getNodeText(node.getChildNodes(), "maxRaised"), 0));

					skill.setEffects(parseEffects(node.getChildNodes()));

					loaded.put(key, skill);
				}
			}
		} catch (Exception e) {
			// Skills put into the map before the failure stay in the returned map.
			GameDataManager.log(2, Strings.get("SkillManager.0") + e.toString() + "]", "SkillManager");
			Game.exitGame();
		}
		return loaded;
	}

	/**
	 * Collects each direct effect child element into a SkillEffect list; each needs an id child
	 * that Assets.get resolves, otherwise the thrown exception ends the whole load.
	 */
	private static ArrayList parseEffects(NodeList nodes) throws Exception {
		ArrayList effects = new ArrayList();
		for (int j = 0; j < nodes.getLength(); j++) {
			Node node = nodes.item(j);
			if ((node.getNodeType() == Node.ELEMENT_NODE) && (node.getNodeName().equals("effect"))) {
				SkillEffect effect = new SkillEffect();

				effect.setId(GameDataManager.getNodeText(node.getChildNodes(), "id"));

				if (effect.getId() == null) {
					throw new Exception(Strings.get("SkillManager.1"));
				}
				effect.setTarget(GameDataManager.getNodeText(node.getChildNodes(), "target"));

				effects.add(effect);
				// The referenced effect must exist
				if (Assets.get(effect.getId()) == null)
					throw new Exception(Strings.get("SkillManager.2") + effect.getId() + "]");
			}
		}
		return effects;
	}

	public static void reset() {
		// Dropping the map forces the next getSkill to reload the file.
		skills = null;
	}

}
