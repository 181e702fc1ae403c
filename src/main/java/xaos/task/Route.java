/*
 * Holds a target position, an untyped list of steps toward it, and a done flag that callers set
 * through markDone.
 */
package xaos.task;

import java.io.Serializable;
import java.util.ArrayList;

import xaos.utils.Position;

/**
 * Route to a target position, made of a list of steps
 */

public final class Route implements Serializable {
  private Position target;
  /**
   * The constructor and setSteps store the list they are given, so later changes by the caller
   * show up here.
   */
  private ArrayList steps;
  private boolean done;

  public Route(Position target, ArrayList steps) {
    this.target = target;
    this.steps = steps;
  }

  public Route(Position target, Position direct) {
    this.target = target;
    // steps is always null in a new object, so this builds a one-step list holding direct.
    if (steps == null)
      steps = new ArrayList();
    steps.add(direct);
  }

  public final Position getPosition() {
    return target;
  }

  public final ArrayList getSteps() {
    return steps;
  }

  public final void setSteps(ArrayList steps) {
    this.steps = steps;
  }

  public final boolean isDone() {
    return done;
  }

  public final void markDone(boolean done) {
    this.done = done;
  }
}
