/*
 * A single static slot that other code fills and reads; nothing here clears it.
 */
package xaos.utils;

/**
 * Cached save data; cleared when a world is reset.
 */
public final class SaveCache {
  public static Object current;
}
