/*
 * Utils.traceLine runs between two surface cells offset by 3 in x and 1 in y, with the level above
 * passed as its third argument. It must return 4 positions, x offsets 0 through 3, all on the
 * start level.
 */
package game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.ArrayList;

import org.junit.jupiter.api.Test;

import xaos.utils.Position;
import xaos.utils.Utils;

/** Map rules that run without a window. */
class MapRulesTest {

  @Test
  void traceLineBetweenPositionsRunsOnTheGivenLevel() {
    GameFixture.newWorld();
    Position p = Orders.spot();
    ArrayList line = Utils.traceLine(p, new Position(p.x + 3, p.y + 1, p.z), (short) (p.z + 1), p.z);
    assertNotNull(line, "the open surface between the two cells");
    assertEquals(4, line.size());
    for (Object cell : line) {
      assertEquals(p.z, ((Position) cell).z);
    }
  }
}
