/*
 * Draws the out-of-game menu screens and the loading screen, and turns left clicks into screen
 * changes, game starts and settings changes. Before every render and every click, build() refills
 * three lists for the current screen: header lines, row labels, and a command string for each row
 * at the same index. rowAt maps the mouse to a row index using the same geometry render draws
 * with, and run() then acts on that row's command. It either switches screen, calls into Game, or
 * flips a setting and saves it. While loadingText is set, only the title and that text are drawn
 * and clicks are ignored.
 */
package xaos.hud;

import java.io.File;
import java.util.ArrayList;

import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import game.Game;
import xaos.action.GameDataManager;
import xaos.mission.Lookup;
import xaos.mission.Mission;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Strings;
import xaos.utils.TextUtil;
import xaos.utils.Utils;

/**
 * The main menu and the loading screen, drawn over the menu background while no game runs.
 *
 * Screens: main (play or continue free mode, new free game, campaigns, settings, exit), the
 * campaign list, the missions of a campaign, one mission (play or continue, restart) and the
 * settings. Each screen is a column of centred text rows; a left click on a row runs its command.
 */
public final class GameView {

  /**
   * Screen ids held in screen. BACK steps MISSION to MISSIONS to CAMPAIGNS; from any other screen
   * it returns to MAIN.
   */
  private static final int MAIN = 0;
  private static final int CAMPAIGNS = 1;
  private static final int MISSIONS = 2;
  private static final int MISSION = 3;
  private static final int SETTINGS = 4;

  /**
   * View bounds in screen pixels, fixed at construction. The background is stretched over them and
   * every line is centred on x + width / 2.
   */
  private final int x;
  private final int y;
  private final int width;
  private final int height;

  private boolean active;
  /**
   * When non-null, this replaces all rows and makes handleClick ignore clicks; setActive and reset
   * clear it.
   */
  private String loadingText;
  private int screen = MAIN;
  /**
   * Set by the CAMPAIGN: and MISSION: commands and read by build and by the PLAYMISSION and
   * NEWMISSION commands.
   */
  private String campaign;
  private String mission;

  // The current screen, rebuilt before each draw and click: header lines, then the rows.
  private final ArrayList header = new ArrayList();
  /**
   * labels and commands are parallel and are only filled together through add, so a row index from
   * rowAt is also an index into commands.
   */
  private final ArrayList labels = new ArrayList();
  private final ArrayList commands = new ArrayList();

  public GameView(int x, int y, int w, int h) {
    this.x = x;
    this.y = y;
    this.width = w;
    this.height = h;
  }

  /**
   * An active view is the whole screen: the loop draws it and sends it the clicks.
   */
  public void setActive(boolean active) {
    this.active = active;
    // Activating or deactivating also drops any loading text, so the next frame shows the menu.
    loadingText = null;
  }

  public boolean isBusy() {
    return active;
  }

  /**
   * Back to the main screen.
   */
  public void reset() {
    screen = MAIN;
    campaign = null;
    mission = null;
    loadingText = null;
  }

  /**
   * Shows the loading screen with this text and presents it at once, since the main loop is
   * blocked while a world loads.
   */
  public void setLoadingText(String text) {
    // The text is kept even when nothing is drawn, so a later render still shows it.
    loadingText = text;
    // Drawn only once the main menu has opened the window; a world can also be made without one.
    if (Game.getMainMenu() == null) {
      return;
    }
    // Clear, draw and present at once, because no regular frame will run until the load returns.
    GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
    render();
    Display.update();
  }

