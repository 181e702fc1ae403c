/*
 * Turns command strings from menus, the HUD and keys into changes to the running session, and each
 * frame draws a column of text about the town. show matches cmd against fixed names first. Any
 * other name is looked up in TASK_COMMANDS and becomes a temporary task on the timeline, so an
 * unknown name does nothing. focusId is static state: the citizen and hero cycling commands write
 * it through focusAtCursor, draw reads it, and reset and clear drop it. draw fills parallel lists
 * of lines and colours, then writes them top-down, cut to the panel's width.
 */
package xaos.hud;

import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

import game.Game;
import game.World;
import xaos.action.Action;
import xaos.citizen.Citizen;
import xaos.citizen.LivingEntity;
import xaos.task.Task;
import xaos.ui.panel.Panel;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Strings;
import xaos.utils.TextUtil;
import xaos.utils.Utils;

/**
 * The right-hand column under the minimap (the town's state, the pending action and the unit last
 * focused), and the one dispatcher of the menu and key commands (show).
 */
public final class SidePanel extends Panel {

	/**
	 * Commands that become one instant task or order: the task type, then the task reads p1 as
	 * its target name, p2 as its output name and p3 as its start position.
	 */
	private static final String[] TASK_COMMANDS = { "CONVERTTOCIVILIAN", "CONVERTTOSOLDIER", "SOLDIERSETSTATE",
			"ADDPATROLPOINT", "REMOVEPATROLPOINT", "ADDPATROLPOINTGROUP", "REMOVEPATROLPOINTGROUP", "DESTROYBUILDING",
			"TURNOFFNONSTOP", "TURNONNONSTOP", "TERRAINADDFLUID", "TERRAINREMOVEFLUID", "DESTROYENTITY",
			"REMOVEBULDINGTASK", "CREATEINABUILDING", "LOCK", "UNLOCKOPEN", "UNLOCKCLOSE", "DELETESTOCKPILE",
			"STOCKPILEENABLEITEM", "STOCKPILEDISABLEITEM", "STOCKPILEENABLEALL", "STOCKPILEDISABLEALL", "DELETEZONE",
			"ZONEOWNER", "ZONEGROUP", "CONTAINERENABLEALL", "CONTAINERDISABLEALL", "CONTAINERENABLEITEM",
			"CONTAINERDISABLEITEM", "WEAR", "WEAROFF", "AUTOEQUIP" };
	/**
	 * The task type for each name in TASK_COMMANDS at the same index, so both arrays must keep the
	 * same length (33) and order; for example DESTROYBUILDING, at index 7, makes a task of type
	 * 26.
	 */
	private static final int[] TASK_TYPES = { 12, 13, 17, 18, 19, 20, 21, 26, 27, 28, 33, 34, 44, 41, 42, 46, 47, 48,
			51, 52, 53, 54, 55, 57, 59, 60, 90, 91, 92, 93, 10, 11, 16 };

	/** The unit last focused with NEXT_CITIZEN, PREVIOUS_CITIZEN or NEXT_HERO, -1 = none. */
	private static int focusId = -1;

	public SidePanel(int x, int y, int w, int h) {
		super(x, y, w, h);
	}

	/**
	 * A new game starts: no unit is focused.
	 */
	public static void reset() {
		focusId = -1;
	}

	/**
	 * The game is left: the focused unit is forgotten.
	 */
	public static void clear() {
		focusId = -1;
	}

