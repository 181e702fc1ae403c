/*
 * Runs the game shell: the constructor reads user settings, prepares the data folder, audio,
 * OpenGL and the interface, and then stays in a frame loop until the main menu reports that it is
 * finished, after which the process exits. saveGame and newGame either load or generate a World
 * and then hand over to enterGame, which rebuilds the caches, starts a SaveLock thread and places
 * the camera. The static field state selects where input and drawing go: 0 means nothing is open,
 * 1 a pending action, 2 an open dialog, and 3 an overlay. dispose waits for SaveLock and then
 * clears every subsystem, ready for another session.
 */
package game;

import java.io.File;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.lwjgl.Sys;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.openal.AL;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import xaos.Towns;
import xaos.assets.Assets;
import xaos.mission.Lookup;
import xaos.mission.Objective;
import xaos.caravan.Config;
import xaos.data.ResourceCleaner;
import xaos.hud.GameView;
import xaos.hud.KeyBindings;
import xaos.hud.Layout;
import xaos.hud.MainMenu;
import xaos.hud.MapRenderer;
import xaos.hud.MessageLog;
import xaos.hud.MiniMap;
import xaos.hud.SidePanel;
import xaos.ui.panel.MissionPanel;
import xaos.ui.panel.Panel;
import xaos.ui.popup.Tooltip;
import xaos.action.AudioCleaner;
import xaos.action.GameDataManager;
import xaos.map.Tile;
import xaos.map.tiles.building.Building;
import xaos.building.Stats;
import xaos.city.container.Container;
import xaos.city.container.ItemLibrary;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.skill.SkillManager;
import xaos.task.Task;
import app.world.terrain.Cleanup;
import xaos.route.Store;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Position;
import xaos.utils.SaveLock;
import xaos.utils.Strings;
import xaos.utils.TextUtil;
import xaos.utils.Utils;

public final class Game {

    /**
     * Frame-rate targets passed to Display.sync: mainMenuFps while gameView is busy and inGameFps
     * otherwise. The constructor uses these values as defaults for its settings lookups, and
     * inGameFps also sets the interval between objective checks.
     */
    public static int       mainMenuFps    = 30;
    public static int       inGameFps      = 30;
    /**
     * Set to true by the constructor only when the reported OpenGL version is 1.3 or higher. It
     * stays false when the version string is missing or either part fails to parse.
     */
    public static boolean modernGl = false;
    /**
     * Texture bound before the objectives-met message is drawn. Nothing shown here assigns it.
     */
    public static int       backgroundTexture;
    /**
     * The input and drawing mode: 0 idle, 1 pendingAction in progress, 2 activeDialog open, 3
     * activeOverlay open. The click, edge-scroll and draw code dereferences the dialog or overlay
     * on state alone, so each setter keeps the matching field non-null while its state is current.
     */
    private static int          state;

    /**
     * Created by beginAction and queued on the session timeline by finishAction. finishAction does
     * not null this field, but clearAction and dispose do.
     */
    private static             Task pendingAction;
    private static             Tooltip activeDialog;
    private static             Panel activeOverlay;

    private static String      userFolder;
    /**
     * Filled lazily by getFileSeparator; read it through that method rather than directly.
     */
    private static String      fileSeparator;
    private static boolean     paused;
    public static int          traceStep;

    private static MainMenu    mainMenu;
    private static MapRenderer    viewController;
    private static GameView    gameView;
    private static SidePanel      sidePanel;
    private static Layout       toolbar;
    private static World       session;

    private static boolean musicEnabled;
    private static boolean fxEnabled;
    private static boolean mouseScroll;
    private static boolean mouseScrollEars;
    private static boolean disabledItems;
    private static boolean pauseOnStart;
    /**
     * Days between autosaves. setAutosaveDays replaces any value above 10 with 0.
     */
    private static int autosaveDays = 0;
    private static int siegeCount;
    private static boolean siegePause;

