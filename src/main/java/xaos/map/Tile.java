/*
 * Holds one cell of the map, which World keeps as a 200 by 200 grid with World.currentLevel
 * levels, indexed [x][y][z]. Each cell carries its terrain, an optional placed object (a Building
 * when it is a structure), its units, stockpile and zone ids, and a short of bit flags.
 * setAnimated is the entry point for changing the placed object: it adjusts the stockpile cursor
 * and World difficulty, then refreshes shading, diagonal shadow bits and the linked sprites of the
 * cell and its eight neighbours. The static part keeps connectivity clusters: mergeClusters gives
 * a cell a new or neighbouring cluster id and records merges in clusterParents, findClusterId
 * resolves an id to its root, and resetClusters rebuilds every cluster. Most instance methods read
 * position, so place or setPosition must run first, and initSortKeys must run before sortKey is
 * used.
 */
package xaos.map;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import xaos.caravan.UnitTypeResolver;
import game.Game;
import game.World;
import xaos.hud.MiniMap;
import xaos.tiles.animated.AnimatedTile;
import xaos.city.container.Building;
import xaos.city.container.Container;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import app.world.terrain.Cleanup;
import xaos.stockpile.Stockpile;
import xaos.task.Task;
import xaos.utils.Position;

public final class Tile implements Serializable {
    /**
     * Indexed [x][y] and filled by initSortKeys; until then every entry is 0, so sortKey would
     * return only its level term.
     */
    private static int[][] sortKeys = new int[200][200];
    /**
     * Last cluster id handed out. mergeClusters pre-increments it, so the first new cluster gets 1
     * and -1 stays free to mean no cluster; resetClusters sets it back to 0.
     */
    private static int placedCount = 0;
    // cluster id -> id of the cluster it was merged into
    private static HashMap clusterParents = new HashMap<>();
    
    // bit set: 0x1 placed, 0x2 marked, 0x4 reserved, 0x8 under construction, 0x10 blocked,
    // 0x20 shaded, 0x40 visible, 0x80 dirty, 0x100 reachable, 0x200 explored
    private short flags;
    /**
     * place checks this for null, but isLinkable, isBuildSite and updateTerrainFlags dereference
     * it directly, so those need a tile that has terrain.
     */
    private xaos.map.terrain.Tile terrain;
    /**
     * The object placed on this cell. Change it only through setAnimated so the stockpile cursor,
     * World difficulty, shading and sprites stay in step.
     */
    private AnimatedTile animated;
    /**
     * Raw list whose elements are cast to LivingEntity wherever they are read.
     */
    private ArrayList units;
    /**
     * Holds the stockpile id written by setStockpileId; hasStockpile treats only positive values
     * as a stockpile.
     */
    private int demand;
    /**
     * Holds the zone id written by setZoneId; hasZone treats only positive values as a zone.
     */
    private int distance;
    /**
     * Transient, so this is null after deserialization.
     */
    private transient Position orderPos;
    /**
     * Transient like orderPos: after deserialization it stays null until place or setPosition sets
     * it again, and setAnimated, setMarked and isBuildSite read it without a null check.
     */
    private transient Position position;
    /**
     * -1 means no cluster. The value may name a cluster that has since been merged away;
     * findClusterId replaces it with the root when it resolves it.
     */
    private int clusterId;
    
    /**
     * Builds a cell with no terrain and no placed object.
     */
    public Tile() {
        this((xaos.map.terrain.Tile)null);
    }
    
    public Tile(xaos.map.terrain.Tile zone) {
        this(zone, (AnimatedTile)null);
    }
    
    /**
     * Starts with no placed object, outside any cluster (-1), and with room for two units before
     * the list grows.
     */
    private Tile(xaos.map.terrain.Tile zone, AnimatedTile placed) {
        this.terrain = zone;
        this.animated = null;
        this.clusterId = -1;
        this.units = new ArrayList(2);
    }
    
    /**
     * Binds the cell to its coordinates and reloads what it holds. The terrain sprite index is the
     * terrain type times the length of Cleanup.SPRITE_KEYS; for example, type 3 with 16 keys gives
     * 48. Units are reloaded and their marked state cleared.
     */
    public final void place(short x, short y, short z) {
        this.position = new Position(x, y, z);
        if (this.terrain != null) {
            terrain.setSpriteIndex(terrain.getTerrainType() * Cleanup.SPRITE_KEYS.length);
        }
        if (this.animated != null) {
            this.animated.reload();
        }
        if (this.units != null) {
            for (int i = 0; i < this.units.size(); ++i) {
                ((LivingEntity) this.units.get(i)).reload();
                ((LivingEntity) this.units.get(i)).setMarked(false);
            }
        }
        // Only this cell's own sprite link is refreshed here, not those of its neighbours, unlike
        // in setAnimated.
        updateNeighborSprites(this.position.x, this.position.y, this.position.z);
    }
    
    public final xaos.map.terrain.Tile getTerrain() {
        return this.terrain;
    }
    
    public final AnimatedTile getPlaced() {
        return this.animated;
    }
    
    public final ArrayList getUnits() {
        return this.units;
    }
    
    /**
     * Matches on the allegiance of each unit's definition and returns the first match, or null.
     */
    public final LivingEntity findUnit(int allegiance) {
        if (this.units != null && this.units.size() > 0) {
            for (int i = 0; i < this.units.size(); ++i) {
                if (DefinitionRegistry.getDefinition(((LivingEntity)this.units.get(i)).getTypeId()).getAllegiance() == allegiance) {
                    return (LivingEntity)this.units.get(i);
                }
            }
        }
        return null;
    }
    
