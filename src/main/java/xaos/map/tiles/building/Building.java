/*
 * Represents a placed multi-tile building. It checks where one may be placed, links every tile of
 * its footprint to its origin so any covered tile leads back to it, and builds its context menu.
 * buildingAt follows a tile's order position back to the object placed at the origin. While
 * non-stop is on, the building animates and queueNextTask counts progress on each call, then
 * spawns a creature or queues a new item at the entrance. unregister and restoreBuildings keep
 * World's actor list and the footprint links in step.
 */
package xaos.map.tiles.building;

import java.awt.Color;
import java.util.ArrayList;

import game.World;
import xaos.map.Tile;
import xaos.tiles.animated.AnimatedTile;
import xaos.building.BuildingInfo;
import xaos.building.Stats;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import xaos.citizen.LivingEntityManagerItem;
import xaos.map.entity.item.Item;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.ui.popup.MenuItem;
import xaos.utils.Arc;
import xaos.utils.Position;
import xaos.utils.Strings;

public final class Building extends AnimatedTile {
   /**
    * Compared case-insensitively with the info type in queueNextTask to choose spawning over item
    * production.
    */
   public static String spawnTag = "SPAWN";
   public static char entranceMarker = 'E';
   public static char oneMarker = '1';
   public static char zeroMarker = '0';
   /**
    * Layout cell that is not part of the footprint; occupyTiles and unregister skip such cells.
    */
   public static char emptyMarker = 'X';
   /**
    * Gates animation and production, and decides which parts of the context menu appear.
    */
   private boolean nonStop;
   private ArrayList requiredItems;
   private ArrayList requiredParts;
   private boolean autoRepeat;
   /**
    * Created lazily by getQueuedTasks; while it holds anything, queueNextTask produces nothing.
    */
   private ArrayList queuedTasks;
   /**
    * Definition name that queueNextTask produces; set by addTask and loadColor.
    */
   private String targetName;
   /**
    * Counts calls toward the cost or durability threshold; reset to 0 after each production.
    */
   private int progress;

   private Building(String typeId) {
      super(typeId);
   }

   public final boolean isNonStop() {
      return this.nonStop;
   }

   public final void setNonStop(boolean nonStop, boolean turbo) {
      this.nonStop = nonStop;
      // Turbo is only switched on here; passing false leaves the World setting untouched.
      if(turbo) {
         World.setTurbo(true);
      }

   }

   public final ArrayList getRequiredItems() {
      return this.requiredItems;
   }

   public final void setRequiredItems(ArrayList requiredItems) {
      this.requiredItems = requiredItems;
   }

   public final ArrayList getRequiredParts() {
      return this.requiredParts;
   }

   public final void setRequiredParts(ArrayList requiredParts) {
      this.requiredParts = requiredParts;
   }

   // The tile itself must be usable and the tile on the level above it must still be free.
   public static boolean canPlace(BuildingInfo info, int x, int y, int z) {
      // The grid is 200 by 200 per level; coordinates outside it, or a level outside 0 to
      // levelCount-1, are rejected.
      if(x >= 0 && x < 200 && y >= 0 && y < 200 && z >= 0 && z < World.levelCount) {
         Tile tile = World.getTiles()[x][y][z];
         if(!tile.isMarked()) {
            return false;
         } else if(tile.isExplored() && !tile.getTerrain().isOpen()) {
            // Rejects occupied or zoned tiles, levels at or above the current one unless the info
            // allows any level, the top level (it has no level above), and an explored tile above.
            // tile is reassigned to the tile above here, so the allowed-zone list is checked
            // against that tile's terrain type; a null or empty list allows any.
            return !tile.isEmptyTile() || tile.hasZone()?false:(!info.allowsAnyLevel() && z >= World.currentLevel?false:(z < World.levelCount - 1?(tile = World.getTile(x, y, z + 1)).isExplored()?false:(info.getAllowedZones() != null && info.getAllowedZones().size() > 0 && !info.getAllowedZones().contains(tile.getTerrain().getTerrainType())?false:true):false));
         } else {
            // Reached when the tile is unexplored or its terrain is open.
            return false;
         }
      } else {
         return false;
      }
   }

