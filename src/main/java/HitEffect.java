import com.nokia.mid.ui.DeviceControl;

public class HitEffect extends Actor {
  int timer134;
  int timer138;
  int state2;
  int screenX;
  int screenY;
  int timer2;
  int centerOffset;

  public HitEffect(Sprite s) {
    timer134 = 0;
    timer138 = 0;
    state2 = 1;
    screenX = 0;
    screenY = 0;
    timer2 = 0;
    centerOffset = 4;

    sprite = s;
    state = 0;
    priority = Nemo.playerPriority;
  }

  public final void onCollide(Actor a) {
  }

  public final void beginShake() {
    // Only starts from idle, so an effect already running is not restarted.
    if (state == 0) {
      state = 1;
      timer2 = 0;
      pivotY = y + sprite.getFrameHeight() / 2;
      pivotX = x + sprite.getFrameWidth() / 2 - centerOffset;
    }
  }

  public final void activate() {
    if (Nemo.rowLimit > 0) {
      state = 2;
      timer2 = 0;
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

  /**
   * States: 0 idle tracking, 1 frame animation, 2 jitter, 3 blink. Returns false only when idle
   * tracking would leave the box.
   */
  public final boolean step(ScrollingBackground map2) {
    switch (state) {

    case 1:
      return animate();
    case 2:
      return returnToStart();

    case 3:
      trackTarget(map2);
      return blink();

    case 0: // No active effect
      return trackTarget(map2);

    default:
      return true;
    }
  }

  // toggles visibility every third tick, then ends the effect
  public final boolean blink() {
    // Compares the value before the increment, so the blink lasts 3*rowLimit+1 ticks, toggling on
    // each multiple of 3, and always ends visible.
    if (timer2++ <= 3 * Nemo.rowLimit) {
      if (timer2 % 3 == 0) {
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

  public final boolean returnToStart() {

    if (timer2++ <= Nemo.rowLimit) {
      // timer2 is already incremented here, so x jitters 0, +1, -1 around the pivot; after
      // rowLimit+1 ticks the blink starts.
      x = pivotX + 1 * (timer2 % 3 - 1);
    } else {
      state = 3;
      timer2 = 0;
      x = pivotX;
      y = pivotY;
      Nemo.loseLife();
    }
    return true;
  }

  public final boolean animate() {

    sprite.setFrame(timer2++ % sprite.frameTotal);

    // Frames 0..frameTotal-1 play, then frame 0 once more before returning to idle.
    if (timer2 == sprite.frameTotal + 1) {
      state = 0;
    }

    return true;
  }

  public final boolean trackTarget(ScrollingBackground map2) {
    int newX = x + velX;
    int newY = y + velY;
    boolean result = true;

    sprite.setFrame(timer2++ % 3);

    if (isOutside(newX, newY)) {
      result = false;
    } else {
      x = newX;
      y = newY;
    }

    // Screen position is the 16.16 map scroll offset plus x shifted into 16.16.
    screenX = map2.scrollPos + (x << 16);
    screenY = map2.scrollAccum + (y << 16);

    return result;
  }

  public final int getScreenX() {
    return screenX;
  }

  public final int getScreenY() {
    return screenY;
  }
}
