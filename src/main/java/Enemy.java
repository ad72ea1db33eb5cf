/**
 * An actor run by a small timed state machine: update picks wander or alert, runs the current
 * state's per-update step, and once the deadline passes ends the state and picks again on the
 * following update. Each state has start, per-update and end phases dispatched by runStateAction,
 * and startState ends any running state first. The mode decides what a collision does: grant a
 * life or shot and vanish, hurt the other actor only on nonzero frames, do nothing, or use the
 * ranked knock-back exchange.
 */
public class Enemy extends Actor {
  /**
   * Box half-size in frame widths and heights on each side of the position.
   */
  private static int boxScale = 2;
  public int mode;
  int direction;
  int speed = 2;
  int needsChoose;
  int aiState;
  int animFrame;
  int frameBase;
  long stateEnd;
  long stateStart;

  public Enemy(Sprite s, int m) {
    sprite = s;
    mode = m;
    reset();
  }

  public final void activate() {
    startState(14);
  }

  public final void onCollide(Actor a) {
    // Hidden or knocked-away enemies ignore collisions.
    if (sprite.isVisible() && aiState != 14) {
      switch (mode) {

      case 1:
        Nemo.addLife();
        mode = 4; // make invisible
        sprite.setVisible(false);
        break;
      case 2:
        Nemo.addShot();
        mode = 4; // make invisible
        sprite.setVisible(false);
        break;
      case 3:
        // Mode 3 only harms on nonzero frames.
        if (sprite.getFrame() != 0) {
          a.activate();
        }
        break;
      case 4: // are invisible
      case 5:
        break;
      default:
        if (a.state != 1 && a.priority <= priority) {
          a.activate();
        } else {
          activate();
          Nemo.addTally(10);
        }
        break;
      }

    }
  }

  public final void updateHitBox() {
    // Centres the box on the 16.16 position; the multiplication binds before the shift, so a
    // 10-pixel-wide frame gives a box from x-20 to x+20 pixels.
    setHitBox(
        x - (boxScale * sprite.getFrameWidth() << 16),
        y - (boxScale * sprite.getFrameHeight() << 16),
        2 * boxScale * sprite.getFrameWidth() << 16,
        2 * boxScale * sprite.getFrameHeight() << 16);
  }

  private void turnRight() {
    direction = 0;
    velX = speed << 16;
    velY = 0;
    frameBase = 2;
    sprite.setFrame(frameBase);
  }

  private void turnLeft() {
    direction = 1;
    velX = -speed << 16;
    velY = 0;
    frameBase = 0;
    sprite.setFrame(frameBase);
  }

  // Knocked-away state
  private void updateKnockBack(int phase) {
    switch (phase) {

    case 1:
      // For a non-negative seed, the launch is -5..6 horizontally and -8..-3 vertically, in whole
      // pixels per update.
      int velXChange = 6 - Nemo.nextSeed() % 12;
      int velYChange = -3 - Nemo.nextSeed() % 6;
      velX = velXChange << 16;
      velY = velYChange << 16;

      return;

    case 2:
      x += velX;
      y += velY;
      // Gravity is added after moving, so the first step uses the launch velocity unchanged.
      velY += 4 << 16;

      return;

    case 3: // end phase

      return;
    }
  }

  private void updateWander(int phase) {
    switch (phase) {

    case 1:
      // Must be set before turning, because turnRight and turnLeft read it for the velocity; it is
      // 1 or 2 for a non-negative seed.
      speed = 1 + Nemo.nextSeed() % 2;
      int previousDirection = direction;
      // For a non-negative seed, 127 of the 256 residues (129..255) turn right.
      if (Nemo.nextSeed() % 256 > 128) {
        turnRight();
        if (previousDirection != direction) {
          sprite.setFrame(2);
        }
      } else {
        turnLeft();
        if (previousDirection != direction) {
          sprite.setFrame(1);
        }
      }

      return;

    case 2: // per frame

      int nextX = x + velX;
      int nextY = y + velY;

      if (isOutside(nextX, nextY)) // would leave the wander box
      {
        if (direction == 0) {
          // The turn does not move the enemy this update; the explicit frame replaces the
          // frameBase frame the turn set.
          turnLeft();
          sprite.setFrame(1);
        } else {
          turnRight();
          sprite.setFrame(2);
        }
      } else {
        x = nextX;
        y = nextY;
        animFrame++;
        animFrame %= 2;
        // animFrame alternates 0 and 1, so walking left shows frames 0 and 1, and walking right
        // shows frames 2 and 3.
        sprite.setFrame(animFrame + frameBase);
      }

      return;

    case 3: // end phase

      return;
    }
  }

  private void updateAlert(int phase) {
    switch (phase) {

    case 1:

      return;

    case 2:
      // Alert only animates enemies with a positive mode.
      if (mode > 0) {
        sprite.nextFrame();
      }
      return;

    case 3: // end phase

      return;
    }
  }

  // phase 1 = start, 2 = per frame, 3 = end
  private void runStateAction(int phase) {
    switch (aiState) {

    case 11:
      updateWander(phase);
      return;

    case 13:
      updateAlert(phase);
      return;

    case 14:
      updateKnockBack(phase);
      return;
    }
  }

  public final void endState() {
    if (aiState != 0) {
      runStateAction(3);
    }
    aiState = 0;
  }

  public final void startState(int nextState) {
    if (aiState != 0) {
      endState();
    }
    // Each state starts from this deadline, and any state not listed below keeps it.
    long defaultDuration = 4000L;
    long currentTime = Nemo.getElapsed();
    aiState = nextState;
    stateStart = currentTime;
    stateEnd = currentTime + defaultDuration;
    switch (aiState) {

    case 11:
      stateEnd = currentTime + 4000L;
      break;

    case 13:
      stateEnd = currentTime + 1500L;
      break;

    case 14:
      stateEnd = currentTime + 3000L;
      break;

    }

    runStateAction(1);
  }

  private void chooseNextState(int phase) {
    switch (phase) {

    case 1: // wander or alert
      // A positive mode always alerts; otherwise residues 0..16 of 31 wander for a non-negative
      // seed.
      if (mode <= 0
          && Nemo.nextSeed() % 31 <= 16) {
        startState(11);
      } else {
        startState(13);
      }
      return;
    }
  }

  private void reset() {
    aiState = 0;
    // Makes the next update choose a state instead of running one.
    needsChoose = 1;
    sprite.setVisible(true);
  }

  public final void update() {
    if (needsChoose == 1) {
      // This check comes before visibility, so a hidden enemy still chooses; the new state's first
      // per-update step waits for the next call.
      chooseNextState(needsChoose);
      needsChoose = 0;
      return;
    }
    if (!sprite.isVisible()) {
      return;
    }

    long currentTime = Nemo.getElapsed();

    // An expired state ends here, but the next one starts only on the following update.
    if (aiState == 0 || currentTime > stateEnd) {
      endState();
      needsChoose = 1;
    } else {
      runStateAction(2);
    }
  }
}
