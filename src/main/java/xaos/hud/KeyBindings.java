package xaos.hud;

/**
 * Key rebinding: checks the key pressed while a binding waits (Layout.rebindTarget) and keeps it
 * for Layout.finishRebind.
 */
public final class KeyBindings {

  /**
   * The key and shift state taken by the last successful matches call.
   */
  public static int lastKey = -1;
  public static boolean lastShift;

  private KeyBindings() {
  }

  /**
   * True when key can be bound; Esc, F1 to F6, F11 and the shift, control and alt keys alone
   * cannot. The accepted key is kept in lastKey and lastShift.
   */
  public static boolean matches(int key, boolean shift) {
    switch (key) {
      case 1: // Esc
      case 59: case 60: case 61: case 62: case 63: case 64: // F1 to F6
      case 87: // F11
      case 42: case 54: // shift
      case 29: case 157: // control
      case 56: case 184: // alt
      case 0: // unknown
        return false;
      default:
        lastKey = key;
        lastShift = shift;
        return true;
    }
  }
}
