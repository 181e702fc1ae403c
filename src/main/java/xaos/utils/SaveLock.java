/*
 * Coordinates through the SaveLock class monitor: acquire records the saving thread, isAvailable
 * tells it when it may write, and release either ends the save or, on the game thread, hands the
 * turn over and waits. A save must call acquire, wait until isAvailable is true, write, and then
 * call release; until it does, the game thread stays blocked in release.
 */
package xaos.utils;

/**
 * Keeps a save and the game tick from running at once. A save on the game thread (the one that
 * started the game) runs at once. A save on another thread waits until the tick reaches its end
 * (World.tick calls release), and the tick then waits until the save is written.
 * The thread Game.enterGame starts lives until Game.dispose calls start, and ends only when no
 * save is running, so dispose never clears a world that is being written.
 */
public final class SaveLock implements Runnable {
  // thread that runs the game ticks
  private static Thread gameThread;
  // thread holding or waiting for the lock, null if none
  private static Thread saver;
  /**
   * True once the current saver may write, and reset when that saver releases.
   */
  private static boolean granted;
  private static boolean stopping;
  /**
   * Starts true, so isDone reports an ended thread before any game has started.
   */
  private static boolean done = true;

  /**
   * Created on the game thread, when a game starts.
   */
  public SaveLock() {
    synchronized (SaveLock.class) {
      gameThread = Thread.currentThread();
      stopping = false;
      done = false;
    }
  }

  /**
   * Asks for the lock. One save at a time; a second one waits for the first.
   */
  public static synchronized void acquire() {
    // Interrupts are swallowed and the wait resumes, so acquire returns only once the caller holds
    // the lock.
    while (saver != null && saver != Thread.currentThread()) {
      try {
        SaveLock.class.wait();
      } catch (InterruptedException e) {
      }
    }
    saver = Thread.currentThread();
    // Granted at once when no tick can run in parallel: the saver is the game thread, no game
    // thread was recorded, or the game is stopping.
    granted = saver == gameThread || gameThread == null || stopping;
  }

  /**
   * @return true once the calling save may write
   */
  public static synchronized boolean isAvailable() {
    return granted && saver == Thread.currentThread();
  }

  /**
   * Called by a save when it is written, and by World.tick at the end of each tick. On the game
   * thread a waiting save is let in, and the tick waits until it is written.
   */
  public static synchronized void release() {
    if (saver == null)
      return;
    if (saver == Thread.currentThread()) {
      saver = null;
      granted = false;
      SaveLock.class.notifyAll();
    } else if (Thread.currentThread() == gameThread) {
      granted = true;
      // wait gives up the monitor, so the saver can call isAvailable and release while the game
      // thread waits here.
      while (saver != null) {
        try {
          SaveLock.class.wait();
        } catch (InterruptedException e) {
        }
      }
    }
  }

  /**
   * Asks the thread to end. A save still waiting for the tick is let in, as no tick follows.
   */
  public static synchronized void start() {
    stopping = true;
    if (saver != null)
      granted = true;
    SaveLock.class.notifyAll();
  }

  /**
   * @return true when the thread has ended
   */
  public static synchronized boolean isDone() {
    return done;
  }

  public void run() {
    synchronized (SaveLock.class) {
      // Polls every 100 ms and also wakes on notifyAll; it ends only when stopping is set and no
      // save holds the lock.
      while (!stopping || saver != null) {
        try {
          SaveLock.class.wait(100L);
        } catch (InterruptedException e) {
        }
      }
      done = true;
    }
  }
}
