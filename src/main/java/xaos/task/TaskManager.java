/*
 * Keeps the colony's work queues and, on each call to update, turns them into assignments for idle
 * citizens. There are two streams: Task2 entries, which arrive through tempTasks and live in
 * tasks, and Action objects, which arrive through customActionsTemp, live in customActions and are
 * parked in customActionsWait when a check fails. update first tops up stock-driven actions from
 * counts, drains the incoming lists and applies cancellations. It then carries out task types that
 * only change world state, purges finished tasks, and finally calls planAssignments.
 * planAssignments groups idle citizens by cluster id into a zoneInfo map that every assign method
 * shares, and each citizen taken is removed from that map. pendingCounts tracks how many queued
 * actions exist per action name.
 */
package xaos.task;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import xaos.action.Action;
import xaos.action.ActionItem;
import xaos.action.ActionSelection;
import xaos.action.ActionStep;
import xaos.action.AudioCleaner;
import xaos.action.GameDataManager;
import xaos.data.PathResult;
import xaos.data.SoldierGroupData;
import xaos.data.ResourceCleaner;
import xaos.data.TemplateRegistry;
import game.Game;
import game.World;
import xaos.hud.MessageLog;
import xaos.map.Tile;
import xaos.map.tiles.building.Building;
import xaos.building.BuildingInfo;
import xaos.building.Stats;
import xaos.city.container.Container;
import xaos.map.entity.item.Item;
import xaos.city.container.ItemDefinition;
import xaos.city.container.ItemLibrary;
import xaos.citizen.Citizen;
import xaos.citizen.DefinitionRegistry;
import xaos.citizen.LivingEntity;
import app.world.terrain.Cleanup;
import xaos.map.terrain.TerrainType;
import xaos.route.CitizenRoute;
import xaos.route.Route;
import xaos.route.GroupRoute;
import xaos.stockpile.Stockpile;
import xaos.utils.Arc;
import xaos.utils.Color2;
import xaos.utils.ItemTypeIds;
import xaos.utils.Position;
import xaos.utils.Strings;
import xaos.utils.Utils;

/**
 * Implements Serializable, so every instance field, including all five lists and both counter
 * maps, is part of its serialized form; the two static limits are not.
 */
public final class TaskManager implements Serializable
{
  /**
   * Serves two roles: assignMoves skips this many calls between hauling passes, and purgeFinished
   * sets cooldown to this value so that the next assignMoves call runs at once.
   */
  private static int maxResetCount = 8;
  /**
   * assignNext examines at most searchLimit + 1 actions of the wanted priority per call; with 8
   * that is nine.
   */
  private static int searchLimit = 8;
  /**
   * Active Task2 entries. update handles the instant types, purgeFinished drops finished ones, and
   * assignTargets and assignOrders hand the rest to citizens.
   */
  private ArrayList tasks = new ArrayList();
  /**
   * Landing list for addTempTask, guarded by its own lock. update moves every entry into tasks in
   * FIFO order, so tasks itself is only appended to from update.
   */
  private ArrayList tempTasks = new ArrayList();
  /**
   * Actions ready to be handed out by assignNext. An entry leaves either with a citizen, for good
   * with a pending decrement, or back to customActionsWait.
   */
  private ArrayList customActions = new ArrayList();
  /**
   * Landing list for queueAction. Each update moves all of it into customActions unless a
   * cancelled name consumes the entry.
   */
  private ArrayList customActionsTemp = new ArrayList();
  /**
   * Actions that failed a check in assignNext and were kept. Up to four per update go back through
   * customActionsTemp to be tried again; their pending count is not lowered while they wait.
   */
  private ArrayList customActionsWait = new ArrayList();
  /**
   * Call counter for assignMoves. Hauling runs only when this has reached maxResetCount; with the
   * default of 8, and starting from 0, that is the ninth call, after which it resets to 0.
   */
  private int cooldown;
  /**
   * Set through setPaused. The next update that does not skip tasks calls refreshTaskTargets once
   * and clears the flag.
   */
  private boolean paused = false;
  /**
   * Maps an action name to the number of queued actions of that kind. queueAction raises it when
   * incCount is true, and decrementPending lowers it, removing the key at zero, so an absent key
   * means none.
   */
  private HashMap pendingCounts = new HashMap();
  /**
   * Maps an action name to the stock level it should maintain; update compares this target with
   * the items in the world and queues optional actions for the shortfall. Guarded by its own lock.
   */
  private HashMap counts = new HashMap();
  /**
   * Counts calls to update between restock checks. The check runs when this reaches
   * Game.inGameFps, so it runs once every inGameFps + 1 calls.
   */
  private int idleCycles = 0;
  /**
   * Names queued through addCancelled. Each matching name cancels at most one action or citizen
   * task and is then removed; whatever remains is cleared at the end of the pass.
   */
  private ArrayList cancelled = new ArrayList();
  
  /**
   * Returns the list itself, not a copy; callers see and change the live queue.
   */
  public final ArrayList getTasks()
  {
    return this.tasks;
  }
  
  public final ArrayList getTempTasks()
  {
    return this.tempTasks;
  }
  
  /**
   * Wraps the task in a new Task2 under the tempTasks lock. The entry reaches tasks only on the
   * next update.
   */
  public final void addTempTask(Task task)
  {
    synchronized (this.tempTasks)
    {
      this.tempTasks.add(new Task2(task));
    }
  }
  
  public final ArrayList getCustomActions()
  {
    return this.customActions;
  }
  
  public final ArrayList getCustomActionsTemp()
  {
    return this.customActionsTemp;
  }
  
  public final ArrayList getCustomActionsWait()
  {
    return this.customActionsWait;
  }
  
  /**
   * Always adds to the pending count; unique asks queueAction to drop the action if a matching one
   * is already queued anywhere.
   */
  public final void addAction(Action action, boolean unique)
  {
    queueAction(action, unique, true);
  }
  
  /**
   * With unique set, the action is compared by isSameAction against customActions,
   * customActionsTemp, customActionsWait and then the queued action of every city and village
   * citizen. The first match stops the search and nothing is added. Only customActionsTemp is
   * locked during this search. Once an action is added, the tile it concerns is flagged and, if
   * incCount is true, pendingCounts is raised.
   */
  public final void queueAction(Action action, boolean unique, boolean incCount)
  {
    // A null action is ignored, with no tile flag and no count change.
    if (action == null) {
      return;
    }
    boolean added = false;
    synchronized (this.customActionsTemp)
    {
      if (unique)
      {
        boolean found = false;
        for (int i = 0; i < this.customActions.size(); i++)
        {
          if (isSameAction(action, (Action)this.customActions.get(i)))
          {
            found = true;
            break;
          }
        }
        if (!found) {
          for (int i = 0; i < this.customActionsTemp.size(); i++) {
            if (isSameAction(action, (Action)this.customActionsTemp.get(i)))
            {
              found = true;
              break;
            }
          }
        }
        if (!found) {
          for (int i = 0; i < this.customActionsWait.size(); i++) {
            if (isSameAction(action, (Action)this.customActionsWait.get(i)))
            {
              found = true;
              break;
            }
          }
        }
        if (!found)
        {
          // World.getCities returns entity ids, which are resolved through World.getObject;
          // villages are searched the same way next.
          ArrayList cits = World.getCities();
          for (int i = 0; i < cits.size(); i++)
          {
            Citizen cit = (Citizen)World.getObject((Integer)cits.get(i));
            Action queuedAction = cit.getTaskQueue();
            if ((queuedAction != null) && (isSameAction(action, queuedAction)))
            {
              found = true;
              break;
            }
          }
        }
        if (!found)
        {
          ArrayList cits = World.getVillages();
          for (int i = 0; i < cits.size(); i++)
          {
            Citizen cit = (Citizen)World.getObject((Integer)cits.get(i));
            Action queuedAction = cit.getTaskQueue();
            if ((queuedAction != null) && (isSameAction(action, queuedAction)))
            {
              found = true;
              break;
            }
          }
        }
        if (!found)
        {
          this.customActionsTemp.add(action);
          added = true;
        }
      }
      else
      {
        this.customActionsTemp.add(action);
        added = true;
      }
    }
    // Tile flagging happens outside the lock. The tile is chosen in order: the target position,
    // otherwise the position of the item whose key is the action id, otherwise the end position.
    // If none of these applies, no tile is flagged.
    if (added)
    {
      // The counter key is the name of the ActionItem that the action's name resolves to, which is
      // the key that decrementPending later lowers.
      ActionItem ai = GameDataManager.getAction(action.getName());
      if (action.getTargetPos() != null)
      {
        World.getTile(action.getTargetPos()).setPlacedFlag(true);
      }
      else
      {
        Item item = Item.findByKey(action.getId());
        if (item != null)
        {
          World.getTile(item.getPosition()).setPlacedFlag(true);
        }
        else if (action.getEndPos() != null)
        {
          World.getTile(action.getEndPos()).setPlacedFlag(true);
        }
      }
      // A present key with a null value is treated as zero. For example, a count of 2 becomes 3,
      // and an absent key becomes 1.
      if (incCount)
      {
        if (this.pendingCounts.containsKey(ai.getName()))
        {
          Integer count = (Integer)this.pendingCounts.get(ai.getName());
          if (count != null) {
            this.pendingCounts.put(ai.getName(), count + 1);
          } else {
            this.pendingCounts.put(ai.getName(), 1);
          }
        }
        else
        {
          this.pendingCounts.put(ai.getName(), 1);
        }
      }
    }
  }
  
