/*
 * Holds one order given on the map: a numeric task type, the points picked for it, and a list of
 * routes, each a target tile with the tiles a worker may approach it from. The type fixes the pick
 * phase in setTaskType, and each placePoint call advances that phase until the last point is in.
 * placePoint then calls createRoutes, which by type queues timeline actions, places a building,
 * creates a stockpile or map route, spawns one child task per tile of a line, or places an item
 * and hands it to a building or moves an existing one. A task left with no routes is marked
 * finished, which placePoint reads to choose how the pending action ends. All shared state is read
 * and written through World, Game and the session timeline.
 */
package xaos.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.lwjgl.input.Keyboard;

import xaos.action.Action;
import xaos.action.ActionItem;
import xaos.action.ActionSelection;
import xaos.action.ActionStep;
import xaos.action.GameDataManager;
import xaos.data.SoldierGroupData;
import xaos.data.Requirement;
import game.Game;
import game.World;
import xaos.map.Tile;
import xaos.tiles.animated.AnimatedTile;
import xaos.map.tiles.building.Building;
import xaos.building.BuildingInfo;
import xaos.building.Stats;
import xaos.citizen.Citizen;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.game.hero.Hero;
import xaos.map.entity.item.Item;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.map.terrain.TerrainType;
import app.world.terrain.Cleanup;
import xaos.route.CitizenRoute;
import xaos.route.GroupRoute;
import xaos.route.Store;
import xaos.route.RouteType;
import xaos.route.SpecialRoute;
import xaos.stockpile.Stockpile;
import xaos.hud.MessageLog;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * Serializable, so linkedTask and linkIndex, being transient, are not saved; after deserialization
 * they read null and 0.
 */
public final class Task implements Serializable {

    /**
     * Static counter shared by all tasks; each constructor call takes its current value as the
     * serial number and then increments it. Static fields are not serialized, so the counter is
     * not restored with a saved task.
     */
    public static int instanceCount = 0;

    private int  serialNumber;
    /**
     * Numeric type code compared throughout the class; it selects the pick phase, the priority,
     * the label and the branch taken in createRoutes.
     */
    private int      taskType;
    /**
     * Pick state read by placePoint: 1 waits for the first of two points, 2 for the second, 3 for
     * a single point, and 10 takes no more points, so any further placePoint call does nothing.
     */
    private int        phase;
    private Arc     startPos;		// first point picked for the task
    private Arc       endPos;		// second point picked for the task, if any
    /**
     * Raw list of Route objects; it may be null until addRoute or getRoutes creates it.
     */
    private ArrayList links; 		// routes of this task
    /**
     * Starts at 1 in the constructor; area types set it to their route count, type 5 to 0, and
     * setStepCount caps type 25 at 1.
     */
    private int     stepCount;
    /**
     * Its meaning depends on the type: an action name or comma-separated list of names for 80, a
     * building info key for 25, a stockpile name for 50, a route type name for 56, a numeric route
     * id as text for 58, and an item or action name for 40, 45, 82 and 83.
     */
    private String target_Name;
    /**
     * For types 82 and 83 setTargetName fills this from the named action's last step of type 6;
     * type 82 looks up the item definition to place with it.
     */
    private String output_Name;
    /**
     * Set by createRoutes when no route came out or after a type 5 run, or through setFinished;
     * placePoint reads it right after createRoutes.
     */
    private boolean   finished = false;
    /**
     * Not saved with the task; placePoint copies this pair into the follow-up task it starts when
     * shift is held.
     */
    private transient AnimatedTile linkedTask;
    private transient int  linkIndex;

    /**
     * setTaskType is used so the phase is derived from the type; the serial number is taken before
     * any other field is set.
     */
    public Task(int taskType) {
        serialNumber = instanceCount++;
        setTaskType(taskType);
        setStepCount(1);
    }

    public final int getSerialNumber() {
        return serialNumber;
    }

    public final int getTaskType() {
        return taskType;
    }

    /**
     * Calling this again on a live task also resets the phase, so any pick progress is lost.
     */
    public final void setTaskType(int taskType) {

        this.taskType = taskType;

        // phase 1: two points are picked, phase 3: one point is picked, phase 10: nothing to pick
        if ((this.taskType == 4)
         || (this.taskType == 7)
         || (this.taskType == 3)
         || (this.taskType == 5)
         || (this.taskType == 50)
         || (this.taskType == 56)
         || (this.taskType == 58)
         || (this.taskType == 45)
         || (this.taskType == 83)
         || (this.taskType == 80)) {
            this.phase = 1;
        } else if ((this.taskType == 25)
                || (this.taskType == 40)
                || (this.taskType == 82)) {
            this.phase = 3;
        } else {
            this.phase = 10;
        }

    }

    /**
     * Static so a null task can be ranked; null counts the same as types 0, 70 and 71, the listed
     * types give -2, and every other type gives 0.
     */
    public static int getPriority(Task task) {

        if (task == null) {
            return 1;
        }

        switch (task.taskType) {
            case 0:
            case 70:
            case 71:
                return 1;
            case 4:
            case 7:
            case 14:
            case 25:
            case 40:
            case 43:
            case 65:
            case 66:
            case 68:
            case 80:
            case 81:
            case 82:
            case 100:
                return -2;
            default:
                return 0;
        }

    }

    public final int getPhase() {
        return phase;
    }

    public final void setPhase(int phase) {
        this.phase = phase;
    }