    /**
     * Never returns normally: runMainLoop runs until the main menu finishes and then calls
     * exitGame, which ends the process.
     */
    public Game() {
        // A missing or empty USER_FOLDER setting makes the data folder fall back to the user's
        // home directory.
        String configuredFolder = Towns.getSetting("USER_FOLDER");
        Towns.cachedSettings = null;
        File folder;
        if (configuredFolder == null || configuredFolder.length() <= 0) {
            folder = Utils.ensureDataFolder(System.getProperty("user.home"));
        } else {
            folder = Utils.ensureDataFolder(configuredFolder);
        }
        // exitGame ends the process through System.exit, so a missing folder stops here before its
        // path is read.
        if (folder == null) {
            GameDataManager.log(2, Strings.get("Game.7"), this.getClass().toString());
            Game.exitGame();
        }
        userFolder = folder.getAbsolutePath();
        Game.musicEnabled = Boolean.parseBoolean(Towns.getSetting("MUSIC"));
        Game.fxEnabled = Boolean.parseBoolean(Towns.getSetting("FX"));
        Game.mouseScroll = Boolean.parseBoolean(Towns.getSetting("MOUSE_SCROLL"));
        Game.mouseScrollEars = Boolean.parseBoolean(Towns.getSetting("MOUSE_SCROLL_EARS"));
        Game.disabledItems = Boolean.parseBoolean(Towns.getSetting("DISABLED_ITEMS"));
        Game.pauseOnStart = Boolean.parseBoolean(Towns.getSetting("PAUSE_START"));
        // Goes through setAutosaveDays so that the same cap above 10 applies to the loaded value.
        Game.setAutosaveDays(Towns.getSetting("AUTOSAVE_DAYS", 0));
        // The siege count defaults to 2 when the SIEGES setting is absent.
        Game.siegeCount = Towns.getSetting("SIEGES", 2);
        Game.siegePause = Boolean.parseBoolean(Towns.getSetting("SIEGE_PAUSE"));
        // The current field values, 30 each unless already changed, serve as defaults, so a
        // missing setting keeps them.
        Game.mainMenuFps = Towns.getSetting("FPS_MAINMENU", mainMenuFps);
        Game.inGameFps = Towns.getSetting("FPS_INGAME", inGameFps);

        // Initialize main menu
        mainMenu = new MainMenu();
        // The menu background is loaded before the audio and graphics checks below.
        GlUtil.loadTexture(mainMenu.getBackgroundPath(), GL11.GL_MODULATE);

        // Audio system
        GameDataManager.initAudio();
        // Graphics system
        String glVersion = GL11.glGetString(GL11.GL_VERSION);
        // An empty or null version string is logged, and modernGl keeps its default of false.
        if (glVersion == null || glVersion.length() == 0) {
            GameDataManager.log(2, "OpenGL version not available", "Game");
        } else {
            // The version is split only on dots. For example, "2.1.0" gives 2 and 1, so major > 1
            // sets modernGl. "1.2" gives false and "1.5" gives true. Both parts must parse as
            // plain integers, or they stay -1.
            StringTokenizer tokenizer = new StringTokenizer(glVersion, ".");
            int major = -1;
            int minor = -1;
            if (tokenizer.hasMoreTokens()) {
                try {
                    major = Integer.parseInt(tokenizer.nextToken());
                    if (tokenizer.hasMoreTokens()) {
                        try {
                            minor = Integer.parseInt(tokenizer.nextToken());
                        }
                        catch (Exception ex) {}
                    }
                }
                catch (Exception ex2) {}
            }
            // modernGl is decided only when both parts parsed. A major of 0 or below leaves it
            // unchanged.
            if (major != -1 && minor != -1) {
                if (major > 1) {
                    modernGl = true;
                } else if (major == 1) {
                    modernGl = minor >= 3;
                }
            }
        }

        Tile.initSortKeys();

        viewController = new MapRenderer();
        toolbar = new Layout();
        // The side panel gets x = screen width − 200, 200, 200 and screen height − 200. On a
        // 1280×800 screen that is 1080, 200, 200, 600, a 200-pixel strip on the right below the
        // top 200 pixels.
        sidePanel = new SidePanel(GlUtil.getScreenWidth() - 200, 200, 200, GlUtil.getScreenHeight() - 200);
        // The instance is not kept. Everything later reaches the log through static MessageLog
        // methods.
        new MessageLog(Layout.logX, Layout.logY);

        // The full-screen view starts active. enterGame switches it off and dispose switches it
        // back on, and its isBusy result decides whether the loop drives the menu or the map.
        gameView = new GameView(0, 0, GlUtil.getScreenWidth(), GlUtil.getScreenHeight());
        gameView.setActive(true);

        loadTextureFiles();
        // Blocks for the rest of the program; see runMainLoop.
        runMainLoop();
    }

    /**
     * Collects the values of every settings key containing "TEXTURE_FILE", skipping repeats, and
     * loads each distinct file once. For example, two keys naming the same file produce one load.
     * It does nothing when Towns.settingsId is null.
     */
    private static void loadTextureFiles() {
        Properties props = Towns.settingsId;
        if (props == null) {
           return;
        }
        Enumeration names = props.propertyNames();
        ArrayList<String> loaded = new ArrayList<String>();
        while (names.hasMoreElements()) {
            String key = (String)names.nextElement();
            // indexOf matches the text anywhere in the key, not only as a prefix.
            if (key.indexOf("TEXTURE_FILE") == -1) continue;
            String value = props.getProperty(key);
            if (loaded.contains(value)) continue;
            loaded.add(value);
        }
        for (int i = 0; i < loaded.size(); ++i) {
            GlUtil.loadTexture(loaded.get(i), GL11.GL_MODULATE);
        }
    }