  /**
   * Two actions match if they share an id and a1's id is not -1, or if both have target positions
   * and those positions are equal. Two id -1 actions with different targets, or with no targets,
   * never match.
   */
  private static boolean isSameAction(Action a1, Action a2)
  {
    if ((a1.getId() != -1) && (a1.getId() == a2.getId())) {
      return true;
    }
    if ((a1.getTargetPos() != null) && (a2.getTargetPos() != null)) {
      if (a1.getTargetPos().equals(a2.getTargetPos())) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Compares the names of the ActionItems that both action names resolve to, so distinct actions
   * of one kind count as the same type.
   */
  private static boolean isSameTaskType(Action a1, Action a2)
  {
    ActionItem item1 = GameDataManager.getAction(a1.getName());
    ActionItem item2 = GameDataManager.getAction(a2.getName());
    if (item1.getName().equals(item2.getName())) {
      return true;
    }
    return false;
  }
  
  public final void setPaused(boolean paused)
  {
    this.paused = paused;
  }
  
  /**
   * Clears the citizen's task, then removes its id from the first Task2 that lists it. Only that
   * first entry is updated, because the loop returns there.
   */
  public final void freeCitizen(Citizen cit)
  {
    cit.clearTask();
    for (int i = 0; i < this.tasks.size(); i++)
    {
      Task2 task2 = (Task2)this.tasks.get(i);
      if (task2.hasCit(cit.getId()))
      {
        task2.removeCit(cit.getId());
        
        return;
      }
    }
  }
  
  /**
   * The steps run in a fixed order: restock check, drain tempTasks, recycle waiting actions and
   * apply cancellations, run the instant task types, purge finished tasks, then plan assignments.
   * Because cancellations are applied after the drain, a name cancelled here can still catch an
   * action queued just before this call.
   */
  public final void update(boolean skipTasks)
  {
    // Restock pass. For each name whose target is above 0, the stock on hand is the Item.getCount
    // of the resource key plus one for every city or village citizen carrying that type. A
    // shortfall gives max, which each listed step's inputs can then lower.
    if (this.idleCycles >= Game.inGameFps)
    {
      this.idleCycles = 0;
      synchronized (this.counts)
      {
        for (String key : (Set<String>)this.counts.keySet())
        {
          Integer count = (Integer)this.counts.get(key);
          if (count > 0)
          {
            ActionItem ai = GameDataManager.getAction(key);
            
            // max stays 0 when the ActionItem has no resource key or when stock already meets the
            // target, and no action is queued in either case.
            int max = 0;
            if (ai.getResourceKey() != null)
            {
              int objectCount = Item.getCount(ai.getResourceKey(), false);
              for (int i = 0; i < World.getCities().size(); i++)
              {
                Citizen cit = (Citizen)World.getObject((Integer)World.getCities().get(i));
                Item carried = cit.getCarriedItem();
                if ((carried != null) && (carried.getTypeId().equals(ai.getResourceKey()))) {
                  objectCount++;
                }
              }
              for (int i = 0; i < World.getVillages().size(); i++)
              {
                Citizen cit = (Citizen)World.getObject((Integer)World.getVillages().get(i));
                Item carried = cit.getCarriedItem();
                if ((carried != null) && (carried.getTypeId().equals(ai.getResourceKey()))) {
                  objectCount++;
                }
              }
              if (objectCount < count)
              {
                // For example, a target of 10 with 4 items lying about and 1 carried gives an
                // objectCount of 5 and a max of 5.
                max = count - objectCount;
                
                boolean stepsStocked = true;
                ArrayList steps = ai.getItems();
                for (int i = 0; i < steps.size(); i++)
                {
                  ActionStep step = (ActionStep)steps.get(i);
                  // Type 2 steps measure each listed tag with Item.getCount(tag, true), type 1
                  // steps with Item.getCount(tag, false), and type 8 steps with
                  // LivingEntity.getCount(tag, true). Any tag in stock lowers max to its count
                  // when smaller. For example, with a max of 5 and tags counting 3 and 0, max
                  // becomes 3.
                  if (step.getType() == 2)
                  {
                    ArrayList tags = Utils.splitList(step.getValue());
                    if ((tags != null) && (tags.size() > 0))
                    {
                      boolean tagFound = false;
                      for (int j = 0; j < tags.size(); j++)
                      {
                        int tagCount = Item.getCount((String)tags.get(j), true);
                        if (tagCount > 0)
                        {
                          tagFound = true;
                          if (max > tagCount) {
                            max = tagCount;
                          }
                        }
                      }
                      if (!tagFound) {
                        stepsStocked = false;
                      }
                      if (!stepsStocked) {
                        break;
                      }
                    }
                  }
                  else if (step.getType() == 1)
                  {
                    ArrayList tags = Utils.splitList(step.getValue());
                    if ((tags != null) && (tags.size() > 0))
                    {
                      boolean tagFound = false;
                      for (int j = 0; j < tags.size(); j++)
                      {
                        int tagCount = Item.getCount((String)tags.get(j), false);
                        if (tagCount > 0)
                        {
                          tagFound = true;
                          if (max > tagCount) {
                            max = tagCount;
                          }
                        }
                      }
                      if (!tagFound) {
                        stepsStocked = false;
                      }
                      if (!stepsStocked) {
                        break;
                      }
                    }
                  }
                  else if (step.getType() == 8)
                  {
                    ArrayList tags = Utils.splitList(step.getValue());
                    if ((tags != null) && (tags.size() > 0))
                    {
                      boolean tagFound = false;
                      for (int j = 0; j < tags.size(); j++)
                      {
                        int tagCount = LivingEntity.getCount((String)tags.get(j), true);
                        if (tagCount > 0)
                        {
                          tagFound = true;
                          if (max > tagCount) {
                            max = tagCount;
                          }
                        }
                      }
                      if (!tagFound) {
                        stepsStocked = false;
                      }
                      if (!stepsStocked) {
                        break;
                      }
                    }
                  }
                }
              }
            }
            // Existing actions of the same kind are counted across all three lists and every
            // citizen's queued action. Then max minus found new optional actions are queued, so
            // with a max of 3 and 1 already found, two are added. Optional actions are dropped
            // without a missing-item message in assignNext.
            if (max > 0)
            {
              Action action = new Action(key);
              action.setTargetName(ai.getResourceKey());
              action.setSelection(new ActionSelection());
              action.setOptional(true);
              
              int found = 0;
              for (int i = 0; i < this.customActions.size(); i++)
              {
                Action other = (Action)this.customActions.get(i);
                if (isSameTaskType(action, other)) {
                  found++;
                }
              }
              for (int i = 0; i < this.customActionsTemp.size(); i++)
              {
                Action other = (Action)this.customActionsTemp.get(i);
                if (isSameTaskType(action, other)) {
                  found++;
                }
              }
              for (int i = 0; i < this.customActionsWait.size(); i++)
              {
                Action other = (Action)this.customActionsWait.get(i);
                if (isSameTaskType(action, other)) {
                  found++;
                }
              }
              ArrayList cits = World.getCities();
              for (int i = 0; i < cits.size(); i++)
              {
                Citizen cit = (Citizen)World.getObject((Integer)cits.get(i));
                Action other = cit.getTaskQueue();
                if ((other != null) && (isSameTaskType(action, other))) {
                  found++;
                }
              }
              cits = World.getVillages();
              for (int i = 0; i < cits.size(); i++)
              {
                Citizen cit = (Citizen)World.getObject((Integer)cits.get(i));
                Action other = cit.getTaskQueue();
                if ((other != null) && (isSameTaskType(action, other))) {
                  found++;
                }
              }
              // queueAction stores the reference it receives, so each queued entry needs its own
              // Action object. A fresh one is built only while more remain. The counts lock is
              // held here while queueAction takes the customActionsTemp lock, which sets that lock
              // order.
              for (int i = found; i < max; i++)
              {
                queueAction(action, false, true);
                if (i + 1 < max)
                {
                  action = new Action(key);
                  action.setTargetName(ai.getResourceKey());
                  action.setSelection(new ActionSelection());
                  action.setOptional(true);
                }
              }
            }
          }
        }
      }
    }
    else
    {
      this.idleCycles += 1;
    }
    // Moves every new Task2 into tasks in arrival order, under the same lock that addTempTask
    // uses.
    synchronized (this.tempTasks)
    {
      while (this.tempTasks.size() > 0)
      {
        Task2 task2 = (Task2)this.tempTasks.remove(0);
        this.tasks.add(task2);
      }
    }
    // Lock order here is cancelled, then customActionsTemp, and later customActions. At most four
    // waiting actions are recycled per call, so a wait list of 10 takes three calls to empty.
    synchronized (this.cancelled)
    {
      synchronized (this.customActionsTemp)
      {
        for (int i = 0; i < 4; i++) {
          if (this.customActionsWait.size() > 0) {
            this.customActionsTemp.add((Action)this.customActionsWait.remove(0));
          }
        }
        while (this.customActionsTemp.size() > 0)
        {
          Action action = (Action)this.customActionsTemp.remove(0);
          // A cancelled name consumes one matching entry and lowers its pending count. Other
          // entries of the same name still go through.
          if (this.cancelled.contains(action.getName()))
          {
            this.cancelled.remove(action.getName());
            decrementPending(action.getName());
          }
          else
          {
            this.customActions.add(action);
          }
        }
      }
      // A city citizen whose queued action matches a cancelled name has its task marked finished
      // and is freed. This is checked only when both the action and the task are non-null;
      // villages are handled the same way below.
      for (int i = 0; i < World.getCities().size(); i++)
      {
        Citizen cit = (Citizen)World.getObject((Integer)World.getCities().get(i));
        Action action = cit.getTaskQueue();
        Task task = cit.getTask();
        if ((action != null) && (task != null)) {
          if (this.cancelled.contains(action.getName()))
          {
            this.cancelled.remove(action.getName());
            task.setFinished(true);
            freeCitizen(cit);
          }
        }
      }
      for (int i = 0; i < World.getVillages().size(); i++)
      {
        Citizen cit = (Citizen)World.getObject((Integer)World.getVillages().get(i));
        Action action = cit.getTaskQueue();
        Task task = cit.getTask();
        if ((action != null) && (task != null)) {
          if (this.cancelled.contains(action.getName()))
          {
            this.cancelled.remove(action.getName());
            task.setFinished(true);
            freeCitizen(cit);
          }
        }
      }
      synchronized (this.customActions)
      {
        // Runs backwards because removeCustomAction removes by index. The removal lowers the
        // pending count and does not move the action to the wait list.
        for (int i = this.customActions.size() - 1; i >= 0; i--)
        {
          Action action = (Action)this.customActions.get(i);
          if (this.cancelled.contains(action.getName()))
          {
            this.cancelled.remove(action.getName());
            removeCustomAction(i, false, true);
          }
        }
      }
      // Names that matched nothing are dropped, so a cancel has no effect on actions queued after
      // this call.
      this.cancelled.clear();
    }
    // Instant task types. Each branch applies its change at once and marks the task finished, so
    // purgeFinished drops it in this same call. Parameters travel in startPos, targetName and
    // outputName. Where these are read with Integer.parseInt or Integer.valueOf, a non-numeric
    // value throws NumberFormatException. The loop runs backwards over tasks.
    synchronized (this.tasks)
    {
      for (int i = this.tasks.size() - 1; i >= 0; i--)
      {
        Task2 task2 = (Task2)this.tasks.get(i);
        // Type 26 demolishes the building at the start position. It also finishes the first type
        // 25 task whose first route sits at that position. The type 26 task itself is finished
        // whether or not a building was found.
        if (task2.getKind().getTaskType() == 26)
        {
          Building building = Building.buildingAtPosition(task2.getKind().getStartPos());
          if (building != null)
          {
            Building.demolishAt(task2.getKind().getStartPos().toPosition());
            for (int j = 0; j < this.tasks.size(); j++)
            {
              Task2 task3 = (Task2)this.tasks.get(j);
              if (task3.getKind().getTaskType() == 25) {
                if (task3.getKind().getRoute(0).getPosition().equals(task2.getKind().getStartPos().toPosition()))
                {
                  task3.getKind().setFinished(true);
                  break;
                }
              }
            }
          }
          task2.getKind().setFinished(true);
        }
        else if ((task2.getKind().getTaskType() == 27) || (task2.getKind().getTaskType() == 28))
        {
          Building building = Building.buildingAtPosition(task2.getKind().getStartPos());
          if (building != null) {
            building.setAutoRepeat(task2.getKind().getTaskType() == 28);
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 32)
        {
          Tile tile = World.getTile(task2.getKind().getStartPos());
          
          TerrainType terrain = Cleanup.lookup(task2.getKind().getTargetName());
          
          int offset = tile.getTerrain().getSpriteIndex() - tile.getTerrain().getTerrainType() * Cleanup.SPRITE_KEYS.length;
          tile.getTerrain().setTerrainType(terrain.getIndex());
          tile.getTerrain().setSpriteIndex(terrain.getIndex() * Cleanup.SPRITE_KEYS.length + offset);
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 33)
        {
          Tile tile = World.getTile(task2.getKind().getStartPos());
          int x = Integer.parseInt(task2.getKind().getTargetName());
          int y = Integer.parseInt(task2.getKind().getOutputName());
          
          tile.getTerrain().setType(x);
          tile.getTerrain().setCount(y);
          Game.getSession().queueCell(task2.getKind().getStartPos().toPosition());
          
          Game.getSession();
          World.removeTile(tile, true);
          
          World.setTurbo(true);
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 34)
        {
          Arc aPos = task2.getKind().getStartPos();
          Tile tile = World.getTile(aPos);
          tile.getTerrain().setType(0);
          tile.getTerrain().setCount(0);
          
          Game.getSession().queueCell(aPos.x, aPos.y - 1, aPos.z);
          Game.getSession().queueCell(aPos.x, aPos.y + 1, aPos.z);
          Game.getSession().queueCell(aPos.x + 1, aPos.y, aPos.z);
          Game.getSession().queueCell(aPos.x - 1, aPos.y, aPos.z);
          Game.getSession().queueCell(aPos.x + 1, aPos.y - 1, aPos.z);
          Game.getSession().queueCell(aPos.x - 1, aPos.y - 1, aPos.z);
          Game.getSession().queueCell(aPos.x + 1, aPos.y + 1, aPos.z);
          Game.getSession().queueCell(aPos.x - 1, aPos.y + 1, aPos.z);
          
          Tile.refreshTile(World.getTiles(), (short)aPos.x, (short)aPos.y, (short)aPos.z);
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 44)
        {
          Tile tile = World.getTile(task2.getKind().getStartPos());
          // Only a tile holding an item has it unregistered.
          if (tile.isStructure())
          {
            tile.getPlaced().unregister();
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 43)
        {
          String name = task2.getKind().getTargetName();
          
          ItemDefinition idef = ItemLibrary.getDefinition(name);
          if (idef != null)
          {
            String buildingName = idef.getBuildingId();
            if (buildingName != null)
            {
              int buildingIndex = -1;
              for (int j = 0; j < World.getActors().size(); j++)
              {
                Building building = (Building)World.getActors().get(j);
                if (building.getTypeId().equals(buildingName))
                {
                  if (buildingIndex == -1)
                  {
                    buildingIndex = j;
                    if (!building.hasQueuedTasks()) {
                      break;
                    }
                  }
                  else if (!building.hasQueuedTasks())
                  {
                    buildingIndex = j;
                    break;
                  }
                }
              }
              // When no building exists, the player gets a warning if the building type is known.
              // If it is unknown, the problem is only logged.
              if (buildingIndex == -1)
              {
                BuildingInfo binfo = Stats.getInfo(buildingName);
                if (binfo == null) {
                  GameDataManager.log(2, Strings.get("TaskManager.1") + buildingName + "]", this.getClass().toString());
                } else {
                  MessageLog.addMessage(0, Strings.get("TaskManager.3") + idef.getPluralName() + Strings.get("TaskManager.4") + binfo.getDescription() + Strings.get("TaskManager.2"), Color2.WARNING);
                }
              }
              else
              {
                Building building = (Building)World.getActors().get(buildingIndex);
                
                BuildingInfo binfo = Stats.getInfo(building.getTypeId());
                
                // The new item carries the definition's material, is opened and is given the
                // building entrance in world coordinates as its order position before it is
                // queued.
                Item item = Item.createFrom(idef);
                item.setOrderPos(binfo.getEntrance().toWorld(building.getPosition()));
                item.addItem(idef.getMaterial());
                item.setOpen(true);
                building.addTask((xaos.city.container.Building)item);
              }
            }
            else
            {
              GameDataManager.log(2, Strings.get("TaskManager.6") + name + Strings.get("TaskManager.7"), this.getClass().toString());
            }
          }
          else {
            GameDataManager.log(2, Strings.get("TaskManager.8") + name + "]", this.getClass().toString());
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 81)
        {
          ActionItem ai = GameDataManager.getAction(task2.getKind().getTargetName());
          if (ai != null)
          {
            Action action = new Action(ai.getName());
            action.setTargetName(ai.getResourceKey());
            action.setSelection(new ActionSelection());
            
            addAction(action, false);
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 42)
        {
          Building building = Building.buildingAtPosition(task2.getKind().getStartPos());
          if (building != null)
          {
            BuildingInfo binfo = Stats.getInfo(building.getTypeId());
            
            ItemDefinition idef = ItemLibrary.getDefinition(task2.getKind().getTargetName());
            Item item = Item.createFrom(idef);
            item.setOrderPos(binfo.getEntrance().toWorld(building.getPosition()));
            item.addItem(idef.getMaterial());
            item.setOpen(true);
            building.addTask((xaos.city.container.Building)item);
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 41)
        {
          Building building = Building.buildingAtPosition(task2.getKind().getStartPos());
          if (building != null)
          {
          int stop = Integer.parseInt(task2.getKind().getOutputName());
          if (stop >= building.getQueuedTasks().size()) {
            stop = building.getQueuedTasks().size() - 1;
          }
          for (int j = stop; j >= 0; j--)
          {
            Item item = (Item)building.getQueuedTasks().get(j);
            if (item.getTypeId().equals(task2.getKind().getTargetName()))
            {
              building.getQueuedTasks().remove(j);
              break;
            }
          }
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 51)
        {
          Stockpile.deleteStockpile(Integer.parseInt(task2.getKind().getTargetName()));
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 54)
        {
          Stockpile.applyStockpile(Integer.parseInt(task2.getKind().getTargetName()), task2.getKind().getOutputName());
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 55)
        {
          Stockpile.clearStockpile(Integer.parseInt(task2.getKind().getTargetName()), task2.getKind().getOutputName());
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 46)
        {
          Integer itemId = Integer.valueOf(task2.getKind().getTargetName());
          Item item = (Item)World.getEntities().get(itemId);
          if (item != null) {
            item.applyLockType((byte)16, true);
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 47)
        {
          Integer itemId = Integer.valueOf(task2.getKind().getTargetName());
          Item item = (Item)World.getEntities().get(itemId);
          if (item != null) {
            item.applyLockType((byte)8, true);
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 48)
        {
          Integer itemId = Integer.valueOf(task2.getKind().getTargetName());
          Item item = (Item)World.getEntities().get(itemId);
          if (item != null) {
            item.applyLockType((byte)4, true);
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 57)
        {
          Route.removeNode(Integer.parseInt(task2.getKind().getTargetName()));
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 52)
        {
          Stockpile stockpile = Stockpile.findByItem(task2.getKind().getStartPos().toPosition());
          if (stockpile != null) {
            if (!stockpile.getSettings().isEnabled(task2.getKind().getTargetName()))
            {
              ResourceCleaner template = TemplateRegistry.copyTemplate(stockpile.getSettings().getName());
              String value = template.getTemplateValue(task2.getKind().getTargetName());
              if (value != null) {
                stockpile.getSettings().put(task2.getKind().getTargetName(), value);
              }
            }
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 53)
        {
          Stockpile stockpile = Stockpile.findByItem(task2.getKind().getStartPos().toPosition());
          if (stockpile != null) {
            stockpile.getSettings().remove(task2.getKind().getTargetName());
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 90)
        {
          Container cont = Game.getSession().getContainer(Integer.parseInt(task2.getKind().getTargetName()));
          if (cont != null) {
            cont.applyFilter(task2.getKind().getOutputName());
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 91)
        {
          Container cont = Game.getSession().getContainer(Integer.parseInt(task2.getKind().getTargetName()));
          if (cont != null) {
            cont.clearFilter(task2.getKind().getOutputName());
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 93)
        {
          Container cont = Game.getSession().getContainer(Integer.parseInt(task2.getKind().getTargetName()));
          if (cont != null) {
            cont.disableFilter(task2.getKind().getOutputName());
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 92)
        {
          Container cont = Game.getSession().getContainer(Integer.parseInt(task2.getKind().getTargetName()));
          if (cont != null) {
            cont.resetToDefault(task2.getKind().getOutputName());
          }
          task2.getKind().setFinished(true);
        }
        else if ((task2.getKind().getTaskType() == 12) || (task2.getKind().getTaskType() == 13))
        {
          int citizenId = Integer.parseInt(task2.getKind().getTargetName());
          Citizen cit = (Citizen)World.getObject(citizenId);
          if (cit != null) {
            // Type 12 acts only on a soldier and makes a civilian (mode 0). Type 13 acts only on a
            // civilian and makes a guard (mode 1). Any other combination changes nothing.
            if (((cit.getOccupation().isSoldier()) && (task2.getKind().getTaskType() == 12)) || ((!cit.getOccupation().isSoldier()) && (task2.getKind().getTaskType() == 13))) {
              if (task2.getKind().getTaskType() == 13) {
                cit.getOccupation().setModeAndTarget(1, -1, cit.getId());
              } else {
                cit.getOccupation().setModeAndTarget(0, -1, cit.getId());
              }
            }
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 17)
        {
          int citizenId = Integer.parseInt(task2.getKind().getTargetName());
          Citizen cit = (Citizen)World.getObject(citizenId);
          if (cit != null)
          {
            int state = Integer.parseInt(task2.getKind().getOutputName());
            if ((cit.getOccupation().getState() != state) || ((state == 4) && (cit.getOccupation().getTarget() != task2.getKind().getStartPos().x)))
            {
              cit.getOccupation().setModeAndTarget(state, task2.getKind().getStartPos().x, cit.getId());
              if (state == 3) {
                cit.getOccupation().setFormation(Utils.randomInRange(0, 63));
              }
            }
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 18)
        {
          int citizenId = Integer.parseInt(task2.getKind().getTargetName());
          Citizen cit = (Citizen)World.getObject(citizenId);
          if (cit != null)
          {
            Arc arc = task2.getKind().getStartPos();
            if ((arc != null) && (cit.getOccupation().getState() == 2)) {
              cit.getOccupation().addMember(arc);
            }
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 20)
        {
          Position pos = task2.getKind().getStartPos().toPosition();
          int groupId = Integer.parseInt(task2.getKind().getTargetName());
          SoldierGroupData group = Game.getSession().getEvents().getGroup(groupId);
          if (group.getStatus() == 1) {
            group.addPending(pos);
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 19)
        {
          int citizenId = Integer.parseInt(task2.getKind().getTargetName());
          Citizen cit = (Citizen)World.getObject(citizenId);
          if (cit != null)
          {
            Position pos = task2.getKind().getStartPos().toPosition();
            if (pos != null) {
              cit.getOccupation().removeMember(pos);
            }
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 21)
        {
          Position pos = task2.getKind().getStartPos().toPosition();
          int groupId = Integer.parseInt(task2.getKind().getTargetName());
          SoldierGroupData group = Game.getSession().getEvents().getGroup(groupId);
          group.removePending(pos);
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 59)
        {
          int routeId = Integer.parseInt(task2.getKind().getTargetName());
          int citizenId = Integer.parseInt(task2.getKind().getOutputName());
          
          // Type 59 gives junction routeId to citizen citizenId. If that citizen already holds
          // another junction, the two citizens trade junctions; otherwise the junction's previous
          // holder is left with route id 0. Only entities whose definition kind code is 1 take
          // part.
          Route route = Route.get(routeId);
          if ((route != null) && ((route instanceof CitizenRoute)))
          {
            CitizenRoute junc = (CitizenRoute)route;
            
            Citizen owner = null;
            LivingEntity ownerEntity;
            if ((junc.getOwnerId() != -1) && ((ownerEntity = World.getObject(junc.getOwnerId())) != null) && (DefinitionRegistry.getDefinition(ownerEntity.getTypeId()).getAllegiance() == 1)) {
              owner = (Citizen)ownerEntity;
            }
            Citizen receiver = null;
            LivingEntity receiverEntity;
            if (((receiverEntity = World.getObject(citizenId)) != null) && (DefinitionRegistry.getDefinition(receiverEntity.getTypeId()).getAllegiance() == 1)) {
              receiver = (Citizen)receiverEntity;
            }
            // Which branch runs depends on receiver.getCitizenData().isAlive(). When it is true,
            // the junction moves only if the receiver's held id names a CitizenRoute, and the two
            // are traded; otherwise nothing changes. When it is false, the junction moves and the
            // old owner's value becomes 0.
            if (receiver != null)
            {
              if (receiver.getCitizenData().isAlive())
              {
                int heldRouteId = receiver.getCitizenData().getHealth();
                Route heldRoute = Route.get(heldRouteId);
                if ((heldRoute != null) && ((heldRoute instanceof CitizenRoute)))
                {
                  junc.setOwnerId(receiver.getId());
                  receiver.getCitizenData().setHealth(routeId);
                  if (owner != null)
                  {
                    owner.getCitizenData().setHealth(heldRouteId);
                    ((CitizenRoute)heldRoute).setOwnerId(owner.getId());
                  }
                }
              }
              else
              {
                junc.setOwnerId(receiver.getId());
                receiver.getCitizenData().setHealth(routeId);
                if (owner != null) {
                  owner.getCitizenData().setHealth(0);
                }
              }
            }
          }
          task2.getKind().setFinished(true);
        }
        else if (task2.getKind().getTaskType() == 60)
        {
          int signalId = Integer.parseInt(task2.getKind().getTargetName());
          int groupIndex = Integer.parseInt(task2.getKind().getOutputName());
          Route route;
          // Type 60 moves signal signalId to group groupIndex, which must be 0 to 7. If that group
          // already has a signal, the two groups trade signals; otherwise the signal's old group
          // gets signal id 0.
          if ((groupIndex >= 0) && (groupIndex < 8) && ((route = Route.get(signalId)) != null) && ((route instanceof GroupRoute)))
          {
            GroupRoute sig = (GroupRoute)route;
            
            SoldierGroupData signalSwap = null;
            if ((sig.getOwnerId() >= 0) && (sig.getOwnerId() < 8)) {
              signalSwap = Game.getSession().getEvents().getGroup(sig.getOwnerId());
            }
            SoldierGroupData signalTarget = Game.getSession().getEvents().getGroup(groupIndex);
            // Which branch runs depends on isAssigned(). For example, if signal 12 belongs to
            // group 3 and group 5 holds 20, then group 5 gets 12, group 3 gets 20, and route 20's
            // owner becomes 3. An assigned group whose held id is not a GroupRoute leaves
            // everything unchanged.
            if (signalTarget.isAssigned())
            {
              int heldRouteId = signalTarget.getCount();
              Route heldRoute = Route.get(heldRouteId);
              if ((heldRoute != null) && ((heldRoute instanceof GroupRoute)))
              {
                sig.setOwnerId(signalTarget.getIndex());
                
                signalTarget.setCount(signalId);
                if (signalSwap != null)
                {
                  signalSwap.setCount(heldRouteId);
                  ((GroupRoute)heldRoute).setOwnerId(signalSwap.getIndex());
                }
              }
            }
            else
            {
              sig.setOwnerId(signalTarget.getIndex());
              signalTarget.setCount(signalId);
              if (signalSwap != null) {
                signalSwap.setCount(0);
              }
            }
          }
          task2.getKind().setFinished(true);
        }
      }
      // Purging comes before planning, so finished tasks and the citizens listed on them are
      // released before idle citizens are gathered.
      purgeFinished();
      // skipTasks stops only the assignment phase; all the queue housekeeping above still runs.
      if (!skipTasks)
      {
        if (this.paused)
        {
          refreshTaskTargets();
          this.paused = false;
        }
        planAssignments();
      }
    }
  }
  
  /**
   * For each unfinished type 4 or 7 task, every route whose tile is visible and is either a
   * structure or explored is marked done and has its tile flag cleared. Every route still open has
   * its steps rebuilt from Task.getNeighbours at its position. update calls this only once after
   * setPaused(true).
   */
  private void refreshTaskTargets()
  {
    for (int i = 0; i < this.tasks.size(); i++)
    {
      Task2 task2 = (Task2)this.tasks.get(i);
      int type = task2.getKind().getTaskType();
      if (!task2.getKind().isFinished()) {
        if ((type == 4) || (type == 7))
        {
          ArrayList links = task2.getKind().getRoutes();
          if ((links != null) && (links.size() > 0)) {
            for (int j = 0; j < links.size(); j++)
            {
              Position pos = ((xaos.task.Route)links.get(j)).getPosition();
              Tile tile = World.getTile(pos);
              if (((type == 4) || (type == 7)) && ((tile.isStructure()) || (tile.isExplored())) && (tile.isVisible()))
              {
                tile.setPlacedFlag(false);
                ((xaos.task.Route)links.get(j)).markDone(true);
              }
              if (!((xaos.task.Route)links.get(j)).isDone()) {
                ((xaos.task.Route)links.get(j)).setSteps(Task.getNeighbours(pos.x, pos.y, pos.z));
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Returns the live map; changes made by callers affect the counts that queueAction and
   * decrementPending maintain.
   */
  public final HashMap getPendingCounts()
  {
    return this.pendingCounts;
  }
  
  /**
   * Returns 0 for a name with no entry, under the counts lock.
   */
  public final int getCount(String key)
  {
    synchronized (this.counts)
    {
      if (!this.counts.containsKey(key)) {
        return 0;
      }
      return (Integer)this.counts.get(key);
    }
  }
  
  /**
   * Adds one under the counts lock; an absent key or a null value starts at 1.
   */
  public final void incrementCount(String key)
  {
    synchronized (this.counts)
    {
      if (this.counts.containsKey(key))
      {
        Integer count = (Integer)this.counts.get(key);
        if (count != null) {
          this.counts.put(key, count + 1);
        } else {
          this.counts.put(key, 1);
        }
      }
      else
      {
        this.counts.put(key, 1);
      }
    }
  }
  
  /**
   * Lowers by one, never below 0, and keeps the key. For example, 1 becomes 0 and 0 stays 0. A
   * name with no entry is left absent.
   */
  public final void decrementCount(String key)
  {
    synchronized (this.counts)
    {
      if (this.counts.containsKey(key))
      {
        Integer count = (Integer)this.counts.get(key);
        if (count != null)
        {
          int value = count;
          if (value > 1) {
            this.counts.put(key, value - 1);
          } else {
            this.counts.put(key, 0);
          }
        }
        else
        {
          this.counts.put(key, 0);
        }
      }
    }
  }
  
  /**
   * Runs backwards, because finished entries are removed by index. Each citizen still listed is
   * released through freeCitizen, looked up among cities first, then villages; that loop runs
   * backwards too, because freeCitizen takes the citizen off this list.
   */
  private void purgeFinished()
  {
    for (int i = this.tasks.size() - 1; i >= 0; i--)
    {
      Task2 task2 = (Task2)this.tasks.get(i);
      if (task2.getKind().isFinished())
      {
        for (int j = task2.getCits().size() - 1; j >= 0; j--)
        {
          int citizenId = (Integer)task2.getCits().get(j);
          // Villages are searched only when the id was not found among cities.
          boolean found = false;
          ArrayList cits = World.getCities();
          for (int k = 0; k < cits.size(); k++)
          {
            Citizen cit = (Citizen)World.getObject((Integer)cits.get(k));
            if (cit.getId() == citizenId)
            {
              freeCitizen(cit);
              found = true;
              break;
            }
          }
          if (!found)
          {
            cits = World.getVillages();
            for (int k = 0; k < cits.size(); k++)
            {
              Citizen cit = (Citizen)World.getObject((Integer)cits.get(k));
              if (cit.getId() == citizenId)
              {
                freeCitizen(cit);
                break;
              }
            }
          }
        }
        // Removal happens after the citizens are released. Purging a type 65 or 68 task sets
        // cooldown to maxResetCount, so the next assignMoves call runs a hauling pass instead of
        // waiting.
        task2 = (Task2)this.tasks.remove(i);
        if ((task2 != null) && (task2.getKind() != null) && 
          (((task2.getKind().getTaskType() == 65) || (task2.getKind().getTaskType() == 68)))) {
          this.cooldown = maxResetCount;
        }
      }
    }
  }
  
  /**
   * Gathers idle city citizens by cluster and feeds them through assignment stages in order. The
   * stages are direct orders, queued building work, general tasks, then per priority either type 4
   * and 7 tasks, hauling or actions, and finally actions of any priority. Each stage takes
   * citizens out of zoneInfo and the method returns as soon as none remain.
   */
  private void planAssignments()
  {
    HashMap zoneInfo = new HashMap();
    ArrayList cits = World.getCities();
    for (int i = 0; i < cits.size(); i++)
    {
      Citizen cit = (Citizen)World.getObject((Integer)cits.get(i));
      // Only citizens that are not exhausted, idle, carrying no item or living entity, and with
      // intelligence above 0 are gathered. Village citizens are never gathered here.
      if ((!cit.isExhausted()) && (cit.isIdle()) && 
        (cit.getCarriedItem() == null) && (cit.getCarriedLiving() == null) && (cit.getCitizenData().getIntelligence() > 0))
      {
        // The key is the cluster id of the tile under the citizen, so one list holds every
        // eligible citizen of that cluster. The list is put back because a new list is not yet in
        // the map.
        Integer zone = new Integer(World.getTiles()[cit.getX()][cit.getY()][cit.getZ()].findClusterId());
        
        ArrayList zcits = null;
        if (zoneInfo.containsKey(zone)) {
          zcits = (ArrayList)zoneInfo.get(zone);
        } else {
          zcits = new ArrayList();
        }
        zcits.add(cit);
        zoneInfo.put(zone, zcits);
      }
    }
    // Game.traceStep is only assigned in this file, with a different constant at each stage.
    Game.traceStep = 666;
    // assignOrders runs before the empty check because it can also give orders to busy citizens
    // that are not in zoneInfo.
    assignOrders(zoneInfo);
    if (zoneInfo.size() == 0) {
      return;
    }
    // countPending gives the number of idle citizens still in zoneInfo, and each later stage is
    // skipped once this reaches 0.
    int pending = countPending(zoneInfo);
    if (pending == 0) {
      return;
    }
    int idleLeft = assignSpecial(zoneInfo, pending);
    if (idleLeft == 0) {
      return;
    }
    Game.traceStep = 667;
    
    pending = countPending(zoneInfo);
    if (pending == 0) {
      return;
    }
    assignTargets(zoneInfo, cits, false);
    Game.traceStep = 670;
    
    pending = countPending(zoneInfo);
    if (pending == 0) {
      return;
    }
    // The loop walks the priority indices. The PRE_TASKS index runs assignTargets for type 4 and 7
    // tasks, and the POST_TASKS index runs assignMoves. After either has run its marker is set to
    // -2, which the loop index never equals; a stage whose index never came up runs after the loop
    // instead.
    int preTasks = AudioCleaner.indexOf(AudioCleaner.PRE_TASKS);
    int postTasks = AudioCleaner.indexOf(AudioCleaner.POST_TASKS);
    for (int i = 0; i < AudioCleaner.getCount(); i++)
    {
      if (i == preTasks)
      {
        assignTargets(zoneInfo, cits, true);
        preTasks = -2;
        pending = countPending(zoneInfo);
      }
      else if (i == postTasks)
      {
        assignMoves(zoneInfo, pending);
        postTasks = -2;
        pending = countPending(zoneInfo);
      }
      else
      {
        pending = assignNext(zoneInfo, pending, i);
        if (pending == 0) {
          return;
        }
      }
      if (pending == 0) {
        return;
      }
    }
    if (preTasks != -2)
    {
      assignTargets(zoneInfo, cits, true);
      pending = countPending(zoneInfo);
      if (pending == 0) {
        return;
      }
    }
    // Priority -1 disables the priority filter in assignNext, so any remaining action can be
    // taken.
    pending = assignNext(zoneInfo, pending, -1);
    if (pending == 0) {
      return;
    }
    if (postTasks != -2)
    {
      assignMoves(zoneInfo, pending);
      pending = countPending(zoneInfo);
      if (pending == 0) {
        return;
      }
    }
  }
  
  /**
   * Hands idle citizens to the routes of Task2 entries. Types 10, 11 and 16 are always skipped
   * here. With prime true only types 4 and 7 are handled, and with prime false every other type
   * is. Types 25 and 100 must first pass availability checks, and an entry that fails is retried
   * on a later call.
   */
  private void assignTargets(HashMap zoneInfo, ArrayList cits, boolean prime)
  {
    // Caps the type 100 tasks accepted per call at 30 percent of the city count, at least 1. For
    // example, 7 cities give 210 / 100 = 2, and 2 cities give 0, which is raised to 1.
    int maxWork = World.cityCount() * 30 / 100;
    if (maxWork <= 0) {
      maxWork = 1;
    }
    int doneCount = 0;
    for (int i = 0; i < this.tasks.size(); i++)
    {
      if (zoneInfo.size() == 0) {
        return;
      }
      Task2 task2 = (Task2)this.tasks.get(i);
      int taskType = task2.getKind().getTaskType();
      if ((taskType != 10) && (taskType != 11) && (taskType != 16)
        && ((prime) || ((taskType != 4) && (taskType != 7))) && ((!prime) || (taskType == 4) || (taskType == 7)))
      {
        // For type 25 the building is found at the first route's position, and a missing building
        // finishes the task. With required items, the first type must be in stock and some
        // required type must have a nearest match. With none, any required parts must have a
        // living match nearby.
        if (taskType == 25)
        {
          Game.traceStep = 6671;
          xaos.task.Route link = task2.getKind().getRoute(0);
          
          Building building = Building.buildingAt(link.getPosition().x, link.getPosition().y, link.getPosition().z);
          if (building == null)
          {
            task2.getKind().setFinished(true);
            continue;
          }
          ArrayList required = building.getRequiredItems();
          boolean noItems = false;
          if ((required != null) && (required.size() != 0))
          {
            if ((Item.getCount((String)required.get(0), false) <= 0)
              || (Item.findNearestMatch(building.getPosition(), ItemTypeIds.lookupIds(building.getRequiredItems()), false, 1, 0, null) == null)) {
              continue;
            }
          }
          else
          {
            noItems = true;
          }
          ArrayList parts;
          if ((noItems) && ((parts = building.getRequiredParts()) != null) && (parts.size() > 0)
            && (LivingEntity.findNearestLiving(building.getPosition(), ItemTypeIds.lookupIds(parts), false, null) == null)) {
            continue;
          }
        }
        else if (taskType == 100)
        {
          Game.traceStep = 66711;
          if (doneCount >= maxWork) {
            continue;
          }
          int entityId = task2.getKind().getStartPos().x;
          int itemId = task2.getKind().getStartPos().y;
          
          LivingEntity entity = World.getObject(entityId);
          if (entity == null)
          {
            task2.getKind().setFinished(true);
            continue;
          }
          if (itemId != -1)
          {
            Position itemPos = Item.findLocation(itemId);
            if (itemPos == null) {
              continue;
            }
            int entityCluster = World.getTile(entity.getPosition()).findClusterId();
            if (World.getTile(itemPos).findClusterId() != entityCluster) {
              continue;
            }
            doneCount++;
          }
          else
          {
            String type = task2.getKind().getTargetName();
            int[] ids = new int[1];
            ids[0] = ItemTypeIds.getId(type);
            if (Item.findNearestMatch(entity.getPosition(), ids, true, 1, 0, null) == null) {
              continue;
            }
            doneCount++;
          }
        }
        Game.traceStep = 6672;
        // Fills the task until its citizen count reaches its step count. Both values are re-read
        // after each round because addCit grows the list.
        int size = task2.getCits().size();
        int needed = task2.getKind().getStepCount();
        boolean exhausted = false;
        for (; (size < needed) && (!exhausted); size = task2.getCits().size(), needed = task2.getKind().getStepCount())
        {
          if (zoneInfo.size() == 0) {
            return;
          }
          // Each round starts again at route 0 and walks forward until one route can be staffed.
          // exhausted ends the filling once every route has been tried or no candidate is left.
          int stepId = 0;
          boolean assigned = false;
          while ((!assigned) && (!exhausted))
          {
            Game.traceStep = 6673;
            
            xaos.task.Route job = (xaos.task.Route)task2.getKind().getRoutes().get(stepId);
            job.getPosition();
            boolean ok = job.isDone() ? false : true;
            if (ok)
            {
              Game.traceStep = 66731;
              // A route qualifies only if it is not done, has at least one passable neighbour step
              // in a cluster that still has idle citizens, and no citizen on this task already
              // holds that step as its slot.
              int usableSteps = 0;
              for (int j = 0; j < job.getSteps().size(); j++)
              {
                Position cand = (Position)job.getSteps().get(j);
                ArrayList zcits = (ArrayList)zoneInfo.get(new Integer(World.getTiles()[cand.x][cand.y][cand.z].findClusterId()));
                if ((zcits != null) && (zcits.size() > 0) && (Citizen.isPassable(cand.x, cand.y, cand.z))) {
                  usableSteps++;
                }
              }
              ok = usableSteps > 0 ? true : false;
              if (ok)
              {
                Game.traceStep = 66732;
                // a step already worked on by a citizen of this task is skipped
                for (int j = 0; j < cits.size(); j++)
                {
                  Citizen cit = (Citizen)World.getObject((Integer)cits.get(j));
                  if ((cit.getSlot() == stepId) && (cit.getTask() != null) && (cit.getTask().getSerialNumber() == task2.getKind().getSerialNumber()))
                  {
                    ok = false;
                    break;
                  }
                }
              }
            }
            if (ok)
            {
              Game.traceStep = 6674;
              assigned = true;
              Position linkPos = job.getPosition();
              // Candidates are the idle citizens of every cluster that touches the route's steps,
              // without duplicates. The one nearest the route position is chosen and also removed
              // from its zoneInfo list.
              ArrayList candidates = new ArrayList();
              for (int j = 0; j < job.getSteps().size(); j++)
              {
                Position cand = (Position)job.getSteps().get(j);
                ArrayList zcits = (ArrayList)zoneInfo.get(new Integer(World.getTiles()[cand.x][cand.y][cand.z].findClusterId()));
                if (zcits != null) {
                  for (int k = 0; k < zcits.size(); k++) {
                    if (!candidates.contains(zcits.get(k))) {
                      candidates.add((Citizen)zcits.get(k));
                    }
                  }
                }
              }
              if (candidates.size() == 0)
              {
                Game.traceStep = 6675;
                exhausted = true;
                continue;
              }
              Game.traceStep = 6676;
              Citizen cit = (Citizen)candidates.remove(nearestIndex(linkPos, candidates));
              Integer zone = new Integer(World.getTiles()[cit.getX()][cit.getY()][cit.getZ()].findClusterId());
              ArrayList zcits = (ArrayList)zoneInfo.get(zone);
              if (zcits != null)
              {
                zcits.remove(cit);
                zoneInfo.put(zone, zcits);
              }
              // The citizen gets the shared Task, is adjusted for this step id and is recorded in
              // the Task2. continue then leaves the inner loop because assigned is now true.
              cit.setTask(task2.getKind());
              cit.adjustSpeed(stepId);
              task2.addCit(cit.getId());
              continue;
            }
            Game.traceStep = 6677;
            
            stepId++;
            if (stepId >= task2.getKind().getRoutes().size()) {
              exhausted = true;
            }
          }
        }
      }
    }
  }
  
  /**
   * With restore, the action goes to the wait list and keeps its pending count. Otherwise, dec
   * lowers the pending count. With both false, the action is only removed, which is how assignNext
   * hands an action to a citizen while it stays counted as pending. The index must be valid.
   */
  private Action removeCustomAction(int index, boolean restore, boolean dec)
  {
    Action action = (Action)this.customActions.remove(index);
    if (action != null) {
      if (restore) {
        this.customActionsWait.add(action);
      } else if (dec) {
        decrementPending(action.getName());
      }
    }
    return action;
  }
  
  /**
   * A count of 1 or a null value removes the key, so an absent key means none; an id with no entry
   * is ignored.
   */
  public final void decrementPending(String id)
  {
    if (this.pendingCounts.containsKey(id))
    {
      Integer count = (Integer)this.pendingCounts.get(id);
      if (count != null) {
        if (count > 1) {
          this.pendingCounts.put(id, count - 1);
        } else {
          this.pendingCounts.remove(id);
        }
      } else {
        this.pendingCounts.remove(id);
      }
    }
  }
  
  /**
   * Only records the name under the cancelled lock; the cancellation takes effect on the next
   * update.
   */
  public final void addCancelled(String id)
  {
    synchronized (this.cancelled)
    {
      this.cancelled.add(id);
    }
  }
  
  /**
   * Walks customActions under its lock and tries to give each action of the wanted priority to the
   * nearest idle citizen. Each check can drop the action for good, with a pending decrement, or
   * send it to the wait list. The method returns how many idle citizens remain, or 0 when none are
   * left.
   */
  private int assignNext(HashMap zoneInfo, int pending, int priority)
  {
    int i = 0;
    int searched = 0;
    synchronized (this.customActions)
    {
      // every handled action is taken out of the list, so the index only moves on skipped ones
      while ((searched <= searchLimit) && (i < this.customActions.size()))
      {
        Action action = (Action)this.customActions.get(i);
        if ((priority != -1) && (AudioCleaner.priorityOf(action.getName()) != priority))
        {
          i++;
          continue;
        }
        Game.traceStep = 6762;
        
        searched++;
        ActionItem ai = GameDataManager.getAction(action.getName());
        ArrayList zcits = null;
        // For actions with a target position, only the first type 6 step is checked. An unknown
        // item definition is logged and dropped, and an item that cannot be placed at the target
        // is dropped. The target tile's flag is then cleared.
        if (action.getTargetPos() != null)
        {
          boolean removed = false;
          for (int j = 0; j < action.getSteps().size(); j++)
          {
            ActionStep step = (ActionStep)action.getSteps().get(j);
            if (step.getType() != 6) {
              continue;
            }
            ItemDefinition idef = ItemLibrary.getDefinition(step.getValue());
            if (idef == null)
            {
              GameDataManager.log(2, Strings.get("TaskManager.10") + step.getValue() + "]", getClass().toString());
              
              removeCustomAction(i, false, true);
              removed = true;
            }
            else if (!Item.canPlaceAt(idef, action.getTargetPos(), true, true))
            {
              removeCustomAction(i, false, true);
              removed = true;
            }
            break;
          }
          if (removed)
          {
            World.getTile(action.getTargetPos()).setPlacedFlag(false);
            continue;
          }
        }
        // The first type 1 or type 8 step, whichever comes first, fixes piecesString and
        // validationType, 1 for items or 2 for living entities. If that step is specific and the
        // action has an id, the id must resolve to an item for type 1 or a living entity for type
        // 8, giving sourcePos; otherwise the action is invalid.
        String piecesString = null;
        ArrayList requiredItems = new ArrayList();
        int validationType = 0;
        Position sourcePos = null;
        boolean invalid = false;
        for (int k = 0; k < action.getSteps().size(); k++)
        {
          ActionStep step = (ActionStep)action.getSteps().get(k);
          if ((validationType == 0) && (step.getType() == 1))
          {
            piecesString = step.getValue();
            validationType = 1;
            if ((!step.isSpecific()) || (action.getId() == -1)) {
              continue;
            }
            Item item = Item.findByKey(action.getId());
            if (item != null)
            {
              sourcePos = item.getPosition();
              continue;
            }
            invalid = true;
            break;
          }
          else if ((validationType == 0) && (step.getType() == 8))
          {
            piecesString = step.getValue();
            validationType = 2;
            if ((!step.isSpecific()) || (action.getId() == -1)) {
              continue;
            }
            LivingEntity entity = World.getObject(action.getId());
            if (entity != null)
            {
              sourcePos = entity.getPosition();
              continue;
            }
            invalid = true;
            break;
          }
          else if (step.getType() == 2)
          {
            if ((step.isSpecific()) && (action.getId() != -1))
            {
              Item item = Item.findByKey(action.getId());
              if (item != null)
              {
                if (!requiredItems.contains(item.getTypeId())) {
                  requiredItems.add(item.getTypeId());
                }
              }
              else
              {
                LivingEntity entity = World.getObject(action.getId());
                if ((entity != null) && (!requiredItems.contains(entity.getTypeId()))) {
                  requiredItems.add(entity.getTypeId());
                }
              }
            }
            else if (!requiredItems.contains(step.getValue()))
            {
              requiredItems.add(step.getValue());
            }
          }
        }
        // An invalid action is dropped for good and its pending count is lowered.
        if (invalid)
        {
          removeCustomAction(i, false, true);
          if (action.getTargetPos() != null) {
            World.getTile(action.getTargetPos()).setPlacedFlag(false);
          }
          continue;
        }
        Position itemPos = null;
        Position moveTo = null;
        String shortItem = null;
        
        // Keeps one position per distinct cluster among all city citizens, idle or not; these are
        // the starting points for the item search below.
        ArrayList citizenZones = new ArrayList();
        ArrayList origins = new ArrayList();
        ArrayList cits = World.getCities();
        for (int j = 0; j < cits.size(); j++)
        {
          int clusterId = World.getTile(World.getObject((Integer)cits.get(j)).getPosition()).findClusterId();
          if (!citizenZones.contains(clusterId))
          {
            citizenZones.add(clusterId);
            origins.add(World.getObject((Integer)cits.get(j)).getPosition());
          }
        }
        // A source outside every citizen cluster sends the action to the wait list, as does an end
        // position outside them. A reachable end position is added as one more origin.
        if ((sourcePos != null) && (!citizenZones.contains(World.getTile(sourcePos).findClusterId())))
        {
          removeCustomAction(i, true, true);
          continue;
        }
        Position endPos = action.getEndPos();
        if (endPos != null)
        {
          if (!citizenZones.contains(World.getTile(action.getEndPos()).findClusterId()))
          {
            removeCustomAction(i, true, true);
            continue;
          }
          origins.add(endPos);
        }
        // Tries origins in order until one finds every required type. For example, with [a, b], if
        // origin 1 finds only a, shortItem is b; if origin 2 finds both, the loop ends with
        // shortItem null. itemPos keeps the first match from any round.
        if (requiredItems.size() > 0)
        {
          int max = 0;
          while ((max < requiredItems.size()) && (origins.size() > 0))
          {
            max = 0;
            shortItem = null;
            Position origin = (Position)origins.remove(0);
            for (int k = 0; k < requiredItems.size(); k++)
            {
              Position match = Item.findNearestMatch(origin, ItemTypeIds.lookupIds(Utils.splitList((String)requiredItems.get(k))), false, 0, 2, null, true, false);
              if (match != null)
              {
                max++;
                if (itemPos == null) {
                  itemPos = match;
                }
              }
              else if (shortItem == null)
              {
                shortItem = (String)requiredItems.get(k);
              }
            }
          }
          // A type still missing after every origin was tried drops the action. Non-optional
          // actions first post an alert that lists the plural names of that entry's types.
          if (shortItem != null)
          {
            ArrayList missing;
            if ((!action.isOptional()) && ((missing = Utils.splitList(shortItem)).size() > 0))
            {
              String names = ItemLibrary.getDefinition((String)missing.get(0)).getPluralName();
              for (int k = 1; k < missing.size(); k++) {
                names = names + Strings.get("TaskManager.9") + ItemLibrary.getDefinition((String)missing.get(k)).getPluralName();
              }
              MessageLog.addMessage(0, ai.getLabel() + Strings.get("TaskManager.5") + names + Strings.get("TaskManager.2"), Color2.ALERT);
            }
            removeCustomAction(i, false, true);
            if (action.getTargetPos() != null) {
              World.getTile(action.getTargetPos()).setPlacedFlag(false);
            }
            continue;
          }
        }
        // The first required entry must also be found near the first citizen of some idle cluster.
        // The list from Item.collectLinked(-1) is passed to that search. If no cluster finds it,
        // the action goes to the wait list.
        if (requiredItems.size() > 0)
        {
          ArrayList firstTypes = Utils.splitList((String)requiredItems.get(0));
          
          ArrayList reserved = Item.collectLinked(-1);
          boolean isValid = false;
          for (Object zone : zoneInfo.keySet())
          {
            zcits = (ArrayList)zoneInfo.get(zone);
            if ((zcits != null) && (zcits.size() > 0)
              && (Item.findNearestMatch(((Citizen)zcits.get(0)).getPosition(), ItemTypeIds.lookupIds(firstTypes), false, 0, 2, reserved) != null))
            {
              isValid = true;
              break;
            }
          }
          if (!isValid)
          {
            removeCustomAction(i, true, true);
            continue;
          }
        }
        // For the pieces step, at least one listed type must be in stock, counted with
        // Item.getCount(type, false) for items or LivingEntity.getCount(type, true) for living
        // entities.
        if (piecesString != null)
        {
          ArrayList parts = Utils.splitList(piecesString);
          int[] pieces = ItemTypeIds.lookupIds(parts);
          if (validationType == 1)
          {
            boolean ok = false;
            for (int k = 0; k < pieces.length; k++)
            {
              if (Item.getCount((String)parts.get(k), false) > 0)
              {
                ok = true;
                break;
              }
            }
            if (!ok)
            {
              removeCustomAction(i, true, true);
              continue;
            }
          }
          else if (validationType == 2)
          {
            boolean ok = false;
            for (int k = 0; k < pieces.length; k++)
            {
              if (LivingEntity.getCount((String)parts.get(k), true) > 0)
              {
                ok = true;
                break;
              }
            }
            if (!ok)
            {
              removeCustomAction(i, true, true);
              continue;
            }
          }
          // With required items, a piece must also be found near itemPos, which is always set at
          // this point because every required type was matched.
          if (requiredItems.size() > 0)
          {
            Position match = null;
            if (validationType == 1)
            {
              match = Item.findNearestMatch(itemPos, pieces, false, 1, 0, null);
            }
            else
            {
              LivingEntity living = LivingEntity.findNearestLiving(itemPos, ItemTypeIds.lookupIds(parts), false, null);
              if (living != null) {
                match = living.getPosition();
              }
            }
            if (match == null)
            {
              removeCustomAction(i, true, true);
              continue;
            }
          }
          else
          {
            // Without required items and without an end position, the first idle cluster whose
            // first citizen finds a piece sets moveTo. With an end position, the cluster used is
            // that of the end tile if it is explored, otherwise that of the tile below it when z
            // is above 0.
            boolean ok = false;
            if (endPos == null)
            {
              for (Object zone : zoneInfo.keySet())
              {
                zcits = (ArrayList)zoneInfo.get(zone);
                if ((zcits != null) && (zcits.size() > 0))
                {
                  Position match = null;
                  if (validationType == 1)
                  {
                    match = Item.findNearestMatch(((Citizen)zcits.get(0)).getPosition(), pieces, false, 1, 0, null);
                  }
                  else
                  {
                    LivingEntity living = LivingEntity.findNearestLiving(((Citizen)zcits.get(0)).getPosition(), ItemTypeIds.lookupIds(parts), false, null);
                    if (living != null) {
                      match = living.getPosition();
                    }
                  }
                  if (match != null)
                  {
                    ok = true;
                    moveTo = match;
                    break;
                  }
                }
              }
            }
            else
            {
              Tile endTile = World.getTile(endPos);
              if (endTile.isExplored()) {
                zcits = (ArrayList)zoneInfo.get(endTile.findClusterId());
              } else if (endPos.z > 0) {
                zcits = (ArrayList)zoneInfo.get(World.getTile(endPos.x, endPos.y, endPos.z - 1).findClusterId());
              }
              if ((zcits != null) && (zcits.size() > 0))
              {
                Position match = null;
                if (validationType == 1)
                {
                  match = Item.findNearestMatch(((Citizen)zcits.get(0)).getPosition(), pieces, false, 1, 0, null);
                }
                else
                {
                  LivingEntity living = LivingEntity.findNearestLiving(((Citizen)zcits.get(0)).getPosition(), ItemTypeIds.lookupIds(parts), false, null);
                  if (living != null) {
                    match = living.getPosition();
                  }
                }
                if (match != null) {
                  ok = true;
                }
              }
            }
            if (!ok)
            {
              removeCustomAction(i, true, true);
              continue;
            }
          }
        }
        // The start position is chosen in this order: endPos, itemPos, moveTo, the first idle
        // cluster when there is no target or its cluster id is -1, the target's cluster, and
        // lastly any cluster found in the 3×3×3 cube around the target. zcits is set to the idle
        // list of the chosen cluster.
        Position startPos = null;
        if (endPos != null)
        {
          startPos = endPos;
          zcits = (ArrayList)zoneInfo.get(World.getTile(startPos).findClusterId());
        }
        else if (itemPos != null)
        {
          startPos = itemPos;
          zcits = (ArrayList)zoneInfo.get(World.getTile(startPos).findClusterId());
        }
        else if (moveTo != null)
        {
          startPos = moveTo;
          zcits = (ArrayList)zoneInfo.get(World.getTile(startPos).findClusterId());
        }
        else if ((action.getTargetPos() == null) || (World.getTile(action.getTargetPos()).findClusterId() == -1))
        {
          for (Object zone : zoneInfo.keySet())
          {
            zcits = (ArrayList)zoneInfo.get(zone);
            if ((zcits != null) && (zcits.size() > 0))
            {
              startPos = ((Citizen)zcits.get(0)).getPosition();
              break;
            }
          }
        }
        else
        {
          zcits = (ArrayList)zoneInfo.get(World.getTile(action.getTargetPos()).findClusterId());
          if ((zcits != null) && (zcits.size() > 0)) {
            startPos = ((Citizen)zcits.get(0)).getPosition();
          }
          if (startPos == null) {
            search:
            for (int dx = -1; dx <= 1; dx++) {
              for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++)
                {
                  Position neighbourPos = new Position(action.getTargetPos().x + dx, action.getTargetPos().y + dy, action.getTargetPos().z + dz);
                  int zoneId;
                  if ((Utils.isValid(neighbourPos)) && ((zoneId = World.getTile(neighbourPos).findClusterId()) != -1) && (Utils.isValid(neighbourPos))
                    && ((zcits = (ArrayList)zoneInfo.get(zoneId)) != null) && (zcits.size() > 0))
                  {
                    startPos = ((Citizen)zcits.get(0)).getPosition();
                    break search;
                  }
                }
              }
            }
          }
        }
        if (startPos == null) {
          zcits = null;
        }
        // The nearest idle citizen in that cluster gets a type 80 task named after the action. It
        // also takes the action itself, which leaves the list without a pending decrement.
        if ((zcits != null) && (zcits.size() > 0))
        {
          Task task = new Task(80);
          task.setTargetName(action.getName());
          Citizen cit = (Citizen)zcits.remove(nearestIndex(startPos, zcits));
          cit.setTask(task);
          cit.setActionQueue(removeCustomAction(i, false, false));
          pending--;
          zoneInfo.put(World.getTile(cit.getPosition()).findClusterId(), zcits);
          if (pending <= 0) {
            return 0;
          }
          continue;
        }
        // No idle citizen can reach the action, so it goes to the wait list.
        removeCustomAction(i, true, true);
      }
      return pending;
    }
  }
  
  /**
   * For each non-stop building with queued work, sends the nearest idle citizen of the entrance
   * cluster to run a type 40 task at the entrance. A building is skipped if a city citizen already
   * has a type 40 task starting at that entrance. It is also skipped if the first queued item
   * lists parts and none is found near the entrance. Returns the remaining idle count, or 0 when
   * none are left.
   */
  private int assignSpecial(HashMap zoneInfo, int pending)
  {
    ArrayList cities = World.getCities();
    for (int i = 0; i < World.getActors().size(); i++)
    {
      Building building = (Building)World.getActors().get(i);
      if ((building.isNonStop()) && (building.hasQueuedTasks()))
      {
        BuildingInfo binfo = Stats.getInfo(building.getTypeId());
        Position workPos = binfo.getEntrance().toWorld(building.getPosition());
        int clusterId = World.getTiles()[workPos.x][workPos.y][workPos.z].findClusterId();
        ArrayList zcits = (ArrayList)zoneInfo.get(new Integer(clusterId));
        if ((zcits != null) && (zcits.size() != 0))
        {
          boolean queued = false;
          for (int j = 0; j < cities.size(); j++)
          {
            Citizen cit = (Citizen)World.getObject((Integer)cities.get(j));
            if ((cit.getTask() != null) && (cit.getTask().getTaskType() == 40) && (workPos.equals(cit.getTask().getStartPos().toPosition())))
            {
              queued = true;
              break;
            }
          }
          if (!queued)
          {
            ArrayList parts = ((Item)building.getQueuedTasks().get(0)).getItems();
            if ((parts != null) && (parts.size() > 0) && (Item.findNearestMatch(workPos, ItemTypeIds.lookupIds(parts), false, 1, 0, null) == null)) {
              continue;
            }
            Task task = new Task(40);
            task.setStartFromLocation(workPos);
            task.setEndFromLocation(workPos);
            task.setTargetName(((Item)building.getQueuedTasks().get(0)).getTypeId());
            Citizen cit = (Citizen)zcits.remove(nearestIndex(workPos, zcits));
            cit.setTask(task);
            pending--;
            zoneInfo.put(new Integer(clusterId), zcits);
            if (pending <= 0) {
              return 0;
            }
          }
        }
      }
    }
    return pending;
  }
  
  /**
   * Applies direct orders from tasks without finishing them. Type 10 takes the citizen id from
   * targetName, type 11 from startPos.x and type 16 from targetName. An idle citizen gets the task
   * and is removed from zoneInfo. A busy one is freed and reassigned unless its current task is
   * type 71, 70, 10, 11, 16, 67 or 15; for type 11, a citizen carrying an item is also left alone.
   * A missing citizen leaves the order waiting.
   */
  private void assignOrders(HashMap zoneInfo)
  {
    for (int i = 0; i < this.tasks.size(); i++)
    {
      Task task = ((Task2)this.tasks.get(i)).getKind();
      if (task.getTaskType() == 10)
      {
        Game.traceStep = 10;
        // A type 10 order without a target name or start position is finished at once. One whose
        // destination lies in a different cluster from the citizen is finished with a warning
        // naming the citizen.
        if ((task.getTargetName() != null) && (task.getStartPos() != null))
        {
          int citizenId = Integer.parseInt(task.getTargetName());
          Arc pos = task.getStartPos();
          Citizen cit = (Citizen)World.getObject(citizenId);
          Game.traceStep = 915;
          if (cit != null)
          {
            Game.traceStep = 916;
            if (World.getTile(cit.getPosition()).findClusterId() == World.getTile(pos).findClusterId())
            {
              Game.traceStep = 917;
              if (cit.isIdle())
              {
                Game.traceStep = 919;
                cit.setTask(task);
                ArrayList zcits = (ArrayList)zoneInfo.get(World.getTile(cit.getPosition()).findClusterId());
                if (zcits != null)
                {
                  for (int j = 0; j < zcits.size(); j++)
                  {
                    if (((Citizen)zcits.get(j)).getId() == cit.getId())
                    {
                      zcits.remove(j);
                      break;
                    }
                  }
                  zoneInfo.put(World.getTile(cit.getPosition()).findClusterId(), zcits);
                }
              }
              else
              {
                Game.traceStep = 920;
                if ((cit.getTask() == null) || ((cit.getTask().getTaskType() != 71) && (cit.getTask().getTaskType() != 70) && (cit.getTask().getTaskType() != 10)
                  && (cit.getTask().getTaskType() != 11) && (cit.getTask().getTaskType() != 16) && (cit.getTask().getTaskType() != 67) && (cit.getTask().getTaskType() != 15)))
                {
                  freeCitizen(cit);
                  cit.setTask(task);
                }
              }
            }
            else
            {
              Game.traceStep = 918;
              task.setFinished(true);
              MessageLog.addMessage(0, cit.getCitizenData().getName() + Strings.get("TaskManager.0"), Color2.WARNING);
            }
          }
        }
        else
        {
          task.setFinished(true);
        }
      }
      else if (task.getTaskType() == 11)
      {
        Game.traceStep = 11;
        Citizen cit = (Citizen)World.getObject(task.getStartPos().x);
        if (cit == null) {
          continue;
        }
        if (cit.isIdle())
        {
          cit.setTask(task);
          ArrayList zcits = (ArrayList)zoneInfo.get(World.getTile(cit.getPosition()).findClusterId());
          if (zcits != null)
          {
            for (int j = 0; j < zcits.size(); j++)
            {
              if (((Citizen)zcits.get(j)).getId() == cit.getId())
              {
                zcits.remove(j);
                break;
              }
            }
            zoneInfo.put(World.getTile(cit.getPosition()).findClusterId(), zcits);
          }
          continue;
        }
        if (((cit.getTask() != null) && ((cit.getTask().getTaskType() == 71) || (cit.getTask().getTaskType() == 70) || (cit.getTask().getTaskType() == 10) || (cit.getTask().getTaskType() == 11)
          || (cit.getTask().getTaskType() == 16) || (cit.getTask().getTaskType() == 67) || (cit.getTask().getTaskType() == 15))) || (cit.getCarriedItem() != null)) {
          continue;
        }
        freeCitizen(cit);
        cit.setTask(task);
      }
      else if (task.getTaskType() == 16)
      {
        Game.traceStep = 16;
        Citizen cit = (Citizen)World.getObject(Integer.parseInt(task.getTargetName()));
        if (cit == null) {
          continue;
        }
        if (cit.isIdle())
        {
          cit.setTask(task);
          ArrayList zcits = (ArrayList)zoneInfo.get(World.getTile(cit.getPosition()).findClusterId());
          if (zcits != null)
          {
            for (int j = 0; j < zcits.size(); j++)
            {
              if (((Citizen)zcits.get(j)).getId() == cit.getId())
              {
                zcits.remove(j);
                break;
              }
            }
            zoneInfo.put(World.getTile(cit.getPosition()).findClusterId(), zcits);
          }
          continue;
        }
        if ((cit.getTask() != null) && ((cit.getTask().getTaskType() == 71) || (cit.getTask().getTaskType() == 70) || (cit.getTask().getTaskType() == 10) || (cit.getTask().getTaskType() == 11)
          || (cit.getTask().getTaskType() == 16) || (cit.getTask().getTaskType() == 67) || (cit.getTask().getTaskType() == 15))) {
          continue;
        }
        freeCitizen(cit);
        cit.setTask(task);
      }
    }
  }
  
  /**
   * Runs one pass in every maxResetCount + 1 calls and otherwise only counts. First, each dirty
   * container whose building item exists gets a type 69 task if no city citizen already has one
   * for it. Then loose items are sent by type 68 tasks to containers or by type 65 tasks to
   * stockpile cells or free spots. It returns as soon as no idle citizen remains.
   */
  private void assignMoves(HashMap zoneInfo, int pending)
  {
    if (this.cooldown < maxResetCount)
    {
      this.cooldown += 1;
      return;
    }
    this.cooldown = 0;
    Game.traceStep = 6701;
    ArrayList groups = Game.getSession().getGroups();
    
    ArrayList cities = World.getCities();
    for (int i = 0; i < groups.size(); i++)
    {
      Container cont = (Container)groups.get(i);
      Item item;
      if ((cont.getDirty()) && ((item = (Item)World.getEntities().get(cont.getBuildingId())) != null))
      {
        int clusterId = World.getTile(item.getPosition()).findClusterId();
        ArrayList zcits = (ArrayList)zoneInfo.get(clusterId);
        if ((zcits != null) && (zcits.size() > 0))
        {
          boolean found = false;
          for (int j = 0; j < cities.size(); j++)
          {
            Citizen cit = (Citizen)World.getObject((Integer)cities.get(j));
            if ((cit.getTask() != null) && (cit.getTask().getTaskType() == 69) && (Integer.parseInt(cit.getTask().getTargetName()) == cont.getBuildingId()))
            {
              found = true;
              break;
            }
          }
          if (!found)
          {
            Task task = new Task(69);
            task.setTargetName(Integer.toString(cont.getBuildingId()));
            
            int bestIndex = nearestIndex(item.getPosition(), zcits);
            if (bestIndex != -1)
            {
              Citizen cit = (Citizen)zcits.remove(bestIndex);
              cit.setTask(task);
              pending--;
              zoneInfo.put(clusterId, zcits);
              if (pending <= 0) {
                return;
              }
            }
          }
        }
      }
    }
    if (pending <= 0) {
      return;
    }
    ArrayList stockpiles = Game.getSession().getStockpiles();
    ArrayList containers = Game.getSession().getGroups();
    
    Game.traceStep = 6702;
    if ((stockpiles.size() > 0) || (containers.size() > 0))
    {
      cities = World.getCities();
      // The keys are copied into an array first, so entries with null values can be removed from
      // the map during the loop.
      Integer[] keys = (Integer[])World.getEntities().keySet().toArray(new Integer[0]);
      itemLoop:
      for (int i = 0; i < keys.length; i++)
      {
        Item item = (Item)World.getEntities().get(keys[i]);
        if (item == null)
        {
          World.getEntities().remove(keys[i]);
        }
        else if (!item.isLocked())
        {
          Tile itemTile = World.getTile(item.getPosition());
          ItemDefinition idef = ItemLibrary.getDefinition(item.getTypeId());
          // Only unlocked items whose definition has an image path are considered. An item needs
          // stockpiling unless it lies on a stockpile that accepts its type, and it goes to a
          // container when its definition is fillable and not magic. An idle citizen of its
          // cluster must have a path to it.
          if (idef.getImagePath() != null)
          {
            // an item lying on a stockpile that accepts it needs no moving to a stockpile
            boolean moveToStockpile = (itemTile.hasStockpile()) && (Stockpile.findByItem(item.getPosition()).hasSetting(item.getTypeId())) ? false : true;
            boolean moveContainer = (idef.isFillable()) && (!idef.isMagic()) ? true : false;
            if ((moveToStockpile) || (moveContainer))
            {
              int clusterId = itemTile.findClusterId();
              ArrayList zcits = (ArrayList)zoneInfo.get(new Integer(clusterId));
              PathResult path;
              if ((zcits != null) && (zcits.size() > 0)
                && ((path = LivingEntity.findPath(((Citizen)zcits.get(0)).getPosition(), item.getPosition())) != null) && (path.getLength() != -1))
              {
                // An item is skipped when a city citizen already has a type 65 or 68 task that
                // starts at the item's position.
                boolean queued = false;
                for (int s = 0; s < cities.size(); s++)
                {
                  Citizen priCit = (Citizen)World.getObject((Integer)cities.get(s));
                  if ((priCit.getTask() != null) && ((priCit.getTask().getTaskType() == 65) || (priCit.getTask().getTaskType() == 68)) && 
                    (item.getPosition().equals(priCit.getTask().getStartPos().toPosition())))
                  {
                    queued = true;
                    break;
                  }
                }
                if (!queued)
                {
                  // The first container that accepts the item, has its holder in the same cluster
                  // and is not the end point of another type 65 or 68 task gets a type 68 task.
                  // continue itemLoop then moves on to the next item.
                  if (moveContainer) {
                    for (int s = 0; s < containers.size(); s++)
                    {
                      Container cont2 = (Container)containers.get(s);
                      Item holder;
                      if ((cont2.canAddItem((xaos.city.container.Building)item)) && ((holder = Item.findByKey(cont2.getBuildingId())) != null) && (holder.getPosition() != null)
                        && (World.getTile(holder.getPosition()).findClusterId() == clusterId))
                      {
                        boolean queued2 = false;
                        for (int s2 = 0; s2 < cities.size(); s2++)
                        {
                          Citizen priCit = (Citizen)World.getObject((Integer)cities.get(s2));
                          if ((priCit.getTask() != null) && ((priCit.getTask().getTaskType() == 65) || (priCit.getTask().getTaskType() == 68)) && 
                            (holder.getPosition().equals(priCit.getTask().getEndPos().toPosition())))
                          {
                            queued2 = true;
                            break;
                          }
                        }
                        if (!queued2)
                        {
                          Task task = new Task(68);
                          task.setStartFromLocation(item.getPosition());
                          task.setEndFromLocation(holder.getPosition());
                          task.setTargetName(item.getTypeId());
                          Citizen cit = (Citizen)zcits.remove(nearestIndex(item.getPosition(), zcits));
                          cit.setTask(task);
                          pending--;
                          zoneInfo.put(new Integer(clusterId), zcits);
                          if (pending <= 0) {
                            return;
                          }
                          continue itemLoop;
                        }
                      }
                    }
                  }
                  // The first stockpile that is not at its end and accepts the type is searched
                  // for a cell with no structure, in the same cluster and not already an end
                  // point. That cell becomes the end of a type 65 task.
                  if (moveToStockpile)
                  {
                    boolean stored = false;
                    stockpileLoop:
                    for (int s = 0; s < stockpiles.size(); s++)
                    {
                      Stockpile stockpile = (Stockpile)stockpiles.get(s);
                      if ((!stockpile.isAtEnd()) && (stockpile.hasSetting(item.getTypeId())))
                      {
                        ArrayList items = stockpile.getItems();
                        for (int c = 0; c < items.size(); c++)
                        {
                          Position cell = (Position)items.get(c);
                          Tile cellTile = World.getTile(cell);
                          if ((!cellTile.isStructure()) && (cellTile.findClusterId() == clusterId))
                          {
                            boolean cellTaken = false;
                            for (int s3 = 0; s3 < cities.size(); s3++)
                            {
                              Citizen priCit = (Citizen)World.getObject((Integer)cities.get(s3));
                              if ((priCit.getTask() != null) && ((priCit.getTask().getTaskType() == 65) || (priCit.getTask().getTaskType() == 68)) && 
                                (cell.equals(priCit.getTask().getEndPos().toPosition())))
                              {
                                cellTaken = true;
                                break;
                              }
                            }
                            if (!cellTaken)
                            {
                              Task task = new Task(65);
                              task.setStartFromLocation(item.getPosition());
                              task.setEndFromLocation(cell);
                              task.setTargetName(item.getTypeId());
                              Citizen cit = (Citizen)zcits.remove(nearestIndex(item.getPosition(), zcits));
                              cit.setTask(task);
                              pending--;
                              zoneInfo.put(new Integer(clusterId), zcits);
                              if (pending <= 0) {
                                return;
                              }
                              stored = true;
                              break stockpileLoop;
                            }
                          }
                        }
                      }
                    }
                    // An item lying on a stockpile with no free cell is moved to a nearby spot
                    // instead. The search covers only the border of each square ring on the item's
                    // level, from radius 1 to 200. For example, radius 2 checks 25 − 9 = 16 cells.
                    // A spot must be explored, empty, passable and in the same cluster, with the
                    // stockpile check using the stockpile at the item's position.
                    if ((!stored) && (World.getTile(item.getPosition()).hasStockpile()))
                    {
                      // search growing rings around the item for a free spot
                      int radius = 0;
                      boolean placed = false;
                      ringSearch:
                      while (radius < 200)
                      {
                        radius++;
                        for (int x = item.getX() - radius; x <= item.getX() + radius; x++) {
                          for (int y = item.getY() - radius; y <= item.getY() + radius; y++)
                          {
                            Tile spot;
                            if (((Math.abs(item.getX() - x) == radius) || (Math.abs(item.getY() - y) == radius))
                              && (Utils.isValid(x, y, item.getZ()))
                              && ((spot = World.getTile(x, y, item.getZ())).isExplored())
                              && (spot.isEmptyTile()) && (spot.findClusterId() == clusterId) && (LivingEntity.isPassable(spot))
                              && ((!spot.hasStockpile()) || (Stockpile.findByItem(item.getPosition()).hasSetting(item.getTypeId()))))
                            {
                              Task task = new Task(65);
                              task.setStartFromLocation(item.getPosition());
                              task.setEndPos(new Arc(x, y, item.getZ()));
                              task.setTargetName(item.getTypeId());
                              Citizen cit = (Citizen)zcits.remove(nearestIndex(item.getPosition(), zcits));
                              cit.setTask(task);
                              pending--;
                              zoneInfo.put(new Integer(clusterId), zcits);
                              if (pending <= 0) {
                                return;
                              }
                              placed = true;
                              break ringSearch;
                            }
                          }
                        }
                      }
                      // If no ring spot is found, the search moves to city citizens in the same
                      // cluster on a different level. It checks rings 1 to 8 around each such
                      // citizen and stops at the first spot found.
                      if (!placed)
                      {
                        short itemZ = item.getPosition().z;
                        ArrayList others = World.getCities();
                        cityLoop:
                        for (int k = 0; k < others.size(); k++)
                        {
                          LivingEntity entity = World.getObject((Integer)others.get(k));
                          if ((entity.getPosition().z != itemZ) && (World.getTile(entity.getPosition()).findClusterId() == clusterId))
                          {
                            int ring = 0;
                            while (ring < 8)
                            {
                              ring++;
                              for (int x = entity.getX() - ring; x <= entity.getX() + ring; x++) {
                                for (int y = entity.getY() - ring; y <= entity.getY() + ring; y++)
                                {
                                  Tile spot;
                                  if (((Math.abs(entity.getX() - x) == ring) || (Math.abs(entity.getY() - y) == ring))
                                    && (Utils.isValid(x, y, entity.getZ()))
                                    && ((spot = World.getTile(x, y, entity.getZ())).isExplored())
                                    && (spot.isEmptyTile()) && (spot.findClusterId() == clusterId) && (LivingEntity.isPassable(spot))
                                    && ((!spot.hasStockpile()) || (Stockpile.findByItem(entity.getPosition()).hasSetting(item.getTypeId()))))
                                  {
                                    Task task = new Task(65);
                                    task.setStartFromLocation(item.getPosition());
                                    task.setEndPos(new Arc(x, y, entity.getZ()));
                                    task.setTargetName(item.getTypeId());
                                    Citizen cit = (Citizen)zcits.remove(nearestIndex(item.getPosition(), zcits));
                                    cit.setTask(task);
                                    pending--;
                                    zoneInfo.put(new Integer(clusterId), zcits);
                                    if (pending <= 0) {
                                      return;
                                    }
                                    break cityLoop;
                                  }
                                }
                              }
                            }
                          }
                        }
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
  }
  
  /**
   * Sums the sizes of all citizen lists in zoneInfo, skipping null values, which gives the number
   * of idle citizens not yet assigned.
   */
  private static int countPending(HashMap zoneInfo)
  {
    int count = 0;
    for (Integer key : (Set<Integer>)zoneInfo.keySet()) {
      if (zoneInfo.get(key) != null)
      {
        ArrayList citizens = (ArrayList)zoneInfo.get(key);
        count += citizens.size();
      }
    }
    return count;
  }
  
  /**
   * Returns the index of the citizen closest to position by Utils.distance, taking the first one on
   * ties, or -1 for a null or empty list. Callers that pass the result to remove() check for a
   * non-empty list first.
   */
  private static int nearestIndex(Position position, ArrayList citList)
  {
    if ((citList == null) || (citList.size() == 0)) {
      return -1;
    }
    if (citList.size() == 1) {
      return 0;
    }
    int best = 0;
    Game.traceStep = 866;
    int nearest = Utils.distance(((Citizen)citList.get(0)).getPosition(), position);
    for (int i = 1; i < citList.size(); i++)
    {
      int dist = Utils.distance(((Citizen)citList.get(i)).getPosition(), position);
      if (dist < nearest)
      {
        nearest = dist;
        best = i;
      }
    }
    Game.traceStep = 867;
    return best;
  }
  
  /**
   * Sets Task.instanceCount to one above the highest serial number in tasks, or 1 when tasks is
   * empty; entries still in tempTasks are not considered.
   */
  public final void updateNextId()
  {
    int max = 0;
    for (int i = 0; i < this.tasks.size(); i++)
    {
      Task2 task2 = (Task2)this.tasks.get(i);
      if (task2.getKind().getSerialNumber() > max) {
        max = task2.getKind().getSerialNumber();
      }
    }
    Task.instanceCount = (max + 1);
  }
  
  /**
   * Marks a link done and lowers the step count. Returns true while any link is still open. When
   * all links are done, the task is finished and false is returned.
   */
  public static boolean completeStep(Task job, int stepId)
  {
    ((xaos.task.Route)job.getRoutes().get(stepId)).markDone(true);
    // Static and takes no lock; it changes only the given Task and its routes.
    job.setStepCount(job.getStepCount() - 1);
    boolean anyOpen = false;
    
    int j = 0;
    for (int jSize = job.getRoutes().size(); j < jSize; j++) {
      if (!((xaos.task.Route)job.getRoutes().get(j)).isDone())
      {
        anyOpen = true;
        break;
      }
    }
    if (!anyOpen)
    {
      job.setFinished(true);
      return false;
    }
    return true;
  }
  
  /**
   * Lists the contents of all five lists under headings, reading them without taking any lock.
   */
  public final String toString()
  {
    StringBuffer out = new StringBuffer();
    out.append("TaskManager\n");
    out.append("Tasks\n");
    for (int i = 0; i < this.tasks.size(); i++)
    {
      Task2 entry = (Task2)this.tasks.get(i);
      out.append(entry.toString());
    }
    out.append("Temp tasks\n");
    for (int i = 0; i < this.tempTasks.size(); i++)
    {
      Task2 entry = (Task2)this.tempTasks.get(i);
      out.append(entry.toString());
    }
    out.append("Custom actions\n");
    for (int i = 0; i < this.customActions.size(); i++)
    {
      Action entry = (Action)this.customActions.get(i);
      out.append(entry.toString());
    }
    out.append("Custom actions temp\n");
    for (int i = 0; i < this.customActionsTemp.size(); i++)
    {
      Action entry = (Action)this.customActionsTemp.get(i);
      out.append(entry.toString());
    }
    out.append("Custom actions wait\n");
    for (int i = 0; i < this.customActionsWait.size(); i++)
    {
      Action entry = (Action)this.customActionsWait.get(i);
      out.append(entry.toString());
    }
    return out.toString();
  }
}