    /**
     * Label from the Strings table keyed by type; several types share a key (3 and 4; 40, 45, 82
     * and 83; 65 and 68; 42 and 43), and any type not listed falls back to Task.12.
     */
    @Override
    public final String toString() {

        switch (taskType) {
            case 0:
                return Strings.get("Task.0");
            case 3:
            case 4:
                return Strings.get("Task.3");
            case 5:
                return Strings.get("Task.29");
            case 7:
                return Strings.get("Task.41");
            case 10:
                return Strings.get("Task.18");
            case 11:
                return Strings.get("Task.24");
            case 14:
                return Strings.get("Task.25");
            case 15:
                return Strings.get("Task.28");
            case 16:
                return Strings.get("Task.38");
            case 25:
                return Strings.get("Task.4");
            case 40:
            case 45:
            case 82:
            case 83:
                return Strings.get("Task.5");
            case 41:
                return Strings.get("Task.20");
            case 42:
                return Strings.get("Task.23");
            case 43:
                return Strings.get("Task.23");
            case 50:
                return Strings.get("Task.6");
            case 56:
                return Strings.get("Task.26");
            case 57:
                return Strings.get("Task.27");
            case 58:
                return Strings.get("Task.35");
            case 65:
            case 68:
                return Strings.get("Task.7");
            case 66:
                return Strings.get("Task.8");
            case 67:
                return Strings.get("Task.9");
            case 70:
                return Strings.get("Task.10");
            case 71:
                return Strings.get("Task.11");
            // The whole target name is first tried as one action with a label. Otherwise a comma
            // list is split and each resolved action's label is appended once, in first-seen
            // order: names a, b, a with labels A, B give "A, B". Names that resolve to no action
            // are skipped, and an empty result falls back to Task.12.
            case 80:
            {

                ActionItem next;
                if (((next = GameDataManager.getAction(target_Name)) != null)
                 && (next.getLabel() != null)) {
                    return next.getLabel();
                }

                if ((target_Name != null)
                 && (target_Name.contains(","))) {
                    StringTokenizer st = new StringTokenizer(target_Name, ",");
                    ArrayList parts = new ArrayList();
                    while (st.hasMoreTokens()) {
                        String nextPart = st.nextToken().trim();
                        ActionItem nextItem;
                        if (((nextItem = GameDataManager.getAction(nextPart)) != null)
                         && (!parts.contains(nextItem.getLabel()))) {
                            parts.add(nextItem.getLabel());
                        }
                    }
                    StringBuffer output = new StringBuffer();
                    if (parts.size() > 0) {
                        for (int i = 0; i < parts.size(); i++) {
                            if (i > 0) {
                                output.append(", ");
                            }
                            output.append((String)parts.get(i));
                        }
                    }
                    if (output.length() > 0) {
                        return output.toString();
                    } else {
                        return Strings.get("Task.12");
                    }
                } else {
                    return Strings.get("Task.12");
                }
            }
            case 81:
                return Strings.get("Task.1");
            case 100:
                return Strings.get("Task.39");
        }

        return Strings.get("Task.12");

    }

    public final Arc getStartPos() {
        return startPos;
    }

    public final void setStartPos(Arc startPos) {
        this.startPos = startPos;
    }

    /**
     * A null position clears the start point instead of converting it.
     */
    public final void setStartFromLocation(Position pos) {

        if (pos == null) {
            this.startPos = null;
        } else {
            this.startPos = pos.toArc();
        }

    }

    public final Arc getEndPos() {
        return endPos;
    }

    public final void setEndPos(Arc endPos) {
        this.endPos = endPos;
    }

    public final void setEndFromLocation(Position pos) {
        this.endPos = pos.toArc();
    }

    /**
     * Consumes one picked point. Phase 1 only stores the start and moves to 2; phase 2 stores the
     * end and phase 3 the start, and both then build the routes, set phase 10 and end the pending
     * action. A call in phase 10 changes nothing.
     */
    public final void placePoint(Arc newArc) {

        boolean lockDownSet = false;

        // The type is kept in a local so the follow-up action below is begun with this task's
        // type.
        int type = taskType;
        if (phase == 1) {
            startPos = newArc;
            phase = 2;
        } else if (phase == 2) {
            endPos = newArc;
            // Must run before the finished test below, because createRoutes is what sets finished
            // when it produced no route.
            createRoutes();
            phase = 10;
            if (finished) {
                Game.clearAction();
            } else {
                Game.finishAction();
            }
            // Shift is only read when a main menu object exists; otherwise lockDownSet stays false
            // and no follow-up starts.
            if (Game.getMainMenu() != null)
            lockDownSet = (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT))
                        || (Keyboard.isKeyDown(Keyboard.KEY_RSHIFT));
        } else if (phase == 3) {
            startPos = newArc;
            createRoutes();
            phase = 10;
            if (finished) {
                Game.clearAction();
            } else {
                Game.finishAction();
            }
            if (Game.getMainMenu() != null)
            lockDownSet = (Keyboard.isKeyDown(Keyboard.KEY_LSHIFT))
                        || (Keyboard.isKeyDown(Keyboard.KEY_RSHIFT));
        }

