/*
 * A player-side actor whose step method, given the scrolling map, drives four states: idle
 * movement, a one-shot frame animation started by fire, a horizontal shake started by activate
 * when Nemo.hurtTicks is positive, and a visibility blink that returns to idle. Position is in
 * whole pixels; move converts it to 16.16 and adds the map's scroll offsets, which getScreenX and
 * getScreenY then report. update is empty, so the effect only advances through step.
 */
import com.nokia.mid.ui.DeviceControl;

public class HitEffect extends Actor {
  int timer134;
  int timer138;
  int state2;
  int screenX;
  int screenY;
  int ticks;
  int centerOffset;

  public HitEffect(Sprite s) {
    timer134 = 0;
    timer138 = 0;
    state2 = 1;
    screenX = 0;
    screenY = 0;
    ticks = 0;
    centerOffset = 4;

    sprite = s;
    state = 0;
    priority = Nemo.playerPriority;
  }

  public final void onCollide(Actor a) {
  }

  public final void fire() {
    // Only starts from idle, so firing during a shake or blink is ignored.
    if (state == 0) {
      state = 1;
      ticks = 0;
      pivotY = y + sprite.getFrameHeight() / 2;
      pivotX = x + sprite.getFrameWidth() / 2 - centerOffset;
    }
  }

  public final void activate() {
    // No state check, so a new hit restarts the shake at tick 0 even mid-sequence.
    if (Nemo.hurtTicks > 0) {
      state = 2;
      ticks = 0;
      pivotX = x;
      pivotY = y;
      sprite.setFrame(0);
      if (Nemo.vibration == 1) {
        DeviceControl.startVibra(4, 2000L);
      }
    }
  }

  public final void update() {
  }

  public final boolean step(ScrollingBackground map) {
    switch (state) {

    case 1:
      return animate();
    case 2:
      return jitter();

    case 3:
      move(map);
      // The blink's result is returned even when move refused the step.
      return blink();

    case 0: // No active effect
      return move(map);

    default:
      return true;
    }
  }

  // toggles visibility every third tick, then ends the effect
  public final boolean blink() {
    // Compares the value before the increment, so the blink lasts 3*hurtTicks+1 ticks, toggling on
    // each multiple of 3, and always ends visible.
    if (ticks++ <= 3 * Nemo.hurtTicks) {
      if (ticks % 3 == 0) {
        if (sprite.isVisible()) {
          sprite.setVisible(false);
        } else {
          sprite.setVisible(true);
        }
      }
    } else {
      state = 0;
      sprite.setVisible(true);
    }

    return true;
  }

  public final boolean jitter() {

    if (ticks++ <= Nemo.hurtTicks) {
      // ticks is already incremented here, so x jitters 0, +1, -1 around the pivot; after
      // hurtTicks+1 ticks the blink starts.
      x = pivotX + ticks % 3 - 1;
    } else {
      state = 3;
      ticks = 0;
      x = pivotX;
      y = pivotY;
      Nemo.loseLife();
    }
    return true;
  }

  public final boolean animate() {

    sprite.setFrame(ticks++ % sprite.frameTotal);

    // With 3 frames, the calls show frames 0, 1, 2 and then 0 again, so the animation takes
    // frameTotal+1 calls.
    if (ticks == sprite.frameTotal + 1) {
      state = 0;
    }

    return true;
  }

  public final boolean move(ScrollingBackground map) {
    int newX = x + velX;
    int newY = y + velY;
    boolean result = true;

    // Idle frames cycle 0..2 whatever frameTotal is.
    sprite.setFrame(ticks++ % 3);

    // The effect stays put and reports false when the next position leaves the hit box.
    if (isOutside(newX, newY)) {
      result = false;
    } else {
      x = newX;
      y = newY;
    }

    screenX = map.scrollPos + (x << 16);
    screenY = map.scrollY + (y << 16);

    return result;
  }

  public final int getScreenX() {
    return screenX;
  }

  public final int getScreenY() {
    return screenY;
  }
}