   public static Building fromInfo(BuildingInfo info) {
      // Only the type id is kept; a null info gives null.
      return info == null?null:new Building(info.getId());
   }

   public static Building buildingAt(int x, int y, int z) {
      // A covered tile's order position points at the origin tile; the object there is returned
      // only if it is a Building, otherwise null, as for a tile with no order position.
      Position origin;
      return (origin = World.getTiles()[x][y][z].getOrderPos()) == null?null:(World.getTile(origin).getPlaced() instanceof Building?(Building)World.getTile(origin).getPlaced():null);
   }

   public static Building buildingAtTile(Position position) {
      return buildingAt(position.x, position.y, position.z);
   }

   public static Building buildingAtPosition(Arc point) {
      return buildingAt(point.x, point.y, point.z);
   }

   public final ArrayList getQueuedTasks() {
      if(this.queuedTasks == null) {
         this.queuedTasks = new ArrayList();
      }

      return this.queuedTasks;
   }

   public final void addTask(Item item) {
      this.getQueuedTasks().add(item);
      // The added item's type becomes the production target, so later queueNextTask calls repeat
      // it.
      this.targetName = item.getTypeId();
   }

   public final boolean hasQueuedTasks() {
      return this.getQueuedTasks().size() > 0;
   }

   public final void loadColor(String name) {
      this.targetName = name;
   }

   public final void setAutoRepeat(boolean autoRepeat) {
      this.autoRepeat = autoRepeat;
   }

   public static void demolishAt(Position position) {
      Tile tile;
      // Only tiles inside a footprint are affected, and only if the origin still holds a placed
      // object, whose unregister frees the footprint.
      if((tile = World.getTile(position)).hasOrderPos()) {
         Tile origin;
         if((origin = World.getTile(tile.getOrderPos())).hasPlaced()) {
            origin.getPlaced().unregister();
         }

      }
   }

   // The layout string describes the footprint row by row; cells holding emptyMarker are not occupied.
   public final void occupyTiles() {
      BuildingInfo info = Stats.getInfo(this.getTypeId());

      for(int x = this.getX(); x < this.getX() + info.getWidth(); ++x) {
         for(int y = this.getY(); y < this.getY() + info.getHeight(); ++y) {
            char cell;
            // Layout is read row-major: for width 3, the cell at column 2, row 1 is index 1*3+2 =
            // 5. Each other cell gets this building's origin as its order position.
            if((cell = info.getLayout().charAt((y - this.getY()) * info.getWidth() + (x - this.getX()))) != emptyMarker) {
               World.getTile(x, y, this.getZ()).setOrderPos(this.getPosition());
            }
         }
      }

   }

   public static void restoreBuildings() {
      ArrayList actors = World.getActors();

      // Scans every tile of every level and re-registers each Building found: placed at its
      // coordinates, added to the actor list, and its footprint linked again.
      for(short x = 0; x < 200; ++x) {
         for(short y = 0; y < 200; ++y) {
            for(short z = 0; z < World.levelCount; ++z) {
               Tile tile;
               if((tile = World.getTile(x, y, z)).getPlaced() != null && tile.getPlaced() instanceof Building) {
                  Building building = (Building)tile.getPlaced();
                  building.place(x, y, z);
                  actors.add(building);
                  building.occupyTiles();
               }
            }
         }
      }

   }

   @Override
   public final void unregister() {
      super.unregister();
      // Stays -1 if no actor matches, in which case the footprint is left linked.
      int index = -1;

      // Every actor is cast to Building, so the list must hold only buildings; the match is the
      // actor whose position equals the order position of this building's own tile.
      for(int i = 0; i < World.getActors().size(); ++i) {
         Building building;
         if((building = (Building)World.getActors().get(i)).getPosition().equals(World.getTile(this.getPosition()).getOrderPos())) {
            index = i;
            break;
         }
      }

      if(index != -1) {
         Building removed = (Building)World.getActors().remove(index);
         BuildingInfo info = Stats.getInfo(this.getTypeId());

         int x;
         char cell;
         for(x = removed.getX(); x < removed.getX() + info.getWidth(); ++x) {
            for(int y = removed.getY(); y < removed.getY() + info.getHeight(); ++y) {
               if((cell = info.getLayout().charAt((y - removed.getY()) * info.getWidth() + (x - removed.getX()))) != emptyMarker) {
                  // The cell drops its link to the origin and its cluster id becomes -1.
                  World.getTile(x, y, removed.getZ()).setOrderPos((Position)null);
                  World.getTile(x, y, removed.getZ()).setClusterId(-1);
               }
            }
         }

         // Merging runs in a second pass, so every cell of the footprint is already cleared before
         // the first merge starts.
         for(x = removed.getX(); x < removed.getX() + info.getWidth(); ++x) {
            for(int y = removed.getY(); y < removed.getY() + info.getHeight(); ++y) {
               if((cell = info.getLayout().charAt((y - removed.getY()) * info.getWidth() + (x - removed.getX()))) != emptyMarker) {
                  Tile.mergeClusters(x, y, removed.getZ(), false);
               }
            }
         }
      }

   }

