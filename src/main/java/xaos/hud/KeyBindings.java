/*
 * Decides whether a pressed key may be bound to a toolbar entry and, if so, records it in two
 * static fields that Layout.finishRebind reads afterwards.
 */
package xaos.hud;

import org.lwjgl.input.Keyboard;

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
      case Keyboard.KEY_ESCAPE:
      case Keyboard.KEY_F1: case Keyboard.KEY_F2: case Keyboard.KEY_F3:
      case Keyboard.KEY_F4: case Keyboard.KEY_F5: case Keyboard.KEY_F6:
      case Keyboard.KEY_F11:
      case Keyboard.KEY_LSHIFT: case Keyboard.KEY_RSHIFT:
      case Keyboard.KEY_LCONTROL: case Keyboard.KEY_RCONTROL:
      case Keyboard.KEY_LMENU: case Keyboard.KEY_RMENU:
      // KEY_NONE is refused too, so an event with no key never becomes a binding.
      case Keyboard.KEY_NONE:
        return false;
      default:
        // Only an accepted key overwrites lastKey and lastShift; a refused key leaves the previous
        // values in place.
        lastKey = key;
        lastShift = shift;
        return true;
    }
  }
}