	/**
	 * Carries out a command of a context menu, of the HUD or of a key. p1, p2 and p3 are the
	 * menu entry's parameters; p4 and mode are null and 0 for every present command.
	 */
	public static void show(String cmd, String p1, String p2, Arc p3, Object p4, int mode) {
		World session = Game.getSession();
		// Without a running session every command is ignored, including SAVE and QUIT.
		if (cmd == null || session == null) {
			return;
		}
		Arc cursor = session.getCursor();
		if (cmd.equals("SAVE")) {
			Utils.saveGame();
		} else if (cmd.equals("BACK")) {
			Layout.back();
		} else if (cmd.equals("LEVEL_UP")) {
			// The cursor's z runs from 0 to World.levelCount - 1; LEVEL_UP stops at 0 and
			// LEVEL_DOWN at the last level, so with 10 levels a LEVEL_DOWN at z 9 is ignored.
			if (cursor.z > 0) {
				session.setCursorPosition(cursor.x, cursor.y, cursor.z - 1);
			}
		} else if (cmd.equals("LEVEL_DOWN")) {
			if (cursor.z < World.levelCount - 1) {
				session.setCursorPosition(cursor.x, cursor.y, cursor.z + 1);
			}
		} else if (cmd.equals("NEXT_CITIZEN")) {
			// focusAtCursor takes the unit on the cursor's cell, so it finds the citizen only if
			// focusCity has put the cursor on it; otherwise focusId keeps its old value.
			if (session.nextCity()) {
				session.focusCity();
				focusAtCursor(World.getCities());
			}
		} else if (cmd.equals("PREVIOUS_CITIZEN")) {
			if (session.previousCity()) {
				session.focusCity();
				focusAtCursor(World.getCities());
			}
		} else if (cmd.equals("NEXT_HERO")) {
			if (session.nextMonster()) {
				session.focusMonster();
				focusAtCursor(World.getMonsters());
			}
		} else if (cmd.equals("MINIBLOCKS")) {
			MapRenderer.toggleDetail();
		} else if (cmd.equals("ACTION")) {
			// a toolbar entry: p1 the task type, p2 its parameter (template, zone type, building, item or action)
			if (p2 == null) {
				// p1 must be a decimal integer; anything else makes Integer.parseInt throw
				// NumberFormatException out of show.
				Game.beginAction(Integer.parseInt(p1));
			} else {
				Game.beginActionWithText(Integer.parseInt(p1), p2);
			}
		} else if (cmd.equals("MINE")) {
			// p3 must not be null here, because pickCell reads its x, y and z.
			pickCell(4, null, p3);
		} else if (cmd.equals("MINELADDER")) {
			pickCell(7, null, p3);
		} else if (cmd.equals("CUSTOMACTION")) {
			pickCell(80, p1, p3);
		} else if (cmd.equals("EXTENDZONE")) {
			// Unlike MINE, this places no point, so the zone action stays pending for the player
			// to finish.
			Game.beginActionWithText(58, p1);
		} else if (cmd.equals("CADIRECT_I") || cmd.equals("CADIRECT_L")) {
			// the action p1 done on the item or living entity with id p2
			Action action = new Action(p1);
			action.setEntityId(Integer.parseInt(p2));
			session.getTimeline().addAction(action, true);
		} else if (cmd.equals("GROUPSETSTATE")) {
			// soldier group p1 takes mode p2: 0 guard, 1 patrol, 2 hunt
			session.getEvents().getGroup(Integer.parseInt(p1)).setStatus(Integer.parseInt(p2));
		} else if (cmd.equals("TRADE")) {
			Layout.showCaravan(session.getSelectedCaravan());
		} else if (cmd.equals("REBIND")) {
			// draw shows the same prompt line for as long as Layout.rebindTarget is non-null.
			Layout.rebindTarget = p1;
			MessageLog.addMessage(3, Strings.get("SidePanel.7") + Layout.getCaption(p1), Color2.INFO);
		} else if (cmd.equals("QUIT")) {
			// QUIT does not leave at once; it only raises the MainMenu flag.
			Game.getMainMenu().setRestartPending(true);
		} else {
			// Linear search by name; the first match wins, and the early return stops the loop
			// after one task is added.
			for (int i = 0; i < TASK_COMMANDS.length; i++) {
				if (TASK_COMMANDS[i].equals(cmd)) {
					Task task = new Task(TASK_TYPES[i]);
					task.setTargetName(p1);
					task.setOutputName(p2);
					task.setStartPos(p3);
					session.getTimeline().addTempTask(task);
					return;
				}
			}
		}
	}

