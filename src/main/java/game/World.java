package game;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.GL11;

import xaos.caravan.CaravanManagerItem;
import xaos.caravan.Config;
import xaos.data.CaravanData;
import xaos.data.SiegeData;
import xaos.data.SoldierGroupData;
import xaos.data.SoldierGroupManager;
import xaos.data.Requirement;
import xaos.generator.MapGenerator;
import xaos.hud.Layout;
import xaos.hud.MapRenderer;
import xaos.hud.MessageLog;
import xaos.hud.MiniMap;
import xaos.hud.SidePanel;
import xaos.action.GameDataManager;
import xaos.map.Tile;
import xaos.map.Tile2;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.citizen.Citizen;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.map.entity.citizen.effect.Effect;
import xaos.game.hero.Hero;
import xaos.map.entity.citizen.monster.Monster;
import xaos.map.entity.citizen.soldier.Soldier;
import app.citizen.marker.EatingMarker;
import app.citizen.marker.ExclamationMarker;
import app.citizen.marker.RedCrossMarker;
import app.citizen.marker.SleepingMarker;
import xaos.map.terrain.store.TerrainStoreA;
import xaos.map.terrain.store.TerrainStoreB;
import xaos.map.terrain.store.TerrainStoreC;
import xaos.map.terrain.store.TerrainStoreD;
import xaos.map.terrain.store.TerrainStoreE;
import xaos.map.terrain.store.TerrainStoreF;
import xaos.route.Route;
import xaos.route.RouteType;
import xaos.route.SpecialRoute;
import xaos.route.CitizenRoute;
import xaos.route.Store;
import xaos.spawn.Sounds;
import xaos.data.ResourceEntry;
import xaos.spawn.SpawnGroup;
import xaos.stockpile.Stockpile;
import xaos.task.Task;
import xaos.task.TaskManager;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.GlUtil;
import xaos.utils.Position;
import xaos.utils.Pressure;
import xaos.utils.SaveCache;
import xaos.utils.SaveLock;
import xaos.utils.Strings;
import xaos.utils.TextUtil;
import xaos.utils.ItemTypeIds;
import xaos.utils.Utils;

/**
 * World class is responsible for game logic
 * It contains all lists for holding game objects and facade
 * for making changes to them.
 * 
 */
public final class World implements Serializable {
    /**
     * Zoom scale, clamped to 4..8 by setScale; Game.inGameFps is divided by it to give viewSize,
     * so changing it changes how many frames pass per game tick.
     */
    public static int      scale       = 8;

    /**
     * Frames tick() counts before a game tick, never below 1. For example, if inGameFps were 40,
     * scale 8 would give 5 frames per tick and scale 4 would give 10.
     */
    public static int      viewSize;

    /**
     * Number of map levels
     */
    public static short    levelCount;

    /**
     * Level the view is on; findCellOfType starts its border search at currentLevel - 1,
     * levelLimit starts at currentLevel + 1, and hero requirements compare route levels against
     * it.
     */
    public static short    currentLevel;

    public static short    minLevel;

    /**
     * Map cells indexed [x][y][z]; the loops here assume 200 by 200 cells on each of levelCount
     * levels, and getTile does no bounds check.
     */
    public static Tile[][][] tiles;

    /**
     * Citizen ids stored as Integer; each is resolved through getObject, which gives null once the
     * entity is gone, so the loops here skip null entries. cityIndex holds the focus position in
     * this list.
     */
    private static ArrayList cityIds   = new ArrayList();

    /**
     * Same layout as cityIds, for village citizens; markCityAt reads only this list.
     */
    private static ArrayList villageIds    = new ArrayList();

    /**
     * Soldier groups; markCityAt reads groups 0 to 7 from the session's copy.
     */
    private SoldierGroupManager events = new SoldierGroupManager();

    /**
     * Hero ids; focusMonster and pruneMonsters cast the resolved entity to Hero, and spawnMonster
     * caps the list's size.
     */
    private static ArrayList        monsterIds   = new ArrayList(2);

    /**
     * Positions handed out by findReachableCell, which drops entries that have no cluster or no
     * unmarked neighbour and clears their blocked flag.
     */
    private ArrayList      pending      = new ArrayList();

    /**
     * Base for a new hero's experience in placeObject, which takes a random 20 to 80 percent of
     * the session's value.
     */
    private int            counter      = 0;

    /**
     * LivingEntity objects; spawnMonster may take the type id of one of them, and their labels
     * block a labelled registry type from spawning again.
     */
    private ArrayList      ownedTypes  = new ArrayList(2);

    /**
     * Definition names that spawnMonster refuses when it draws from the registry.
     */
    private ArrayList      blockedTypes = new ArrayList(2);

    /**
     * Ongoing caravan
     */
    private CaravanData callback;

    /**
     * Named counters for increaseCount and getCount; created lazily by getCounters and dropped by
     * reset.
     */
    private HashMap strings;

    /**
     * Active effects; tick removes expired ones and refreshEffects builds per-cell counts from the
     * list.
     */
    private ArrayList      effects;

    /**
     * Objects cast to xaos.map.tiles.building.Building; tick calls queueNextTask on each and
     * refresh reoccupies their tiles. getActors creates the list lazily because reset sets it to
     * null.
     */
    private static ArrayList           actors;

    /**
     * Buildings keyed by Integer id; tick walks a snapshot of the keys, so an entry can be
     * unregistered during the walk.
     */
    private static HashMap             entities;

    /**
     * Building ids from scheduleRemoval, drained first in, first out near the end of each tick.
     */
    private static ArrayList           removeQueue  = new ArrayList();

    /**
     * Living entities by id; getObject tries this map before secondaryObjects, and tick checks
     * only this map for expired entities.
     */
    private static HashMap             primaryObjects = new HashMap();

    private static HashMap             secondaryObjects = new HashMap();

    /**
     * One Container per building id, maintained by addGroup and removeGroup.
     */
    private ArrayList      groups;

    /**
     * Stockpiles, returned by getStockpiles and filled by addStockpile.
     */
    private ArrayList      missions;

    /**
     * Routes; citizen and special routes whose owner id is -1 supply arrival targets for newcomers
     * and heroes.
     */
    private ArrayList      routes;

    /**
     * Set in generate from Utils.rollDice(MapGenerator.startCount, 10); changed afterwards only
     * through setGameSpeed.
     */
    private int            gameSpeed;

    /**
     * spawnWave adds the square root of its square root to the siege level; for example 16 adds 2.
     */
    private static int difficulty;

    /**
     * Task timeline; update(false) runs on every game tick and update(true) runs once per viewSize
     * frames when no tick is due.
     */
    private TaskManager timeline;

    /**
     * Counter for building and living entity ids
     */
    private static int idCounter;

    /**
     * Game ticks since the last wrap at 2880; the periodic work keys on multiples of 120, 240, 360
     * and 840 of this value.
     */
    private int           tickCounter;

    /**
     * Number of 2880-tick cycles since the last autosave.
     */
    private int           saveCounter;

    /**
     * Military, food and wealth values that gate hero, patrol and wave spawning; decay() runs once
     * per 2880 ticks.
     */
    private Pressure stats;

    /**
     * This store and the others up to foodStore are rebuilt by initBlocks in generate and refresh,
     * handed out by the static getters, and animated by resetStores.
     */
    private static TerrainStoreA blockFactoryA;

    private static TerrainStoreB blockFactoryB;

    private static Tile2 unknownBlock;

    private static Tile2 unknownBlockAlt;

    private static TerrainStoreC wallFactory;

    private static TerrainStoreD flagFactory;

    private static TerrainStoreE doorFactory;

    private static RedCrossMarker roadStore;

    private static TerrainStoreF trapStore;

    private static Tile2   patrolMark;

    private static EatingMarker stoneStore;

    private static SleepingMarker specialStore;

    private static ExclamationMarker foodStore;

    /**
     * Starts at (100, 100, 0), the middle of a 200 by 200 level; reset restores this.
     */
    private Arc            cursor       = new Arc(100, 100, 0);

    /**
     * While set, each tick counts turboTicks down and, once the countdown is spent, calls
     * Tile.resetClusters on every tick.
     */
    private static boolean turbo;

    /**
     * Countdown that setTurbo loads with 16 when turbo is switched on and the previous countdown
     * has run out.
     */
    private static int            turboTicks;

    /**
     * Positions in cityIds, villageIds and monsterIds used for focus cycling; being transient,
     * they start at 0 after deserialization.
     */
    private transient int         cityIndex;

    private transient int         villageIndex;

    private transient int         monsterIndex;

    /**
     * Upper level bound used by requirement kind 3, which needs levelLimit - currentLevel to be at
     * least its amount; starts at currentLevel + 1.
     */
    private int            levelLimit   = 1;

    /**
     * Set once per viewSize frames when the game is not paused; tick consumes it to run exactly
     * one game tick.
     */
    private boolean        tickReady    = false;

    /**
     * Frames since the last tick boundary.
     */
    private int            frameCounter = 0;

    /**
     * Marks a boundary that did not produce a game tick, so timeline.update(true) runs once for
     * it.
     */
    private boolean        idleFlag     = false;

    /**
     * Open cells whose contents may spread; generate seeds it with every open cell and spreadTiles
     * works it in batches of at most 48.
     */
    private ArrayList      spreadQueue;

    /**
     * Spreads since turbo was last switched on; reaching 128, or draining the queue after any
     * spread, turns turbo on.
     */
    private transient int         spreadCount;

    private static String worldName;

    private static String worldPath;

    /**
     * initBlocks sets it to 1 + 2 + 3 = 6 and then adds -1 through 5, which sum to 14, giving 20.
     */
    private static transient int hashSeed;

    /**
     * Names the world and builds the tile array through MapGenerator. worldName and worldPath are
     * static, so every instance shares them. Lists such as actors, routes and spreadQueue stay
     * unset until generate runs.
     */
    public World(String name, String path) {
        super();

        this.worldName = name;
        this.worldPath = path;
        
        Game.getGameView().setLoadingText( Strings.get("World.13") );
        tiles = MapGenerator.createTiles();
    }
    