        // with shift held, a new task of the same kind is started right away
        if (lockDownSet) {

            // Starts a new pending action of the same type and copies target name, output name and
            // link into it. setTargetName runs its own lookup for types 82 and 83 first, and
            // output_Name is then overwritten with this task's value.
            Game.beginAction(type);

            Game.getPendingAction().setTargetName(target_Name);
            Game.getPendingAction().output_Name = output_Name;
            Game.getPendingAction().setLink(linkedTask, linkIndex);

        }

    }

    public final String getTargetName() {
        return target_Name;
    }

    /**
     * For types other than 82 and 83 the name is only stored. For those two the action is looked
     * up; if it is missing, or none of its steps has type 6, a log entry is written,
     * Game.clearAction is called and output_Name keeps its earlier value.
     */
    public final void setTargetName(String name) {

        target_Name = name;

        if ((taskType != 82)
         && (taskType != 83)) {
            return;
        }

        ActionItem action;

        if ((action = GameDataManager.getAction(target_Name)) == null) {
            GameDataManager.log(2,
                    Strings.get("Task.34") + target_Name + "]",
                    this.getClass().toString());
            Game.clearAction();
            return;
        }

        String yield = null;

        ArrayList parts = action.getItems();

        // Scans from the last step backwards and stops at the first hit, so the last type 6 step
        // wins: steps [6 "a", 2, 6 "b"] yield "b".
        for (int i = parts.size() - 1; i >= 0; i--) {
            if (((ActionStep)parts.get(i)).getType() == 6) {
                yield = ((ActionStep)parts.get(i)).getValue();
                break;
            }
        }
        if (yield != null) {
            output_Name = yield;
            return;
        }

        GameDataManager.log(2,
                Strings.get("Task.36") + target_Name + "]",
                this.getClass().toString());
        Game.clearAction();

    }

    public final String getOutputName() {
        return output_Name;
    }

    public final void setOutputName(String output) {
        output_Name = output;
    }

    /**
     * For each task in the list of type 4 or 7, every route not yet done whose position equals one
     * of this task's route positions is completed through TaskManager.completeStep with that
     * route's index, and the tile's placed flag is cleared. createRoutes calls this for type 5,
     * whose routes are the flagged tiles of the picked area.
     */
    private void removeOverlappingRoutes(ArrayList tasks) {

        for (int j = 0; j < tasks.size(); j++) {

            // List entries are Task2 wrappers; getKind returns the wrapped Task whose type and
            // routes are compared.
            Task check = ((Task2)tasks.get(j)).getKind();

            if ((check.taskType != 4)
             && (check.taskType != 7)) {
                continue;
            }

            ArrayList routes = check.getRoutes();
            for (int k = 0; k < routes.size(); k++) {
                if (!((Route)routes.get(k)).isDone()) {
                    Position position = ((Route)routes.get(k)).getPosition();
                    for (int l = 0; l < getRoutes().size(); l++) {
                        Position ownPosition;
                        if ((ownPosition = ((Route)getRoutes().get(l)).getPosition()).equals(position)) {
                            Game.getSession().getTimeline();
                            TaskManager.completeStep(check, k);
                            World.getTile(ownPosition).setPlacedFlag(false);
                        }
                    }
                }
            }

        }

    }

    /**
     * For each route position of this task, drops the actions whose target, destination, or entity
     * position lies there. An item with the entity id is tried first, then a living entity. When
     * `cancelCurrent` is set, the citizens and soldiers currently acting there also get their task
     * marked finished and their action cancelled.
     */
    private void removeOverlappingActions(ArrayList actions, boolean cancelCurrent) {

        // The city and village id lists are fetched once and reused for every route position.
        ArrayList cityIds    = World.getCities();
        ArrayList villageIds = World.getVillages();

        int index = 0;

        while (index < getRoutes().size()) {

            Position next = ((Route)getRoutes().get(index)).getPosition();

            Action entry;

            // Runs backwards so that removing entry i does not shift the entries still to be
            // visited.
            for (int i = actions.size() - 1; i >= 0; i--) {

                entry = (Action)actions.get(i);

                boolean match = false;

                if ((entry.getTargetPos() != null)
                 && (entry.getTargetPos().equals(next))) {
                    match = true;
                } else if ((entry.getEndPos() != null)
                        && (entry.getEndPos().equals(next))) {
                    match = true;
                } else if (entry.getId() != -1) {

                    Item item;

                    if (((item = Item.findByKey(entry.getId())) != null)
                     && (item.getPosition().equals(next))) {
                        match = true;
                    } else {

                        LivingEntity entity;

                        if (((entity = World.getObject(entry.getId())) != null)
                         && (entity.getPosition().equals(next))) {
                            match = true;
                        }

                    }

                }

                if (match) {
                    // Each removed action lowers the timeline's pending count for its name and
                    // clears the placed flag of the tile.
                    entry = (Action)actions.remove(i);
                    Game.getSession().getTimeline().decrementPending(entry.getName());
                    World.getTile(next).setPlacedFlag(false);
                }

            }

            if (cancelCurrent) {

                for (int i = 0; i < cityIds.size(); i++) {

                    Citizen cit;

                    // A citizen matches when it has both a queued action and a task, and the
                    // queued action's target or end position is this route tile; its task is
                    // marked finished before the timeline frees the citizen.
                    if (((cit = (Citizen)World.getObject((Integer)cityIds.get(i))) != null)
                     && ((entry = cit.getTaskQueue()) != null)
                     && (cit.getTask() != null)
                     && (((entry.getTargetPos() != null) && (entry.getTargetPos().equals(next)))
                      || ((entry.getEndPos() != null) && (entry.getEndPos().equals(next))))) {
                        cit.getTask().finished = true;
                        Game.getSession().getTimeline().freeCitizen(cit);
                        World.getTile(next).setPlacedFlag(false);
                    }

                }

                // Village citizens get exactly the same test and handling as city citizens.
                for (int i = 0; i < villageIds.size(); i++) {

                    Citizen cit;

                    if (((cit = (Citizen)World.getObject((Integer)villageIds.get(i))) != null)
                     && ((entry = cit.getTaskQueue()) != null)
                     && (cit.getTask() != null)
                     && (((entry.getTargetPos() != null) && (entry.getTargetPos().equals(next)))
                      || ((entry.getEndPos() != null) && (entry.getEndPos().equals(next))))) {
                        cit.getTask().finished = true;
                        Game.getSession().getTimeline().freeCitizen(cit);
                        World.getTile(next).setPlacedFlag(false);
                    }

                }

            }

            index++;

        }

    }

    /**
     * Turns the picked points into work. The corners are sorted so start is the lower one, and
     * swapX and swapY record whether the user picked them reversed: start (5,2) with end (3,7)
     * gives x 3..5 and y 2..7 with swapX true. Without an end point the area is the start tile
     * alone. Only the start's z is used as the level.
     */
    private void createRoutes() {

        Tile[][][] map = World.getTiles();

        short startX = (short)startPos.x;
        short startY = (short)startPos.y;
        short endX;
        short endY;

        boolean swapX = false;
        boolean swapY = false;

        if (endPos != null) {
            endX = (short)endPos.x;
            endY = (short)endPos.y;
            if (startX > endX) {
                short swap = endX;
                endX = startX;
                startX = swap;
                swapX = true;
            }
            if (startY > endY) {
                short swap = endY;
                endY = startY;
                startY = swap;
                swapY = true;
            }
        } else {
            endX = startX;
            endY = startY;
        }

        short level = (short)startPos.z;

        // Types 4, 3, 7, 80 and 5 visit every tile of the rectangle.
        if ((taskType == 4)
         || (taskType == 3)
         || (taskType == 7)
         || (taskType == 80)
         || (taskType == 5)) {

            ArrayList actions = new ArrayList();
            ArrayList names   = new ArrayList();

            // For type 80 the actions are resolved once into two parallel lists, so index i of
            // actions and names refer to the same entry.
            if (taskType == 80) {

                if (target_Name.contains(",")) {

                    StringTokenizer st = new StringTokenizer(target_Name, ",");

                    while (st.hasMoreTokens()) {
                        String next = st.nextToken().trim();
                        actions.add(GameDataManager.getAction(next));
                        names.add(next);
                    }

                } else {

                    actions.add(GameDataManager.getAction(target_Name));
                    names.add(target_Name);

                }

            }

            for (short x = startX; x <= endX; x++) {

                for (short y = startY; y <= endY; y++) {

                    Tile testTile = map[x][y][startPos.z];

                    if ((taskType != 4)
                     && (taskType != 7)
                     && (taskType != 3)) {

                        if (taskType == 80) {

                            for (int i = 0; i < actions.size(); i++) {

                                ActionItem next = (ActionItem)actions.get(i);
                                String nextTarget = (String)names.get(i);
                                AnimatedTile preBuilt;

                                // Each action goes to the item placed on the tile when that item's
                                // definition lists the name; otherwise to each unit on the tile
                                // whose definition lists it as a spell; otherwise, on an explored
                                // tile below the top level, to the tile position when the terrain
                                // one level up lists the action.
                                if (((preBuilt = testTile.getPlaced()) == null)
                                 || (!(preBuilt instanceof Item))
                                 || (!ItemLibrary.getDefinition(preBuilt.getTypeId()).getActions().contains(nextTarget))) {

                                    boolean entityAdd = false;

                                    ArrayList entities = testTile.getUnits();

                                    for (int j = 0; j < entities.size(); j++) {
                                        LivingEntity checkE;
                                        if (DefinitionRegistry.getDefinition((checkE = (LivingEntity)entities.get(j)).getTypeId()).getSpells().contains(nextTarget)) {
                                            Action entry = new Action(next.getName());
                                            entry.setEntityId(checkE.getId());
                                            entry.setSteps(next.getItems());
                                            entry.setSelection(new ActionSelection());
                                            Game.getSession().getTimeline().addAction(entry, true);
                                            entityAdd = true;
                                        }
                                    }

                                    if ((!entityAdd)
                                     && (testTile.isExplored())
                                     && (testTile.getPosition().z < World.levelCount - 1)) {
                                        TerrainType higherLevel;
                                        boolean noGo;
                                        // The tile is skipped when its terrain is open or it
                                        // already carries a placed flag; noGo is only read when
                                        // the terrain test above passed.
                                        if (((higherLevel = Cleanup.lookup(World.getTile(x, y, startPos.z + 1).getTerrain().getTerrainType())).getActions().contains(nextTarget))
                                         && (!(noGo = testTile.getTerrain().isOpen() || testTile.isPlacedFlag()))) {
                                            Item item;
                                            // Also skipped are a structure tile holding an open
                                            // wieldable item and a tile whose order position
                                            // belongs to a building.
                                            if ((testTile.isStructure())
                                             && ((item = (Item)testTile.getPlaced()) != null)
                                             && (item.isOpen())
                                             && (ItemLibrary.getDefinition(item.getTypeId()).isWieldable())) {
                                                noGo = true;
                                            }
                                            if (!noGo) {
                                                if ((testTile.hasOrderPos())
                                                 && (Building.buildingAtTile(testTile.getPosition()) != null)) {
                                                    noGo = true;
                                                }
                                                if (!noGo) {
                                                    Position at = new Position(x, y, level);
                                                    Action entry = new Action(next.getName());
                                                    entry.setTargetPosition(at);
                                                    entry.setSteps(next.getItems());
                                                    entry.setSelection(new ActionSelection());
                                                    Game.getSession().getTimeline().addAction(entry, true);
                                                }
                                            }
                                        }
                                    }

                                } else {

                                    Action entry = new Action(next.getName());
                                    entry.setEntityId(preBuilt.getId());
                                    entry.setSteps(next.getItems());
                                    entry.setSelection(new ActionSelection());
                                    Game.getSession().getTimeline().addAction(entry, true);

                                }

                            }

                            // Type 80 adds no routes, so the final check of createRoutes marks it
                            // finished; its work lives in the timeline actions added above.
                            continue;

                        }

                        // Type 5 only collects tiles that already carry the placed flag, each as a
                        // route approached from its own tile; these positions drive the removals
                        // after the loop.
                        if ((taskType == 5) && (testTile.isPlacedFlag())) {
                            Position at = new Position(x, y, level);
                            addRoute(new Route(at, at));
                        }

                        continue;

                    }

                    // Type 3 examines the tile one level above the picked one and skips the top
                    // two levels; types 4 and 7 examine the picked level and skip only the top
                    // one. With levelCount 10, type 3 works for z 0 to 7 and types 4 and 7 for z 0
                    // to 8.
                    if (taskType == 3) {
                        if (startPos.z >= World.levelCount - 2) {
                            continue;
                        }
                        testTile = map[x][y][startPos.z + 1];
                    } else if ((taskType == 4) || (taskType == 7)) {
                        if (startPos.z >= World.levelCount - 1) {
                            continue;
                        }
                    }

                    // The two alternatives reduce to the tile being unexplored, so only unexplored
                    // tiles get a route.
                    if ((!testTile.getTerrain().isOpen() && !testTile.isExplored())
                     || (!testTile.isExplored())) {

                        Position at = new Position(x, y, testTile.getPosition().z);

                        // A tile already held by a not-done route of a queued task of the same
                        // type is skipped, so picking an overlapping area does not queue it twice.
                        if (!isRouteQueued(taskType, at)) {
                            short routeLevel = testTile.getPosition().z;
                            // The approach tiles are the up to 26 positions returned by
                            // getNeighbours at the route's level.
                            ArrayList nearby = getNeighbours(x, y, routeLevel);
                            addRoute(new Route(at, nearby));
                        }

                    }

                }

            }

            // Type 5 completes overlapping routes of types 4 and 7 in both task lists and drops
            // overlapping custom actions from three lists; only the active list also frees the
            // citizens working there. It then ends with zero steps and finished set.
            if (taskType == 5) {

                removeOverlappingRoutes(Game.getSession().getTimeline().getTasks());
                removeOverlappingRoutes(Game.getSession().getTimeline().getTempTasks());
                removeOverlappingActions(Game.getSession().getTimeline().getCustomActions(), true);
                removeOverlappingActions(Game.getSession().getTimeline().getCustomActionsTemp(),  false);
                removeOverlappingActions(Game.getSession().getTimeline().getCustomActionsWait(),  false);
                setStepCount(0);
                finished = true;

            } else {

                // Other area types flag each routed tile, which is how type 5 finds it later, and
                // take one step per route; with no routes the count is 0 and the final check marks
                // the task finished.
                for (int i = 0; i < getRoutes().size(); i++) {
                    World.getTile(((Route)getRoutes().get(i)).getPosition()).setPlacedFlag(true);
                }
                setStepCount(getRoutes().size());

            }

        } else if (taskType == 100) {

            // One route from the start to the end position; this type needs both points set.
            Position at = startPos.toPosition();
            addRoute(new Route(at, endPos.toPosition()));

        } else if (taskType == 25) {

            BuildingInfo info;
            Building building;

            // A building is made from the info named by target_Name; when none comes out, the
            // failure is logged and the task ends with no route, hence finished.
            if ((building = Building.fromInfo(info = Stats.getInfo(target_Name))) == null) {

                GameDataManager.log(2,
                    Strings.get("Task.17") + target_Name + "]",
                    this.getClass().getName());

            } else {

                boolean clear = true;

                // The layout is a row-major string of width times height characters, so cell (x,
                // y) sits at index (y - startY) * width + (x - startX); with width 3, offset (1,
                // 2) reads index 7. Empty-marker cells are not tested, so only occupied cells must
                // pass canPlace.
                check:
                for (short x = startX; x < startX + info.getWidth(); x++) {
                    for (short y = startY; y < startY + info.getHeight(); y++) {
                        if ((info.getLayout().charAt((y - startY) * info.getWidth() + (x - startX)) != Building.emptyMarker)
                         && (!Building.canPlace(info, x, y, level))) {
                            clear = false;
                            break check;
                        }
                    }
                }

                if (clear) {

                    Position entrance = null;

                    // Columns are scanned left to right and each column top to bottom; the first
                    // entrance marker becomes the only route of the task.
                    search:
                    for (short x = startX; x < startX + info.getWidth(); x++) {
                        for (short y = startY; y < startY + info.getHeight(); y++) {
                            if (info.getLayout().charAt((y - startY) * info.getWidth() + (x - startX)) == Building.entranceMarker) {
                                entrance = new Position(x, y, level);
                                break search;
                            }
                        }
                    }

                    // A layout with no entrance marker is logged and the task still continues with
                    // a route at that position.
                    if (entrance == null) {
                        GameDataManager.log(2,
                            Strings.get("Task.31") + building.getTypeName() + "]",
                            this.getClass().toString());
                    }

                    addRoute(new Route(entrance, entrance));
                    // One step, matching the single entrance route; setStepCount keeps type 25 at
                    // no more than one.
                    setStepCount(1);
                    building.place(startX, startY, level);

                    BuildingInfo current = Stats.getInfo(target_Name);
                    building.setRequiredItems(current.getSettings());
                    building.setRequiredParts(current.getLimits());

                    // For auto-producing buildings the product is the first living-entity
                    // definition for the building when its type matches the spawn tag, a random
                    // item named by the terrain above the footprint when it uses that terrain, or
                    // else its first craftable item. With a product the building loads that colour
                    // and turns auto-repeat on.
                    if (current.isAutoProduction()) {

                        boolean spawner = (current.getType() != null) && (current.getType().equalsIgnoreCase(Building.spawnTag));

                        String product = null;

                        if (spawner) {
                            ArrayList defs;
                            if ((defs = DefinitionRegistry.getDefinitionsForBuilding(current.getId())).size() > 0) {
                                product = ((LivingEntityManagerItem)defs.get(0)).getName();
                            }
                        } else if (current.usesTerrainAbove()) {
                            // pick a random product of the terrain above the building
                            ArrayList products = new ArrayList();
                            // Terrain above is read only when a level exists above. Every
                            // footprint cell adds its terrain's item, including cells with the
                            // empty marker, so an item covering several cells appears in the list
                            // several times.
                            if (level < World.levelCount - 1) {
                                for (int x = startX; x < startX + info.getWidth(); x++) {
                                    for (int y = startY; y < startY + info.getHeight(); y++) {
                                        TerrainType terrain;
                                        if ((terrain = Cleanup.lookup(World.getTile(x, y, level + 1).getTerrain().getTerrainType())).getItemName() != null) {
                                            products.add(terrain.getItemName());
                                        }
                                    }
                                }
                            }
                            if (products.size() == 0) {
                                GameDataManager.log(2, Strings.get("Task.33"), this.getClass().toString());
                            } else {
                                product = (String)products.get(Utils.randomInRange(0, products.size() - 1));
                            }
                        } else {
                            ArrayList defs;
                            if ((defs = ItemLibrary.getCraftable(current.getId())).size() > 0) {
                                product = ((ItemDefinition)defs.get(0)).getName();
                            }
                        }

                        if (product != null) {
                            building.loadColor(product);
                            building.setAutoRepeat(true);
                        }

                    }

                    // The building is anchored on its top-left tile and joins the actors list;
                    // every occupied cell then stores that anchor as its order position, is
                    // registered with Stockpile and refreshed for routing.
                    World.getTiles()[startX][startY][level].setAnimated(building);
                    World.getActors().add(building);

                    for (short x = startX; x < startX + info.getWidth(); x++) {
                        for (short y = startY; y < startY + info.getHeight(); y++) {
                            if (info.getLayout().charAt((y - startY) * info.getWidth() + (x - startX)) != Building.emptyMarker) {
                                World.getTiles()[x][y][level].setOrderPos(new Position(startX, startY, level));
                                Stockpile.addItemAt(x, y, level);
                                xaos.route.Route.refreshTile(x, y, level);
                            }
                        }
                    }

                }

            }

        } else if (taskType == 50) {

            // Every tile of the rectangle that passes canStockpileAt joins the stockpile; it is
            // added to the session only when at least one tile qualified, with its settings reset
            // first when Game.isDisabledItems is true.
            boolean added = false;

            Stockpile stockpile = new Stockpile(target_Name);

            for (short x = startX; x <= endX; x++) {
                for (short y = startY; y <= endY; y++) {
                    if (Stockpile.canStockpileAt(x, y, (short)startPos.z)) {
                        stockpile.addItem(new Position(x, y, startPos.z));
                        added = true;
                    }
                }
            }

            if ((added)
             && (stockpile.getItems() != null)
             && (stockpile.getItems().size() > 0)) {
                if (Game.isDisabledItems()) {
                    stockpile.resetSettings();
                }
                Game.getSession().addStockpile(stockpile);
            }

        } else if (taskType == 56) {

            RouteType type;

            // An unknown route type name creates nothing; otherwise the route class is chosen by
            // the type's kind, with a plain route for any other kind.
            if ((type = Store.find(target_Name)) != null) {

                xaos.route.Route route;

                if (type.getKind() == RouteType.CITIZEN) {
                    route = new CitizenRoute(target_Name);
                } else if (type.getKind() == RouteType.SPECIAL) {
                    route = new SpecialRoute(target_Name);
                } else if (type.getKind() == RouteType.GROUP) {
                    route = new GroupRoute(target_Name);
                } else {
                    route = new xaos.route.Route(target_Name);
                }

                // The whole area must pass canCreate; then only tiles that are not blocked join,
                // and a route left without positions is not added.
                if (xaos.route.Route.canCreate(type, startX, startY, endX, endY, startPos.z, null)) {

                    for (short x = startX; x <= endX; x++) {
                        for (short y = startY; y <= endY; y++) {
                            if (!World.getTile(x, y, startPos.z).isBlocked()) {
                                route.getPositions().add(new Position(x, y, startPos.z));
                            }
                        }
                    }

                    if ((route.getPositions() != null) && (route.getPositions().size() > 0)) {

                        // hand the new route to the first owner without one
                        if (type.getKind() == RouteType.CITIZEN) {

                            // The first city citizen whose data reports not alive takes the route:
                            // the route id is stored through setHealth and the citizen id becomes
                            // the owner. Village citizens are only tried when no city citizen
                            // qualified.
                            boolean assigned = false;

                            for (int i = 0; i < World.getCities().size(); i++) {
                                Citizen cit;
                                if (!(cit = (Citizen)World.getObject((Integer)World.getCities().get(i))).getCitizenData().isAlive()) {
                                    cit.getCitizenData().setHealth(route.getId());
                                    ((CitizenRoute)route).setOwnerId(cit.getId());
                                    assigned = true;
                                    break;
                                }
                            }

                            if (!assigned) {
                                for (int i = 0; i < World.getVillages().size(); i++) {
                                    Citizen cit;
                                    if (!(cit = (Citizen)World.getObject((Integer)World.getVillages().get(i))).getCitizenData().isAlive()) {
                                        cit.getCitizenData().setHealth(route.getId());
                                        ((CitizenRoute)route).setOwnerId(cit.getId());
                                        break;
                                    }
                                }
                            }

                        } else if (type.getKind() == RouteType.SPECIAL) {

                            // A hero qualifies when its data reports not alive and the stay
                            // prerequisite found for its behaviour with key 4 exists and is
                            // active; the first such hero gets the route id and becomes owner.
                            for (int i = 0; i < World.getMonsters().size(); i++) {
                                Hero special;
                                Requirement check;
                                if ((!(special = (Hero)World.getObject((Integer)World.getMonsters().get(i))).resetOffset().isAlive())
                                 && ((check = Requirement.get(GameDataManager.getStayPrerequisites(DefinitionRegistry.getDefinition(special.getTypeId()).getBehavior()), 4)) != null)
                                 && (check.isActive())) {
                                    special.resetOffset().setHealth(route.getId());
                                    ((SpecialRoute)route).setOwnerId(special.getId());
                                    break;
                                }
                            }

                        } else if (type.getKind() == RouteType.GROUP) {

                            // Groups 0 to 7 are checked in order; the first unassigned one stores
                            // the route id as its count and its index becomes the owner.
                            for (int i = 0; i < 8; i++) {
                                SoldierGroupData group;
                                if (!(group = Game.getSession().getEvents().getGroup(i)).isAssigned()) {
                                    group.setCount(route.getId());
                                    ((GroupRoute)route).setOwnerId(i);
                                    break;
                                }
                            }

                        }

                        // The route is added whether or not an owner was found.
                        Game.getSession().addRoute(route, false);

                    }

                }

            }

        } else if (taskType == 58) {

            xaos.route.Route route;

            // target_Name must hold a route id as text; Integer.parseInt throws
            // NumberFormatException on anything else. An unknown id is logged.
            if ((route = xaos.route.Route.get(Integer.parseInt(target_Name))) != null) {

                RouteType type = Store.find(route.getName());

                // Only tiles with a cluster id other than -1 that the route does not already
                // contain are added, so picking an area twice leaves no duplicates.
                if (xaos.route.Route.canCreate(type, startX, startY, endX, endY, startPos.z, route)) {

                    for (short x = startX; x <= endX; x++) {
                        for (short y = startY; y <= endY; y++) {
                            Position at;
                            if ((World.getTile(at = new Position(x, y, startPos.z)).findClusterId() != -1)
                             && (!route.getPositions().contains(at))) {
                                route.getPositions().add(at);
                            }
                        }
                    }

                    if ((route.getPositions() != null) && (route.getPositions().size() > 0)) {
                        Game.getSession().addRoute(route, true);
                    }

                }

            } else {

                GameDataManager.log(2, Strings.get("Task.37"), this.getClass().toString());

            }

        } else if ((taskType != 40) && (taskType != 82)) {

            // a line of single placement tasks along the longer side of the area
            if (taskType == 45) {

                // The longer side wins, ties going to x, and the line lies on the row or column of
                // the first picked point, recovered through swapX and swapY. Start (2,9) and end
                // (8,4) span 6 in x and 5 in y, so a row is made at y 9 (swapY is true) for x 2 to
                // 8. Each child is a type 40 task placed at once, since its phase is 3.
                if (endX - startX >= endY - startY) {
                    for (int i = startX; i <= endX; i++) {
                        Task next = new Task(40);
                        next.setTargetName(this.target_Name);
                        next.placePoint(new Arc(i, swapY ? endY : startY, level));
                    }
                } else {
                    for (int i = startY; i <= endY; i++) {
                        Task next = new Task(40);
                        next.setTargetName(this.target_Name);
                        next.placePoint(new Arc(swapX ? endX : startX, i, level));
                    }
                }

            } else if (taskType == 83) {

                // Same line rule as above, with type 82 children; each child's setTargetName
                // resolves its own output name, and its placePoint runs its own createRoutes and
                // ends the pending action.
                if (endX - startX >= endY - startY) {
                    for (int i = startX; i <= endX; i++) {
                        Task next = new Task(82);
                        next.setTargetName(this.target_Name);
                        next.placePoint(new Arc(i, swapY ? endY : startY, level));
                    }
                } else {
                    for (int i = startY; i <= endY; i++) {
                        Task next = new Task(82);
                        next.setTargetName(this.target_Name);
                        next.placePoint(new Arc(swapX ? endX : startX, i, level));
                    }
                }

            }

        } else {

            ItemDefinition def;

            // Type 82 places the item named by output_Name, the result of its action; type 40
            // places the item named by target_Name.
            if (taskType == 82) {
                def = ItemLibrary.getDefinition(output_Name);
            } else {
                def = ItemLibrary.getDefinition(target_Name);
            }

            if (def == null) {

                GameDataManager.log(2,
                    Strings.get("Task.30") + target_Name + "]",
                    this.getClass().toString());

            } else {

                boolean clear = true;

                // Every cell of the item's footprint, starting at the picked tile, must pass
                // canPlaceAt.
                for (short x = startX; x < startX + def.getSizeX(); x++) {
                    for (short y = startY; y < startY + def.getSizeY(); y++) {
                        if (!Item.canPlaceAt(def, x, y, level, true, true)) {
                            clear = false;
                        }
                    }
                }

                // items that need support may not stand where nothing is around them
                if (clear && def.needsSupport()) {

                    // The 3 by 3 by 3 block around the picked tile gives support when any valid
                    // tile in it has a cluster id other than -1; only then is the spot accepted
                    // for an item that needs support.
                    boolean isolated = true;

                    around:
                    for (short i = (short)(startX - 1); i <= startX + 1; i++) {
                        for (short j = (short)(startY - 1); j <= startY + 1; j++) {
                            for (short k = (short)(level - 1); k <= level + 1; k++) {
                                if (Utils.isValid(i, j, k) && (World.getTile(i, j, k).findClusterId() != -1)) {
                                    isolated = false;
                                    break around;
                                }
                            }
                        }
                    }

                    if (isolated) {
                        if ((level > 0) && (World.getTile(startX, startY, level - 1).findClusterId() != -1)) {
                            isolated = false;
                        }
                        if ((isolated)
                         && (level < World.levelCount - 1)
                         && (World.getTile(startX, startY, level + 1).findClusterId() != -1)) {
                            isolated = false;
                        }
                    }

                    if (isolated) {
                        clear = false;
                    }

                }

                boolean linked = false;

                // an existing item of the same kind is fetched when there is one
                if ((clear) && (Item.getCount(def.getName(), false) > 0)) {

                    // The keys are copied into an array first, so the loop walks a fixed snapshot
                    // of entity ids.
                    Integer[] entityIds = (Integer[])World.getEntities().keySet().toArray(new Integer[0]);

                    for (int i = 0; i < entityIds.length; i++) {
                        Item item;
                        if (((item = (Item)World.getEntities().get(entityIds[i])) != null)
                         && (item.getTypeId().equals(def.getName()))
                         && (!item.isLocked())
                         && (!isItemTargeted(item))) {
                            // An item needing support must have approach tiles around the picked
                            // spot in the item's own cluster; any other item needs the same
                            // cluster id as the spot, and its route approaches from the item's own
                            // tile.
                            if (ItemLibrary.getDefinition(item.getTypeId()).needsSupport()) {
                                int clusterId = World.getTile(item.getPosition()).findClusterId();
                                ArrayList routes;
                                if ((routes = filterNeighboursByArea(startX, startY, level, clusterId, this.taskType)).size() > 0) {
                                    linked = true;
                                    Task linkChoice = new Task(66);
                                    linkChoice.startPos = item.getPosition().toArc();
                                    linkChoice.endPos = new Arc(startX, startY, level);
                                    World.getTile(startX, startY, level).setPlacedFlag(true);
                                    linkChoice.setTargetName(item.getTypeId());
                                    linkChoice.addRoute(new Route(item.getPosition(), routes));
                                    Game.getSession().getTimeline().addTempTask(linkChoice);
                                    break;
                                }
                            } else if (World.getTile(item.getPosition()).findClusterId() == World.getTile(startX, startY, level).findClusterId()) {
                                linked = true;
                                Task linkChoice = new Task(66);
                                linkChoice.startPos = item.getPosition().toArc();
                                linkChoice.endPos = new Arc(startX, startY, level);
                                World.getTile(startX, startY, level).setPlacedFlag(true);
                                linkChoice.setTargetName(item.getTypeId());
                                linkChoice.addRoute(new Route(item.getPosition(), item.getPosition()));
                                Game.getSession().getTimeline().addTempTask(linkChoice);
                                break;
                            }
                        }
                    }

                }

                if ((!linked) && (clear)) {

                    // When no existing item was moved, type 82 queues its named action with the
                    // picked tile as destination instead of ordering the item.
                    if (this.taskType == 82) {

                        Action entry = new Action(target_Name);
                        entry.setDestination(new Position(startX, startY, level));
                        entry.setSteps(GameDataManager.getAction(target_Name).getItems());
                        entry.setSelection(new ActionSelection());
                        Game.getSession().getTimeline().queueAction(entry, true, false);

                    } else {

                        // otherwise the item is ordered at the nearest building with the shortest queue
                        ArrayList buildings = World.getActors();
                        // nearestIndex is the nearest reachable building, and nearestIdleIndex the
                        // nearest reachable one that is not busy. Both only come from buildings
                        // whose queue length equals the shortest queue found in the first loop. An
                        // idle candidate wins over a nearer busy one.
                        int nearestIndex = -1;
                        int nearestIdleIndex = -1;
                        // These starting values act as caps: only distances below 20480000 and
                        // queue lengths below 1000 can ever be chosen.
                        int distance = 20480000;
                        int idleDistance = 20480000;
                        int shortestQueue = 1000;
                        // First pass finds the shortest queue among matching non-stop buildings;
                        // with queues 2, 0 and 0, shortestQueue becomes 0 and only the last two
                        // compete by distance in the second pass.
                        for (int j = 0; j < buildings.size(); j++) {
                            Building building;
                            if (((building = (Building)buildings.get(j)).isNonStop())
                             && (building.getTypeId().equals(def.getBuildingId()))
                             && (building.getQueuedTasks().size() < shortestQueue)) {
                                shortestQueue = building.getQueuedTasks().size();
                            }
                        }
                        for (int j = 0; j < buildings.size(); j++) {
                            Building building;
                            if (((building = (Building)buildings.get(j)).isNonStop())
                             && (building.getTypeId().equals(def.getBuildingId()))
                             && (building.getQueuedTasks().size() == shortestQueue)) {
                                Position location = Stats.getInfo(building.getTypeId()).getEntrance().toWorld(building.getPosition());
                                // Reachability follows the same rule as for moving an item:
                                // approach tiles in the entrance's cluster for items needing
                                // support, else the same cluster id for entrance and spot.
                                if (ItemLibrary.getDefinition(def.getName()).needsSupport()) {
                                    int clusterId = World.getTile(location).findClusterId();
                                    ArrayList routes;
                                    if ((routes = filterNeighboursByArea(startX, startY, level, clusterId, this.taskType)).size() > 0) {
                                        int dist;
                                        if ((dist = Utils.distance(startX, startY, level, location)) < distance) {
                                            distance = dist;
                                            nearestIndex = j;
                                        }
                                        if ((!building.hasQueuedTasks()) && (dist < idleDistance)) {
                                            idleDistance = dist;
                                            nearestIdleIndex = j;
                                        }
                                    }
                                } else if (World.getTile(location).findClusterId() == World.getTile(startX, startY, level).findClusterId()) {
                                    int dist;
                                    if ((dist = Utils.distance(startX, startY, level, location)) < distance) {
                                        distance = dist;
                                        nearestIndex = j;
                                    }
                                    if ((!building.hasQueuedTasks()) && (dist < idleDistance)) {
                                        idleDistance = dist;
                                        nearestIdleIndex = j;
                                    }
                                }
                            }
                        }

                        if (nearestIdleIndex != -1) {
                            nearestIndex = nearestIdleIndex;
                        }

                        // The item is created and placed at once, its tile flagged, and it is
                        // handed to the chosen building as a task. With no building, the warning
                        // names the needed building type when the definition has one, and only the
                        // item otherwise.
                        if (nearestIndex != -1) {
                            Item newItem = Item.createFrom(def);
                            newItem.place(startX, startY, level);
                            World.getTile(startX, startY, level).setPlacedFlag(true);
                            // Only type 40 reaches here, so target_Name names the same definition
                            // as def.
                            newItem.setOpen(ItemLibrary.getDefinition(target_Name).isUsable());
                            ((Building)buildings.get(nearestIndex)).addTask((xaos.city.container.Building)newItem);
                        } else if (def.getBuildingId() != null) {
                            MessageLog.addMessage(0,
                                    Strings.get("Task.21") + def.getName() + Strings.get("Task.22") + Stats.getInfo(def.getBuildingId()).getName() + "]",
                                    Color2.WARNING);
                        } else {
                            MessageLog.addMessage(0,
                                    Strings.get("Task.19") + def.getName() + Strings.get("Task.32"),
                                    Color2.WARNING);
                        }

                    }

                }

            }

        }

        // Every branch that produced no route ends here as finished, which placePoint reads next.
        if (getRoutes().size() == 0) {
            finished = true;
        }

    }

    /**
     * Creates the list on first use, like getRoutes.
     */
    private void addRoute(Route route) {
        if (links == null) {
            links = new ArrayList();
        }
        links.add(route);
    }

    public final int getStepCount() {
        return stepCount;
    }

    /**
     * Type 25 is capped at one step: setStepCount(3) stores 1 there, while 0 or negative values
     * pass through for every type.
     */
    public final void setStepCount(int steps) {
        if ((steps > 1) && (taskType == 25)) {
            stepCount = 1;
        } else {
            stepCount = steps;
        }
    }

    /**
     * An item counts as targeted when its position equals the start of a type 65, 66 or 68 task
     * held by any city or village citizen, or queued in the task or temp task lists; createRoutes
     * uses this so two move tasks do not pick the same item.
     */
    private static boolean isItemTargeted(Item item) {

        for (int j = 0; j < World.getCities().size(); j++) {

            Task compare;

            if ((compare = ((Citizen)World.getObject((Integer)World.getCities().get(j))).getTask()) != null) {
                if ((compare.taskType == 65)
                 || (compare.taskType == 66)
                 || (compare.taskType == 68)) {
                    if (compare.startPos.toPosition().equals(item.getPosition())) {
                        return true;
                    }
                }
            }

        }

        for (int j = 0; j < World.getVillages().size(); j++) {

            Task compare;

            if ((compare = ((Citizen)World.getObject((Integer)World.getVillages().get(j))).getTask()) != null) {
                if ((compare.taskType == 65)
                 || (compare.taskType == 66)
                 || (compare.taskType == 68)) {
                    if (compare.startPos.toPosition().equals(item.getPosition())) {
                        return true;
                    }
                }
            }

        }

        ArrayList others = Game.getSession().getTimeline().getTasks();
        for (int j = 0; j < others.size(); j++) {
            Task compare = ((Task2)others.get(j)).getKind();
            if ((compare.taskType == 65)
             || (compare.taskType == 66)
             || (compare.taskType == 68)) {
                if (compare.startPos.toPosition().equals(item.getPosition())) {
                    return true;
                }
            }
        }

        ArrayList active = Game.getSession().getTimeline().getTempTasks();
        for (int j = 0; j < active.size(); j++) {
            Task compare = ((Task2)active.get(j)).getKind();
            if ((compare.taskType == 65)
             || (compare.taskType == 66)
             || (compare.taskType == 68)) {
                if (compare.startPos.toPosition().equals(item.getPosition())) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Only the main task list is searched, and only routes not yet done count as queued.
     */
    private static boolean isRouteQueued(int type, Position position) {

        ArrayList tasks = Game.getSession().getTimeline().getTasks();

        for (int i = 0; i < tasks.size(); i++) {

            if (((Task2)tasks.get(i)).getKind().taskType == type) {

                ArrayList routes = ((Task2)tasks.get(i)).getKind().getRoutes();

                for (int j = 0; j < routes.size(); j++) {
                    if (((Route)routes.get(j)).getPosition().equals(position)
                     && (!((Route)routes.get(j)).isDone())) {
                        return true;
                    }
                }

            }

        }

        return false;

    }

    public final boolean isFinished() {
        return finished;
    }

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Stores the transient link pair; placePoint passes it on to the follow-up task.
     */
    public final void setLink(AnimatedTile tile, int index) {
        linkedTask = tile;
        linkIndex  = index;
    }

    public final AnimatedTile getLink() {
        return linkedTask;
    }

    /**
     * The index must be within the route list; getRoutes creates an empty list first, so an empty
     * task throws instead of failing on null.
     */
    public final Route getRoute(int index) {
        return (Route)getRoutes().get(index);
    }

    /**
     * Collects up to 26 positions: the 8 around (x, y) on the same level, the tile straight above,
     * the 8 around on the level below and on the level above when the tile directly there is
     * explored, and the tile straight below last. The x and y edges are fixed at 0 and 199, so
     * corner (0, 0) on level 0 of a one-level map gets only 3 entries.
     */
    public static ArrayList getNeighbours(int x, int y, int level) {

        ArrayList ret = new ArrayList();

        if (x > 0) {
            if (y > 0) {
                ret.add(new Position(x - 1, y - 1, level));
            }
            ret.add(new Position(x - 1, y, level));
            if (y < 199) {
                ret.add(new Position(x - 1, y + 1, level));
            }
        }

        if (x < 199) {
            if (y > 0) {
                ret.add(new Position(x + 1, y - 1, level));
            }
            ret.add(new Position(x + 1, y, level));
            if (y < 199) {
                ret.add(new Position(x + 1, y + 1, level));
            }
        }

        if (y > 0) {
            ret.add(new Position(x, y - 1, level));
        }

        if (y < 199) {
            ret.add(new Position(x, y + 1, level));
        }

        if (level < World.levelCount - 1) {
            ret.add(new Position(x, y, level + 1));
        }

        if ((level > 0)
         && (World.getTile(x, y, level - 1).isExplored())) {

            if (x > 0) {
                if (y > 0) {
                    ret.add(new Position(x - 1, y - 1, level - 1));
                }
                ret.add(new Position(x - 1, y, level - 1));
                if (y < 199) {
                    ret.add(new Position(x - 1, y + 1, level - 1));
                }
            }

            if (x < 199) {
                if (y > 0) {
                    ret.add(new Position(x + 1, y - 1, level - 1));
                }
                ret.add(new Position(x + 1, y, level - 1));
                if (y < 199) {
                    ret.add(new Position(x + 1, y + 1, level - 1));
                }
            }

            if (y > 0) {
                ret.add(new Position(x, y - 1, level - 1));
            }

            if (y < 199) {
                ret.add(new Position(x, y + 1, level - 1));
            }

        }

        if ((level < World.levelCount - 1)
         && (World.getTile(x, y, level + 1).isExplored())) {

            if (x > 0) {
                if (y > 0) {
                    ret.add(new Position(x - 1, y - 1, level + 1));
                }
                ret.add(new Position(x - 1, y, level + 1));
                if (y < 199) {
                    ret.add(new Position(x - 1, y + 1, level + 1));
                }
            }

            if (x < 199) {
                if (y > 0) {
                    ret.add(new Position(x + 1, y - 1, level + 1));
                }
                ret.add(new Position(x + 1, y, level + 1));
                if (y < 199) {
                    ret.add(new Position(x + 1, y + 1, level + 1));
                }
            }

            if (y > 0) {
                ret.add(new Position(x, y - 1, level + 1));
            }

            if (y < 199) {
                ret.add(new Position(x, y + 1, level + 1));
            }

        }

        if (level > 0) {
            ret.add(new Position(x, y, level - 1));
        }

        return ret;

    }

    /**
     * Wrapper taking a Position; the result is the same as the Arc form for equal coordinates.
     */
    public static ArrayList getNeighboursInArea(Position source, int clusterId, int baseType) {
        return filterNeighboursByArea(source.x, source.y, source.z, clusterId, baseType);
    }

    public static ArrayList getNeighboursInAreaOf(Arc source, int clusterId, int baseType) {
        return filterNeighboursByArea(source.x, source.y, source.z, clusterId, baseType);
    }

    /**
     * Keeps the neighbours whose area id equals clusterId; the result may be empty.
     */
    private static ArrayList filterNeighboursByArea(int x, int y, int level, int clusterId, int baseType) {

        // Entries keep the order of getNeighbours, so callers see same-level tiles first.
        ArrayList all = getNeighbours(x, y, level);

        ArrayList nearby = new ArrayList();

        for (int i = 0; i < all.size(); i++) {
            if (World.getTile((Position)all.get(i)).findClusterId() == clusterId) {
                nearby.add((Position)all.get(i));
            }
        }

        return nearby;

    }

    /**
     * Creates the list on first use, so this method does not return null; setRoutes can replace it
     * with any list.
     */
    public final ArrayList getRoutes() {

        if (links == null) {
            links = new ArrayList();
        }

        return links;

    }

    public final void setRoutes(ArrayList routes) {
        links = routes;
    }

}