	/**
	 * Starts a two-point map action and picks the same cell twice, as the player would.
	 */
	private static void pickCell(int type, String parameter, Arc cell) {
		// Placing the same cell twice gives the action both of its points, so a one-cell action
		// completes without further input.
		if (parameter == null) {
			Game.beginAction(type);
		} else {
			Game.beginActionWithText(type, parameter);
		}
		// Relies on the action begun just above being the pending one.
		Task task = Game.getPendingAction();
		// Each point is a fresh Arc, so later changes to the caller's cell do not move the placed
		// points.
		task.placePoint(new Arc(cell.x, cell.y, cell.z));
		task.placePoint(new Arc(cell.x, cell.y, cell.z));
	}

	/**
	 * Remembers the unit of the id list that stands on the cursor's cell.
	 */
	private static void focusAtCursor(ArrayList ids) {
		// Takes the first unit on the cursor's cell whose id is in ids; if none matches, focusId
		// is left unchanged.
		ArrayList units = World.getTile(Game.getSession().getCursor()).getUnits();
		for (int i = 0; i < units.size(); i++) {
			LivingEntity unit = (LivingEntity) units.get(i);
			if (ids.contains(unit.getId())) {
				focusId = unit.getId();
				return;
			}
		}
	}

	/**
	 * Draws the column: the world's name, the level, the population, the coins, the pause, the
	 * pending action, the focused unit and a waiting key binding.
	 */
	public final void draw() {
		World session = Game.getSession();
		ArrayList lines = new ArrayList();
		ArrayList colors = new ArrayList();
		// A world without a name shows the SidePanel.0 text instead.
		lines.add(World.getWorldName() != null ? World.getWorldName() : Strings.get("SidePanel.0"));
		colors.add(Color2.HEADER);
		lines.add(Strings.get("SidePanel.1") + session.getCursor().z);
		colors.add(Color2.TEXT);
		lines.add(Strings.get("SidePanel.2") + World.cityCount() + "  " + Strings.get("SidePanel.3") + World.villageCount());
		colors.add(Color2.TEXT);
		lines.add(Strings.get("SidePanel.4") + World.monsterCount());
		colors.add(Color2.TEXT);
		lines.add(Strings.get("SidePanel.5") + session.getGameSpeed());
		colors.add(Color2.ITEM);
		if (Game.isPaused()) {
			lines.add(Strings.get("SidePanel.6"));
			colors.add(Color2.WARNING);
		}
		// The pending action is listed only while Game.getState() is 1 and an action exists.
		if (Game.getState() == 1 && Game.getPendingAction() != null) {
			lines.add(Game.getPendingAction().toString());
			colors.add(Color2.HIGHLIGHT);
		}
		LivingEntity unit;
		// The unit is looked up again each frame; once World.getObject returns null its lines are
		// skipped, but focusId stays set.
		if (focusId != -1 && (unit = World.getObject(focusId)) != null) {
			lines.add(unit.getTypeName());
			colors.add(Color2.UNIT_NAME);
			lines.add(unit.getStats().getHealthDescription());
			colors.add(Color2.CONDITION);
			if (unit instanceof Citizen && ((Citizen) unit).getTask() != null) {
				lines.add(Strings.get("Citizen.7") + ((Citizen) unit).getTask());
				colors.add(Color2.TEXT);
			}
		}
		if (Layout.rebindTarget != null) {
			lines.add(Strings.get("SidePanel.7") + Layout.getCaption(Layout.rebindTarget));
			colors.add(Color2.NOTICE);
		}

		// Resets the GL colour to opaque white so that the panel's own drawing is not tinted by a
		// colour left over from earlier drawing.
		GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
		super.draw();
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Game.backgroundTexture);
		GlUtil.begin(GL11.GL_QUADS);
		// Width in whole characters; for example, a 200-pixel panel with a margin of 4 and 8-pixel
		// characters holds (200 - 8) / 8 = 24 characters, and longer lines are cut to 24.
		int chars = (getWidth() - 2 * TextUtil.margin) / TextUtil.charWidth;
		for (int i = 0; i < lines.size(); i++) {
			String line = (String) lines.get(i);
			if (line.length() > chars) {
				line = line.substring(0, chars);
			}
			// Line i sits i * lineHeight below the top margin, so lines stack in the order they
			// were added.
			GlUtil.drawText(line, getX() + TextUtil.margin, getY() + TextUtil.margin + i * TextUtil.lineHeight,
					(Color2) colors.get(i));
		}
		GlUtil.end();
	}
}