   @Override
   public final void reload() {
      super.reload();
      // Queued items are owned by the building, so they are reloaded along with it.
      if(this.hasQueuedTasks()) {
         for(int i = 0; i < this.getQueuedTasks().size(); ++i) {
            ((Item)this.getQueuedTasks().get(i)).reload();
         }
      }

   }

   public static void buildMenu(Tile tile, MenuItem menu) {
      Building building;
      if(tile.hasOrderPos() && (building = buildingAtTile(tile.getOrderPos())) != null) {
         // Requirement lines appear only while non-stop is off, and both lists must then be
         // non-null. Each line is green if at least one is available and red otherwise.
         if(!building.nonStop && (building.requiredItems.size() > 0 || building.requiredParts.size() > 0)) {
            menu.addItem(new MenuItem(0, Strings.get("Building.0"), null, null, null));

            int i;
            ItemDefinition definition;
            for(i = 0; i < building.requiredItems.size(); ++i) {
               String description = (definition = ItemLibrary.getDefinition((String)building.requiredItems.get(i))).getDescription();
               if(Item.getCount(definition.getName(), false) > 0) {
                  menu.addItem(new MenuItem(0, Strings.get("Building.1") + description, null, null, null, null, null, Color.GREEN));
               } else {
                  menu.addItem(new MenuItem(0, Strings.get("Building.1") + description, null, null, null, null, null, Color.RED));
               }
            }

            for(i = 0; i < building.requiredParts.size(); ++i) {
               LivingEntityManagerItem entity;
               String label = (entity = DefinitionRegistry.getDefinition((String)building.requiredParts.get(i))).getLabel();
               if(LivingEntity.getCount(entity.getName(), true) > 0) {
                  menu.addItem(new MenuItem(0, Strings.get("Building.1") + label, null, null, null, null, null, Color.GREEN));
               } else {
                  menu.addItem(new MenuItem(0, Strings.get("Building.1") + label, null, null, null, null, null, Color.RED));
               }
            }
         }

         if(building.nonStop) {
            // The toggle depends on autoRepeat: when on it offers TURNOFFNONSTOP, when off
            // TURNONNONSTOP; both target the origin.
            if(building.autoRepeat) {
               menu.addItem(new MenuItem(2, Strings.get("Building.9"), null, "TURNOFFNONSTOP", null, null, tile.getOrderPos().toArc()));
            } else {
               menu.addItem(new MenuItem(2, Strings.get("Building.10"), null, "TURNONNONSTOP", null, null, tile.getOrderPos().toArc()));
            }
         }

         BuildingInfo info = Stats.getInfo(building.getTypeId());
         // Passive buildings get no create or task submenus.
         if(building.nonStop && !info.isPassive()) {
            ArrayList craftable;
            if((craftable = ItemLibrary.getCraftable(building.getTypeId())).size() > 0) {
               MenuItem createMenu = new MenuItem(1, Strings.get("Building.2"), menu, null, null);

               for(int index = 0; index < craftable.size(); ++index) {
                  String description;
                  // A missing or empty description falls back to the definition name.
                  if((description = ((ItemDefinition)craftable.get(index)).getDescription()) == null || description.length() == 0) {
                     description = ((ItemDefinition)craftable.get(index)).getName();
                  }

                  createMenu.addItem(new MenuItem(2, Strings.get("Building.3") + description, null, "CREATEINABUILDING", ((ItemDefinition)craftable.get(index)).getName(), null, tile.getOrderPos().toArc()));
               }

               // Type 0 entries carry no command; this text-less one sets the BACK entry apart
               // from the list.
               createMenu.addItem(new MenuItem(0, null, null, null, null));
               createMenu.addItem(new MenuItem(2, Strings.get("Building.4"), menu, "BACK", null));
               menu.addItem(createMenu);
            }

            if(building.hasQueuedTasks()) {
               MenuItem taskMenu = new MenuItem(1, Strings.get("Building.5"), menu, null, null);

               for(int index = 0; index < building.getQueuedTasks().size(); ++index) {
                  ItemDefinition taskDefinition = ItemLibrary.getDefinition(((Item)building.getQueuedTasks().get(index)).getTypeId());
                  // Each task entry carries its type id and its list index as a string, so removal
                  // can pick one item among several of the same type.
                  taskMenu.addItem(new MenuItem(2, Strings.get("Building.6") + taskDefinition.getDescription() + Strings.get("Building.7"), null, "REMOVEBULDINGTASK", ((Item)building.getQueuedTasks().get(index)).getTypeId(), Integer.toString(index), tile.getOrderPos().toArc()));
               }

               taskMenu.addItem(new MenuItem(0, null, null, null, null));
               taskMenu.addItem(new MenuItem(2, Strings.get("Building.4"), menu, "BACK", null));
               menu.addItem(taskMenu);
            }

            menu.addItem(new MenuItem(0, null, null, null, null));
         }

         menu.addItem(new MenuItem(0, null, null, null, null));
         // The destroy entry targets the entrance, converted by toWorld relative to the origin.
         Position entrance = info.getEntrance().toWorld(tile.getOrderPos());
         menu.addItem(new MenuItem(2, Strings.get("Building.8") + info.getName(), null, "DESTROYBUILDING", null, null, entrance.toArc(), Color.ORANGE));
         menu.addItem(new MenuItem(0, null, null, null, null));
      }

   }

