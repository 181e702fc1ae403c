/*
 * Shows the current world's mission as a text panel. The constructor looks up the mission by world
 * name and path and builds word-wrapped lines: a centered white title, a gray description, and, if
 * there are objectives, a centered white heading with one gray line per objective. draw paints the
 * Panel background and then each stored line. Three parallel lists hold each line's text,
 * centering flag and colour, kept in step by index.
 */
package xaos.ui.panel;

import java.awt.Color;
import java.util.ArrayList;

import org.lwjgl.opengl.GL11;

import game.Game;
import game.World;
import xaos.mission.Lookup;
import xaos.mission.Mission;
import xaos.mission.Objective;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Strings;
import xaos.utils.TextUtil;

public final class MissionPanel extends Panel {
	
	private Mission mission;
	private ArrayList lines = null;
	private ArrayList centered = null;
	private ArrayList lineColors = null;

	public MissionPanel() {
		Mission mission = Lookup.find(World.getWorldName(), World.getWorldPath());
		this.mission = mission;
		addWrappedLine(Strings.get("MissionPanel.0") + mission.getName() + "]", true, Color.WHITE);
		addLine("");
		// Two blank lines follow a description; without one, only the single blank after the title
		// separates it from the objectives.
		if (mission.getDescription() != null) {
			addLine(mission.getDescription());
			addLine("");
			addLine("");
		}
		if ((mission.getObjectives() != null) && (mission.getObjectives().size() > 0)) {
			addWrappedLine(Strings.get("MissionPanel.2"), true, Color.WHITE);
			for (int i = 0; i < mission.getObjectives().size(); i++) {
				addLine(((Objective) (mission.getObjectives().get(i))).toString());
			}
		}
	}

	private void addLine(String str) {
		addWrappedLine(str, false, Color.GRAY);
	}

	/**
	 * Creates all three lists together so their indices line up. It cuts at the number of
	 * characters that fit the panel width less one character width and recurses on the trimmed
	 * rest, each piece keeping the same centering and colour; e.g. if 50 characters fit, a
	 * 120-character string yields a 50-character line and then recurses on the trimmed last 70.
	 */
	private void addWrappedLine(String str, boolean centerLine, Color color) {
		if (lines == null) {
			lines = new ArrayList();
			centered = new ArrayList();
			lineColors = new ArrayList();
		}

		// Text that does not fit the panel width continues on further lines
		int fittingChars = TextUtil.countFittingChars(str, getWidth() - TextUtil.charWidth);
		if (str.length() > fittingChars) {
			lines.add(new String(str.substring(0, fittingChars)));
			centered.add(centerLine);
			lineColors.add(new Color2(color));
			addWrappedLine(str.substring(fittingChars).trim(), centerLine, color);
		} else {
			lines.add(str);
			centered.add(centerLine);
			lineColors.add(new Color2(color));
		}
	}

	public final Mission getMission() {
		return mission;
	}

	@Override
	public final void draw() {
		super.draw();
		// The text is drawn with Game.backgroundTexture bound, and GL_MODULATE multiplies it by
		// each line's colour.
		GL11.glBindTexture(GL11.GL_TEXTURE_2D, Game.backgroundTexture);
		
		GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
		GlUtil.begin(GL11.GL_QUADS);
		// Lines are 1.5 character heights apart, starting half a character height below the panel
		// top; with charHeight 16 they land at y+8, y+32, y+56. Centered lines start half their
		// text width left of the panel's middle.
		for (int i = 0; i < lines.size(); i++) {
			if ((Boolean) centered.get(i)) {
				GlUtil.drawText((String) lines.get(i), getX() + getWidth() / 2 - TextUtil.getTextWidth((String) lines.get(i)) / 2, getY() + TextUtil.charHeight / 2 + i * (TextUtil.charHeight + TextUtil.charHeight / 2), (Color2) lineColors.get(i));
			} else {
				GlUtil.drawText((String) lines.get(i), getX() + TextUtil.charWidth / 2, getY() + TextUtil.charHeight / 2 + i * (TextUtil.charHeight + TextUtil.charHeight / 2), (Color2) lineColors.get(i));
			}
		}

		GlUtil.end();
	}

}