    /**
     * Returns the placed object only when it is a Building; any other animated object gives null.
     */
    public final Building getStructure() {
        if (this.animated != null && this.animated instanceof Building) {
            return (Building)this.animated;
        }
        return null;
    }
    
    /**
     * Needs position set, because the shading, shadow and sprite refreshes at the end all read it.
     * Passing null removes the current object.
     */
    public final void setAnimated(final AnimatedTile placed) {
        // The cursor counts occupied cells: it rises by 1 when an empty stockpile cell gets an
        // object and falls by 1 when one is emptied. Replacing one object with another, or setting
        // null on an empty cell, leaves it as it is.
        if (this.hasStockpile()) {
            final Stockpile stockpile;
            if ((stockpile = Stockpile.findByItem(this.position)) != null) {
                if (this.animated == null && placed != null) {
                    stockpile.setCursor(stockpile.getCursor() + 1);
                }
                else if (this.animated != null && placed == null) {
                    stockpile.setCursor(stockpile.getCursor() - 1);
                }
            }
        }
        // Removing a Building takes its resolved value off World difficulty; for a magic item,
        // each Building in the container that shares its id is taken off as well.
        if (placed == null && this.animated != null && this.animated instanceof Building) {
            final ItemDefinition definition = ItemLibrary.getDefinition(this.animated.getTypeId());
            World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve((Building) this.animated));
            if (definition.isMagic()) {
                final Container group;
                if ((group = Game.getSession().getContainer(this.animated.getId())) != null) {
                    for (int i = 0; i < group.getItems().size(); ++i) {
                        World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve((Building) group.getItems().get(i)));
                    }
                }
            }
        }
        // The placed flag is cleared on every change, whether an object is being set or removed.
        this.animated = placed;
        this.setPlacedFlag(false);
        ItemDefinition definition = null;
        if (placed != null && placed instanceof Building) {
            // Runs after the assignment, so this.animated is already the new Building.
            World.scheduleRemoval(((Building) this.animated).getId());
            // The turbo switch is turned on only for a locked, open Building whose definition is
            // wieldable, consumable, stackable or destroyable. A stackable one also drops this
            // cell out of its cluster by setting -1.
            if (((definition = ItemLibrary.getDefinition(placed.getTypeId())).isWieldable() || definition.isConsumable() || definition.isStackable() || definition.isDestroyable()) && ((Building) placed).isLocked() && ((Building) placed).isOpen()) {
                if (definition.isStackable()) {
                    this.clusterId = -1;
                }
                World.setTurbo(true);
            }
            // Adding uses the definition weight, while removal above subtracts the resolved value;
            // the contained items of a magic item use the resolved value both ways.
            World.setDifficulty(World.getDifficulty() + definition.getWeight());
            if (definition.isMagic()) {
                final Container group;
                if ((group = Game.getSession().getContainer(placed.getId())) != null) {
                    for (int j = 0; j < group.getItems().size(); ++j) {
                        World.setDifficulty(World.getDifficulty() + UnitTypeResolver.resolve((Building) group.getItems().get(j)));
                    }
                }
            }
        }
        // definition stays null unless a Building was set, so removing the object or setting a
        // non-Building clears the reachable bit.
        this.setReachable(definition != null && definition.isLootable());
        
        refreshAt(World.getTiles(), this.position);
        // A new or removed stackable structure changes where the diagonal shadow starts, so the
        // shadow walk through this cell is redone.
        markShadowFrom(this.position.x, this.position.y, this.position.z);
        final int x = this.position.x;
        final int y = this.position.y;
        final int z;
        // Relinks this cell and all eight surrounding cells, since any of them may join to the
        // changed object; out-of-range cells are skipped inside updateNeighborSprites.
        updateNeighborSprites(x, y, z = this.position.z);
        updateNeighborSprites(x - 1, y - 1, z);
        updateNeighborSprites(x - 1, y, z);
        updateNeighborSprites(x - 1, y + 1, z);
        updateNeighborSprites(x + 1, y - 1, z);
        updateNeighborSprites(x + 1, y, z);
        updateNeighborSprites(x + 1, y + 1, z);
        updateNeighborSprites(x, y - 1, z);
        updateNeighborSprites(x, y + 1, z);
    }
    
    /**
     * Reloads the sprite of an open Building at (x, y, z) as its type id plus a suffix naming the
     * orthogonal neighbours it joins. Returns without change when there is no session, the cell
     * lies off the map, there is no open Building, or its definition is missing.
     */
    private static void updateNeighborSprites(final int x, final int y, final int z) {
        if (Game.getSession() == null) {
            return;
        }
        // x and y must lie in 0..199 and z in 0..currentLevel-1.
        if (x >= 0 && x < 200 && y >= 0 && y < 200) {
            if (z < 0 || z >= World.currentLevel) {
                return;
            }
            final Tile tile;
            Building building;
            if ((building = (tile = World.getTile(x, y, z)).getStructure()) != null && (building.isOpen())) {
                ItemDefinition definition;
                if ((definition = ItemLibrary.getDefinition(building.getTypeId())) == null) {
                    return;
                }
                final ItemDefinition linkDefinition = definition;
                // Stackable or tradeable definitions take the else branch below. Any other
                // definition links only when its condition is not 100, and then only to neighbours
                // whose condition is also not 100.
                if (!definition.isStackable() && !definition.isTradeable()) {
                    if (linkDefinition.getCondition() != 100) {
                        final ItemDefinition ownDefinition = linkDefinition;
                        final Building ownBuilding = building;
                        final int cellZ = z;
                        final int cellY = y;
                        final int cellX = x;
                        // The suffix is built in the order N, S, E, W. For example, type id 12
                        // with matching neighbours to the north and west loads "12_NW".
                        final StringBuffer sb = new StringBuffer("_");
                        Building northBuilding;
                        ItemDefinition northDefinition;
                        if (cellY > 0 && (northBuilding = World.getTile(cellX, cellY - 1, cellZ).getStructure()) != null && northBuilding.isOpen() && (northDefinition = ItemLibrary.getDefinition(northBuilding.getTypeId())).getCondition() != 100) {
                            sb.append("N");
                        }
                        Building southBuilding;
                        ItemDefinition southDefinition;
                        if (cellY < 199 && (southBuilding = World.getTile(cellX, cellY + 1, cellZ).getStructure()) != null && southBuilding.isOpen() && (southDefinition = ItemLibrary.getDefinition(southBuilding.getTypeId())).getCondition() != 100) {
                            sb.append("S");
                        }
                        Building eastBuilding;
                        ItemDefinition eastDefinition;
                        if (cellX < 199 && (eastBuilding = World.getTile(cellX + 1, cellY, cellZ).getStructure()) != null && eastBuilding.isOpen() && (eastDefinition = ItemLibrary.getDefinition(eastBuilding.getTypeId())).getCondition() != 100) {
                            sb.append("E");
                        }
                        Building westBuilding;
                        ItemDefinition westDefinition;
                        if (cellX > 0 && (westBuilding = World.getTile(cellX - 1, cellY, cellZ).getStructure()) != null && westBuilding.isOpen() && (westDefinition = ItemLibrary.getDefinition(westBuilding.getTypeId())).getCondition() != 100) {
                            sb.append("W");
                        }
                        // Checks for at least one direction letter after the underscore. With
                        // none, the sprite is not reloaded and the current one stays.
                        if (sb.toString().length() > 1) {
                            ownBuilding.load(new StringBuilder(String.valueOf(ownBuilding.getTypeId())).append(sb.toString()).toString());
                            ownBuilding.resetFrame();
                            if (ownDefinition.isDroppable()) {
                                ownBuilding.alignToBounds();
                            }
                        }
                    }
                }
                else {
                    final ItemDefinition ownDefinition = linkDefinition;
                    final Building ownBuilding = building;
                    final int cellZ = z;
                    final int cellY = y;
                    final int cellX = x;
                    // Here a neighbour counts as joined when its explored bit is clear, or when it
                    // holds an open Building that is itself stackable or tradeable.
                    final StringBuffer sb = new StringBuffer("_");
                    Tile neighbour;
                    if (cellY > 0) {
                        // An unexplored neighbour counts as joined without looking at what it
                        // holds.
                        if (!(neighbour = World.getTile(cellX, cellY - 1, cellZ)).isExplored()) {
                            sb.append("N");
                        }
                        else {
                            final Building northBuilding;
                            ItemDefinition northDefinition;
                            if ((northBuilding = neighbour.getStructure()) != null && northBuilding.isOpen() && ((northDefinition = ItemLibrary.getDefinition(northBuilding.getTypeId())).isStackable() || northDefinition.isTradeable())) {
                                sb.append("N");
                            }
                        }
                    }
                    if (cellY < 199) {
                        if (!(neighbour = World.getTile(cellX, cellY + 1, cellZ)).isExplored()) {
                            sb.append("S");
                        }
                        else {
                            final Building southBuilding;
                            ItemDefinition southDefinition;
                            if ((southBuilding = neighbour.getStructure()) != null && southBuilding.isOpen() && ((southDefinition = ItemLibrary.getDefinition(southBuilding.getTypeId())).isStackable() || southDefinition.isTradeable())) {
                                sb.append("S");
                            }
                        }
                    }
                    if (cellX < 199) {
                        if (!(neighbour = World.getTile(cellX + 1, cellY, cellZ)).isExplored()) {
                            sb.append("E");
                        }
                        else {
                            final Building eastBuilding;
                            ItemDefinition eastDefinition;
                            if ((eastBuilding = neighbour.getStructure()) != null && eastBuilding.isOpen() && ((eastDefinition = ItemLibrary.getDefinition(eastBuilding.getTypeId())).isStackable() || eastDefinition.isTradeable())) {
                                sb.append("E");
                            }
                        }
                    }
                    if (cellX > 0) {
                        if (!(neighbour = World.getTile(cellX - 1, cellY, cellZ)).isExplored()) {
                            sb.append("W");
                        }
                        else {
                            final Building westBuilding;
                            ItemDefinition westDefinition;
                            if ((westBuilding = neighbour.getStructure()) != null && westBuilding.isOpen() && ((westDefinition = ItemLibrary.getDefinition(westBuilding.getTypeId())).isStackable() || westDefinition.isTradeable())) {
                                sb.append("W");
                            }
                        }
                    }
                    if (sb.toString().length() > 1) {
                        ownBuilding.load(new StringBuilder(String.valueOf(ownBuilding.getTypeId())).append(sb.toString()).toString());
                        ownBuilding.resetFrame();
                        if (ownDefinition.isDroppable()) {
                            ownBuilding.alignToBounds();
                        }
                    }
                }
            }
        }
    }
    
    public final boolean isMarked() {
        // flags is a short, but every bit used here is at most 0x200, so the masked value is never
        // negative and "> 0" is a plain bit test.
        if ((this.flags & 0x2) > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Sets or clears the marked bit. A placed tile that was not marked also merges into a cluster,
     * moves its units' entities between World object maps, marks the minimap dirty, takes over the
     * spawn queue entry of its cluster and marks the cell above. It always refreshes shading and
     * the visible bit.
     */
    public final void setMarked(final boolean marked) {
        // newlyMarked is taken before the bit changes, so the side effects below run only on an
        // unmarked-to-marked change of a placed tile.
        final boolean newlyMarked = marked && !this.isMarked() && this.position != null;
        if (marked) {
            this.flags |= 0x2;
        }
        else {
            this.flags &= 0xFFFFFFFD;
        }
        if (newlyMarked) {
            // Only a passable cell is merged into the clusters around it.
            if (LivingEntity.isPassable(this.position)) {
                mergeAt(this.position, false);
            }
            final ArrayList units;
            // For each unit whose entity World still finds by id, its counts move from the false
            // map to the true map and the entity changes maps to match.
            if ((units = World.getTile(this.position).units).size() > 0) {
                for (int i = 0; i < units.size(); ++i) {
                    final LivingEntity entity;
                    if ((entity = World.getObject(((LivingEntity) units.get(i)).getId())) != null) {
                        LivingEntity.decrementCount(entity, false);
                        World.getObjectMap(false).remove(entity.getId());
                        LivingEntity.incrementCount(entity, true);
                        World.getObjectMap(true).put(entity.getId(), entity);
                    }
                }
            }
            MiniMap.markDirty(this.position.z);
            // Among the eight neighbours on this level, any that share this root cluster and are
            // blocked leave the spawn queue and are unblocked. This cell is then queued and
            // blocked, so the entry moves to the newest marked cell next to them.
            if (findClusterId() != -1) {
                final Position position;
                final int x = (position = this.position).x;
                final int y = position.y;
                final int z = position.z;
                if (y > 0) {
                    Tile tile;
                    if (x > 0) {
                        final Position northWest = new Position(x - 1, y - 1, z);
                        if ((tile = World.getTile(northWest)).findClusterId() == this.findClusterId() && tile.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(northWest);
                            tile.setBlocked(false);
                        }
                    }
                    final Position north = new Position(x, y - 1, z);
                    if ((tile = World.getTile(north)).findClusterId() == this.findClusterId() && tile.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(north);
                        tile.setBlocked(false);
                    }
                    if (x < 199) {
                        final Position northEast = new Position(x + 1, y - 1, z);
                        if ((tile = World.getTile(northEast)).findClusterId() == this.findClusterId() && tile.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(northEast);
                            tile.setBlocked(false);
                        }
                    }
                }
                Tile tile2;
                if (x > 0) {
                    final Position west = new Position(x - 1, y, z);
                    if ((tile2 = World.getTile(west)).findClusterId() == this.findClusterId() && tile2.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(west);
                        tile2.setBlocked(false);
                    }
                }
                if (x < 199) {
                    final Position east = new Position(x + 1, y, z);
                    if ((tile2 = World.getTile(east)).findClusterId() == this.findClusterId() && tile2.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(east);
                        tile2.setBlocked(false);
                    }
                }
                if (y < 199) {
                    Tile tile3;
                    if (x > 0) {
                        final Position southWest = new Position(x - 1, y + 1, z);
                        if ((tile3 = World.getTile(southWest)).findClusterId() == this.findClusterId() && tile3.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(southWest);
                            tile3.setBlocked(false);
                        }
                    }
                    final Position south = new Position(x, y + 1, z);
                    if ((tile3 = World.getTile(south)).findClusterId() == this.findClusterId() && tile3.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(south);
                        tile3.setBlocked(false);
                    }
                    if (x < 199) {
                        final Position southEast = new Position(x + 1, y + 1, z);
                        if ((tile3 = World.getTile(southEast)).findClusterId() == this.findClusterId() && tile3.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(southEast);
                            tile3.setBlocked(false);
                        }
                    }
                }
                Game.getSession().getSpawnQueue().add(this.position);
                this.setBlocked(true);
                // Recurses upward: the cell above repeats all of this, and the chain stops at the
                // top level, at a cell that is already marked, or at one with no cluster.
                if (this.position.z < World.currentLevel - 1) {
                    World.getTile(this.position.x, this.position.y, this.position.z + 1).setMarked(marked);
                }
            }
        }
        // refreshAt skips a null position, but the level check below it reads position directly.
        refreshAt(World.getTiles(), this.position);
        if (this.position.z < World.currentLevel - 1) {
            // A cell's visible bit follows the explored bit of the cell directly above it.
            this.setVisible(World.getTile(this.position.x, this.position.y, this.position.z + 1).isExplored());
        }
    }
    
    /**
     * Sets the same bit as setMarked without merging clusters, moving units, touching the spawn
     * queue or refreshing shading; only a new mark on a placed tile makes the minimap dirty.
     */
    public final void setMarkedRaw(final boolean marked) {
        if (marked && !this.isMarked() && this.position != null) {
            MiniMap.markDirty(this.position.z);
        }
        if (marked) {
            this.flags |= 0x2;
        }
        else {
            this.flags &= 0xFFFFFFFD;
        }
    }
    
    public final boolean hasPlaced() {
        return this.animated != null;
    }
    
    // follows the merge chain to the root cluster and shortens it for the next lookup
    public final int findClusterId() {
        int rootId = this.clusterId;
        final int clusterId;
        final Integer startId = clusterId = this.clusterId;
        // An id that is not a key is already a root and is returned as it is, -1 included.
        // Otherwise, with the chain 5 to 3 to 1, the walk visits 5, 3 and 1, stops at 1 because it
        // is not a key, stores 1 in this tile and maps 5 straight to 1.
        if (Tile.clusterParents.containsKey(startId)) {
            Integer ancestorId;
            for (ancestorId = startId; Tile.clusterParents.containsKey(ancestorId); ancestorId = (Integer) Tile.clusterParents.get(ancestorId)) {}
            rootId = ancestorId;
            this.clusterId = ancestorId;
            Tile.clusterParents.put(clusterId, rootId);
        }
        return rootId;
    }
    
    public final void setClusterId(final int clusterId) {
        this.clusterId = clusterId;
    }
    
    /**
     * Always passes false, so the merge also reads the east, south and upper cells.
     */
    public static void mergeAt(final Position position, final boolean rebuilding) {
        mergeClusters(position.x, position.y, position.z, false);
    }
    
    // collects the clusters of the connected neighbours; the first one found becomes the parent of the others
    public static void mergeClusters(final int x, final int y, final int z, final boolean rebuilding) {
        // When rebuilding is true, only cells the resetClusters scan has already visited are read:
        // the row to the north, the cell to the west and the level below. The east, south and upper
        // cells would still hold -1 at that point.
        final ArrayList<Integer> clusterIds = new ArrayList<Integer>();
        // Each id collected is a root from findClusterId and no id is collected twice, so the puts
        // at the end only make roots point to the first root, and the parent chains cannot loop.
        final Tile[][][] tiles = World.getTiles();
        if (y > 0) {
            int northWestId;
            if (x > 0 && (northWestId = tiles[x - 1][y - 1][z].findClusterId()) != -1) {
                clusterIds.add(northWestId);
            }
            int northId;
            if ((northId = tiles[x][y - 1][z].findClusterId()) != -1 && !clusterIds.contains(northId)) {
                clusterIds.add(northId);
            }
            int northEastId;
            if (x < 199 && (northEastId = tiles[x + 1][y - 1][z].findClusterId()) != -1 && !clusterIds.contains(northEastId)) {
                clusterIds.add(northEastId);
            }
        }
        int westId;
        if (x > 0 && (westId = tiles[x - 1][y][z].findClusterId()) != -1 && !clusterIds.contains(westId)) {
            clusterIds.add(westId);
        }
        // The eight diagonal and side cells one level down are read only when the cell directly
        // below this one is explored and z lies below World.levelCount.
        if (z > 0 && z < World.levelCount && tiles[x][y][z - 1].isExplored()) {
            if (y > 0) {
                int belowNorthWestId;
                if (x > 0 && (belowNorthWestId = tiles[x - 1][y - 1][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowNorthWestId)) {
                    clusterIds.add(belowNorthWestId);
                }
                int belowNorthId;
                if ((belowNorthId = tiles[x][y - 1][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowNorthId)) {
                    clusterIds.add(belowNorthId);
                }
                int belowNorthEastId;
                if (x < 199 && (belowNorthEastId = tiles[x + 1][y - 1][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowNorthEastId)) {
                    clusterIds.add(belowNorthEastId);
                }
            }
            int belowEastId;
            if (x < 199 && (belowEastId = tiles[x + 1][y][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowEastId)) {
                clusterIds.add(belowEastId);
            }
            if (y < 199) {
                int belowSouthWestId;
                if (x > 0 && (belowSouthWestId = tiles[x - 1][y + 1][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowSouthWestId)) {
                    clusterIds.add(belowSouthWestId);
                }
                int belowSouthId;
                if ((belowSouthId = tiles[x][y + 1][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowSouthId)) {
                    clusterIds.add(belowSouthId);
                }
                int belowSouthEastId;
                if (x < 199 && (belowSouthEastId = tiles[x + 1][y + 1][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowSouthEastId)) {
                    clusterIds.add(belowSouthEastId);
                }
            }
            int belowWestId;
            if (x > 0 && (belowWestId = tiles[x - 1][y][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowWestId)) {
                clusterIds.add(belowWestId);
            }
        }
        int belowId;
        // The cell directly below joins only when terrain allows digging down from this cell.
        if (xaos.map.terrain.Tile.canDigDown(x, y, z) && (belowId = tiles[x][y][z - 1].findClusterId()) != -1 && !clusterIds.contains(belowId)) {
            clusterIds.add(belowId);
        }
        if (!rebuilding) {
            int eastId;
            if (x < 199 && (eastId = tiles[x + 1][y][z].findClusterId()) != -1 && !clusterIds.contains(eastId)) {
                clusterIds.add(eastId);
            }
            if (y < 199) {
                int southWestId;
                if (x > 0 && (southWestId = tiles[x - 1][y + 1][z].findClusterId()) != -1 && !clusterIds.contains(southWestId)) {
                    clusterIds.add(southWestId);
                }
                int southId;
                if ((southId = tiles[x][y + 1][z].findClusterId()) != -1 && !clusterIds.contains(southId)) {
                    clusterIds.add(southId);
                }
                int southEastId;
                if (x < 199 && (southEastId = tiles[x + 1][y + 1][z].findClusterId()) != -1 && !clusterIds.contains(southEastId)) {
                    clusterIds.add(southEastId);
                }
            }
            int aboveId;
            if (xaos.map.terrain.Tile.canDigUp(x, y, z) && (aboveId = tiles[x][y][z + 1].findClusterId()) != -1 && !clusterIds.contains(aboveId)) {
                clusterIds.add(aboveId);
            }
            if (z < World.levelCount - 1) {
                if (y > 0) {
                    int aboveNorthWestId;
                    // Each upper-level neighbour joins only when the cell beneath it, on this
                    // level, is explored; the cell directly above needs canDigUp instead.
                    if (x > 0 && (aboveNorthWestId = tiles[x - 1][y - 1][z + 1].findClusterId()) != -1 && tiles[x - 1][y - 1][z].isExplored() && !clusterIds.contains(aboveNorthWestId)) {
                        clusterIds.add(aboveNorthWestId);
                    }
                    int aboveNorthId;
                    if ((aboveNorthId = tiles[x][y - 1][z + 1].findClusterId()) != -1 && tiles[x][y - 1][z].isExplored() && !clusterIds.contains(aboveNorthId)) {
                        clusterIds.add(aboveNorthId);
                    }
                    int aboveNorthEastId;
                    if (x < 199 && (aboveNorthEastId = tiles[x + 1][y - 1][z + 1].findClusterId()) != -1 && tiles[x + 1][y - 1][z].isExplored() && !clusterIds.contains(aboveNorthEastId)) {
                        clusterIds.add(aboveNorthEastId);
                    }
                }
                if (x < 199) {
                    final int aboveEastId;
                    if ((aboveEastId = tiles[x + 1][y][z + 1].findClusterId()) != -1 && tiles[x + 1][y][z].isExplored() && !clusterIds.contains(aboveEastId)) {
                        clusterIds.add(aboveEastId);
                    }
                }
                if (y < 199) {
                    int aboveSouthWestId;
                    if (x > 0 && (aboveSouthWestId = tiles[x - 1][y + 1][z + 1].findClusterId()) != -1 && tiles[x - 1][y + 1][z].isExplored() && !clusterIds.contains(aboveSouthWestId)) {
                        clusterIds.add(aboveSouthWestId);
                    }
                    int aboveSouthId;
                    if ((aboveSouthId = tiles[x][y + 1][z + 1].findClusterId()) != -1 && tiles[x][y + 1][z].isExplored() && !clusterIds.contains(aboveSouthId)) {
                        clusterIds.add(aboveSouthId);
                    }
                    int aboveSouthEastId;
                    if (x < 199 && (aboveSouthEastId = tiles[x + 1][y + 1][z + 1].findClusterId()) != -1 && tiles[x + 1][y + 1][z].isExplored() && !clusterIds.contains(aboveSouthEastId)) {
                        clusterIds.add(aboveSouthEastId);
                    }
                }
                int aboveWestId;
                if (x > 0 && (aboveWestId = tiles[x - 1][y][z + 1].findClusterId()) != -1 && tiles[x - 1][y][z].isExplored() && !clusterIds.contains(aboveWestId)) {
                    clusterIds.add(aboveWestId);
                }
            }
        }
        final Tile tile = World.getTile(x, y, z);
        // With no neighbour clusters the cell opens a new one numbered ++placedCount. With
        // several, for example roots 4 then 9, the cell takes 4 and clusterParents maps 9 to 4, so
        // the first root found wins.
        if (clusterIds.size() == 0) {
            tile.clusterId = ++Tile.placedCount;
        }
        else if (clusterIds.size() == 1) {
            tile.clusterId = clusterIds.get(0);
        }
        else {
            for (int i = 1; i < clusterIds.size(); ++i) {
                Tile.clusterParents.put(clusterIds.get(i), clusterIds.get(0));
            }
            tile.clusterId = clusterIds.get(0);
        }
    }
    
    /**
     * Rebuilds every cluster from scratch: clears all ids, the counter and the merge map, then
     * merges each passable cell in scan order.
     */
    public static void resetClusters() {
        final Tile[][][] tiles = World.getTiles();
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                for (int k = 0; k < World.currentLevel; ++k) {
                    tiles[i][j][k].clusterId = -1;
                }
            }
        }
        Tile.placedCount = 0;
        Tile.clusterParents.clear();
        // The scan runs z, then y, then x upward, so when a cell is merged its north row, its west
        // cell and the level below have already been assigned; this order is what lets
        // mergeClusters use rebuilding=true.
        for (short z = 0; z < World.currentLevel; ++z) {
            for (short y = 0; y < 200; ++y) {
                for (short x = 0; x < 200; ++x) {
                    if (LivingEntity.isPassable(tiles[x][y][z])) {
                        mergeClusters(x, y, z, true);
                    }
                }
            }
        }
        // Switches turbo off after the rebuild; setAnimated is where this class switches it on.
        World.setTurbo(false);
    }
    
    public final Position getOrderPos() {
        return this.orderPos;
    }
    
    public final void setOrderPos(final Position orderPos) {
        this.orderPos = orderPos;
    }
    
    public final boolean hasOrderPos() {
        return this.orderPos != null;
    }
    
    /**
     * Larger y gives a larger key, and within a row a smaller x does; lower levels add more. For
     * example, x=0, y=1, z=0 with currentLevel 5 gives 399 + 5 = 404.
     */
    public static int sortKey(final int x, final int y, final int z) {
        return sortKeys[x][y] + (World.currentLevel - z);
    }
    
    /**
     * Must run before sortKey. The corners give 199 at (0,0) and 39800 at (199,199).
     */
    public static void initSortKeys() {
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                // Each row y spans the block y*200 to y*200+199, with x counted down from the high
                // end of the block.
                sortKeys[i][j] = j * 200 + (199 - i);
            }
        }
    }
    
    public final boolean isStructure() {
        if (this.animated != null && this.animated instanceof Building) {
            return true;
        }
        return false;
    }
    
    /**
     * Any value of 0 or below reads as no stockpile in hasStockpile.
     */
    public final void setStockpileId(final int stockpileId) {
        this.demand = stockpileId;
    }
    
    public final int getStockpileId() {
        return this.demand;
    }
    
    public final boolean hasStockpile() {
        return this.demand > 0;
    }
    
    public final void markReserved(final boolean reserved) {
        if (reserved) {
            this.flags |= 0x4;
        }
        else {
            // The compound &= narrows the int mask back to a short, so only bit 0x4 is cleared and
            // every other flag is kept.
            this.flags &= 0xFFFFFFFB;
        }
    }
    
    public final boolean isReserved() {
        if ((this.flags & 0x4) > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * setMarked sets this on the cell it adds to the spawn queue and clears it on the neighbours
     * it takes out.
     */
    public final void setBlocked(final boolean blocked) {
        if (blocked) {
            this.flags |= 0x10;
        }
        else {
            this.flags &= 0xFFFFFFEF;
        }
    }
    
    public final boolean isBlocked() {
        if ((this.flags & 0x10) > 0) {
            return true;
        }
        return false;
    }
    
    private void setShaded(final boolean shaded) {
        if (shaded) {
            this.flags |= 0x20;
        }
        else {
            this.flags &= 0xFFFFFFDF;
        }
    }
    
    /**
     * A tile that was never placed has a null position, and then nothing is refreshed.
     */
    private static void refreshAt(final Tile[][][] tiles, final Position position) {
        if (position != null) {
            refreshTile(tiles, position.x, position.y, position.z);
        }
    }
    
    /**
     * Besides the cell itself, updates the north neighbour (y-1) and the east neighbour (x+1) when
     * they exist on the map.
     */
    public static void refreshTile(final Tile[][][] tiles, final short x, final short y, final short z) {
        tiles[x][y][z].setShaded(isLinkable(tiles, x, y, z));
        if (y > 0) {
            tiles[x][y - 1][z].setShaded(isLinkable(tiles, x, y - 1, z));
        }
        if (x < 199) {
            tiles[x + 1][y][z].setShaded(isLinkable(tiles, x + 1, y, z));
        }
    }
    
    public final boolean isShaded() {
        if ((this.flags & 0x20) > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Written by setMarked and updateTerrainFlags from the explored bit or work progress of the
     * cell above; isBuildSite requires it to be clear.
     */
    public final void setVisible(final boolean visible) {
        if (visible) {
            this.flags |= 0x40;
        }
        else {
            this.flags &= 0xFFFFFFBF;
        }
    }
    
    public final boolean isVisible() {
        if ((this.flags & 0x40) > 0) {
            return true;
        }
        return false;
    }
    
    private void setDirty(final boolean dirty) {
        if (dirty) {
            this.flags |= 0x80;
        }
        else {
            this.flags &= 0xFFFFFF7F;
        }
    }
    
    public final boolean isDirty() {
        if ((this.flags & 0x80) > 0) {
            return true;
        }
        return false;
    }
    
    /**
     * Writes bit 0x100, the same bit that isPassable reads and isLinkable requires to be clear.
     */
    public final void setReachable(final boolean reachable) {
        if (reachable) {
            this.flags |= 0x100;
        }
        else {
            this.flags &= 0xFFFFFEFF;
        }
    }
    
    public final boolean isPassable() {
        return (this.flags & 0x100) > 0;
    }
    
    public final void setExplored(final boolean explored) {
        if (explored) {
            this.flags |= 0x200;
        }
        else {
            this.flags &= 0xFFFFFDFF;
        }
    }
    
    public final boolean isExplored() {
        if ((this.flags & 0x200) > 0) {
            return true;
        }
        return false;
    }
    
    public final void setZoneId(final int zoneId) {
        this.distance = zoneId;
    }
    
    public final int getZoneId() {
        return this.distance;
    }
    
    public final boolean hasZone() {
        return this.distance > 0;
    }
    
    public final Position getPosition() {
        return this.position;
    }
    
    public final void setPosition(final Position position) {
        this.position = position;
    }
    
    public final boolean isBuildable() {
        return isBuildSite(this);
    }
    
    /**
     * True only when the cell has no order position and nothing placed on it.
     */
    public final boolean isEmptyTile() {
        return !this.hasOrderPos() && !this.isStructure() && !this.hasPlaced();
    }
    
    /**
     * Needs position set. The cell must lie at least three levels below the top (with currentLevel
     * 10, z at most 7), be marked, explored and not visible, have no stockpile or zone, have
     * terrain that is not open, and be empty.
     */
    public static boolean isBuildSite(final Tile tile) {
        return tile.position.z < World.currentLevel - 2 && !tile.isVisible() && tile.isMarked() && !tile.hasStockpile() && !tile.hasZone() && !tile.terrain.isOpen() && tile.isExplored() && tile.isEmptyTile();
    }
    
    public final void setPlacedFlag(final boolean placed) {
        if (placed) {
            this.flags |= 0x1;
        }
        else {
            this.flags &= 0xFFFFFFFE;
        }
    }
    
    public final boolean isPlacedFlag() {
        if ((this.flags & 0x1) > 0) {
            return true;
        }
        return false;
    }
    
    public final void setUnderConstruction(final boolean underConstruction) {
        if (underConstruction) {
            this.flags |= 0x8;
        }
        else {
            this.flags &= 0xFFFFFFF7;
        }
    }
    
    public final boolean isUnderConstruction() {
        if ((this.flags & 0x8) > 0) {
            return true;
        }
        return false;
    }
    
    public static int getPriorityAt(final Position position) {
        return priorityAt(position.x, position.y, position.z);
    }
    
    /**
     * Returns the condition of an open, locked structure and 100 in every other case, including a
     * structure that is closed or not locked.
     */
    public static int priorityAt(final int x, final int y, final int z) {
        final Tile tile;
        final Building structure;
        if ((structure = (tile = World.getTile(x, y, z)).getStructure()) != null && structure.isOpen() && structure.isLocked()) {
            return ItemLibrary.getDefinition(structure.getTypeId()).getCondition();
        }
        return 100;
    }
    
    /**
     * Queues a temporary task of type 26 that starts at the order position, but only when the cell
     * is visible and has one.
     */
    public final void notifyChange() {
        if (this.isVisible() && this.orderPos != null) {
            final Task task;
            (task = new Task(26)).setStartPos(this.orderPos.toArc());
            Game.getSession().getTimeline().addTempTask(task);
        }
    }
    
    /**
     * Recomputes the shaded bit for every level except the top one; isLinkable would give false
     * there in any case.
     */
    public static void refreshShading(final Tile[][][] tiles) {
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                for (int k = 0; k < World.currentLevel - 1; ++k) {
                    tiles[i][j][k].setShaded(isLinkable(tiles, i, j, k));
                }
            }
        }
    }
    
    /**
     * Never true on the top level. Otherwise true for a marked cell whose reachable bit is clear
     * and whose fluid level is at most 4.
     */
    private static boolean isLinkable(final Tile[][][] tiles, final int x, final int y, final int z) {
        if (z >= World.currentLevel - 1) {
            return false;
        }
        final Tile tile;
        if ((tile = tiles[x][y][z]).isMarked() && (tile.flags & 0x100) == 0 && tile.terrain.getCount() <= 4) {
            return true;
        }
        return false;
    }
    
    /**
     * For every cell below the top level that is unexplored or holds a stackable structure, marks
     * each cell further along +x, +z dirty. For example, (5, y, 2) with currentLevel 6 marks (6,
     * y, 3), (7, y, 4) and (8, y, 5), but not the casting cell itself. No dirty bit is ever
     * cleared here.
     */
    public static void markShadowed() {
        final Tile[][][] tiles = World.getTiles();
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                for (int k = World.currentLevel - 2; k >= 0; --k) {
                    int z = k;
                    int y = j;
                    int x = i;
                    final Tile tile = tiles[x][y][z];
                    boolean castsShadow = !tile.isExplored();
                    if (!castsShadow) {
                        final Building structure;
                        if ((structure = tile.getStructure()) != null && ItemLibrary.getDefinition(structure.getTypeId()).isStackable()) {
                            castsShadow = true;
                        }
                    }
                    if (castsShadow) {
                        boolean done = false;
                        while (!done) {
                            ++x;
                            ++z;
                            if (x < 200 && z < World.currentLevel) {
                                tiles[x][y][z].setDirty(true);
                            }
                            else {
                                done = true;
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Steps back along the diagonal to where x or z reaches 0, then walks up in +x, +z. Cells are
     * cleared up to and including the first unexplored or stackable-structure cell, and every cell
     * after it is marked dirty. For example, x=10, z=3 starts at (7, y, 0). The walk ends at x 200
     * or at currentLevel.
     */
    public static void markShadowFrom(final int x, final int y, final int z) {
        final Tile[][][] tiles = World.getTiles();
        final int min = Math.min(x, z);
        int level = z - min;
        boolean shadowed = false;
        // shadowed latches: after the first casting cell, every later cell on the diagonal is
        // marked dirty without being tested.
        for (int i = x - min; i < 200 && level < World.currentLevel; ++i, ++level) {
            if (shadowed) {
                tiles[i][y][level].setDirty(true);
            }
            else {
                tiles[i][y][level].setDirty(false);
                if (!tiles[i][y][level].isExplored()) {
                    shadowed = true;
                }
                else {
                    final Tile tile;
                    final Building structure;
                    if ((structure = (tile = tiles[i][y][level]).getStructure()) != null && ItemLibrary.getDefinition(structure.getTypeId()).isStackable()) {
                        shadowed = true;
                    }
                }
            }
        }
    }
    
    /**
     * Derives explored, visible and reachable from terrain: a cell is explored when its work
     * progress is 0 or less and visible when the cell above is explored by the same test. A
     * reachable cell must be unexplored and have a passable terrain type.
     */
    public static void updateTerrainFlags(final Tile[][][] tiles) {
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                for (int k = 0; k < World.currentLevel - 1; ++k) {
                    tiles[i][j][k].setExplored(tiles[i][j][k].terrain.getWorkProgress() <= 0);
                    tiles[i][j][k].setVisible(tiles[i][j][k + 1].terrain.getWorkProgress() <= 0);
                    if (tiles[i][j][k].isExplored()) {
                        tiles[i][j][k].setReachable(false);
                    }
                    else {
                        tiles[i][j][k].setReachable(Cleanup.lookup(tiles[i][j][k].terrain.getTerrainType()).isPassable());
                    }
                }
            }
        }
        // The top level is handled on its own because there is no level above it to read, so its
        // visible bit is left unchanged.
        final int topLevel = World.currentLevel - 1;
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                tiles[i][j][topLevel].setExplored(tiles[i][j][topLevel].terrain.getWorkProgress() <= 0);
                if (tiles[i][j][topLevel].isExplored()) {
                    tiles[i][j][topLevel].setReachable(false);
                }
                else {
                    tiles[i][j][topLevel].setReachable(Cleanup.lookup(tiles[i][j][topLevel].terrain.getTerrainType()).isPassable());
                }
            }
        }
    }
}