    public static String getUserFolder() {
        return userFolder;
    }

    /**
     * Caches the platform separator on first use and falls back to "/" when the property is
     * missing or blank. A cached value is never re-read unless it is blank.
     */
    public static String getFileSeparator() {
        if (fileSeparator == null || fileSeparator.trim().length() == 0) {
            fileSeparator = System.getProperty("file.separator");
            if (fileSeparator == null || fileSeparator.trim().length() == 0) {
                fileSeparator = "/";
            }
        }
        return fileSeparator;
    }
    /**
     * Uses a zip under userFolder/save/v8a/, named worldName followed by difficulty, such as
     * "north" and "hard" giving "northhard.zip", or "freemode.zip" when either is null. An
     * existing file is loaded and its world name and path restored; otherwise a new World is
     * generated. Either way enterGame runs, told whether the world is new.
     */
    public static void saveGame(String worldName, String difficulty) {
        File targetFile;
        if (worldName != null && difficulty != null) {
            targetFile = new File(String.valueOf(Game.userFolder) + Game.getFileSeparator() + "save" + Game.getFileSeparator() + "v8a" + Game.getFileSeparator() + worldName + difficulty + ".zip");
        } else {
            targetFile = new File(String.valueOf(Game.userFolder) + Game.getFileSeparator() + "save" + Game.getFileSeparator() + "v8a" + Game.getFileSeparator() + "freemode.zip");
        }
        // True only when no saved file exists. enterGame uses it to decide whether to dispose the
        // session and move the camera to a settlement.
        boolean createNew = !targetFile.exists();
        if (!createNew) {
            gameView.setLoadingText(Strings.get("Game.13"));
            // loadGame receives the folder, with its trailing separator, and the bare file name
            // separately.
            Utils.loadGame(String.valueOf(Game.userFolder) + Game.getFileSeparator() + "save" + Game.getFileSeparator() + "v8a" + Game.getFileSeparator(), targetFile.getName());
            // The difficulty argument is what setWorldPath stores. Later getWorldName and
            // getWorldPath together are the key passed to Lookup.find.
            World.setWorldName(worldName);
            World.setWorldPath(difficulty);
        } else {
            GameDataManager.log(2, Strings.get("Game.1"), "Game");
            session = new World(worldName, difficulty);
            session.generate();
        }
        Game.enterGame(createNew);
    }

    /**
     * Builds the same file path as saveGame but deletes any file already there, then always
     * generates a fresh World and enters it as new.
     */
    public static void newGame(String worldName, String difficulty) {
        File targetFile;
        if (worldName != null && difficulty != null) {
            targetFile = new File(String.valueOf(Game.userFolder) + Game.getFileSeparator() + "save" + Game.getFileSeparator() + "v8a" + Game.getFileSeparator() + worldName + difficulty + ".zip");
        } else {
            targetFile = new File(String.valueOf(Game.userFolder) + Game.getFileSeparator() + "save" + Game.getFileSeparator() + "v8a" + Game.getFileSeparator() + "freemode.zip");
        }
        if (targetFile.exists()) {
            // The result of delete is not checked; generation goes ahead either way.
            targetFile.delete();
        }
        session = new World(worldName, difficulty);
        session.generate();
        Game.enterGame(true);
    }