   @Override
   public final void animate() {
      // Animation runs only while non-stop is on.
      if(this.nonStop) {
         super.animate();
      }

   }

   // Spawner buildings release a creature, all others queue a new item, each once progress reaches its threshold.
   public final boolean queueNextTask() {
      // Every path returns false. Nothing happens while non-stop is off, a queued item is still
      // waiting, auto-repeat is off or no target is set.
      if(this.nonStop && !this.hasQueuedTasks()) {
         if(this.autoRepeat && this.targetName != null) {
            BuildingInfo info = Stats.getInfo(this.getTypeId());
            Position entrance = info.getEntrance().toWorld(this.getPosition());
            boolean spawns = info.getType() != null && info.getType().equalsIgnoreCase(spawnTag);
            if(spawns) {
               LivingEntityManagerItem entity = DefinitionRegistry.getDefinition(this.targetName);
               // Progress climbs by one per call until it reaches the cost: with cost 3, the calls
               // at 0, 1 and 2 only count up, and the fourth call resets to 0 and spawns, so there
               // is one creature every four calls. Durability works the same way for items.
               if(this.progress < entity.getCost()) {
                  ++this.progress;
                  return false;
               }

               this.progress = 0;
               // Spawns at the entrance, passing whether the entrance tile is marked.
               World.placeObject(entity.getName(), entity.getAllegiance(), World.getTile(entrance).isMarked(), entrance.x, entrance.y, entrance.z, true);
            } else {
               ItemDefinition definition = ItemLibrary.getDefinition(this.targetName);
               if(this.progress < definition.getDurability()) {
                  ++this.progress;
                  return false;
               }

               this.progress = 0;
               // The new item is placed at the entrance with its definition's tags, opened and
               // queued. This also halts production until it leaves the queue.
               Item item = Item.createFrom(definition);
               item.setOrderPos(entrance);
               item.setItems(definition.getTags());
               item.setOpen(true);
               this.addTask(item);
            }
         }

         return false;
      } else {
         return false;
      }
   }

   @Override
   public final String getTypeName() {
      // The display name comes from the building info, not from the tile.
      return Stats.getInfo(this.getTypeId()).getName();
   }
}