    /**
     * Builds a new game on the tiles in a fixed order: dungeons and terrain flags, a start
     * position and the first citizens, the creatures of every spawn group, and only then empty
     * lists for effects, buildings, containers, stockpiles, routes and the timeline. The spread
     * queue, the block stores and viewSize are prepared last.
     */
    public final void generate() {
        
        Game.getGameView().setLoadingText( Strings.get("World.14") );
        GameDataManager.generateDungeons();

        Game.getGameView().setLoadingText( Strings.get("World.21") );
        Tile.updateTerrainFlags(tiles);

        Game.getGameView().setLoadingText( Strings.get("World.8") );
        
        // The id lists are static, so ids left from an earlier game are cleared here.
        cityIds.clear();
        villageIds.clear();
        events.reset();

        // Find random start position for the first citizens
        Position startPos = new Position((short) Utils.randomInRange(0, 200),
                                         (short) Utils.randomInRange(0, 199), MapGenerator.surfaceLevel);

        // Allows up to 10000 redraws of the start position.
        int counter = 10000;
        boolean success = false;

        while (true) {
            // A start must lie at least 8 cells inside every edge so that the 17 by 17 square
            // checked next stays on the map; for example x = 5 or x = 195 is rejected at once.
            if (startPos.x < 8 || startPos.y < 8 || startPos.x > 191 || startPos.y > 191)
                success = false;
            else {
                success = true;

                // Any open terrain inside the square rejects the start; a square with none must
                // still pass LivingEntity.isPassable.
                for (int x = startPos.x - 8; x <= startPos.x + 8; x++) {
                    for (int y = startPos.y - 8; y <= startPos.y + 8; y++) {
                        if (tiles[x][y][startPos.z].getTerrain().isOpen()) {
                            success = false;
                            break;
                        }
                    }

                    if (!success)
                        break;
                }

                if (success)
                    success = LivingEntity.isPassable(startPos);
            }

            // Each failed draw costs one from counter; a success, or counter reaching 0, ends the
            // loop.
            if (!success && counter > 0) {
                startPos = new Position((short) Utils.randomInRange(0, 200),
                                        (short) Utils.randomInRange(0, 199), MapGenerator.surfaceLevel);

                counter--;
            } else {
                break;
            }
        }

        // A counter of 0 is treated as a failed search: it is logged and no citizen is placed.
        // Otherwise all startCount citizens go onto the same cell.
        if (counter == 0) {
            GameDataManager.log(2, Strings.get("World.4"), getClass().toString());
        } else {
            for (int i = 0; i < MapGenerator.startCount; i++)
                World.placeObject(null, 1, true, startPos.x, startPos.y, startPos.z);
        }

        gameSpeed = Utils.rollDice(MapGenerator.startCount, 10);
        difficulty = 0;

        Game.getGameView().setLoadingText( Strings.get("World.9") );
        
        monsterIds.clear();
        ownedTypes.clear();
        blockedTypes.clear();

        this.counter = 0;

        Game.getGameView().setLoadingText( Strings.get("World.10") );
        
        // Initiate spawn groups
        ArrayList groups = Sounds.getSpawnGroups();

        for (int i = 0; i < groups.size(); i++) {
            SpawnGroup spawnGroup = (SpawnGroup) groups.get(i);

            // Groups for levels the map does not have are skipped.
            if (spawnGroup.getLevel() < levelCount) {
                short level = spawnGroup.getLevel();

                // A group entry may produce more than one creature.
                ArrayList entries = spawnGroup.getEntries();

                for (int j = 0; j < entries.size(); j++) {
                    ResourceEntry entry = (ResourceEntry) entries.get(j);
                    // Each ResourceEntry yields getCount creatures of a single definition.
                    int amount = entry.getCount();

                    for (int k = 0; k < amount; k++) {
                    	LivingEntityManagerItem definition;
                        // A missing definition is logged and ends the game.
                        if ((definition = DefinitionRegistry.findDefinition(entry, 2)) == null) {
                            GameDataManager.log(2,
                                Strings.get("World.5")+entry.getName()+"]",
                                getClass().toString());
                            
                            Game.exitGame();
                        }

                        // Try to place a creature at a random location in at most 100 attempts
                        boolean spawned = false;

                        // Up to 100 random cells are tried; a cell qualifies when it is reserved,
                        // its terrain is not open, and placeObject returns an entity. Placement
                        // uses allegiance 2 with register false.
                        for (int attemptsLeft = 100; !spawned && attemptsLeft > 0; attemptsLeft--) {
                            short x = (short) Utils.randomInRange(0, 199);
                            short y = (short) Utils.randomInRange(0, 199);

                            if (tiles[x][y][level].isReserved()
                                && !tiles[x][y][level].getTerrain().isOpen()
                                && World.placeObject(definition.getName(), 2, false, x, y, level) != null) {
                                spawned = true;
                                break;
                            }
                        }

                        // If we failed then we try the first suitable location on the level
                        if (!spawned) {
                            // Fallback scan in x then y order; the labelled break leaves both
                            // loops at the first success. If the level has no suitable cell, this
                            // creature is not placed at all.
                            breakx: for (short x = 0; x < 200; x++) {
                                for (short y = 0; y < 200; y++) {
                                    if (tiles[x][y][level].isReserved()
                                        && !tiles[x][y][level].getTerrain().isOpen()) {
                                        if (World.placeObject(definition.getName(),
                                                         2, false, x, y,
                                                         level) != null)
                                            break breakx;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        Game.getGameView().setLoadingText( Strings.get("World.11") );
        
        Tile.refreshShading(tiles);
        // Effects start empty, so refreshEffects sets every per-cell count to zero.
        effects = new ArrayList();
        refreshEffects();

        // Building and actor registries start empty; removeQueue is static and is cleared in
        // place.
        actors = new ArrayList();
        entities = new HashMap();
        removeQueue.clear();

        this.groups = new ArrayList();
        missions = new ArrayList();
        routes = new ArrayList();

        levelLimit = currentLevel + 1;
        stats = new Pressure();

        // Every open cell is queued for spreading.
        spreadQueue = findEmptyCells();
        spreadCount = 0;

        timeline = new TaskManager();
        initBlocks();

        pending = new ArrayList();

        this.counter = 0;

        MessageLog.resetLog();

        // Recomputes viewSize for the current scale.
        setScale(scale);
    }

    /**
     * Clamps the scale to 4..8 and derives viewSize. For example, zoomIn from 8 tries 10 and stays
     * at 8, zoomOut from 6 gives 4, and zoomOut from 4 tries 2 and stays at 4.
     */
    private static void setScale(int newScale) {
        if (newScale > 8)
            newScale = 8;
        else if (newScale < 4)
            newScale = 4;

        scale = newScale;

        viewSize = Game.inGameFps / scale;

        if (viewSize <= 0)
            viewSize = 1;
    }

    public static void zoomIn() {
        setScale(scale + 2);
    }

    public static void zoomOut() {
        setScale(scale - 2);
    }

    /**
     * Runs the pending spread queue until it is worked off.
     */
    public final void dispose() {
        spreadCount = 0;
        int count = spreadQueue.size();

        while (count > 0 && spreadQueue.size() > 0) {
            count -= 48;
            spreadTiles(true);
        }

        Tile.resetClusters();
    }

    /**
     * Rebuilds derived state from the kept data: each tile is placed at its coordinates again,
     * effects reload and are recounted, stores are recreated, actors reoccupy their tiles, and the
     * stockpile, route and task id counters are updated. The ongoing caravan gets dispose() and
     * viewSize is recomputed.
     */
    public final void refresh() {
        for (short z = 0; z < levelCount; z++) {
            for (short x = 0; x < 200; x++) {
                for (short y = 0; y < 200; y++)
                    tiles[x][y][z].place(x, y, z);
            }
        }

        for (int j = 0; j < effects.size(); j++)
            ((Effect) effects.get(j)).reload();

        refreshEffects();
        initBlocks();

        for (int i = 0; i < getActors().size(); i++)
            ((xaos.map.tiles.building.Building) getActors().get(i)).occupyTiles();

        Stockpile.updateNextId();
        Route.refreshAll();
        timeline.updateNextId();

        if (callback != null)
            callback.dispose();

        setScale(scale);
    }

    /**
     * Collects open cells in z, then x, then y order as new Position objects.
     */
    private static ArrayList findEmptyCells() {
        ArrayList result = new ArrayList();

        for (short z = 0; z < levelCount; z++) {
            for (short x = 0; x < 200; x++) {
                for (short y = 0; y < 200; y++) {
                    if (tiles[x][y][z].getTerrain().isOpen())
                        result.add(new Position(x, y, z));
                }
            }
        }

        return result;
    }

    public static Tile[][][] getTiles() {
        return tiles;
    }

    public static Tile getTile(Position position) {
        return getTile(position.x, position.y, position.z);
    }

    public static Tile getTile(Arc cursor) {
        return getTile(cursor.x, cursor.y, cursor.z);
    }

    /**
     * No bounds check is done; callers pass coordinates already on the map, and anything else
     * throws an index exception.
     */
    public static Tile getTile(int x, int y, int z) {
        return tiles[x][y][z];
    }

    public static int getIdCounter() {
        return idCounter;
    }

    public static void setIdCounter(int newCounter) {
        idCounter = newCounter;
    }

    public static int nextId() {
        // Pre-increment: the first id handed out is idCounter + 1, and setIdCounter moves where
        // the sequence continues.
        return ++idCounter;
    }

    public final Arc getCursor() {
        return cursor;
    }

    public final void moveCursor(Position position) {
        setCursorPosition(position.x, position.y, position.z);
    }

    public final void moveCursorTo(int x, int y) {
        setCursorPosition(x, y, cursor.z);
    }

    public final void setCursorPosition(int x, int y, int z) {
        // Changing level while state 1 has its pending action in phase 2 drops the action's start
        // position and returns it to phase 1 before the cursor moves.
        if (z != cursor.z && Game.getState() == 1 && Game.getPendingAction().getPhase() == 2) {
            Game.getPendingAction().setStartPos((Arc) null);
            Game.getPendingAction().setPhase(1);
        }

        cursor.set(x, y, z);
    }

    public static void setTurbo(boolean state) {
        // Turning turbo on reloads the 16-tick countdown only when it has run out; turning it off
        // leaves the countdown as it is.
        turbo = state;

        if (state && turboTicks <= 0)
            turboTicks = 16;
    }

    public static boolean isTurbo() {
        return turbo;
    }

    public final boolean previousCity() {
        // Steps back, wrapping from index 0 to the last id; the index moves only if that id still
        // resolves, otherwise it stays and false is returned. An empty list yields -1 and false.
        // The next and the village and hero variants follow the same pattern.
        int i = cityIndex - 1;

        if (i < 0)
            i = cityIds.size() - 1;

        if (i >= 0 && i < cityIds.size() && getObject( (Integer) cityIds.get(i) ) != null) {
            cityIndex = i;
            return true;
        }

        return false;
    }

    public final boolean nextCity() {
        // Wraps from the last index to 0; for example, with 3 ids and index 2 the candidate is 0.
        int i = cityIndex + 1;

        if (i >= cityIds.size())
            i = 0;

        if (i < cityIds.size() && getObject( (Integer) cityIds.get(i) ) != null) {
            cityIndex = i;
            return true;
        }

        return false;
    }

    public final boolean previousVillage() {
        int i = villageIndex - 1;

        if (i < 0)
            i = villageIds.size() - 1;

        if (i >= 0 && i < villageIds.size() && getObject( (Integer) villageIds.get(i) ) != null) {
            villageIndex = i;
            return true;
        }

        return false;
    }

    public final boolean nextVillage() {
        int i = villageIndex + 1;

        if (i >= villageIds.size())
            i = 0;

        if (i < villageIds.size() && getObject( (Integer) villageIds.get(i) ) != null) {
            villageIndex = i;
            return true;
        }

        return false;
    }

    public final boolean previousMonster() {
        int i = monsterIndex - 1;

        if (i < 0)
            i = monsterIds.size() - 1;

        if (i >= 0 && i < monsterIds.size() && getObject( (Integer) monsterIds.get(i) ) != null) {
            monsterIndex = i;
            return true;
        }

        return false;
    }

    public final boolean nextMonster() {
        int i = monsterIndex + 1;

        if (i >= monsterIds.size())
            i = 0;

        if (i < monsterIds.size() && getObject( (Integer) monsterIds.get(i) ) != null) {
            monsterIndex = i;
            return true;
        }

        return false;
    }

    public final void focusCity() {
        // An index outside the list leaves the cursor where it is.
        if (cityIndex >= 0 && cityIndex < cityIds.size()) {
            Citizen citizen = (Citizen) getObject(
                (Integer) cityIds.get(cityIndex) );

            moveCursor(citizen.getPosition());
        }
    }

    public final void focusVillage() {
        if (villageIndex >= 0 && villageIndex < villageIds.size()) {
            Citizen citizen = (Citizen) getObject(
                (Integer) villageIds.get(villageIndex) );

            moveCursor(citizen.getPosition());
        }
    }

    public final void focusMonster() {
        if (monsterIndex >= 0 && monsterIndex < monsterIds.size()) {
            Hero hero = (Hero) getObject(
                (Integer) monsterIds.get(monsterIndex) );

            moveCursor(hero.getPosition());
        }
    }

    /**
     * Returns the live static list; reset replaces it with a new list, so a reference kept across
     * reset no longer tracks the world.
     */
    public static ArrayList getCities() {
        return cityIds;
    }

    public static ArrayList getVillages() {
        return villageIds;
    }

    public final SoldierGroupManager getEvents() {
        return events;
    }

    public static ArrayList getMonsters() {
        return monsterIds;
    }

    public final ArrayList getOwnedTypes() {
        return ownedTypes;
    }


    public final ArrayList getBlockedTypes() {
        return blockedTypes;
    }

    public final CaravanData getSelectedCaravan() {
        return callback;
    }

    public final void setSelectedCaravan(CaravanData caravan) {
        callback = caravan;
    }

    public static int cityCount() {
        return cityIds.size();
    }

    public static int villageCount() {
        return villageIds.size();
    }

    public static int monsterCount() {
        return monsterIds.size();
    }

    public final ArrayList getEffects() {
        return effects;
    }

    public static ArrayList getActors() {
        if (actors == null)
            actors = new ArrayList();

        return actors;
    }

    /**
     * Contains building objects indexed by id
     * 
     * @return
     */
    public static HashMap getEntities() {
        if (entities == null)
            entities = new HashMap();

        return entities;
    }

    public static HashMap getObjectMap(boolean primary) {
        return primary ? primaryObjects : secondaryObjects;
    }

    /**
     * The primary map is consulted first; an id found in neither map gives null.
     */
    public static LivingEntity getObject(int id) {
        LivingEntity entity = (LivingEntity) primaryObjects.get(id);

        if (entity == null)
            entity = (LivingEntity) secondaryObjects.get(id);

        return entity;
    }

    /**
     * Looks only in primaryObjects, whatever the flag.
     */
    public static LivingEntity getPrimaryObject(int id, boolean primary) {
        return (LivingEntity) primaryObjects.get(id);
    }

    /**
     * Linear search over the containers; null when none has the building id.
     */
    public final Container getContainer(int buildingId) {
        for (int i = 0; i < groups.size(); i++) {
            if (((Container) groups.get(i)).getBuildingId() == buildingId)
                return (Container) groups.get(i);
        }

        return null;
    }

    public final ArrayList getGroups() {
        return groups;
    }

    public final ArrayList getStockpiles() {
        return missions;
    }

    public final ArrayList getRoutes() {
        return routes;
    }

    public final void setGameSpeed(int rate) {
        gameSpeed = rate;
    }

    public final int getGameSpeed() {
        return gameSpeed;
    }

    public static void setDifficulty(int newDifficulty) {
        difficulty = newDifficulty;
    }

    public static int getDifficulty() {
        return difficulty;
    }

    /**
     * Adds a new stockpile and marks its tiles
     * 
     * @param stockpile
     *            Stockpile instance
     */
    public final void addStockpile(Stockpile stockpile) {
        // Each position in the stockpile's getItems gets the stockpile id written into its tile.
        missions.add(stockpile);

        ArrayList positions = stockpile.getItems();

        for (int i = 0; i < positions.size(); i++) {
            Position position = (Position) positions.get(i);
            tiles[position.x][position.y][position.z].setStockpileId(stockpile.getId());
        }
    }

    /**
     * Adds new container group for a building, or relinks the existing one
     * 
     * @param buildingId
     *            Building id
     */
    public final void addGroup(int buildingId) {
        // An existing container for the building is never duplicated. If the building is
        // registered, each member's order position is set to the building's position; either way
        // the call returns. Only when no container matches is a new one appended.
        for (int i = 0; i < groups.size(); i++) {
            Container group = (Container) groups.get(i);

            if (group.getBuildingId() == buildingId) {
                Building building = (Building) getEntities()
                    .get(buildingId);

                // Link all existing
                if (building != null) {
                    for (int j = 0; j < group.getItems().size(); j++)
                        ((Building) group.getItems().get(j)).setOrderPos(building
                            .getPosition());
                }

                return;
            }
        }

        groups.add(new Container(buildingId));
    }

    /**
     * Removes group from Container
     * 
     * @param groupId
     *            Id of the group
     */
    public final void removeGroup(int groupId) {
        // Only the first matching container is removed, and it leaves the list before its members
        // are unregistered.
        for (int i = 0; i < groups.size(); i++) {
            Container group = (Container) groups.get(i);

            if (group.getBuildingId() == groupId) {
                groups.remove(i);
                for (int j = 0; j < group.getItems().size(); j++)
                    ((Building) group.getItems().get(j)).unregister();

                break;
            }
        }
    }

    /**
     * @param route
     * @param importing
     *            true if the route is already in the route list
     */
    public final void addRoute(Route route, boolean importing) {
        // importing true skips the add for a route already in the list but still stamps its tiles.
        // Each route tile gets the route id as zone id, and Stockpile.removeItem is called for
        // tiles that carry a stockpile.
        if (!importing)
            routes.add(route);

        ArrayList positions = route.getPositions();

        for (int i = 0; i < positions.size(); i++) {
            Position position = (Position) positions.get(i);
            tiles[position.x][position.y][position.z].setZoneId(route.getId());

            if (tiles[position.x][position.y][position.z].hasStockpile())
                Stockpile.removeItem(position);
        }
    }

    public final TaskManager getTimeline() {
        return timeline;
    }

    public final int getLevelLimit() {
        return levelLimit;
    }

    public final void setLevelLimit(int maxLevel) {
        levelLimit = maxLevel;
    }

    private void refreshEffects() {
        // One counter per cell, so two effects on the same cell count 2; Effect.rebuildCounts
        // receives the finished array.
        int counts[][][] = new int[200][200][levelCount];

        for (int i = 0; i < effects.size(); i++) {
            Effect effect = (Effect) effects.get(i);
            counts[effect.getX()][effect.getY()][effect.getZ()]++;
        }

        Effect.rebuildCounts(counts);
    }

    /**
     * Recreates every store and marker; unknownBlockAlt is loaded from "unknown_block" while
     * unknownBlock keeps its default look.
     */
    private static void initBlocks() {
        blockFactoryA = new TerrainStoreA();
        blockFactoryB = new TerrainStoreB();

        unknownBlock = new Tile2("unknown");
        unknownBlockAlt = new Tile2("unknown");
        unknownBlockAlt.load("unknown_block");

        wallFactory = new TerrainStoreC();

        hashSeed = 0;
        for (int i = 1; i < 4; i++)
            hashSeed += i;

        flagFactory = new TerrainStoreD();

        doorFactory = new TerrainStoreE();

        roadStore = new RedCrossMarker();

        trapStore = new TerrainStoreF();

        patrolMark = new Tile2("patrolmark");

        for (int i = -1; i < 6; i++)
            hashSeed += i;

        stoneStore = new EatingMarker();

        specialStore = new SleepingMarker();

        foodStore = new ExclamationMarker();
    }

    public final void tick() {
        // Held movement keys are polled only while no layout is open and a main menu exists. Up
        // wins over down and left wins over right, but one vertical and one horizontal key can
        // both act in the same frame, once per frame while held.
        if (Layout.current == null && Game.getMainMenu() != null) {
            if (Keyboard.isKeyDown(Keyboard.KEY_W)
                || Keyboard.isKeyDown(Keyboard.KEY_UP)) {
                handleKey(Keyboard.KEY_W);
            } else if (Keyboard.isKeyDown(Keyboard.KEY_S)
                           || Keyboard.isKeyDown(Keyboard.KEY_DOWN)) {
                handleKey(Keyboard.KEY_S);
            }

            if (Keyboard.isKeyDown(Keyboard.KEY_A)
                || Keyboard.isKeyDown(Keyboard.KEY_LEFT)) {
                handleKey(Keyboard.KEY_A);
            } else if (Keyboard.isKeyDown(Keyboard.KEY_D)
                           || Keyboard.isKeyDown(Keyboard.KEY_RIGHT)) {
                handleKey(Keyboard.KEY_D);
            }
        }

        // Every viewSize frames a boundary is reached; it arms a game tick unless the game is
        // paused, and it always sets idleFlag.
        frameCounter++;

        if (frameCounter >= viewSize) {
            frameCounter = 0;

            if (!Game.isPaused())
                this.tickReady = true;

            idleFlag = true;
        }

        // Between ticks, or while paused, the timeline receives update(true) once per boundary and
        // tick returns early.
        if (!this.tickReady) {
            if (idleFlag) {
                timeline.update(true);
                idleFlag = false;
            }

            return;
        }

        tickReady = false;
        idleFlag = false;
        tickCounter++;

        // Once per 2880 ticks, stats decay and, when autosave is on, saveCounter decides; for
        // example, with autosaveDays 3 a save starts on every third cycle.
        if (tickCounter >= 2880) {
            tickCounter = 0;
            stats.decay();
            int autosaveDays = Game.getAutosaveDays();

            // Autosave
            if (autosaveDays > 0) {
                saveCounter++;

                if (saveCounter % autosaveDays == 0) {
                    String message = Strings.get("World.18");

                    MessageLog.addMessage(3, message, Color2.TEXT);
                    Game.updateView();

                    // The notice is drawn straight onto the frame, and Display.update shows it, so
                    // the text is already on screen when SidePanel.show handles "SAVE".
                    GL11.glBindTexture(GL11.GL_TEXTURE_2D,
                        Game.backgroundTexture);
                    GL11.glTexEnvf(GL11.GL_TEXTURE_ENV, GL11.GL_TEXTURE_ENV_MODE, GL11.GL_MODULATE);

                    GlUtil.begin(GL11.GL_QUADS);
                    GlUtil.drawText(message,
                        MapRenderer.viewWidth / 2
                            - TextUtil.getTextWidth(message) / 2,
                        MapRenderer.viewHeight / 2
                            - TextUtil.lineHeight / 2, Color2.TEXT,
                        Color2.SHADOW);
                    GlUtil.end();

                    Display.update();
                    Display.sync(Game.mainMenuFps);

                    SidePanel.show("SAVE", null, null, null, null, 0);
                    saveCounter = 0;
                }
            }
            
        }

        // Every 120 ticks, including tick 0 right after the wrap at 2880, each resolvable city and
        // village citizen gets addNearbyBonus.
        if (tickCounter % 120 == 0) {

            for (int i = 0; i < cityIds.size(); i++) {
                Citizen citizen = (Citizen) getObject((Integer) cityIds.get(i));

                if (citizen != null)
                    addNearbyBonus(citizen);
            }

            for (int i = 0; i < villageIds.size(); i++) {
                Citizen citizen = (Citizen) getObject((Integer) villageIds.get(i));

                if (citizen != null)
                    addNearbyBonus(citizen);
            }

            // Every 360 ticks newcomers may arrive, but only while someone already lives here.
            if (tickCounter % 360 == 0) {

                // New citizens arrive at free routes when the average value is above the threshold
                if (cityIds.size() > 0 || villageIds.size() > 0) {
                    int averageHappiness = 0;

                    for (int i = 0; i < cityIds.size(); i++) {
                        Citizen citizen = (Citizen) getObject((Integer) cityIds.get(i));

                        if (citizen != null)
                            averageHappiness += citizen.getCitizenData().getHappiness();
                    }

                    for (int i = 0; i < villageIds.size(); i++) {
                        Citizen citizen = (Citizen) getObject((Integer) villageIds.get(i));

                        if (citizen != null)
                            averageHappiness += citizen.getCitizenData().getHappiness();
                    }

                    // Divides by the listed population, unresolved ids included. For example,
                    // three cities at 30 happiness and no villages average 30; the threshold 6 is
                    // raised to 20, so newcomers come.
                    averageHappiness /= cityIds.size() + villageIds.size();

                    // Threshold is twice the population, kept between 20 and 80
                    int threshold = (cityIds.size() + villageIds.size()) << 1;

                    if (threshold < 20)
                        threshold = 20;
                    else if (threshold > 80)
                        threshold = 80;

                    if (averageHappiness > threshold) {
                        // Number of free citizen routes to take, from Utils.rollDice(1, 3, 1).
                        int routesLeft = Utils.rollDice(1, 3, 1);
                        ArrayList clusterIds = new ArrayList();
                        ArrayList routeIds = new ArrayList();
                        ArrayList targets = new ArrayList();

                        for (int i = 0; i < routes.size(); i++) {
                            if (Store.find(((Route) routes.get(i)).getName()).getKind() == RouteType.CITIZEN) {
                                CitizenRoute citizenRoute = (CitizenRoute) routes.get(i);

                                // Only pickup routes with no worker (-1) are used, each giving one
                                // position: its first tile that has a cluster. routesLeft caps how
                                // many routes are taken.
                                if (citizenRoute.getOwnerId() == -1) {
                                    int clusterId = 0;
                                    CitizenRoute freeRoute = (CitizenRoute) routes.get(i);

                                    for (int j = 0; j < freeRoute.getPositions().size(); j++) {
                                        clusterId = getTile((Position) ((Route)routes
                                                        .get(i)).getPositions().get(j))
                                            .findClusterId();

                                        if (clusterId == -1)
                                            continue;

                                        clusterIds.add(new Integer(clusterId));
                                        routeIds.add(freeRoute.getId());
                                        targets.add(new Position((Position) ((Route) routes
                                                        .get(i)).getPositions().get(j)));
                                        routesLeft--;
                                        break;
                                    }

                                    if (routesLeft == 0)
                                        break;
                                }
                            }
                        }

                        // If we have positions to begin with
                        if (clusterIds.size() > 0) {
                            // A border cell found by findCellOfType is reused for the next route
                            // while it still lies in that route's cluster; with turbo on, clusters
                            // are reset first.
                            Position position = null;
                            int successCount = 0;
                            int failCount = 0;

                            if (turbo)
                                Tile.resetClusters();

                            for (int i = 0; i < clusterIds.size(); i++) {
                                if (position == null) {
                                    position = findCellOfType((Integer) clusterIds.get(i));
                                } else if (getTile(position).findClusterId() != (Integer) clusterIds.get(i)) {
                                    position = findCellOfType((Integer) clusterIds.get(i));
                                }

                                if (position != null) {
                                    // Each newcomer is registered and merged, bound to its route,
                                    // and walks to the route tile. Every arrival scales all listed
                                    // citizens' happiness to 80 percent, so two arrivals leave 64
                                    // percent; for example 50 becomes 40 after one.
                                    Citizen newcomer = (Citizen) placeObject(null, 1, true, position.x, position.y, position.z, true);

                                    if (newcomer != null) {
                                        successCount++;
                                        CitizenRoute.assign(newcomer, (Integer) routeIds.get(i));
                                        decayStats(80);
                                        newcomer.moveTo((Position) targets.get(i));
                                    } else
                                        failCount++;
                                } else
                                    failCount++;
                            }

                            // Notify player about success and failures
                            if (successCount > 0)
                                MessageLog.addMessage(0,
                                	Strings.get("World.1")+" (" + successCount + ")",
                                    Color2.GOOD);

                            if (failCount > 0)
                                MessageLog.addMessage(0,
                                	Strings.get("World.2")+" (" + failCount + ")",
                                    Color2.BAD);
                        }
                    }
                }
            }

            // Heroes come only when some stat exceeds 1; every 240 ticks leaving heroes are
            // handled first, then one may spawn. Patrols need military above 7, or food or wealth
            // above 1, and are tried at ticks 0, 840, 1680 and 2520 of each cycle, so the gap
            // across the wrap is 360 ticks.
            if (stats.getMilitary() > 1 || stats.getFood() > 1
                || stats.getWealth() > 1) {
                if (tickCounter % 240 == 0) {
                    pruneMonsters();
                    spawnMonster();
                }

                if (stats.getMilitary() > 7 || stats.getFood() > 1
                    || stats.getWealth() > 1) {
                    if (tickCounter % 840 == 0)
                        spawnPatrol();
                }
            }

            // spawnWave runs every 120 ticks and performs its own checks.
            spawnWave();
        }

        // Tick all entities
        Integer[] keys = (Integer[]) entities.keySet().toArray(new Integer[0]);

        for (int i = keys.length - 1; i >= 0; i--) {
            Building building = (Building) getEntities().get(keys[i]);

            if (building != null) {
                if (building.advanceTimers())
                    building.unregister();
            }
        }

        // Walked from the end, so an actor removing itself during queueNextTask does not cause
        // another to be skipped.
        for (int i = getActors().size() - 1; i >= 0; i--)
            ((xaos.map.tiles.building.Building) getActors().get(i)).queueNextTask();

        // Only primary objects are checked for expiry; expired ones unregister.
        keys = (Integer[]) primaryObjects.keySet().toArray(new Integer[0]);

        for (int i = keys.length - 1; i >= 0; i--) {
            LivingEntity entity = (LivingEntity) primaryObjects.get(keys[i]);

            if (entity != null && entity.isExpired())
                entity.unregister();
        }

        // The ongoing caravan moves on; once it has left, or its entity is gone, another may come.
        if (callback != null) {
            // A unit that still exists is released before callback is cleared, and the cleared
            // callback lets spawnPatrol run again.
            LivingEntity caravanUnit = getObject(callback.getUnitId());

            if (caravanUnit == null || callback.advance()) {
                if (caravanUnit != null)
                    caravanUnit.release(true);
                callback = null;
            }
        }

        // Refresh effects
        for (int i = effects.size() - 1; i >= 0; i--) {
            if (((Effect) effects.get(i)).isExpired()) {
                ((Effect) effects.remove(i)).release();
            }
        }

        for (int i = effects.size() - 1; i >= 0; i--)
            ((Effect) effects.get(i)).tick(((Effect) effects
                .get(i)).getDuration());

        // Process queued building ids
        while (removeQueue.size() > 0) {
            Building building = Building.findByKey((Integer)removeQueue.remove(0));

            if (building != null)
                building.spreadToNeighbour();
        }

        // The timeline advances, then SaveLock.release() follows on every game tick.
        timeline.update(false);
        SaveLock.release();

        // Handle turbo
        if (turbo) {
            if (turboTicks > 0)
                turboTicks--;
            else
                Tile.resetClusters();
        }

        // Spreading runs last, after all entity changes of the tick.
        spreadTiles(false);
    }

    public static void scheduleRemoval(int id) {
        removeQueue.add(new Integer(id));
    }

    public final Pressure getStats() {
        return stats;
    }

    /**
     * Integer arithmetic truncates; for example 7 at 80 percent becomes 5. Unresolved ids are
     * skipped.
     */
    private static void decayStats(int percent) {
        for (int i = 0; i < cityIds.size(); i++) {
            Citizen citizen = (Citizen) getObject(
                (Integer) cityIds.get(i) );

            if (citizen == null)
                continue;

            citizen.getCitizenData().setHappiness(citizen.getCitizenData().getHappiness() * percent / 100);
        }

        for (int i = 0; i < villageIds.size(); i++) {
            Citizen citizen = (Citizen) getObject(
                (Integer) villageIds.get(i) );

            if (citizen == null)
                continue;

            citizen.getCitizenData().setHappiness(citizen.getCitizenData().getHappiness() * percent / 100);
        }
    }

    /**
     * Adds the task weight and a random bonus value from visible items nearby
     */
    private static void addNearbyBonus(Citizen citizen) {
        // The priority of the citizen's current task is added first.
        citizen.getCitizenData().setHappiness(citizen.getCitizenData().getHappiness()
                                     + Task.getPriority(citizen.getTask()));

        ArrayList bonuses = new ArrayList();

        // Get range of items nearby
        for (short x = (short) (citizen.getX() - citizen.getStats()
            .getRange()); x <= citizen.getX() + citizen.getStats().getRange(); x++) {
            for (short y = (short) (citizen.getY() - citizen.getStats()
                .getRange()); y <= citizen.getY() + citizen.getStats()
                .getRange(); y++) {
                if (Utils.isValid(x, y, citizen.getZ())) {
                    Tile tile = getTile(x, y, citizen.getZ());

                    if (tile.hasPlaced()) {
                        ItemDefinition definition = ItemLibrary
                            .getDefinition(tile.getPlaced().getTypeId());

                        // A placed item counts only if its definition has nonzero ammo capacity
                        // and it sits on the citizen's own cell or Utils.traceLine returns
                        // non-null in either direction.
                        if (definition != null && definition.getAmmoCapacity() != 0) {
                            // Trace lines from positions to citizen
                            if ((x == citizen.getX() && y == citizen.getY())
                                || Utils.traceLine(citizen.getX(), citizen
                                    .getY(), x, y, citizen.getZ()) != null
                                || Utils.traceLine(x, y, citizen.getX(),
                                    citizen.getY(), citizen.getZ()) != null) {
                                bonuses.add(new Integer(definition.getAmmoCapacity()));
                            }
                        }
                    }
                }
            }
        }

        // One bonus is picked at random and added, not the sum of all of them.
        if (bonuses.size() > 0) {
            int pick = Utils.randomInRange(0, bonuses.size() - 1);
            citizen.getCitizenData().setHappiness(citizen.getCitizenData().getHappiness()
                                         + (Integer) bonuses.get(pick));
        }
    }

    /**
     * Sends away a hero whose stay requirements are no longer met
     */
    private void pruneMonsters() {
        ArrayList leavingIds = null;

        for (int i = 0; i < monsterIds.size(); i++) {
            Hero hero = (Hero) getObject((Integer) monsterIds
                .get(i));

            if (hero == null)
                continue;

            // Heroes whose state kind is 2, or whose max ticks are positive, are not checked. Stay
            // requirements are tested in order and the first failure ends the check: kind 1 is a
            // minimum population, kind 2 a maximum, kind 3 the levels left under levelLimit, kinds
            // 4 to 6 a route id read from resetOffset().getHealth(), and kind 7 a route with a
            // given name.
            if (hero.getHeroData().getState().getKind() != 2
                && hero.getHeroData().getMaxTicks() <= 0) {
                LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(hero
                    .getTypeId());

                if (definition != null) {
                    boolean result = true;
                    ArrayList prerequisites = GameDataManager
                        .getStayPrerequisites(definition.getBehavior());

                    prereqs: for (int k = 0; k < prerequisites.size(); k++) {
                        Requirement requirement = (Requirement) prerequisites.get(k);

                        if (requirement.getKind() == 1) {
                            if (cityIds.size() + villageIds.size() < requirement
                                .getAmount()) {
                                result = false;
                                break;
                            }
                        } else if (requirement.getKind() == 2) {
                            if (cityIds.size() + villageIds.size() > requirement
                                .getAmount()) {
                                result = false;
                                break;
                            }
                        } else if (requirement.getKind() == 4
                            && requirement.isActive()) {
                            // Kind 4 only needs that value to be nonzero.
                            if (hero.resetOffset().getHealth() == 0) {
                                result = false;
                                break;
                            }
                        } else if (requirement.getKind() == 5
                            && requirement.isActive()) {
                            if (hero.resetOffset().getHealth() == 0) {
                                result = false;
                                break;
                            }

                            // Kind 5 also needs the route to exist and, if it has tiles, its first
                            // tile at currentLevel or a higher z.
                            Route route = Route.get(hero.resetOffset()
                                .getHealth());

                            if (route == null) {
                                result = false;
                                break;
                            } else if (route.getPositions().size() > 0) {
                                if ((int) ((Position) route.getPositions()
                                    .get(0)).z < currentLevel) {
                                    result = false;
                                    break;
                                }
                            }
                        } else if (requirement.getKind() == 6
                            && requirement.isActive()) {
                            if (hero.resetOffset().getHealth() == 0) {
                                result = false;
                                break;
                            }

                            Route route = Route.get(hero.resetOffset()
                                .getHealth());

                            if (route == null) {
                                result = false;
                                break;
                            } else if (route.getPositions().size() > 0) {
                                // Kind 6 needs the first tile's z to be at most currentLevel minus
                                // the amount; for example, amount 2 on level 5 allows z up to 3.
                                if ((int) ((Position) route.getPositions()
                                    .get(0)).z > currentLevel - requirement.getAmount()) {
                                    result = false;
                                    break;
                                }
                            }
                        } else if (requirement.getKind() == 3) {
                            // For example, levelLimit 6 and currentLevel 4 leave 2, so an amount
                            // of 3 fails.
                            if (requirement.getAmount() > levelLimit - currentLevel) {
                                result = false;
                                break;
                            }
                        } else if (requirement.getKind() == 7) {
                            boolean found = false;

                            for (int m = 0; m < routes.size(); m++) {
                                if (((Route) routes.get(m)).getName().equals(requirement.getName())) {
                                    found = true;
                                    break;
                                }
                            }

                            // A route with this name is required
                            if (!found) {
                                result = false;
                                break prereqs;
                            }
                        }
                    }

                    // leavingIds is created only for the first failing hero, so at most one hero is
                    // sent away per call.
                    if (!result && leavingIds == null) {
                        leavingIds = new ArrayList();
                        leavingIds.add(new Integer(hero.getId()));
                    }
                }
            }
        }

        if (leavingIds != null) {
            // Each leaving hero gets a notice and seekTarget(); in turbo, clusters are reset
            // first.
            if (turbo)
                Tile.resetClusters();

            for (int i = 0; i < leavingIds.size(); i++) {
                Hero hero = (Hero) getObject((Integer) leavingIds.get(i));

                if (hero != null) {
                    MessageLog.addMessage(2,
                        hero.resetOffset().getName()
                            + Strings.get("World.17"),
                        Color2.NOTICE, hero.getPosition(), hero.getId());
                    hero.seekTarget();
                }
            }
        }
    }

    /**
     * Add hero
     */
    private void spawnMonster() {
        // The hero cap is Utils.isqrt of the population; at or above it nothing spawns.
        int activeHeros = Utils.isqrt(cityIds.size() + villageIds.size());

        if (monsterIds.size() >= activeHeros)
            return;

        boolean hasOwnedTypes = false;

        // With owned types present, roughly one draw in fifty picks from them instead of the
        // registry.
        if (ownedTypes.size() > 0 && Utils.randomInRange(1, 50) == 1)
            hasOwnedTypes = true;

        LivingEntityManagerItem item = null;

        if (hasOwnedTypes) {
            item = DefinitionRegistry.getDefinition(((LivingEntity) ownedTypes
                .get(Utils.randomInRange(0, ownedTypes.size() - 1)))
                .getTypeId());
        } else {
            // Registry draws come from findByIndex(4); a blocked name ends the call.
            item = DefinitionRegistry.findByIndex(4);

            if (blockedTypes.contains(item.getName()))
                return;
        }

        if (item != null) {
            // Prevent duplication of a labelled type
            if (item.getLabel() != null && (item.getTooltip() == null || item.getTooltip().length() == 0)) {
                for (int h = 0; h < monsterIds.size(); h++) {
                    Hero hero = (Hero) getObject((Integer) monsterIds
                        .get(h));

                    if (hero == null)
                        continue;

                    LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(hero
                        .getTypeId());

                    if (definition != null && definition.getLabel() != null
                        && definition.getLabel().equalsIgnoreCase(item.getLabel()))
                        return;
                }

                if (!hasOwnedTypes) {
                    for (int h = 0; h < ownedTypes.size(); h++) {
                        LivingEntityManagerItem definition = DefinitionRegistry.getDefinition(((LivingEntity) ownedTypes
                            .get(h)).getTypeId());

                        if (definition != null && definition.getLabel() != null
                            && definition.getLabel().equalsIgnoreCase(item.getLabel()))
                            return;
                    }
                }
            }

            // Arrival prerequisites use the same kinds as pruneMonsters, except that kinds 4 to 6
            // search for a free route instead of reading one from the hero.
            ArrayList prerequisites = GameDataManager.getComePrerequisites(item.getBehavior());

            boolean spawn = true;
            Position startPos = null;
            int routeId = -1;

            prereqs: for (int i = 0; i < prerequisites.size(); i++) {
                Requirement requirement = (Requirement) prerequisites.get(i);

                if (requirement.getKind() == 1) {
                    if (cityIds.size() + villageIds.size() < requirement.getAmount()) {
                        spawn = false;
                        break;
                    }
                } else if (requirement.getKind() == 2) {
                    if (cityIds.size() + villageIds.size() > requirement.getAmount()) {
                        spawn = false;
                        break;
                    }
                } else if ((requirement.getKind() == 4 || requirement
                    .getKind() == 5)
                           && requirement.isActive()) {
                    // Kinds 4 and 5 take the first unowned special route with a tile that has a
                    // cluster, recording that tile as startPos and the route as routeId; kind 5
                    // skips routes whose first tile's z is below currentLevel. Routes without
                    // tiles are logged.
                    int clusterId = -1;

                    for (int k = 0; k < routes.size(); k++) {
                        if (Store.find(((Route) routes.get(k)).getName()).getKind() == RouteType.SPECIAL) {
                            SpecialRoute specialRoute = (SpecialRoute) routes
                                .get(k);

                            if (specialRoute.getOwnerId() == -1) {
                                if (specialRoute.getPositions().size() > 0) {
                                    if (requirement.getKind() == 5) {
                                        if ((int) ((Position) specialRoute.getPositions().get(0)).z < currentLevel)
                                            continue;
                                    }

                                    for (int h = 0; h < specialRoute.getPositions().size(); h++) {
                                        clusterId = getTile((Position) specialRoute
                                                        .getPositions().get(h))
                                            .findClusterId();

                                        if (clusterId != -1) {
                                            startPos = (Position) specialRoute.getPositions().get(
                                                        h);
                                            routeId = specialRoute.getId();
                                            break;
                                        }
                                    }

                                    if (clusterId != -1)
                                        break;
                                } else
                                    GameDataManager
                                        .log(2,
                                        	Strings.get("World.0"),
                                            getClass().toString());
                            }
                        }
                    }

                    // When several route kinds are listed, the last one to find a route decides
                    // startPos and routeId.
                    if (clusterId == -1) {
                        spawn = false;
                        break;
                    }
                } else if (requirement.getKind() == 6) {
                    // Kind 6 skips routes whose first tile's z exceeds currentLevel minus the
                    // amount.
                    int clusterId = -1;

                    for (int k = 0; k < routes.size(); k++) {
                        if (Store.find(((Route) routes.get(k)).getName()).getKind() == RouteType.SPECIAL) {
                            SpecialRoute specialRoute = (SpecialRoute) routes
                                .get(k);

                            if (specialRoute.getOwnerId() == -1) {
                                if (specialRoute.getPositions().size() > 0) {
                                    if ((int) ((Position) specialRoute.getPositions().get(0)).z > currentLevel
                                            - requirement.getAmount())
                                        continue;

                                    for (int h = 0; h < specialRoute.getPositions().size(); h++) {
                                        clusterId = getTile((Position) specialRoute
                                                        .getPositions().get(h))
                                            .findClusterId();

                                        if (clusterId != -1) {
                                            startPos = (Position) specialRoute.getPositions().get(
                                                        h);
                                            routeId = specialRoute.getId();
                                            break;
                                        }
                                    }

                                    if (clusterId != -1)
                                        break;
                                } else
                                    GameDataManager
                                        .log(2,
                                        	Strings.get("World.0"),
                                            getClass().toString());
                            }
                        }
                    }

                    if (clusterId == -1) {
                        spawn = false;
                        break;
                    }
                } else if (requirement.getKind() == 3) {
                    if (requirement.getAmount() > levelLimit - currentLevel) {
                        spawn = false;
                        break;
                    }
                } else if (requirement.getKind() == 7) {
                    boolean found = false;

                    for (int h = 0; h < routes.size(); h++) {
                        if (((Route) routes.get(h)).getName().equals(requirement.getName())) {
                            found = true;
                            break;
                        }
                    }

                    // A route with this name is required
                    if (!found) {
                        spawn = false;
                        break prereqs;
                    }
                }
            }

            if (spawn) {
                if (turbo)
                    Tile.resetClusters();

                // Without a route, the hero heads for the first city citizen, or for the first
                // village citizen when there are no cities.
                if (startPos == null) {
                    if (cityIds.size() > 0) {
                        Citizen citizen = (Citizen) getObject(
                            (Integer) cityIds.get(0) );
                        if (citizen != null) {
                            startPos = citizen.getPosition();
                        }
                    } else if (villageIds.size() > 0) {
                        Citizen citizen = (Citizen) getObject(
                            (Integer) villageIds.get(0) );
                        if (citizen != null) {
                            startPos = citizen.getPosition();
                        }
                    }
                }

                // If we have positions to begin with
                if (startPos != null) {
                    // The hero arrives on a border cell in the target's cluster, keeps that cell
                    // as its handler, and walks to startPos. A missing border cell or a failed
                    // placement reports failure instead.
                    int clusterId = getTile(startPos).findClusterId();
                    Position arrival;

                    if ((arrival = findCellOfType(clusterId)) != null) {
                        Hero lord;

                        if ((lord = (Hero) placeObject(item.getName(), 4, true, arrival.x, arrival.y,
                                                                  arrival.z, true)) != null) {
                            lord.getHeroData().setHandler(new Position(arrival));

                            MessageLog.addMessage(2, lord.resetOffset().getName()
                                    + Strings.get("World.15"),
                                Color2.GOOD, arrival, lord.getId());

                            if (routeId != -1)
                                SpecialRoute.assign(lord, routeId);

                            lord.moveTo(startPos);
                        } else {
                            MessageLog.addMessage(2, Strings
                                .get("World.16"), Color2.BAD);
                        }
                    } else {
                        MessageLog.addMessage(2, Strings
                            .get("World.16"), Color2.BAD);
                    }
                }
            }
        }
    }

    private void spawnPatrol() {
        // Only one caravan at a time: a set callback stops patrols, and otherwise a 1 in 24 roll
        // must still pass.
        if (callback != null)
            return;

        // Roll dice to limit frequency
        if (Utils.randomInRange(1, 24) > 1)
            return;

        LivingEntityManagerItem item = DefinitionRegistry.findRandom();

        if (item == null)
            return;

        // Each route whose name matches the caravan item for the definition's icon adds one random
        // tile of its own as a candidate.
        CaravanManagerItem caravanItem = Config.getCaravanItem(item.getIconId());
        ArrayList candidates = null;

        // Collect fitting routes
        for (int i = 0; i < routes.size(); i++) {
            Route route = (Route) routes.get(i);

            if (route.getName().equals(caravanItem.getName())) {
                if (candidates == null)
                    candidates = new ArrayList();

                candidates.add(route.getPositions().get(
                    Utils.randomInRange(0, route.getPositions().size() - 1)));
            }
        }

        // If we have routes to begin with
        if (candidates != null && candidates.size() != 0) {
            Position target = null;
            Position arrival = null;

            // Candidates whose cluster has no border cell are dropped until one works. target is
            // then the route position the patrol heads for.
            while (candidates.size() > 0) {
                int index = Utils.randomInRange(0, candidates.size() - 1);
                target = (Position) candidates.get(index);

                int clusterId = getTile(target).findClusterId();
                arrival = findCellOfType(clusterId);

                if (arrival != null)
                    candidates.clear();
                else
                    candidates.remove(index);
            }

            if (arrival == null)
                return;

            // With allegiance 2 or 3 and an icon id on the definition, placeObject also sets the
            // session's caravan, which holds off further patrols until tick clears it.
            LivingEntity patrol = placeObject(item.getName(), item.getAllegiance(), true, arrival.x, arrival.y, arrival.z, true);
            patrol.moveTo(target);

            MessageLog.addMessage(0,
            	Strings.get("World.19")+" (" + patrol.getStats().getLevel() + ")",
                Color2.NOTICE, arrival, patrol.getId());
        }
    }

    /**
     * Rolls for an enemy wave; the chance drops with the share of villages.
     */
    private void spawnWave() {
        // Do not spawn enemies in peaceful mode
        if (Game.getSiegeCount() == 0)
            return;

        // Waves need wealth and food not both at 1, or military of 10 or more.
        if ( !(stats.getWealth() == 1 && stats.getFood() == 1)
             || stats.getMilitary() >= 10) {

            int total = cityIds.size() + villageIds.size();

            if (total == 0)
                return;

            // Only rolls of 1 to 3 out of 360 continue; the same roll later sets scaling and
            // direction.
            int randomValue = Utils.randomInRange(1, 360);

            if (randomValue > 3)
                return;

            int skipChance;

            // The percentage share of villages is the chance to skip; for example, 1 city and 3
            // villages give 75, and no cities gives 100, which always skips.
            if (villageIds.size() == 0)
                skipChance = 0;
            else if (cityIds.size() == 0)
                skipChance = 100;
            else
                skipChance = villageIds.size() * 100 / total;

            if (skipChance > 0 && Utils.randomInRange(1, 100) <= skipChance)
                return;

            // For example, 10 citizens, no heroes, military 5, food and wealth at 1 and difficulty
            // 16 give 10 + 5 + 0 + 0 + 2 = 17. Siege count 1 turns that into 0 and ends the wave,
            // 2 into 1, 3 keeps 17, and 4 gives 68.
            int siegeLevel = cityIds.size() + villageIds.size();

            if (monsterIds.size() > 0) {
                ArrayList monsters = monsterIds;

                for (int i = 0; i < monsters.size(); i++) {
                    LivingEntity monster = getObject((Integer) monsters.get(i));

                    if (monster != null && monster instanceof Hero)
                        siegeLevel += ((Hero) monster).getHeroData().getTier();
                }
            }

            siegeLevel += getStats().getMilitary();
            siegeLevel += (getStats().getFood() - 1) * 30;
            siegeLevel += (getStats().getWealth() - 1) * 360;
            siegeLevel += (int) Math.sqrt((int) Math.sqrt(difficulty));

            if (Game.getSiegeCount() == 1)
                siegeLevel /= 20;
            else if (Game.getSiegeCount() == 2)
                siegeLevel /= 10;
            else if (Game.getSiegeCount() == 4)
                siegeLevel *= 4;

            // Rolls 2 and 3 take the square root; only a roll of 1 keeps the full level.
            if (randomValue > 1)
                siegeLevel = (int) Math.sqrt(siegeLevel);

            if (siegeLevel <= 0)
                return;

            // Split the siege level into group sizes
            ArrayList scores = new ArrayList();
            // For 17: half 8 over round 1 gives 8 and leaves 9; half 4 over round 2 gives 2 and
            // leaves 5; half 2 is not above round 3, so scores are [8, 2]. Group j gets scores[j]
            // creatures of level j + 1.
            int half = siegeLevel / 2;
            int round = 1;

            while (half > round) {
                int value = half / round;

                if (value > 0)
                    scores.add(new Integer(value));

                siegeLevel -= half;
                round++;
                half = siegeLevel / 2;
            }

            // Unsuccessful spawn
            if (scores.size() == 0)
                return;

            if (turbo)
                Tile.resetClusters();

            int clusterId = -1;
            Position position = null;

            // The wave targets the first city citizen's cluster, or the first village citizen's
            // when there are no cities; an unresolved id stops the wave.
            if (cityIds.size() > 0) {
                LivingEntity citizen;
                if ((citizen = getObject((Integer) cityIds
                    .get(0))) != null) {
                    position = citizen.getPosition();
                    clusterId = getTile(citizen.getPosition()).findClusterId();
                }
            } else if (villageIds.size() > 0) {
                LivingEntity citizen;
                if ((citizen = getObject((Integer) villageIds
                    .get(0))) != null) {
                    position = citizen.getPosition();
                    clusterId = getTile(citizen.getPosition()).findClusterId();
                }
            }

            int direction;

            if (position != null && clusterId != -1) {
                // Rolls 1 and 2 give direction 1 and a roll of 3 gives direction 2, for which
                // spawnEntityAt needs something to target.
                direction = 2;

                if (randomValue == 1 || randomValue == 2)
                    direction = 1;

                Position spawnPos = findCellOfType(clusterId);

                if (spawnPos == null)
                    return;

                // All groups share one duration of 120 per group; for example, two groups get 240.
                int duration = scores.size() * 120;
                boolean hasSpawned = false;

                for (int j = 0; j < scores.size(); j++) {
                    if (spawnEntityAt(spawnPos, (Integer) scores
                        .get(j), j + 1, (byte) direction, duration))
                        hasSpawned = true;
                }

                if (hasSpawned) {
                    String message = Strings.get("World.3");

                    // With siege pause on, the notice mentions it and the game is paused.
                    if (Game.isSiegePause()) {
                        message += " " + Strings.get("World.22");
                    }

                    MessageLog.addMessage(0, message, Color2.BAD,
                        spawnPos);

                    if (Game.isSiegePause())
                        Game.pause(true);
                }
            }
        }
    }

    /**
     * Finds a position on the map border that belongs to the given cluster
     */
    public static Position findCellOfType(int clusterId) {
        if (clusterId == -1)
            return null;

        // 200 random tries pick an edge (1 is y = 0, 2 is y = 199, 3 is x = 199, 4 is x = 0) and
        // an offset. The level starts at currentLevel - 1 and steps toward 0 while the tile is
        // unexplored, and the tile reached must be in the cluster. A copy of its position is
        // returned.
        for (int counter = 200; counter > 0; counter--) {
            int edge = Utils.randomInRange(1, 4);
            int level = currentLevel - 1;

            if (edge == 1) {
                int offset = Utils.randomInRange(0, 199);
                Tile tile = getTile(offset, 0, level);

                while (!tile.isExplored() && level > 0) {
                    level--;
                    tile = getTile(offset, 0, level);
                }

                if (tile.findClusterId() == clusterId)
                    return new Position(tile.getPosition());
            } else if (edge == 2) {
                int offset = Utils.randomInRange(0, 199);
                Tile tile = getTile(offset, 199, level);

                while (!tile.isExplored() && level > 0) {
                    level--;
                    tile = getTile(offset, 199, level);
                }

                if (tile.findClusterId() == clusterId)
                    return new Position(tile.getPosition());
            } else if (edge == 3) {
                int offset = Utils.randomInRange(0, 199);
                Tile tile = getTile(199, offset, level);

                while (!tile.isExplored() && level > 0) {
                    level--;
                    tile = getTile(199, offset, level);
                }

                if (tile.findClusterId() == clusterId)
                    return new Position(tile.getPosition());
            } else {
                int offset = Utils.randomInRange(0, 199);
                Tile tile = getTile(0, offset, level);

                while (!tile.isExplored() && level > 0) {
                    level--;
                    tile = getTile(0, offset, level);
                }

                if (tile.findClusterId() == clusterId)
                    return new Position(tile.getPosition());
            }
        }

        // Random attempts failed, scan the whole border
        for (int i = 0; i < 200; i++) {
            int level = currentLevel - 1;
            Tile tile = getTile(i, 0, level);

            while (!tile.isExplored() && level > 0) {
                level--;
                tile = getTile(i, 0, level);
            }

            if (tile.findClusterId() == clusterId)
                return new Position(tile.getPosition());

            level = currentLevel - 1;
            tile = getTile(i, 199, level);

            while (!tile.isExplored() && level > 0) {
                level--;
                tile = getTile(i, 199, level);
            }

            if (tile.findClusterId() == clusterId)
                return new Position(tile.getPosition());
        }

        for (int i = 0; i < 200; i++) {
            int level = currentLevel - 1;
            Tile tile = getTile(199, i, level);

            while (!tile.isExplored() && level > 0) {
                level--;
                tile = getTile(199, i, level);
            }

            if (tile.findClusterId() == clusterId)
                return new Position(tile.getPosition());

            level = currentLevel - 1;
            tile = getTile(0, i, level);

            while (!tile.isExplored() && level > 0) {
                level--;
                tile = getTile(0, i, level);
            }

            if (tile.findClusterId() == clusterId)
                return new Position(tile.getPosition());
        }

        return null;
    }

    /**
     * @param keyCode
     *            LWJGL key code
     */
    public final void handleKey(int keyCode) {
        if (keyCode == Keyboard.KEY_W || keyCode == Keyboard.KEY_S
            || keyCode == Keyboard.KEY_A || keyCode == Keyboard.KEY_D
            || keyCode == Keyboard.KEY_UP || keyCode == Keyboard.KEY_DOWN
            || keyCode == Keyboard.KEY_LEFT || keyCode == Keyboard.KEY_RIGHT) {
            int y = cursor.y;
            int x = cursor.x;

            // Each direction changes both coordinates by one: W or up gives (x+1, y-1), S or down
            // (x-1, y+1), A or left (x-1, y-1), D or right (x+1, y+1). For example, W from (100,
            // 100) goes to (101, 99).
            if (keyCode == Keyboard.KEY_W || keyCode == Keyboard.KEY_UP) {
                y--;
                x++;
            } else if (keyCode == Keyboard.KEY_S || keyCode == Keyboard.KEY_DOWN) {
	            y++;
	            x--;
            } else if (keyCode == Keyboard.KEY_A || keyCode == Keyboard.KEY_LEFT) {
                y--;
                x--;
            } else if (keyCode == Keyboard.KEY_D || keyCode == Keyboard.KEY_RIGHT) {
                y++;
                x++;
            }

            // Move only inside the map
            if (x >= 0 && y >= 0 && x < 200 && y < 200) {
                moveCursorTo(x, y);
            }
        } else if (keyCode == Keyboard.KEY_SPACE) {
            Game.togglePause(true);
        } else if (keyCode == Keyboard.KEY_ESCAPE) {
            // Escape depends on the game state: 1 clears the action, 0 shows BACK, 2 clears the
            // dialog, and other states do nothing.
            if (Game.getState() == 1) {
                Game.clearAction();
            } else if (Game.getState() == 0) {
                SidePanel.show("BACK", null, null, null, null, 0);
            } else if (Game.getState() == 2) {
                Game.clearDialog();
            }
        }
        // Level up
        else if (keyCode == Keyboard.KEY_Q) {
            // The remaining keys send named commands through SidePanel.show.
            SidePanel.show("LEVEL_UP", null, null, null, null, 0);
        }
        // Level down
        else if (keyCode == Keyboard.KEY_X) {
            SidePanel.show("LEVEL_DOWN", null, null, null, null, 0);
        }
        // Focus next citizen
        else if (keyCode == Keyboard.KEY_E) {
            SidePanel.show("NEXT_CITIZEN", null, null, null, null, 0);
        }
        // Focus previous citizen
        else if (keyCode == Keyboard.KEY_R) {
            SidePanel.show("PREVIOUS_CITIZEN", null, null, null, null, 0);
        }
        // Focus next Hero
        else if (keyCode == Keyboard.KEY_H) {
            SidePanel.show("NEXT_HERO", null, null, null, null, 0);
        }
        else if (keyCode == Keyboard.KEY_Z) {
            SidePanel.show("MINIBLOCKS", null, null, null, null, 0);
        }
    }

    /**
     * These getters hand out the stores built by initBlocks, so they return null before it has
     * run.
     */
    public static Tile2 getBlockByFlag(boolean value) {
        return blockFactoryA.getTile(value);
    }

    public static Tile2 getDefaultBlock() {
        return blockFactoryA.getTile();
    }

    public static Tile2 getAltBlockByFlag(boolean value) {
        return blockFactoryB.getTile(value);
    }

    public static Tile2 getDefaultAltBlock() {
        return blockFactoryB.getTile();
    }

    public static Tile2 getUnknownBlock() {
        return unknownBlock;
    }

    public static Tile2 getInactiveOverlay() {
        return unknownBlockAlt;
    }

    public static Tile2 getWallBlock(int wallLevel) {
        return wallFactory.getTile(wallLevel);
    }

    public static Tile2 getFlagBlock(int flagLevel) {
        return flagFactory.getTile(flagLevel);
    }

    public static Tile2 getDoorBlock(boolean horizontal) {
        return doorFactory.getTile(horizontal);
    }

    public static Tile2 getDefaultDoorBlock() {
        return doorFactory.getTile();
    }

    public static RedCrossMarker getRoadStore() {
        return roadStore;
    }

    public static SleepingMarker getSpecialStore() {
        return specialStore;
    }

    public static EatingMarker getStoneStore() {
        return stoneStore;
    }

    public static ExclamationMarker getFoodStore() {
        return foodStore;
    }

    public static Tile2 getTrapStore() {
        return trapStore;
    }

    public static Tile2 getPatrolMark() {
        return patrolMark;
    }

    /**
     * Flags the tile when a citizen or a soldier group guards the position
     * 
     * @param position
     */
    public static void markCityAt(Position position) {
        // Only villageIds are searched, for an occupation in state 2 whose members contain the
        // position; then soldier groups 0 to 7 by their pending lists. The first match sets
        // underConstruction and returns; with no match the flag is cleared.
        for (int i = 0; i < villageIds.size(); i++) {
            Citizen citizen = (Citizen) getObject((Integer) villageIds.get(i));

            if (citizen != null && citizen.getOccupation().getState() == 2
                && citizen.getOccupation().getMembers().contains(position)) {
                getTile(position).setUnderConstruction(true);
                return;
            }
        }

        for (int i = 0; i < 8; i++) {
            SoldierGroupData group = Game.getSession().events.getGroup(i);

            if (group.getPending() != null && group.getPending().contains(position)) {
                getTile(position).setUnderConstruction(true);
                return;
            }
        }

        getTile(position).setUnderConstruction(false);
    }

    /**
     * Steps the animation of each store; the wall and flag stores are reset through static calls
     * instead.
     */
    public static void resetStores() {
        unknownBlock.animate();

        unknownBlockAlt.animate();

        TerrainStoreC.reset();

        TerrainStoreD.reset();

        roadStore.animate();

        trapStore.animate();

        patrolMark.animate();

        stoneStore.animate();

        specialStore.animate();

        foodStore.animate();
    }

    /**
     * Spreads tiles from positions in queue to randomly selected neighbors.
     * 
     * @param stop
     *            Flag set while the queue is being worked off
     */
    private void spreadTiles(boolean stop) {
        // Switch to turbo mode if maximum spreads are reached
        // or if the queue has run empty
        if (!stop && (spreadCount >= 128
                      || (spreadCount > 0 && spreadQueue.size() == 0))) {
            setTurbo(true);
            spreadCount = 0;
        }

        if (spreadQueue.size() == 0)
            return;

        // Positions of changed cells
        ArrayList changedCells = new ArrayList();

        int itemCount = 0;
        Tile sourceTile;
        Tile targetTile;
        Position first;

        // At most 48 spreads per call. Indices come from the first quarter of the queue, for
        // example 0 to 24 of 100 entries, so older entries go first. A cell with no neighbour to
        // spread to leaves the queue without counting.
        while (itemCount < 48 && spreadQueue.size() > 0) {
            int index = Utils.randomInRange(0, (spreadQueue.size() - 1) / 4);
            first = (Position) spreadQueue.remove(index);

            if (Utils.isValid(first)) {
                sourceTile = tiles[first.x][first.y][first.z];
                Position second = pickNeighbour(first);

                if (second == null)
                    continue;

                itemCount++;
                targetTile = tiles[second.x][second.y][second.z];

                spreadCount++;
                boolean isEmpty = targetTile.getTerrain().isOpen();

                // A closed target takes the source's type, with the source's count during dispose
                // or 1 otherwise, and whatever stands on it is removed below.
                if (!isEmpty) {
                    targetTile.getTerrain().setType(sourceTile.getTerrain().getType());

                    if (stop)
                        targetTile.getTerrain().setCount(sourceTile.getTerrain().getCount());
                    else
                        targetTile.getTerrain().setCount(1);
                } else {
                    // An open target does not count as a spread. If its type differs it loses one,
                    // and at 0 it takes the source's type with count 1; for example, 1 drops to 0
                    // and flips. With the same type its count is copied during dispose or raised
                    // by one.
                    spreadCount--;

                    if (sourceTile.getTerrain().getType() != targetTile.getTerrain().getType()) {
                        targetTile.getTerrain().setCount(targetTile.getTerrain().getCount() - 1);

                        if (targetTile.getTerrain().getCount() == 0) {
                            targetTile.getTerrain().setType(sourceTile.getTerrain().getType());
                            targetTile.getTerrain().setCount(1);
                        }
                    }

                    // Same type, increase target tile
                    else if (stop)
                        targetTile.getTerrain().setCount(sourceTile.getTerrain().getCount());
                    else
                        targetTile.getTerrain().setCount(targetTile.getTerrain().getCount() + 1);
                }

                // Outside dispose the source pays one unit unless its count is 0 or 7; emptying it
                // adds to spreadCount.
                if (!stop && sourceTile.getTerrain().getCount() != 0
                    && sourceTile.getTerrain().getCount() != 7) {
                    sourceTile.getTerrain().setCount(sourceTile.getTerrain().getCount() - 1);

                    if (sourceTile.getTerrain().getCount() == 0)
                        spreadCount++;
                }
                MiniMap.markDirty(second.z);

                if (!isEmpty) {
                    removeTile(targetTile, true);
                }

                // The source, its eight neighbours on the map, the cell at z - 1 and the target
                // are collected; afterwards every one that is still open and not yet queued joins
                // the queue again.
                if (!changedCells.contains(first))
                    changedCells.add(first);

                // Add neighbors
                for (int k = -1; k <= 1; k++) {
                    for (int i = -1; i <= 1; i++) {
                        if (i != 0 || k != 0) {
                            Position neighbour = new Position(first.x + k,
                                first.y + i, first.z);

                            if (Utils.isValid(neighbour) && !changedCells.contains(neighbour))
                                changedCells.add(neighbour);
                        }
                    }
                }

                // Mark the cell on the level below too
                if (first.z > 0) {
                    Position below = new Position(first.x, first.y,
                        first.z - 1);

                    if (Utils.isValid(below) && !changedCells.contains(below))
                        changedCells.add(below);
                }

                if (!changedCells.contains(second))
                    changedCells.add(second);
            }
        }

        for (int i = 0; i < changedCells.size(); i++) {
            sourceTile = tiles[((Position) changedCells.get(i)).x][((Position) changedCells.get(i)).y][((Position) changedCells.get(i)).z];

            if (sourceTile.getTerrain().isOpen()
                && !spreadQueue.contains(changedCells.get(i)))
                spreadQueue.add((Position) changedCells.get(i));
        }
    }

    /**
     * The stockpile item is removed and any route at the tile refreshed first. Then a structure's
     * building is unregistered, a tile with an order position has the building at that position
     * demolished, or the placed object is unregistered.
     */
    public static void removeTile(Tile tile, boolean events) {
        Position position;
        Stockpile.removeItem(position = tile.getPosition());

        // Unregister route
        if (Route.hasRouteAt(position))
            Route.refreshTile(position.x, position.y, position.z);

        if (!tile.isEmptyTile()) {
            if (tile.isStructure()) {
                Building building = (Building) tile.getPlaced();

                if (building != null) {
                    building.unregister();
                    return;
                }
            } else if (tile.hasOrderPos()) {
                Position orderPos = tile.getOrderPos();

                if (orderPos != null) {
                    xaos.map.tiles.building.Building.demolishAt(orderPos);
                    return;
                }
            } else if (tile.hasPlaced())
                tile.getPlaced().unregister();
        }
    }

    /**
     * Picks the neighbour the contents of the given cell spread to, or null
     */
    private Position pickNeighbour(Position position) {
        // Only open cells spread; the z + 1 cell is tried first when the tile is visible.
        Tile tile = tiles[position.x][position.y][position.z];

        if (!tile.getTerrain().isOpen())
            return null;

        if (position.z < levelCount - 1 && tile.isVisible()
            && flowRate(tile, position.x, position.y, position.z + 1) > 0)
            return new Position(position.x, position.y, position.z + 1);

        // Rates for the eight neighbours; directions rated 2 win over those rated 1. Directions
        // are drawn at random until one qualifies, which ends because at least one does.
        short[] rates = new short[8];
        rates[0] = flowRate(tile, position.x, position.y - 1, position.z);
        rates[1] = flowRate(tile, position.x, position.y + 1, position.z);
        rates[2] = flowRate(tile, position.x + 1, position.y, position.z);
        rates[3] = flowRate(tile, position.x - 1, position.y, position.z);
        rates[4] = flowRate(tile, position.x + 1, position.y - 1, position.z);
        rates[5] = flowRate(tile, position.x - 1, position.y - 1, position.z);
        rates[6] = flowRate(tile, position.x + 1, position.y + 1, position.z);
        rates[7] = flowRate(tile, position.x - 1, position.y + 1, position.z);

        boolean preferred = rates[0] == 2 || rates[1] == 2 || rates[2] == 2 || rates[3] == 2
            || rates[4] == 2 || rates[5] == 2 || rates[6] == 2 || rates[7] == 2;

        if (preferred || rates[0] > 0 || rates[1] > 0 || rates[2] > 0 || rates[3] > 0
            || rates[4] > 0 || rates[5] > 0 || rates[6] > 0 || rates[7] > 0) {
            int direction = Utils.randomInRange(0, 7);

            if (preferred) {
                while (rates[direction] != 2)
                    direction = Utils.randomInRange(0, 7);
            } else {
                while (rates[direction] == 0)
                    direction = Utils.randomInRange(0, 7);
            }

            switch (direction) {
                case 0:
                    return new Position(position.x, position.y - 1, position.z);
                case 1:
                    return new Position(position.x, position.y + 1, position.z);
                case 2:
                    return new Position(position.x + 1, position.y, position.z);
                case 3:
                    return new Position(position.x - 1, position.y, position.z);
                case 4:
                    return new Position(position.x + 1, position.y - 1, position.z);
                case 5:
                    return new Position(position.x - 1, position.y - 1, position.z);
                case 6:
                    return new Position(position.x + 1, position.y + 1, position.z);
                case 7:
                    return new Position(position.x - 1, position.y + 1, position.z);
                default:
                    break;
            }
        }

        return null;
    }

    /**
     * Returns 1 if the contents of the source tile may spread to the given cell, else 0
     */
    private static short flowRate(Tile source, int x, int y, int z) {
        // Gives 0 off the map or at a lower z. The target must be explored with a count other than
        // 6 or 7, and any higher z then gives 1.
        if (!Utils.isValid(x, y, z))
            return 0;

        if (z < source.getPosition().z)
            return 0;

        Tile target = tiles[x][y][z];

        if (target.isExplored() && target.getTerrain().getCount() != 7 && target.getTerrain().getCount() != 6) {
            if (z > source.getPosition().z)
                return 1;

            // On the same level, source 4 against target 2 gives 1, source 3 against target 2 goes
            // on to the neighbour checks, and source 1 never spreads sideways.
            int sourceCount = source.getTerrain().getCount();
            int targetCount = target.getTerrain().getCount();

            if (sourceCount > 1 && sourceCount > targetCount + 1)
                return 1;

            // When the source is exactly one above the target, it spreads if the cell at z - 1
            // holds more, or if any of the source's own eight neighbours holds more; unexplored
            // neighbours count as equal. With counts 2 to 5, more than three equal neighbours also
            // let it spread; map edges leave fewer neighbours to count.
            if (sourceCount > 1 && sourceCount > targetCount) {
                Position position = source.getPosition();
                int equalNeighbours = 0;
                int below;

                if (position.z > 0
                    && (below = getTile(position.x, position.y, position.z - 1).getTerrain().getCount()) >= sourceCount
                    && below > sourceCount)
                    return 1;

                if (position.x > 0) {
                    Tile prevYTile;
                    int prevYCount;
                    if (position.y > 0
                        && (prevYCount = (prevYTile = getTile(position.x - 1, position.y - 1, position.z)).isExplored()
                            ? prevYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                        if (prevYCount > sourceCount)
                            return 1;
                        equalNeighbours++;
                    }

                    Tile sameYTile;
                    int sameYCount;
                    if ((sameYCount = (sameYTile = getTile(position.x - 1, position.y, position.z)).isExplored()
                            ? sameYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                        if (sameYCount > sourceCount)
                            return 1;
                        equalNeighbours++;
                    }

                    Tile nextYTile;
                    int nextYCount;
                    if (position.y < 199
                        && (nextYCount = (nextYTile = getTile(position.x - 1, position.y + 1, position.z)).isExplored()
                            ? nextYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                        if (nextYCount > sourceCount)
                            return 1;
                        equalNeighbours++;
                    }
                }

                if (position.x < 199) {
                    Tile prevYTile;
                    int prevYCount;
                    if (position.y > 0
                        && (prevYCount = (prevYTile = getTile(position.x + 1, position.y - 1, position.z)).isExplored()
                            ? prevYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                        if (prevYCount > sourceCount)
                            return 1;
                        equalNeighbours++;
                    }

                    Tile sameYTile;
                    int sameYCount;
                    if ((sameYCount = (sameYTile = getTile(position.x + 1, position.y, position.z)).isExplored()
                            ? sameYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                        if (sameYCount > sourceCount)
                            return 1;
                        equalNeighbours++;
                    }

                    Tile nextYTile;
                    int nextYCount;
                    if (position.y < 199
                        && (nextYCount = (nextYTile = getTile(position.x + 1, position.y + 1, position.z)).isExplored()
                            ? nextYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                        if (nextYCount > sourceCount)
                            return 1;
                        equalNeighbours++;
                    }
                }

                Tile prevYTile;
                int prevYCount;
                if (position.y > 0
                    && (prevYCount = (prevYTile = getTile(position.x, position.y - 1, position.z)).isExplored()
                        ? prevYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                    if (prevYCount > sourceCount)
                        return 1;
                    equalNeighbours++;
                }

                Tile nextYTile;
                int nextYCount;
                if (position.y < 199
                    && (nextYCount = (nextYTile = getTile(position.x, position.y + 1, position.z)).isExplored()
                        ? nextYTile.getTerrain().getCount() : sourceCount) >= sourceCount) {
                    if (nextYCount > sourceCount)
                        return 1;
                    equalNeighbours++;
                }

                if (sourceCount > 1 && sourceCount < 6 && equalNeighbours > 3)
                    return 1;

                return 0;
            }

            return 0;
        }

        return 0;
    }

    public final void queueCell(int x, int y, int z) {
        // Adds without checking for duplicates, unlike the re-queueing in spreadTiles.
        if (Utils.isValid(x, y, z))
            spreadQueue.add(new Position(x, y, z));
    }

    public final void queueCell(Position position) {
        if (Utils.isValid(position.x, position.y, position.z))
            spreadQueue.add(position);
    }

    /**
     * Spawns a group of creatures at the given position; direction 2 requires
     * something for them to target.
     */
    private static boolean spawnEntityAt(Position position, int count, int level, byte direction, int duration) {
        LivingEntityManagerItem definition;

        // The definition is chosen by level, allegiance 2, and whether a target is required.
        if ((definition = DefinitionRegistry.findByLevel(level, 2, direction == 2)) == null)
            return false;

        // A target exists if any building of the definition's skill ids exists, the session has
        // containers, or a living entity of its item ids exists; without one nothing spawns and
        // false is returned.
        if (direction == 2) {
            boolean found = false;
            int[] itemTypes;

            if ((itemTypes = definition.getSkillIds()) != null && itemTypes.length > 0) {
                for (int i = 0; i < itemTypes.length; i++) {
                    if (Building.totalCount(ItemTypeIds.getName(itemTypes[i])) > 0) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found && Game.getSession().groups != null && Game.getSession().groups.size() > 0)
                found = true;

            int[] entityTypes;

            if (!found && (entityTypes = definition.getItemIds()) != null && entityTypes.length > 0) {
                for (int i = 0; i < entityTypes.length; i++) {
                    if (LivingEntity.getCount(ItemTypeIds.getName(entityTypes[i]), true) > 0) {
                        found = true;
                        break;
                    }
                }
            }

            if (!found)
                return false;
        }

        // Each of the count entities gets its own SiegeData with the same direction and duration
        // and a copy of the position; true is returned even when count is 0.
        for (int i = 0; i < count; i++) {
            LivingEntity entity = placeObject(definition.getName(), 2, true, position.x, position.y, position.z, true);
            SiegeData siege = new SiegeData(direction, duration, new Position(position));
            ((Soldier) entity).setSiege(siege);
        }

        return true;
    }

    /**
     * Clears all world data.
     */
    public final void reset() {
        // Static lists and maps are replaced by new instances, so references obtained earlier stop
        // tracking the world, while removeQueue is cleared in place. levelLimit is recomputed from
        // currentLevel, which stays as is, as do idCounter, difficulty, turbo and scale.
        tiles = null;
        cityIds = new ArrayList();
        villageIds = new ArrayList();
        events = new SoldierGroupManager();
        monsterIds = new ArrayList(2);
        pending = new ArrayList();
        counter = 0;
        ownedTypes = new ArrayList(2);
        blockedTypes = new ArrayList(2);
        callback = null;
        strings = null;
        effects = null;
        primaryObjects = new HashMap();
        secondaryObjects = new HashMap();
        LivingEntity.resetAll();
        actors = null;
        removeQueue.clear();
        entities = null;
        Building.resetCaches();
        groups = null;
        missions = null;
        routes = null;
        gameSpeed = 0;
        cursor = new Arc(100, 100, 0);
        levelLimit = currentLevel + 1;
        stats = null;
        timeline = null;
        worldName = null;
        worldPath = null;
        SaveCache.current = null;
    }

    public static void setWorldPath(String path) {
        worldPath = path;
    }

    public static String getWorldPath() {
        return worldPath;
    }

    public static void setWorldName(String name) {
        worldName = name;
    }

    public static String getWorldName() {
        return worldName;
    }

    /**
     * Created on first use, since reset sets it to null.
     */
    private HashMap getCounters() {
        if (strings == null)
            strings = new HashMap();

        return strings;
    }

    public final void increaseCount(String key) {
        HashMap map;

        // A missing key starts at 1; otherwise the stored value is replaced by value + 1.
        if ((map = getCounters()).containsKey(key)) {
            Integer value = (Integer) map.remove(key);
            map.put(key, new Integer(value + 1));
            return;
        }

        map.put(key, new Integer(1));
    }

    public final int getCount(String key) {
        HashMap map;

        // Keys never counted read as 0.
        if ((map = getCounters()).containsKey(key))
            return (Integer) map.get(key);

        return 0;
    }

    public final Position findReachableCell(int clusterId) {
        // Up to 128 random picks from pending. Entries with no cluster are dropped and unblocked;
        // entries in the wanted cluster are returned if any on-map neighbour on the same level is
        // unmarked, and otherwise dropped and unblocked; entries in other clusters stay. The
        // returned Position stays in pending and is not copied.
        int count = 128;

        while (count > 0) {
            if (pending.size() == 0)
                return null;

            count--;

            int index = Utils.randomInRange(0, pending.size() - 1);

            Tile tile = getTile((Position) pending.get(index));

            if (tile.findClusterId() == -1) {
                pending.remove(index);
                tile.setBlocked(false);
                continue;
            }

            if (tile.findClusterId() == clusterId) {
                boolean result = false;
                short cellX = tile.getPosition().x;
                short cellY = tile.getPosition().y;
                short cellZ = tile.getPosition().z;

                for (short x = -1; x <= 1; x++) {
                    for (short y = -1; y <= 1; y++) {
                        if ((x == 0 && y == 0))
                            continue;

                        if (Utils.isValid((short) (cellX + x), (short) (cellY + y), cellZ)) {
                            // An unmarked adjacent tile means the cell is reachable
                            if (!getTile(cellX + x, cellY + y, cellZ).isMarked()) {
                                result = true;
                                break;
                            }
                        }
                    }

                    if (result)
                        break;
                }

                if (result)
                    return (Position) pending.get(index);

                pending.remove(index);
                tile.setBlocked(false);
            }
        }

        return null;
    }

    /**
     * @return the pending
     */
    public final ArrayList getSpawnQueue() {
        return pending;
    }

    public final void setCounter(int newCounter) {
        counter = newCounter;
    }

    public final int getCounter() {
        return counter;
    }

    public static LivingEntity placeObject(String definitionName, int allegiance, boolean register, int x, int y, int level) {
    	// Same as the full form with instanceMerge false, so no cluster merge and no caravan.
    	return placeObject(definitionName, allegiance, register, x, y, level,false);
    }

    public static LivingEntity placeObject(String definitionName, int allegiance, boolean register, int x, int y, int level, boolean instanceMerge) {
        LivingEntity entity;
        LivingEntityManagerItem definition = null;

        // Allegiance 1 creates a citizen, 3 a monster, 2 a soldier and 4 a hero named directly by
        // definitionName; any other value returns null.
        if (allegiance == 1) {
            entity = Citizen.create();
        } else if (allegiance == 3) {
            definition = DefinitionRegistry.getDefinition(definitionName);
            entity = new Monster(definition.getName());
        } else if (allegiance == 2) {
            definition = DefinitionRegistry
                .getDefinition(definitionName);
            entity = new Soldier(definition.getName());
        } else if (allegiance == 4) {
            Hero hero = (Hero) (entity = new Hero(definitionName));
            // For example, a session counter of 500 with a roll of 40 gives 200 experience; when
            // loadTiers returns true, modifiers are applied to the stats.
            int percentage = Utils.randomInRange(20, 80);

            hero.getHeroData().setExperience(
                Game.getSession().counter * percentage / 100);

            if (hero.getHeroData().loadTiers(hero, false))
                hero.getStats().applyModifiers(hero);
        } else
            return null;

        // Merging joins the entity to the clusters at its cell with the register flag; a monster
        // or soldier whose definition has an icon id also replaces the session's selected caravan.
        if (instanceMerge) {
            entity.mergeClusters(x, y, level, register);

            if (definition != null
                && definition.getIconId() != null) {
                Game.getSession().setSelectedCaravan(
                    Config.getCaravanItem(definition.getIconId())
                        .createCaravan(entity.getId(), x, y, level));
            }
        }

        // In every case the entity is added to the unit list of its tile.
        getTile(x, y, level).getUnits().add(entity);

        return entity;
    }
}