    /**
     * Prepares a loaded or generated world for play in a fixed order: tile shapes, texture reset,
     * interface reset, item and building data, living entities, group activation, and then
     * clustering and shading. gameView's loading text is updated between stages. When newGame is
     * true the session is disposed and the camera is placed on the first city or village.
     */
    private static void enterGame(boolean newGame) {
        xaos.map.terrain.Tile.updateAllShapes(World.getTiles());

        GlUtil.clearTextures();

        gameView.setLoadingText(Strings.get("Game.8"));
        toolbar.reset();
        SidePanel.reset();

        Stats.reset();
        ItemLibrary.load();
        gameView.setLoadingText(Strings.get("Game.9"));
        xaos.city.container.Building.resetCaches(); xaos.city.container.Building.refreshAll();

        Building.restoreBuildings();
        gameView.setLoadingText(Strings.get("Game.12"));
        LivingEntity.tickAllLiving();
        gameView.setLoadingText(Strings.get("Game.10"));
        // Groups are activated from the last index down to the first.
        for(int i = session.getGroups().size() - 1; i >= 0; i--) {
            ((Container)session.getGroups().get(i)).activate();
        }
        Tile.resetClusters();
        if(newGame) {
            gameView.setLoadingText(Strings.get("Game.11"));
            session.dispose();
        }
        // The entity ids are copied into an array first, so the loop does not walk the live key
        // set while scheduleRemoval is called on every id.
        Integer[] entityIds = (Integer[]) World.getEntities().keySet().toArray(new Integer[0]);

        for (int i = 0; i < entityIds.length; ++i) {
            World.scheduleRemoval(entityIds[i]);
        }

        Tile.markShadowed();

        // The SaveLock started here runs on its own thread; dispose later waits for
        // SaveLock.isDone before tearing down.
        new Thread(new SaveLock()).start();

        // Switches from the menu music clip to the in-game clip.
        GameDataManager.stopClip("musicMM");
        GameDataManager.playClip("musicIG");

        gameView.setActive( false);

        MissionPanel mission = null;
        // Short-circuiting builds the MissionPanel only when both world name and path are set. The
        // two messages appear only when the mission has a main objective and a non-empty
        // objectives list.
        if (World.getWorldName() != null && World.getWorldPath() != null && (mission = new MissionPanel()).getMission().getObjective() != null && mission.getMission().getObjectives() != null && mission.getMission().getObjectives().size() > 0) {
            MessageLog.addMessage(3, String.valueOf(Strings.get("Game.0")) + Lookup.find(World.getWorldName(), World.getWorldPath()).getName() + "]", Color2.INFO);
            MessageLog.addMessage(3, Strings.get("Game.5"), Color2.INFO);
        }
        // The camera goes to the first city, else the first village. If neither list has an entry,
        // or the listed id resolves to null, it goes to (100, 100, currentLevel − 1).
        if (newGame) {
            if (World.getCities().size() > 0) {
                LivingEntity targetCity = World.getObject((Integer)World.getCities().get(0));
                if (targetCity != null) {
                    session.moveCursor(new Position(targetCity.getPosition()));
                } else {
                    session.moveCursor(new Position(100, 100, World.currentLevel - 1));
                }
            } else if (World.getVillages().size() > 0) {
                LivingEntity targetVillage = World.getObject((Integer)World.getVillages().get(0));
                if (targetVillage != null) {
                    session.moveCursor(new Position(targetVillage.getPosition()));
                } else {
                    session.moveCursor(new Position(100, 100, World.currentLevel - 1));
                }
            } else {
                session.moveCursor(new Position(100, 100, World.currentLevel - 1));
            }
        }
        // Pauses with an announcement only if not already paused. pause itself does nothing while
        // the HUD is hidden.
        if (Game.pauseOnStart && !paused) {
            Game.pause(true);
        }
        GlUtil.refresh();
    }

    public static MainMenu getMainMenu() {
        return mainMenu;
    }

    public static GameView getGameView() {
        return gameView;
    }

    public static SidePanel getSidePanel() {
        return sidePanel;
    }

    public static Layout getToolbar() {
        return toolbar;
    }

    public static World getSession() {
        return session;
    }

    public static void setSession(World target) {
        session = target;
    }

    public static int getState() {
        return state;
    }

    public static Task getPendingAction() {
        return pendingAction;
    }

    /**
     * Any dialog already open is closed first, then the new one is stored. A non-null dialog sets
     * state 2 even if an action was pending, so with state 1 and a menu passed in, state becomes 2
     * and pendingAction stays set. A null argument leaves state at 0 after a close, or unchanged
     * otherwise.
     */
    public static void setActiveDialog(Tooltip nextDialog) {
        if (state == 2) {
            Game.clearDialog();
        }
        activeDialog = nextDialog;
        if (nextDialog != null) {
            state = 2;
        }
    }

    /**
     * Replaces any earlier pending action with a new Task of the given type and enters state 1.
     */
    public static void beginAction(int type) {
        state = 1;
        pendingAction = new Task(type);
    }

    public static void beginActionWithText(int type, String text) {
        Game.beginAction(type);
        pendingAction.setTargetName(text);
    }

    /**
     * A task of type 3 is turned into type 4 before it is queued. Afterwards state returns to 0
     * but pendingAction still refers to the queued task. session must be set.
     */
    public static void finishAction() {
        if (pendingAction != null && pendingAction.getTaskType() == 3) {
            pendingAction.setTaskType(4);
        }
        session.getTimeline().addTempTask(pendingAction);
        state = 0;
    }

