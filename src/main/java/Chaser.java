/**
 * An actor that waits until a target is within range horizontally, then moves at constant velocity
 * while animating, until its timer runs out. While active, a collision either knocks the other
 * actor away or, if the other is also active or outranks it, launches this one with a random
 * velocity that then gains downward speed each update. Positions and velocities are 16.16 fixed
 * point.
 */
public class Chaser extends Actor {
  int blinkCount;
  int behavior;
  Actor target;
  int range;

  /**
   * speedX and speedY are whole-pixel speeds stored in 16.16; r replaces the default range of 8.
   */
  public Chaser(Sprite s, int g, int speedX, int speedY, int r, Actor p) {
    range = 8;
    behavior = g;
    sprite = s;
    target = p;
    state = 0;
    range = r;
    velY = speedY << 16;
    velX = speedX << 16;
  }

  public final void onCollide(Actor a) {
    if (state == 1) {
      // Equal priority favours this chaser, so the other actor is the one activated.
      if (a.state != 1 && a.priority <= priority) {
        a.activate();
      } else {
        activate();
        Nemo.addTally(10);
      }
    }
  }

  public final void update() {

    if (behavior == 5) {
      return;
    }

    switch (state) {

    case 0:
      // The shift binds before the comparison, so the distance is compared in whole pixels;
      // movement begins on the next update.
      if (Math.abs(x - target.getScreenX()) >> 16 < range) {
        state = 1;
        timer = Nemo.getElapsed() + 8000L;
        break;
      }
      return;

    case 1:
    case 3:
      if (state == 3) {
        // Only launched chasers fall; the speed grows before the move, so the first launched step
        // already includes it.
        velY += 4 << 16;
      }

      y += velY;
      x += velX;

      switch (behavior) {

      case 4:
        switch (sprite.getFrame()) {
        case 0:
          blinkCount++;
          // Frames alternate every 8 updates: counts 1 to 8 stay on frame 0, and counts 9 to 16
          // stay on frame 1.
          if (blinkCount == 8) {
            sprite.setFrame(1);
          }
          break;
        case 1:
          blinkCount++;
          if (blinkCount == 16) {
            sprite.setFrame(0);
            blinkCount = 0;
          }
          break;
        default:
          break;
        }
        break;
      case 1:
        switch (sprite.getFrame()) {
        case 0:
          sprite.setFrame(1);
          break;
        case 1:
          sprite.setFrame(0);
          break;
        default:
          break;
        }
        break;
      case 2:
      case 3:
        cycleFrame();
        break;
      default:
        cycleFrame();
        break;
      }

      if (Nemo.getElapsed() > timer) {
        // State 2 falls to the default branch, so later updates do nothing.
        state = 2; // timeout
      }

      return;

    default:
      return;
    }
  }

  public final void activate() {
    // For non-negative seeds, dx is -5..6 and dy is -8..-3 whole pixels per update.
    launch(6 - Nemo.nextSeed() % 12, -3 - Nemo.nextSeed() % 6);
  }

  private void launch(int dx, int dy) {
    velX = dx << 16;
    velY = dy << 16;
    timer = Nemo.getElapsed() + 5000L;
    state = 3;
  }
}
