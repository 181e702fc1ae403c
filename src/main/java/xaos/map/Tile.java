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

/**
 * One map cell: terrain, an optional placed object, the units on it and a bit field of flags.
 * Static state holds sort keys and cluster ids for the whole 200×200 grid.
 */
public final class Tile implements Serializable {
    /**
     * Indexed [x][y] over the fixed 200×200 grid and filled by initSortKeys.
     */
    private static int[][] sortKeys = new int[200][200];
    /**
     * Last cluster id handed out by mergeClusters; reset to 0 by resetClusters.
     */
    private static int placedCount = 0;
    // cluster id -> id of the cluster it was merged into
    private static HashMap clusterParents = new HashMap<>();
    
    // bit set: 0x1 placed, 0x2 marked, 0x4 reserved, 0x8 under construction, 0x10 blocked,
    // 0x20 shaded, 0x40 visible, 0x80 dirty, 0x100 reachable, 0x200 explored
    private short flags;
    private xaos.map.terrain.Tile terrain;
    private AnimatedTile animated;
    private ArrayList units;
    private int demand;
    private int distance;
    /**
     * Not serialized. position must be set again through place or setPosition before setAnimated
     * or setMarked run, since both dereference it.
     */
    private transient Position orderPos;
    private transient Position position;
    /**
     * -1 means no cluster. A stored id may be a merged child until findClusterId resolves it.
     */
    private int clusterId;
    
    public Tile() {
        this((xaos.map.terrain.Tile)null);
    }
    
    public Tile(xaos.map.terrain.Tile zone) {
        this(zone, (AnimatedTile)null);
    }
    
    /**
     * Every tile starts with no placed object, no units and cluster id -1.
     */
    private Tile(xaos.map.terrain.Tile zone, AnimatedTile placed) {
        this.terrain = zone;
        this.animated = null;
        this.clusterId = -1;
        this.units = new ArrayList(2);
    }
    
    /**
     * Sets position first, because every later step and updateNeighborSprites rely on it. The
     * sprite index is reset to the first sprite of the terrain type's block: type 3 with 4 layers
     * gives 12. Only this cell's connection sprite is refreshed.
     */
    public final void place(short n, short n2, short n3) {
        this.position = new Position(n, n2, n3);
        if (this.terrain != null) {
            terrain.setSpriteIndex(terrain.getTerrainType() * Cleanup.SPRITE_KEYS.length);
        }
        if (this.animated != null) {
            this.animated.getZone();
        }
        if (this.units != null) {
            for (int i = 0; i < this.units.size(); ++i) {
                ((LivingEntity) this.units.get(i)).getZone();
                ((LivingEntity) this.units.get(i)).setMarked(false);
            }
        }
        updateNeighborSprites(this.position.x, this.position.y, this.position.z);
    }
    