  public void render() {
    GL11.glColor4f(1.0F, 1.0F, 1.0F, 1.0F);
    // The background texture is looked up on every render; a result of 0 skips the background
    // quad.
    int background = GlUtil.findTexture(Game.getMainMenu().getBackgroundPath(), GL11.GL_MODULATE);
    if (background != 0) {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, background);
      GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
      GlUtil.drawQuad(x, y, x + width, y + height, 0.0F, 0.0F, 1.0F, 1.0F);
    }
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, Game.backgroundTexture);
    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
    GlUtil.begin(GL11.GL_QUADS);
    // The title is drawn on the loading screen too.
    drawCentred(Strings.get("GameView.0"), getTitleY(), Color2.HEADER);
    if (loadingText != null) {
      // The quad batch is closed before the early return, as it is at the end of the normal path.
      drawCentred(loadingText, y + height / 2, Color2.TEXT);
      GlUtil.end();
      return;
    }
    // Rebuilt every frame so labels follow setting changes made by earlier clicks.
    build();
    for (int i = 0; i < header.size(); i++) {
      // Header lines start two lines below the title; only the first uses the header colour.
      drawCentred((String) header.get(i), getTitleY() + (i + 2) * TextUtil.lineHeight, i == 0 ? Color2.HEADER : Color2.INFO);
    }
    int mouseX = Mouse.getX();
    // LWJGL counts mouse Y from the bottom, so it is flipped to top-down rows: on a 600 px screen,
    // raw 0 becomes 599.
    int mouseY = GlUtil.getScreenHeight() - Mouse.getY() - 1;
    int hovered = rowAt(mouseX, mouseY);
    for (int i = 0; i < labels.size(); i++) {
      drawCentred((String) labels.get(i), getRowY(i), i == hovered ? Color2.HIGHLIGHT : Color2.TEXT);
    }
    GlUtil.end();
  }

  /**
   * A left click on a row runs its command.
   */
  public void handleClick(int mouseX, int mouseY, int button) {
    if (button != 0 || loadingText != null) {
      return;
    }
    // Rebuilt before hit-testing, so the rows match the current screen even if run() changed
    // screen since the last render.
    build();
    int row = rowAt(mouseX, mouseY);
    if (row != -1) {
      run((String) commands.get(row));
    }
  }

  private void run(String command) {
    // These prefixed commands carry the chosen name after the colon, and only move to the next
    // screen.
    if (command.startsWith("CAMPAIGN:")) {
      campaign = command.substring("CAMPAIGN:".length());
      screen = MISSIONS;
      return;
    }
    if (command.startsWith("MISSION:")) {
      mission = command.substring("MISSION:".length());
      screen = MISSION;
      return;
    }
    switch (command) {
      case "PLAY":
        // Free mode passes a null campaign and mission; the mission screen passes its selected
        // pair.
        Game.saveGame(null, null);
        break;
      case "NEW":
        Game.newGame(null, null);
        break;
      case "PLAYMISSION":
        Game.saveGame(campaign, mission);
        break;
      case "NEWMISSION":
        Game.newGame(campaign, mission);
        break;
      case "CAMPAIGNS":
        screen = CAMPAIGNS;
        break;
      case "SETTINGS":
        screen = SETTINGS;
        break;
      case "EXIT":
        Game.getMainMenu().setFinished(true);
        break;
      case "BACK":
        if (screen == MISSION) {
          screen = MISSIONS;
        } else if (screen == MISSIONS) {
          screen = CAMPAIGNS;
        } else {
          screen = MAIN;
        }
        break;
      case "MUSIC":
        // The new value is read back after the toggle. Enabling it initialises audio and starts
        // the menu clip; disabling it stops the music.
        Game.setMusicEnabled(!Game.isMusicEnabled());
        if (Game.isMusicEnabled()) {
          GameDataManager.initAudio();
          GameDataManager.playClip("musicMM");
        } else {
          GameDataManager.stopMusic();
        }
        // Each settings toggle saves the settings at once.
        Utils.saveSettings();
        break;
      case "FX":
        Game.setFxEnabled(!Game.isFxEnabled());
        if (Game.isFxEnabled()) {
          GameDataManager.initAudio();
        } else {
          GameDataManager.stopSoundEffects();
        }
        Utils.saveSettings();
        break;
      case "MOUSE_SCROLL":
        Game.setMouseScroll(!Game.isMouseScroll());
        Utils.saveSettings();
        break;
      case "MOUSE_SCROLL_EARS":
        Game.setMouseScrollEars(!Game.isMouseScrollEars());
        Utils.saveSettings();
        break;
      case "DISABLED_ITEMS":
        Game.setDisabledItems(!Game.isDisabledItems());
        Utils.saveSettings();
        break;
      case "PAUSE_START":
        Game.setPauseOnStart(!Game.isPauseOnStart());
        Utils.saveSettings();
        break;
      case "AUTOSAVE_DAYS":
        // 0 (off) to 10 days; the setter turns 11 back into 0.
        Game.setAutosaveDays(Game.getAutosaveDays() + 1);
        Utils.saveSettings();
        break;
      case "SIEGES":
        // 0 (none) to 4 (hardest).
        Game.setSiegeCount((Game.getSiegeCount() + 1) % 5);
        Utils.saveSettings();
        break;
      case "SIEGE_PAUSE":
        Game.setSiegePause(!Game.isSiegePause());
        Utils.saveSettings();
        break;
      default:
        break;
    }
  }

  /**
   * Fills header, labels and commands for the current screen.
   */
  private void build() {
    header.clear();
    labels.clear();
    commands.clear();
    switch (screen) {
      case CAMPAIGNS:
        header.add(Strings.get("GameView.4"));
        ArrayList campaigns = Lookup.getCampaigns();
        for (int i = 0; i < campaigns.size(); i++) {
          add((String) campaigns.get(i), "CAMPAIGN:" + campaigns.get(i));
        }
        add(Strings.get("GameView.7"), "BACK");
        break;
      case MISSIONS:
        header.add(campaign);
        ArrayList missions = Lookup.getMissions(campaign);
        for (int i = 0; i < missions.size(); i++) {
          // Each row shows the mission's own name, while the command carries the id taken from the
          // campaign's list.
          add(Lookup.find(campaign, (String) missions.get(i)).getName(), "MISSION:" + missions.get(i));
        }
        add(Strings.get("GameView.7"), "BACK");
        break;
      case MISSION:
        Mission m = Lookup.find(campaign, mission);
        header.add(m.getName());
        if (m.getObjective() != null) {
          wrap(m.getObjective());
        }
        if (m.getDescription() != null) {
          wrap(m.getDescription());
        }
        // The save name is campaign and mission joined with no separator, e.g. campaign A and
        // mission 1 check A1.zip.
        if (hasSave(campaign + mission)) {
          add(Strings.get("GameView.8"), "PLAYMISSION");
          add(Strings.get("GameView.10"), "NEWMISSION");
        } else {
          // With no save there is a single row, under a different label, and no restart row.
          add(Strings.get("GameView.9"), "PLAYMISSION");
        }
        add(Strings.get("GameView.7"), "BACK");
        break;
      case SETTINGS:
        header.add(Strings.get("GameView.5"));
        // Labels pass through Utils.expandPlaceholders on every build, so whatever it substitutes
        // is recomputed each frame.
        add(Utils.expandPlaceholders(Strings.get("GameView.11")), "MUSIC");
        add(Utils.expandPlaceholders(Strings.get("GameView.12")), "FX");
        add(Utils.expandPlaceholders(Strings.get("GameView.13")), "MOUSE_SCROLL");
        add(Utils.expandPlaceholders(Strings.get("GameView.14")), "MOUSE_SCROLL_EARS");
        add(Utils.expandPlaceholders(Strings.get("GameView.15")), "DISABLED_ITEMS");
        add(Utils.expandPlaceholders(Strings.get("GameView.16")), "PAUSE_START");
        add(Utils.expandPlaceholders(Strings.get("GameView.17")), "AUTOSAVE_DAYS");
        add(Utils.expandPlaceholders(Strings.get("GameView.18")), "SIEGES");
        add(Utils.expandPlaceholders(Strings.get("GameView.19")), "SIEGE_PAUSE");
        add(Strings.get("GameView.7"), "BACK");
        break;
      default:
        // The first row's label key depends on whether a free-mode save exists; its command is
        // PLAY either way.
        add(Strings.get(hasSave("freemode") ? "GameView.1" : "GameView.2"), "PLAY");
        add(Strings.get("GameView.3"), "NEW");
        // The campaigns row appears only when at least one campaign exists.
        if (Lookup.getCampaigns().size() > 0) {
          add(Strings.get("GameView.4"), "CAMPAIGNS");
        }
        add(Strings.get("GameView.5"), "SETTINGS");
        add(Strings.get("GameView.6"), "EXIT");
        break;
    }
  }

  private void add(String label, String command) {
    labels.add(label);
    commands.add(command);
  }

  /**
   * Adds text to the header in lines of at most two thirds of the view width.
   */
  private void wrap(String text) {
    String rest = text.trim();
    while (rest.length() > 0) {
      // The limit is two thirds of the view width, e.g. 600 px for a 900 px view.
      int fit = TextUtil.countFittingChars(rest, width * 2 / 3);
      if (rest.length() > fit) {
        // Searches backward from fit for a space, so the line breaks between words when it can.
        int cut = rest.lastIndexOf(' ', fit);
        // With no space after position 0, the line is cut at fit, mid-word.
        if (cut > 0) {
          fit = cut;
        }
      }
      // Both pieces are trimmed, so the space at the cut starts neither line.
      header.add(rest.substring(0, fit).trim());
      rest = rest.substring(fit).trim();
    }
  }

  /**
   * True when the save of that name (freemode, or campaign + mission) exists.
   */
  private static boolean hasSave(String name) {
    String sep = Game.getFileSeparator();
    return new File(Game.getUserFolder() + sep + "save" + sep + "v8a" + sep + name + ".zip").exists();
  }

  private int getTitleY() {
    // The title sits one sixth down the view, e.g. y + 100 for a height of 600.
    return y + height / 6;
  }

  private int getRowY(int row) {
    // Rows start three lines below the last header line and are two lines apart. With 1 header
    // line and a line height of 16, row 2 sits at title + 64 + 64.
    return getTitleY() + (header.size() + 3) * TextUtil.lineHeight + row * TextUtil.lineHeight * 2;
  }

  /**
   * The row under the point (its text, widened by a margin), or -1.
   */
  private int rowAt(int mouseX, int mouseY) {
    for (int i = 0; i < labels.size(); i++) {
      // The hit box is the label width plus a margin on each side, centred like the text.
      int w = TextUtil.getTextWidth((String) labels.get(i)) + TextUtil.margin * 2;
      int left = x + width / 2 - w / 2;
      int top = getRowY(i) - TextUtil.margin;
      // Vertically the box runs from one margin above the row's top to one line below it.
      if (mouseX >= left && mouseX < left + w && mouseY >= top && mouseY < top + TextUtil.lineHeight + TextUtil.margin) {
        return i;
      }
    }
    return -1;
  }

  private void drawCentred(String text, int top, Color2 color) {
    GlUtil.drawText(text, x + width / 2 - TextUtil.getTextWidth(text) / 2, top, color, Color2.SHADOW);
  }
}
