/*
 * Holds two flags that the main loop reads: finished ends the program, and restartPending sends
 * the player back to the menu. Building a MainMenu opens the window. restart tears down the
 * session through Game.dispose and then swaps the in-game music clip for the menu clip. getFrame
 * is static and reads GlUtil's size directly, so it reports whatever window GlUtil.init opened,
 * even when no menu object exists.
 */
package xaos.hud;

import org.lwjgl.opengl.DisplayMode;

import game.Game;
import xaos.Towns;
import xaos.action.GameDataManager;
import xaos.utils.GlUtil;

/**
 * Owns the window and the menu life cycle: opening, "quit to menu" and exit.
 */
public final class MainMenu {

  private boolean finished;
  private boolean restartPending;

  /**
   * Opens the window at the WINDOW_WIDTH x WINDOW_HEIGHT settings (default 1024 x 768).
   */
  public MainMenu() {
    // A missing setting falls back to its default on its own, so with only WINDOW_WIDTH set to
    // 1280 the window is 1280 x 768.
    GlUtil.init(Towns.getSetting("WINDOW_WIDTH", 1024), Towns.getSetting("WINDOW_HEIGHT", 768));
  }

  /**
   * The menu background picture (graphics property MAINMENU_BACKGROUND_FILE).
   */
  public String getBackgroundPath() {
    return Towns.getString(Towns.settingsId, "MAINMENU_BACKGROUND_FILE");
  }

  /**
   * True once the player chose to exit; the main loop then ends the program.
   */
  public boolean isFinished() {
    return finished;
  }

  public void setFinished(boolean finished) {
    this.finished = finished;
  }

  /**
   * Nothing here clears the flag after restart runs; it stays true until setRestartPending(false)
   * is called.
   */
  public boolean isRestartPending() {
    return restartPending;
  }

  /**
   * Asks the main loop to leave the game for the main menu at the end of the frame.
   */
  public void setRestartPending(boolean restartPending) {
    this.restartPending = restartPending;
  }

  /**
   * Leaves the running game: everything is torn down and the main menu shows again with its music.
   */
  public void restart() {
    Game.dispose();
    GameDataManager.stopClip("musicIG");
    GameDataManager.playClip("musicMM");
  }

  /**
   * The window's size as a display mode. There is one window per process, so this needs no menu
   * and no open display (Utils.saveSettings reads it).
   */
  public static DisplayMode getFrame() {
    return new DisplayMode(GlUtil.getScreenWidth(), GlUtil.getScreenHeight());
  }
}