    public final xaos.map.terrain.Tile getZone() {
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
    public final LivingEntity findUnit(int n) {
        if (this.units != null && this.units.size() > 0) {
            for (int i = 0; i < this.units.size(); ++i) {
                if (DefinitionRegistry.getDefinition(((LivingEntity)this.units.get(i)).getTypeId()).getAllegiance() == n) {
                    return (LivingEntity)this.units.get(i);
                }
            }
        }
        return null;
    }
    
    public final Building getStructure() {
        if (this.animated != null && this.animated instanceof Building) {
            return (Building)this.animated;
        }
        return null;
    }
    
    /**
     * Order matters. The outgoing object's contributions are read from this.animated, so they must
     * be taken off before the field is overwritten.
     */
    public final void setAnimated(final AnimatedTile placed) {
        // The stockpile cursor counts filled cells. It goes +1 when an empty cell gets an object
        // and -1 when a filled cell is emptied, and stays unchanged when one object replaces
        // another.
        if (this.hasDemand()) {
            final Stockpile item;
            if ((item = Stockpile.findByItem(this.position)) != null) {
                if (this.animated == null && placed != null) {
                    item.setCursor(item.getCursor() + 1);
                }
                else if (this.animated != null && placed == null) {
                    item.setCursor(item.getCursor() - 1);
                }
            }
        }
        // Removing a Building subtracts its cost and, for a magic item, the cost of every item in
        // its group.
        if (placed == null && this.animated != null && this.animated instanceof Building) {
            final ItemDefinition item2 = ItemLibrary.getDefinition(this.animated.getTypeId());
            World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve((Building) this.animated));
            if (item2.isMagic()) {
                final Container group;
                if ((group = Game.getSession().getContainer(this.animated.getId())) != null) {
                    for (int i = 0; i < group.getItems().size(); ++i) {
                        World.setDifficulty(World.getDifficulty() - UnitTypeResolver.resolve((Building) group.getItems().get(i)));
                    }
                }
            }
        }
        this.animated = placed;
        this.setPlacedFlag(false);
        ItemDefinition item3 = null;
        if (placed != null && placed instanceof Building) {
            // this.animated already holds placed at this point.
            World.scheduleRemoval(((Building) this.animated).getId());
            if (((item3 = ItemLibrary.getDefinition(placed.getTypeId())).isWieldable() || item3.isConsumable() || item3.isStackable() || item3.isDestroyable()) && ((Building) placed).isLocked() && ((Building) placed).isOpen()) {
                // A stackable placement drops the tile's cluster id to -1. resetClusters switches
                // turbo back off.
                if (item3.isStackable()) {
                    this.clusterId = -1;
                }
                World.setTurbo(true);
            }
            World.setDifficulty(World.getDifficulty() + item3.getWeight());
            if (item3.isMagic()) {
                final Container group2;
                if ((group2 = Game.getSession().getContainer(placed.getId())) != null) {
                    for (int j = 0; j < group2.getItems().size(); ++j) {
                        World.setDifficulty(World.getDifficulty() + UnitTypeResolver.resolve((Building) group2.getItems().get(j)));
                    }
                }
            }
        }
        // The reachable bit is set only for lootable buildings and is cleared on every other
        // change, removal included.
        this.setReachable(item3 != null && item3.isLootable());
        
        // Shading and the diagonal shadow are redone first. Then the connection sprites of this
        // cell and all eight neighbours are rebuilt; out-of-map neighbours are ignored by
        // updateNeighborSprites.
        refreshAt(World.getTiles(), this.position);
        markShadowFrom(this.position.x, this.position.y, this.position.z);
        final int x = this.position.x;
        final int y = this.position.y;
        final int z;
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
     * Rebuilds the connection sprite key of an open building as its definition id plus "_" and the
     * linked directions, always in N, S, E, W order. For example, id 42 linked north and east
     * gives "42_NE". Does nothing without a session, off the 200×200 grid, or outside levels 0 to
     * currentLevel-1.
     */
    private static void updateNeighborSprites(final int n, final int n2, final int n3) {
        if (Game.getSession() == null) {
            return;
        }
        if (n >= 0 && n < 200 && n2 >= 0 && n2 < 200) {
            if (n3 < 0 || n3 >= World.currentLevel) {
                return;
            }
            final Tile tile;
            Building b;
            if ((b = (tile = World.getTile(n, n2, n3)).getStructure()) != null && (b.isOpen())) {
                ItemDefinition d;
                if ((d = ItemLibrary.getDefinition(b.getTypeId())) == null) {
                    return;
                }
                final ItemDefinition d2 = d;
                // Items that are neither stackable nor tradeable link only when their own
                // condition is not 100, and only to open neighbours whose condition is not 100.
                // Stackable or tradeable items use the other branch.
                if (!d.isStackable() && !d.isTradeable()) {
                    if (d2.getCondition() != 100) {
                        final ItemDefinition d3 = d2;
                        final Building b2 = b;
                        final int n4 = n3;
                        final int n5 = n2;
                        final int n6 = n;
                        final StringBuffer sb = new StringBuffer("_");
                        Building b3;
                        ItemDefinition d4;
                        if (n5 > 0 && (b3 = World.getTile(n6, n5 - 1, n4).getStructure()) != null && b3.isOpen() && (d4 = ItemLibrary.getDefinition(b3.getTypeId())).getCondition() != 100) {
                            sb.append("N");
                        }
                        Building b4;
                        ItemDefinition d5;
                        if (n5 < 199 && (b4 = World.getTile(n6, n5 + 1, n4).getStructure()) != null && b4.isOpen() && (d5 = ItemLibrary.getDefinition(b4.getTypeId())).getCondition() != 100) {
                            sb.append("S");
                        }
                        Building b5;
                        ItemDefinition d6;
                        if (n6 < 199 && (b5 = World.getTile(n6 + 1, n5, n4).getStructure()) != null && b5.isOpen() && (d6 = ItemLibrary.getDefinition(b5.getTypeId())).getCondition() != 100) {
                            sb.append("E");
                        }
                        Building b6;
                        ItemDefinition d7;
                        if (n6 > 0 && (b6 = World.getTile(n6 - 1, n5, n4).getStructure()) != null && b6.isOpen() && (d7 = ItemLibrary.getDefinition(b6.getTypeId())).getCondition() != 100) {
                            sb.append("W");
                        }
                        // Length above 1 means at least one direction matched. With none, the
                        // sprite is left unchanged.
                        if (sb.toString().length() > 1) {
                            b2.load(new StringBuilder(String.valueOf(b2.getTypeId())).append(sb.toString()).toString());
                            b2.isBuildable();
                            if (d3.isDroppable()) {
                                b2.alignToBounds();
                            }
                        }
                    }
                }
                else {
                    final ItemDefinition d8 = d2;
                    final Building b7 = b;
                    final int n7 = n3;
                    final int n8 = n2;
                    final int n9 = n;
                    final StringBuffer sb2 = new StringBuffer("_");
                    Tile tile2;
                    if (n8 > 0) {
                        // An unexplored neighbour always counts as linked for stackable or
                        // tradeable items.
                        if (!(tile2 = World.getTile(n9, n8 - 1, n7)).isExplored()) {
                            sb2.append("N");
                        }
                        else {
                            final Building b8;
                            ItemDefinition d9;
                            if ((b8 = tile2.getStructure()) != null && b8.isOpen() && ((d9 = ItemLibrary.getDefinition(b8.getTypeId())).isStackable() || d9.isTradeable())) {
                                sb2.append("N");
                            }
                        }
                    }
                    if (n8 < 199) {
                        if (!(tile2 = World.getTile(n9, n8 + 1, n7)).isExplored()) {
                            sb2.append("S");
                        }
                        else {
                            final Building b9;
                            ItemDefinition d10;
                            if ((b9 = tile2.getStructure()) != null && b9.isOpen() && ((d10 = ItemLibrary.getDefinition(b9.getTypeId())).isStackable() || d10.isTradeable())) {
                                sb2.append("S");
                            }
                        }
                    }
                    if (n9 < 199) {
                        if (!(tile2 = World.getTile(n9 + 1, n8, n7)).isExplored()) {
                            sb2.append("E");
                        }
                        else {
                            final Building b10;
                            ItemDefinition d11;
                            if ((b10 = tile2.getStructure()) != null && b10.isOpen() && ((d11 = ItemLibrary.getDefinition(b10.getTypeId())).isStackable() || d11.isTradeable())) {
                                sb2.append("E");
                            }
                        }
                    }
                    if (n9 > 0) {
                        if (!(tile2 = World.getTile(n9 - 1, n8, n7)).isExplored()) {
                            sb2.append("W");
                        }
                        else {
                            final Building b11;
                            ItemDefinition d12;
                            if ((b11 = tile2.getStructure()) != null && b11.isOpen() && ((d12 = ItemLibrary.getDefinition(b11.getTypeId())).isStackable() || d12.isTradeable())) {
                                sb2.append("W");
                            }
                        }
                    }
                    if (sb2.toString().length() > 1) {
                        b7.load(new StringBuilder(String.valueOf(b7.getTypeId())).append(sb2.toString()).toString());
                        b7.isBuildable();
                        if (d8.isDroppable()) {
                            b7.alignToBounds();
                        }
                    }
                }
            }
        }
    }
    
    public final boolean isMarked() {
        if ((this.flags & 0x2) > 0) {
            return true;
        }
        return false;
    }
    
    public final void setMarked(final boolean b) {
        // b2 is taken before the bit changes, so the side effects below run only on an
        // unmarked-to-marked change of a placed tile.
        final boolean b2 = b && !this.isMarked() && this.position != null;
        if (b) {
            this.flags |= 0x2;
        }
        else {
            // 0xFFFFFFFD clears only bit 0x2. The compound assignment narrows the int result back
            // to short.
            this.flags &= 0xFFFFFFFD;
        }
        if (b2) {
            // The merge runs before the cluster check below, so an occupied tile that had no
            // cluster can get one here and go on to the neighbour pass.
            if (LivingEntity.isPassable(this.position)) {
                mergeAt(this.position, false);
            }
            final ArrayList units;
            // Each unit on the tile is moved from the unmarked object map to the marked one, with
            // its counts moved the same way.
            if ((units = World.getTile(this.position).units).size() > 0) {
                for (int i = 0; i < units.size(); ++i) {
                    final LivingEntity e;
                    if ((e = World.getObject(((LivingEntity) units.get(i)).getId())) != null) {
                        LivingEntity.decrementCount(e, false);
                        World.getObjectMap(false).remove(Integer.valueOf(e.getId()));
                        LivingEntity.incrementCount(e, true);
                        World.getObjectMap(true).put(e.getId(), e);
                    }
                }
            }
            MiniMap.markDirty(this.position.z);
            // Blocked neighbours in the same cluster among the eight around are unblocked and
            // leave the spawn queue. This tile then takes their place in the queue.
            if (findClusterId() != -1) {
                final Position position;
                final int x = (position = this.position).x;
                final int y = position.y;
                final int z = position.z;
                if (y > 0) {
                    Tile tile;
                    if (x > 0) {
                        final Position position2 = new Position(x - 1, y - 1, z);
                        if ((tile = World.getTile(position2)).findClusterId() == this.findClusterId() && tile.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(position2);
                            tile.setBlocked(false);
                        }
                    }
                    final Position position3 = new Position(x, y - 1, z);
                    if ((tile = World.getTile(position3)).findClusterId() == this.findClusterId() && tile.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(position3);
                        tile.setBlocked(false);
                    }
                    if (x < 199) {
                        final Position position4 = new Position(x + 1, y - 1, z);
                        if ((tile = World.getTile(position4)).findClusterId() == this.findClusterId() && tile.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(position4);
                            tile.setBlocked(false);
                        }
                    }
                }
                Tile tile2;
                if (x > 0) {
                    final Position position5 = new Position(x - 1, y, z);
                    if ((tile2 = World.getTile(position5)).findClusterId() == this.findClusterId() && tile2.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(position5);
                        tile2.setBlocked(false);
                    }
                }
                if (x < 199) {
                    final Position position6 = new Position(x + 1, y, z);
                    if ((tile2 = World.getTile(position6)).findClusterId() == this.findClusterId() && tile2.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(position6);
                        tile2.setBlocked(false);
                    }
                }
                if (y < 199) {
                    Tile tile3;
                    if (x > 0) {
                        final Position position7 = new Position(x - 1, y + 1, z);
                        if ((tile3 = World.getTile(position7)).findClusterId() == this.findClusterId() && tile3.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(position7);
                            tile3.setBlocked(false);
                        }
                    }
                    final Position position8 = new Position(x, y + 1, z);
                    if ((tile3 = World.getTile(position8)).findClusterId() == this.findClusterId() && tile3.isBlocked()) {
                        Game.getSession().getSpawnQueue().remove(position8);
                        tile3.setBlocked(false);
                    }
                    if (x < 199) {
                        final Position position9 = new Position(x + 1, y + 1, z);
                        if ((tile3 = World.getTile(position9)).findClusterId() == this.findClusterId() && tile3.isBlocked()) {
                            Game.getSession().getSpawnQueue().remove(position9);
                            tile3.setBlocked(false);
                        }
                    }
                }
                Game.getSession().getSpawnQueue().add(this.position);
                this.setBlocked(true);
                // Marking recurses up the column. It stops at the top level, or at a tile that is
                // already marked or has no cluster.
                if (this.position.z < World.currentLevel - 1) {
                    World.getTile(this.position.x, this.position.y, this.position.z + 1).setMarked(b);
                }
            }
        }
        refreshAt(World.getTiles(), this.position);
        if (this.position.z < World.currentLevel - 1) {
            // Visible follows whether the cell directly above is explored.
            this.setVisible(World.getTile(this.position.x, this.position.y, this.position.z + 1).isExplored());
        }
    }
    
    /**
     * Sets or clears the bit and dirties the minimap on a new mark only. There is no unit, cluster
     * or shading work.
     */
    public final void setMarkedRaw(final boolean b) {
        if (b && !this.isMarked() && this.position != null) {
            MiniMap.markDirty(this.position.z);
        }
        if (b) {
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
        int i = this.clusterId;
        final int clusterId;
        final Integer n = Integer.valueOf(clusterId = this.clusterId);
        if (Tile.clusterParents.containsKey(n)) {
            Integer n2;
            for (n2 = n; Tile.clusterParents.containsKey(n2); n2 = (Integer) Tile.clusterParents.get(n2)) {}
            i = n2;
            this.clusterId = n2;
            Tile.clusterParents.put(Integer.valueOf(clusterId), Integer.valueOf(i));
        }
        return i;
    }
    
    public final void setClusterId(final int clusterId) {
        this.clusterId = clusterId;
    }
    
    public static void mergeAt(final Position position, final boolean b) {
        mergeClusters(position.x, position.y, position.z, false);
    }
    
    // collects the clusters of the connected neighbours; the first one found becomes the parent of the others
    public static void mergeClusters(final int n, final int n2, final int n3, final boolean b) {
        // When b is true, only cells the resetClusters scan has already visited are read: the row
        // to the north, the cell to the west and the level below. The east, south and upper cells
        // would still hold -1 at that point.
        final ArrayList<Integer> list = new ArrayList<Integer>();
        final Tile[][][] tiles = World.getTiles();
        if (n2 > 0) {
            int n4;
            if (n > 0 && (n4 = tiles[n - 1][n2 - 1][n3].findClusterId()) != -1) {
                list.add(Integer.valueOf(n4));
            }
            int n5;
            if ((n5 = tiles[n][n2 - 1][n3].findClusterId()) != -1 && !list.contains(n5)) {
                list.add(Integer.valueOf(n5));
            }
            int n6;
            if (n < 199 && (n6 = tiles[n + 1][n2 - 1][n3].findClusterId()) != -1 && !list.contains(n6)) {
                list.add(Integer.valueOf(n6));
            }
        }
        int n7;
        if (n > 0 && (n7 = tiles[n - 1][n2][n3].findClusterId()) != -1 && !list.contains(n7)) {
            list.add(Integer.valueOf(n7));
        }
        // Cells on the level below join only when the cell directly below is explored.
        if (n3 > 0 && n3 < World.levelCount && tiles[n][n2][n3 - 1].isExplored()) {
            if (n2 > 0) {
                int n8;
                if (n > 0 && (n8 = tiles[n - 1][n2 - 1][n3 - 1].findClusterId()) != -1 && !list.contains(n8)) {
                    list.add(Integer.valueOf(n8));
                }
                int n9;
                if ((n9 = tiles[n][n2 - 1][n3 - 1].findClusterId()) != -1 && !list.contains(n9)) {
                    list.add(Integer.valueOf(n9));
                }
                int n10;
                if (n < 199 && (n10 = tiles[n + 1][n2 - 1][n3 - 1].findClusterId()) != -1 && !list.contains(n10)) {
                    list.add(Integer.valueOf(n10));
                }
            }
            int n11;
            if (n < 199 && (n11 = tiles[n + 1][n2][n3 - 1].findClusterId()) != -1 && !list.contains(n11)) {
                list.add(Integer.valueOf(n11));
            }
            if (n2 < 199) {
                int n12;
                if (n > 0 && (n12 = tiles[n - 1][n2 + 1][n3 - 1].findClusterId()) != -1 && !list.contains(n12)) {
                    list.add(Integer.valueOf(n12));
                }
                int n13;
                if ((n13 = tiles[n][n2 + 1][n3 - 1].findClusterId()) != -1 && !list.contains(n13)) {
                    list.add(Integer.valueOf(n13));
                }
                int n14;
                if (n < 199 && (n14 = tiles[n + 1][n2 + 1][n3 - 1].findClusterId()) != -1 && !list.contains(n14)) {
                    list.add(Integer.valueOf(n14));
                }
            }
            int n15;
            if (n > 0 && (n15 = tiles[n - 1][n2][n3 - 1].findClusterId()) != -1 && !list.contains(n15)) {
                list.add(Integer.valueOf(n15));
            }
        }
        int n16;
        if (xaos.map.terrain.Tile.canDigDown(n, n2, n3) && (n16 = tiles[n][n2][n3 - 1].findClusterId()) != -1 && !list.contains(n16)) {
            list.add(Integer.valueOf(n16));
        }
        if (!b) {
            int n17;
            if (n < 199 && (n17 = tiles[n + 1][n2][n3].findClusterId()) != -1 && !list.contains(n17)) {
                list.add(Integer.valueOf(n17));
            }
            if (n2 < 199) {
                int n18;
                if (n > 0 && (n18 = tiles[n - 1][n2 + 1][n3].findClusterId()) != -1 && !list.contains(n18)) {
                    list.add(Integer.valueOf(n18));
                }
                int n19;
                if ((n19 = tiles[n][n2 + 1][n3].findClusterId()) != -1 && !list.contains(n19)) {
                    list.add(Integer.valueOf(n19));
                }
                int n20;
                if (n < 199 && (n20 = tiles[n + 1][n2 + 1][n3].findClusterId()) != -1 && !list.contains(n20)) {
                    list.add(Integer.valueOf(n20));
                }
            }
            int n21;
            if (xaos.map.terrain.Tile.canDigUp(n, n2, n3) && (n21 = tiles[n][n2][n3 + 1].findClusterId()) != -1 && !list.contains(n21)) {
                list.add(Integer.valueOf(n21));
            }
            if (n3 < World.levelCount - 1) {
                if (n2 > 0) {
                    int n22;
                    // A cell on the level above joins only when the cell beside this one at the
                    // same level is explored.
                    if (n > 0 && (n22 = tiles[n - 1][n2 - 1][n3 + 1].findClusterId()) != -1 && tiles[n - 1][n2 - 1][n3].isExplored() && !list.contains(n22)) {
                        list.add(Integer.valueOf(n22));
                    }
                    int n23;
                    if ((n23 = tiles[n][n2 - 1][n3 + 1].findClusterId()) != -1 && tiles[n][n2 - 1][n3].isExplored() && !list.contains(n23)) {
                        list.add(Integer.valueOf(n23));
                    }
                    int n24;
                    if (n < 199 && (n24 = tiles[n + 1][n2 - 1][n3 + 1].findClusterId()) != -1 && tiles[n + 1][n2 - 1][n3].isExplored() && !list.contains(n24)) {
                        list.add(Integer.valueOf(n24));
                    }
                }
                if (n < 199) {
                    final int n25;
                    if ((n25 = tiles[n + 1][n2][n3 + 1].findClusterId()) != -1 && tiles[n + 1][n2][n3].isExplored() && !list.contains(n25)) {
                        list.add(Integer.valueOf(n25));
                    }
                }
                if (n2 < 199) {
                    int n26;
                    if (n > 0 && (n26 = tiles[n - 1][n2 + 1][n3 + 1].findClusterId()) != -1 && tiles[n - 1][n2 + 1][n3].isExplored() && !list.contains(n26)) {
                        list.add(Integer.valueOf(n26));
                    }
                    int n27;
                    if ((n27 = tiles[n][n2 + 1][n3 + 1].findClusterId()) != -1 && tiles[n][n2 + 1][n3].isExplored() && !list.contains(n27)) {
                        list.add(Integer.valueOf(n27));
                    }
                    int n28;
                    if (n < 199 && (n28 = tiles[n + 1][n2 + 1][n3 + 1].findClusterId()) != -1 && tiles[n + 1][n2 + 1][n3].isExplored() && !list.contains(n28)) {
                        list.add(Integer.valueOf(n28));
                    }
                }
                int n29;
                if (n > 0 && (n29 = tiles[n - 1][n2][n3 + 1].findClusterId()) != -1 && tiles[n - 1][n2][n3].isExplored() && !list.contains(n29)) {
                    list.add(Integer.valueOf(n29));
                }
            }
        }
        final Tile tile = World.getTile(n, n2, n3);
        // No clustered neighbour starts a new cluster; ids begin at 1 after a reset. One neighbour
        // cluster is adopted. With several, the first one found becomes the parent of the rest:
        // neighbours with roots 4, 7 and 2 give this tile 4 and store 7→4 and 2→4.
        if (list.size() == 0) {
            tile.clusterId = ++Tile.placedCount;
        }
        else if (list.size() == 1) {
            tile.clusterId = list.get(0);
        }
        else {
            for (int i = 1; i < list.size(); ++i) {
                Tile.clusterParents.put(list.get(i), list.get(0));
            }
            tile.clusterId = list.get(0);
        }
    }
    
    /**
     * Clears every id and parent link and restarts numbering at 0. It then rebuilds by scanning
     * level by level from 0 upward, row by row, so each mergeClusters call with true sees only
     * finished cells. Turbo is switched off again at the end.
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
        for (short n = 0; n < World.currentLevel; ++n) {
            for (short n2 = 0; n2 < 200; ++n2) {
                for (short n3 = 0; n3 < 200; ++n3) {
                    if (LivingEntity.isPassable(tiles[n3][n2][n])) {
                        mergeClusters(n3, n2, n, true);
                    }
                }
            }
        }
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
     * For example, x=0, y=0 gives 199 + (currentLevel - z). The key rises with y, falls with x,
     * and rises as z goes down.
     */
    public static int sortKey(final int n, final int n2, final int n3) {
        return sortKeys[n][n2] + (World.currentLevel - n3);
    }
    
    /**
     * Must run before sortKey. The corners give 199 at (0,0) and 39800 at (199,199).
     */
    public static void initSortKeys() {
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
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
    
    public final void setDemand(final int demand) {
        this.demand = demand;
    }
    
    public final int getDemand() {
        return this.demand;
    }
    
    public final boolean hasDemand() {
        return this.demand > 0;
    }
    
    public final void markReserved(final boolean b) {
        if (b) {
            this.flags |= 0x4;
        }
        else {
            this.flags &= 0xFFFFFFFB;
        }
    }
    
    public final boolean isReserved() {
        if ((this.flags & 0x4) > 0) {
            return true;
        }
        return false;
    }
    
    public final void setBlocked(final boolean b) {
        if (b) {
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
    
    private void setShaded(final boolean b) {
        if (b) {
            this.flags |= 0x20;
        }
        else {
            this.flags &= 0xFFFFFFDF;
        }
    }
    
    /**
     * A null position is ignored.
     */
    private static void refreshAt(final Tile[][][] array, final Position position) {
        if (position != null) {
            refreshTile(array, position.x, position.y, position.z);
        }
    }
    
    /**
     * Shading is recomputed for the cell, the one north of it (y-1) and the one east of it (x+1).
     */
    public static void refreshTile(final Tile[][][] array, final short n, final short n2, final short n3) {
        array[n][n2][n3].setShaded(isLinkable(array, n, n2, n3));
        if (n2 > 0) {
            array[n][n2 - 1][n3].setShaded(isLinkable(array, n, n2 - 1, n3));
        }
        if (n < 199) {
            array[n + 1][n2][n3].setShaded(isLinkable(array, n + 1, n2, n3));
        }
    }
    
    public final boolean isShaded() {
        if ((this.flags & 0x20) > 0) {
            return true;
        }
        return false;
    }
    
    public final void setVisible(final boolean b) {
        if (b) {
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
    
    private void setDirty(final boolean b) {
        if (b) {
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
    
    public final void setReachable(final boolean b) {
        if (b) {
            this.flags |= 0x100;
        }
        else {
            this.flags &= 0xFFFFFEFF;
        }
    }
    
    public final boolean isPassable() {
        return (this.flags & 0x100) > 0;
    }
    
    public final void setExplored(final boolean b) {
        if (b) {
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
    
    public final void setDistance(final int distance) {
        this.distance = distance;
    }
    
    public final int getDistance() {
        return this.distance;
    }
    
    public final boolean hasDistance() {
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
    
    public final boolean isEmptyTile() {
        return !this.hasOrderPos() && !this.isStructure() && !this.hasPlaced();
    }
    
    /**
     * Needs position and terrain set, since both are read. Only cells below the two top levels
     * qualify.
     */
    public static boolean isBuildSite(final Tile tile) {
        return tile.position.z < World.currentLevel - 2 && !tile.isVisible() && tile.isMarked() && !tile.hasDemand() && !tile.hasDistance() && !tile.terrain.isOpen() && tile.isExplored() && tile.isEmptyTile();
    }
    
    public final void setPlacedFlag(final boolean b) {
        if (b) {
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
    
    public final void setUnderConstruction(final boolean b) {
        if (b) {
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
     * Returns the condition of an open, locked structure and 100 otherwise. updateNeighborSprites
     * treats condition 100 as not linking.
     */
    public static int priorityAt(final int n, final int n2, final int n3) {
        final Tile tile;
        final Building structure;
        if ((structure = (tile = World.getTile(n, n2, n3)).getStructure()) != null && structure.isOpen() && structure.isLocked()) {
            return ItemLibrary.getDefinition(structure.getTypeId()).getCondition();
        }
        return 100;
    }
    
    /**
     * Queues task type 26 with the encoded order position, and only for a visible tile that has
     * one.
     */
    public final void notifyChange() {
        if (this.isVisible() && this.orderPos != null) {
            final Task task;
            (task = new Task(26)).setStartPos(this.orderPos.toArc());
            Game.getSession().getTimeline().addTempTask(task);
        }
    }
    
    /**
     * The top level is skipped because isLinkable is always false there.
     */
    public static void refreshShading(final Tile[][][] array) {
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                for (int k = 0; k < World.currentLevel - 1; ++k) {
                    array[i][j][k].setShaded(isLinkable(array, i, j, k));
                }
            }
        }
    }
    
    /**
     * Never true on the top level. Otherwise true for a marked cell whose reachable bit is clear
     * and whose fluid level is at most 4.
     */
    private static boolean isLinkable(final Tile[][][] array, final int n, final int n2, final int n3) {
        if (n3 >= World.currentLevel - 1) {
            return false;
        }
        final Tile tile;
        if ((tile = array[n][n2][n3]).isMarked() && (tile.flags & 0x100) == 0 && tile.terrain.getCount() <= 4) {
            return true;
        }
        return false;
    }
    
    /**
     * Each unexplored cell or cell holding a stackable structure marks every cell diagonally up in
     * +x, +z as dirty until the map edge or top level. For example, with currentLevel 5, (10,5,2)
     * marks (11,5,3) and (12,5,4). This only sets dirty bits and never clears them.
     */
    public static void markShadowed() {
        final Tile[][][] tiles = World.getTiles();
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                for (int k = World.currentLevel - 2; k >= 0; --k) {
                    int l = k;
                    int n = j;
                    int n2 = i;
                    final Tile tile = tiles[n2][n][l];
                    boolean b2 = !tile.isExplored();
                    if (!b2) {
                        final Building structure;
                        if ((structure = tile.getStructure()) != null && ItemLibrary.getDefinition(structure.getTypeId()).isStackable()) {
                            b2 = true;
                        }
                    }
                    if (b2) {
                        boolean b = false;
                        while (!b) {
                            ++n2;
                            ++l;
                            if (n2 < 200 && l < World.currentLevel) {
                                tiles[n2][n][l].setDirty(true);
                            }
                            else {
                                b = true;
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
     * after it is marked dirty. For example, a=10, b=3 starts at (7, n, 0). The walk ends at x 200
     * or at currentLevel.
     */
    public static void markShadowFrom(final int a, final int n, final int b) {
        final Tile[][][] tiles = World.getTiles();
        final int min = Math.min(a, b);
        int n2 = b - min;
        boolean b2 = false;
        for (int i = a - min; i < 200 && n2 < World.currentLevel; ++i, ++n2) {
            if (b2) {
                tiles[i][n][n2].setDirty(true);
            }
            else {
                tiles[i][n][n2].setDirty(false);
                if (!tiles[i][n][n2].isExplored()) {
                    b2 = true;
                }
                else {
                    final Tile tile;
                    final Building structure;
                    if ((structure = (tile = tiles[i][n][n2]).getStructure()) != null && ItemLibrary.getDefinition(structure.getTypeId()).isStackable()) {
                        b2 = true;
                    }
                }
            }
        }
    }
    
    /**
     * Explored means terrain work progress is at or below 0. Reachable is set only for unexplored
     * cells with passable terrain. The top level has no cell above, so it is handled separately
     * and its visible bit is not touched.
     */
    public static void updateTerrainFlags(final Tile[][][] array) {
        for (int i = 0; i < 200; ++i) {
            for (int j = 0; j < 200; ++j) {
                for (int k = 0; k < World.currentLevel - 1; ++k) {
                    array[i][j][k].setExplored(array[i][j][k].terrain.getWorkProgress() <= 0);
                    array[i][j][k].setVisible(array[i][j][k + 1].terrain.getWorkProgress() <= 0);
                    if (array[i][j][k].isExplored()) {
                        array[i][j][k].setReachable(false);
                    }
                    else {
                        array[i][j][k].setReachable(Cleanup.lookup(array[i][j][k].terrain.getTerrainType()).isPassable());
                    }
                }
            }
        }
        final int l = World.currentLevel - 1;
        for (int n8 = 0; n8 < 200; ++n8) {
            for (int n9 = 0; n9 < 200; ++n9) {
                array[n8][n9][l].setExplored(array[n8][n9][l].terrain.getWorkProgress() <= 0);
                if (array[n8][n9][l].isExplored()) {
                    array[n8][n9][l].setReachable(false);
                }
                else {
                    array[n8][n9][l].setReachable(Cleanup.lookup(array[n8][n9][l].terrain.getTerrainType()).isPassable());
                }
            }
        }
    }
}