    /**
     * Each clear method sets state to 0 whatever mode was active, and nulls only its own field.
     * For example, clearOverlay during state 1 leaves pendingAction set.
     */
    public static void clearAction() {
        state = 0;
        pendingAction = null;
    }

    public static void clearDialog() {
        state = 0;
        activeDialog = null;
    }

    public static void clearOverlay() {
        state = 0;
        activeOverlay = null;
    }

    /**
     * Ignored while the HUD is hidden; otherwise it flips the flag and always posts a message.
     */
    public static void togglePause(boolean fromKey) {
        if (Layout.isHudHidden()) {
            return;
        }
        paused = !paused;
        Game.showPauseMessage();
    }

    /**
     * Announces only when the flag actually changes, and does nothing while the HUD is hidden.
     */
    public static void pause(boolean announce) {
        if (Layout.isHudHidden()) {
            return;
        }
        if (!paused) {
            paused = true;
            if (announce) {
                Game.showPauseMessage();
            }
        }
    }

    /**
     * Mirror of pause: it changes and announces only when currently paused, and is blocked while
     * the HUD is hidden.
     */
    public static void unpause(boolean announce) {
        if (Layout.isHudHidden()) {
            return;
        }
        if (paused) {
            paused = false;
            if (announce) {
                Game.showPauseMessage();
            }
        }
    }

    public static boolean isPaused() {
        return paused;
    }

    /**
     * Sets the flag directly, with no message and no HUD check.
     */
    public static void setPaused(boolean target) {
        paused = target;
    }

    private static void showPauseMessage() {
        if (paused) {
            MessageLog.addMessage(3, Strings.get("Game.3"), Color2.MESSAGE);
        } else {
            MessageLog.addMessage(3, Strings.get("Game.4"), Color2.MESSAGE);
        }
    }

