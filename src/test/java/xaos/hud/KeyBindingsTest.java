/*
 * Checks KeyBindings.matches as a capture of the next key: an accepted key returns true and
 * records lastKey and lastShift, while a reserved key returns false and leaves both fields as they
 * were.
 */
package xaos.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class KeyBindingsTest {

  @Test
  void theNextKeyPressedIsTakenUnlessItIsReserved() {
    assertTrue(KeyBindings.matches(37, true), "K with shift");
    assertEquals(37, KeyBindings.lastKey);
    assertTrue(KeyBindings.lastShift);
    // Esc, F1 to F6, F11 and shift, control or alt alone keep their own jobs: the binding waits on
    int[] reserved = { 1, 59, 60, 61, 62, 63, 64, 87, 42, 54, 29, 157, 56, 184 };
    // Each refused key is passed with shift false, yet lastShift stays true from the first
    // capture.
    for (int key : reserved) {
      assertFalse(KeyBindings.matches(key, false), "key " + key);
      assertEquals(37, KeyBindings.lastKey, "a refused key leaves the last one");
      assertTrue(KeyBindings.lastShift);
    }
    // After the refusals an ordinary key is still accepted and overwrites both fields.
    assertTrue(KeyBindings.matches(30, false), "A without shift");
    assertEquals(30, KeyBindings.lastKey);
    assertFalse(KeyBindings.lastShift);
  }
}