    /**
     * Each frame drains mouse events, applies edge scrolling, drains keys, ticks the world, draws,
     * presents, throttles and clears, then handles a pending menu restart. Once the menu is
     * finished, the loop exits the program.
     */
    private void runMainLoop() {
        GameDataManager.playClip("musicMM");
        int framesSinceCheck = 0;
        boolean objectivesMet = false;
        int halfMessageWidth = TextUtil.getTextWidth(Strings.get("Game.2")) / 2;
        while (!mainMenu.isFinished()) {
            // The position is read once per frame, before events are drained, with y flipped so 0
            // is the top row. With height 800, an event y of 0 gives 799. Every event and the edge
            // scroll in this frame use this position.
            int mx = Mouse.getEventX();
            int my = GlUtil.getScreenHeight() - Mouse.getEventY() - 1;
            while (Mouse.next()) {
                int button = Mouse.getEventButton();
                if (Mouse.getEventButtonState()) {
                    // While gameView is busy every press goes to it. The continue also skips the
                    // wheel checks for that event.
                    if (gameView.isBusy()) {
                        gameView.handleClick(mx, my, button);
                        continue;
                    }
                    // With an overlay open, a press inside it closes it and a press outside does
                    // nothing; either way the rest of the handling is skipped.
                    if (state == 3) {
                        // any click inside the overlay closes it
                        if (mx >= activeOverlay.getX() && mx < activeOverlay.getX() + activeOverlay.getWidth() && my >= activeOverlay.getY() && my < activeOverlay.getY() + activeOverlay.getHeight()) {
                            activeOverlay.getX();
                            activeOverlay.getY();
                            Game.clearOverlay();
                        }
                        continue;
                    }
                    // Left button: a dialog gets the press in dialog-relative coordinates if it is
                    // inside, and closes if it is outside. With no dialog, a non-zero toolbar hit
                    // test takes the press before the map does.
                    if (button == 0) {
                        if (state == 2) {
                            if (mx >= activeDialog.getX() && mx < activeDialog.getX() + activeDialog.getWidth() && my >= activeDialog.getY() && my < activeDialog.getY() + activeDialog.getHeight()) {
                                activeDialog.selectAt(mx - activeDialog.getX(), my - activeDialog.getY());
                            } else {
                                Game.clearDialog();
                            }
                        } else if (toolbar.hitTest(mx, my) != 0) {
                            toolbar.handleClick(mx, my, button);
                        } else {
                            MapRenderer.handleClick(mx, my);
                        }
                    } else if (button == 1 && Layout.rebindTarget == null) {
                        if (state == 1) {
                            Game.clearAction();
                        }
                        if (state == 2) {
                            Game.clearDialog();
                        }
                        if (mx >= 0 && mx < MapRenderer.viewWidth && my >= 0 && my < MapRenderer.viewHeight) {
                            if (toolbar.hitTest(mx, my) != 0) {
                                toolbar.handleClick(mx, my, button);
                            } else {
                                Game.setActiveDialog(MapRenderer.buildContextMenu(mx, my));
                            }
                        }
                    }
                }
                // Wheel up is forwarded as Q, wheel down as X. The continue stops one event from
                // producing both.
                if (Mouse.getEventDWheel() > 0) {
                    if (!gameView.isBusy()) {
                        session.handleKey(Keyboard.KEY_Q);
                    }
                    continue;
                }
                if (Mouse.getEventDWheel() < 0 && !gameView.isBusy()) {
                    session.handleKey(Keyboard.KEY_X);
                }
            }
            // Edge scrolling sends movement keys to the session once per frame while the pointer
            // stays in a margin of Layout.sideWidth pixels, so its speed follows the frame rate.
            // Horizontal and vertical edges are tested separately, so corners scroll diagonally.
            // With a dialog open, only a pointer outside the dialog scrolls.
            if (mouseScroll && Mouse.isInsideWindow() && !gameView.isBusy()) {
                int margin = Layout.sideWidth;
                if (mx < margin) {
                    if (mouseScrollEars || !Layout.inLeftZone(mx, my)) {
                        if (state == 2) {
                            if (mx < activeDialog.getX() || mx >= activeDialog.getX() + activeDialog.getWidth() || my < activeDialog.getY() || my >= activeDialog.getY() + activeDialog.getHeight()) {
                                session.handleKey(Keyboard.KEY_A);
                            }
                        } else {
                            session.handleKey(Keyboard.KEY_A);
                        }
                    }
                } else if (mx > GlUtil.getScreenWidth() - margin - 1 && (mouseScrollEars || !Layout.inRightZone(mx, my))) {
                    if (state == 2) {
                        if (mx < activeDialog.getX() || mx >= activeDialog.getX() + activeDialog.getWidth() || my < activeDialog.getY() || my >= activeDialog.getY() + activeDialog.getHeight()) {
                            session.handleKey(Keyboard.KEY_D);
                        }
                    } else {
                        session.handleKey(Keyboard.KEY_D);
                    }
                }
                // The top edge has no zone exclusion, unlike the other three edges.
                if (my < margin) {
                    if (state == 2) {
                        if (mx < activeDialog.getX() || mx >= activeDialog.getX() + activeDialog.getWidth() || my < activeDialog.getY() || my >= activeDialog.getY() + activeDialog.getHeight()) {
                            session.handleKey(Keyboard.KEY_W);
                        }
                    } else {
                        session.handleKey(Keyboard.KEY_W);
                    }
                } else if (my > GlUtil.getScreenHeight() - margin - 1 && (mouseScrollEars || !Layout.inBottomZone(mx, my))) {
                    if (state == 2) {
                        if (mx < activeDialog.getX() || mx >= activeDialog.getX() + activeDialog.getWidth() || my < activeDialog.getY() || my >= activeDialog.getY() + activeDialog.getHeight()) {
                            session.handleKey(Keyboard.KEY_S);
                        }
                    } else {
                        session.handleKey(Keyboard.KEY_S);
                    }
                }
            }
            // Only key presses are handled; releases fall through untouched.
            while (Keyboard.next()) {
                if (Keyboard.getEventKeyState()) {
                    // While the game view is busy, only F11 does anything.
                    if (gameView.isBusy()) {
                        if (Keyboard.getEventKey() == Keyboard.KEY_F11) {
                            GlUtil.toggleFullscreen();
                        }
                        continue;
                    }
                    int key = Keyboard.getEventKey();
                    // While a rebind is in progress, every key goes to KeyBindings.matches
                    // together with the shift state. The rebind finishes only on a match, and all
                    // keys are swallowed.
                    if (Layout.rebindTarget != null) {
                        if (KeyBindings.matches(key, Keyboard.isKeyDown(Keyboard.KEY_LSHIFT) || Keyboard.isKeyDown(Keyboard.KEY_RSHIFT))) {
                            Layout.finishRebind();
                        }
                        continue;
                    }
                    // Escape in a dialog steps back to the parent panel, and closes the dialog
                    // only from a panel that has no parent.
                    if (key == Keyboard.KEY_ESCAPE && state == 2) {
                        if (activeDialog.getPanel().getParent() == null) {
                            activeDialog = null;
                            state = 0;
                            continue;
                        }
                        activeDialog.setPanel(activeDialog.getPanel().getParent());
                        continue;
                    }
                    if (key == Keyboard.KEY_ESCAPE && state == 3) {
                        Game.clearOverlay();
                        continue;
                    }
                    // F1 toggles the mission overlay. It is ignored without a world name and path,
                    // closes an open overlay, and otherwise opens one only when the mission has
                    // objectives, after clearing any dialog or pending action.
                    if (key == Keyboard.KEY_F1) {
                        MissionPanel mission;
                        if (World.getWorldName() == null || World.getWorldPath() == null) continue;
                        if (state == 3) {
                            Game.clearOverlay();
                            continue;
                        }
                        if (!((mission = new MissionPanel()).getMission().getObjective() == null || mission.getMission().getObjectives() == null || mission.getMission().getObjectives().size() <= 0)) {
                            MissionPanel mp = mission;
                            if (state == 2) {
                                Game.clearDialog();
                            } else if (state == 1) {
                                Game.clearAction();
                            }
                            Game.clearOverlay();
                            Game.activeOverlay = mission = mp;
                            state = 3;
                            continue;
                        }
                        continue;
                    }
                    if (key == Keyboard.KEY_F2) {
                        Layout.setCompact(!Layout.isCompact());
                        continue;
                    }
                    if (key == Keyboard.KEY_F3) {
                        Layout.setSidebarShown(!Layout.isSidebarShown());
                        continue;
                    }
                    if (key == Keyboard.KEY_F4) {
                        Layout.setHudHidden(!Layout.isHudHidden());
                        continue;
                    }
                    if (key == Keyboard.KEY_F5) {
                        Layout.setLabelsShown(!Layout.isLabelsShown());
                        continue;
                    }
                    if (key == Keyboard.KEY_F6) {
                        Layout.setGridShown(!Layout.isGridShown());
                        continue;
                    }
                    if (key == Keyboard.KEY_F11) {
                        GlUtil.toggleFullscreen();
                        continue;
                    }
                    // Minus and keypad minus zoom out, equals and keypad plus zoom in. The message
                    // shows scale / 2 - 1, so a scale of 4 shows 1.
                    if (key != Keyboard.KEY_MINUS && key != Keyboard.KEY_SUBTRACT) {
                        if (key == Keyboard.KEY_ADD || key == Keyboard.KEY_EQUALS) {
                            World.zoomIn();
                            MessageLog.addMessage(3, String.valueOf(Strings.get("Game.6")) + (World.scale / 2 - 1), Color2.MESSAGE);
                            continue;
                        }
                        if (key == Keyboard.KEY_G) {
                            MapRenderer.toggleGrid();
                            continue;
                        }
                        if (key == Keyboard.KEY_T) {
                            MapRenderer.toggleHover();
                            continue;
                        }
                        // B and the movement keys are dropped here instead of being forwarded.
                        // Edge scrolling sends W, A, S and D to the session directly and so
                        // bypasses this filter.
                        if (key == Keyboard.KEY_B || key == Keyboard.KEY_W || key == Keyboard.KEY_S || key == Keyboard.KEY_A || key == Keyboard.KEY_D || key == Keyboard.KEY_UP || key == Keyboard.KEY_DOWN || key == Keyboard.KEY_LEFT || key == Keyboard.KEY_RIGHT) continue;
                        // Any other key goes to the session.
                        session.handleKey(key);
                        continue;
                    }
                    World.zoomOut();
                    MessageLog.addMessage(3, String.valueOf(Strings.get("Game.6")) + (World.scale / 2 - 1), Color2.MESSAGE);
                }
            }
            // The world ticks only while gameView is not busy. Objectives are checked every 4 ×
            // inGameFps frames, 120 at 30 fps, and only until they are met. The met flag is
            // cleared only when gameView becomes busy.
            if (!gameView.isBusy()) {
                session.tick();
                if (!objectivesMet && World.getWorldName() != null) {
                    if (++framesSinceCheck >= 4 * inGameFps) {
                        framesSinceCheck = 0;
                        if (Objective.check(Lookup.find(World.getWorldName(), World.getWorldPath()).getObjectives())) {
                            objectivesMet = true;
                        }
                    }
                }
            } else {
                objectivesMet = false;
            }
            Sys.getTimerResolution();
            Game.updateView();
            // The message is centred with the half width measured once before the loop, and is
            // drawn after the view so it sits on top.
            if (objectivesMet) {
                // centred message once the mission objectives are met
                GL11.glBindTexture(GL11.GL_TEXTURE_2D, backgroundTexture);
                GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);
                GlUtil.begin(GL11.GL_QUADS);
                GlUtil.drawText(Strings.get("Game.2"), MapRenderer.viewWidth / 2 - halfMessageWidth, MapRenderer.viewHeight / 2 - TextUtil.lineHeight / 2, Color2.HIGHLIGHT, Color2.SHADOW);
                GlUtil.end();
            }
            // Presents the frame, then throttles to the rate for the current mode. The clear comes
            // afterwards, so the next frame draws on empty buffers.
            Display.update();
            if (gameView.isBusy()) {
                Display.sync(mainMenuFps);
            } else {
                Display.sync(inGameFps);
            }
            GL11.glClear(GL11.GL_COLOR_BUFFER_BIT | GL11.GL_ACCUM_BUFFER_BIT | GL11.GL_STENCIL_BUFFER_BIT | GL11.GL_DEPTH_BUFFER_BIT);
            // The flag is reset before restarting so the restart runs only once, then any dialog
            // and overlay are closed.
            if (mainMenu.isRestartPending()) {
                mainMenu.setRestartPending(false);
                mainMenu.restart();
                Game.clearDialog();
                if (activeOverlay != null) {
                    Game.clearOverlay();
                }
            }
        }
        Game.exitGame();
    }

    /**
     * A busy gameView draws alone. Otherwise the map is drawn and then the dialog or overlay on
     * top of it, according to state. State 1 adds nothing here.
     */
    public static void updateView() {
        if (gameView.isBusy()) {
            gameView.render();
            return;
        }
        MapRenderer.render();
        if (state == 2) {
            activeDialog.draw();
        } else if (state == 3) {
            activeOverlay.draw();
        }
    }

    public static void setMusicEnabled(boolean value) {
        musicEnabled = value;
    }

    public static boolean isMusicEnabled() {
        return musicEnabled;
    }

    public static void setFxEnabled(boolean value) {
        fxEnabled = value;
    }

    public static boolean isFxEnabled() {
        return fxEnabled;
    }

    public static void setMouseScroll(boolean value) {
        mouseScroll = value;
    }

    public static boolean isMouseScroll() {
        return mouseScroll;
    }

    public static void setMouseScrollEars(boolean value) {
        mouseScrollEars = value;
    }

    public static boolean isMouseScrollEars() {
        return mouseScrollEars;
    }

    public static void setDisabledItems(boolean value) {
        disabledItems = value;
    }

    public static boolean isDisabledItems() {
        return disabledItems;
    }

    public static void setPauseOnStart(boolean value) {
        pauseOnStart = value;
    }

    public static boolean isPauseOnStart() {
        return pauseOnStart;
    }

    /**
     * Values above 10 become 0, so 15 gives 0 and 7 stays 7. Negative values are stored unchanged.
     */
    public static void setAutosaveDays(int days) {
        if (days > 10) {
            days = 0;
        }
        autosaveDays = days;
    }

    public static int getAutosaveDays() {
        return autosaveDays;
    }

    public static void setSiegeCount(int count) {
        siegeCount = count;
    }

    public static int getSiegeCount() {
        return siegeCount;
    }

    public static void setSiegePause(boolean pause) {
        siegePause = pause;
    }

    public static boolean isSiegePause() {
        return siegePause;
    }


    /**
     * Starts SaveLock and polls every 100 ms until it reports done, ignoring interrupts. Then it
     * clears the log, the interface, the session, the action and dialog state, the audio and the
     * data registries. Finally it resets gameView and makes it active again, so the loop returns
     * to the menu.
     */
    public static void dispose() {
        SaveLock.start();
        while (!SaveLock.isDone()) {
            try {
                Thread.sleep(100L);
            }
            catch (InterruptedException interruptedException) {}
        }
        MessageLog.resetLog();
        MiniMap.invalidate();
        SidePanel.clear();
        MapRenderer.dispose();
        Layout.dispose();
        if (session != null) {
            session.reset();
            session = null;
        }
        state = 0;
        pendingAction = null;
        activeDialog = null;
        GameDataManager.clearActions();
        AudioCleaner.release();
        ItemLibrary.clear();
        Stats.clear();
        Lookup.clear();
        DefinitionRegistry.clear();
        xaos.city.container.Building.resetCaches();
        Cleanup.run();
        SkillManager.reset();
        Store.reset();
        ResourceCleaner.release();
        Assets.unloadAll();
        Config.reset();
        xaos.city.container.Building.resetCaches();
        paused = false;
        gameView.reset();
        gameView.setActive(true);
    }

    /**
     * Releases OpenGL and OpenAL, then ends the process with status 0, so callers never get
     * control back.
     */
    public static void exitGame() {
        GlUtil.destroy();
        AL.destroy();
        System.exit(0);
    }
}
