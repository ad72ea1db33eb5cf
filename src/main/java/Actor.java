/**
 * Base for moving game objects: each holds a position, velocity, state number, timer, priority and
 * rectangular hit box, while subclasses supply update, activate and onCollide. Positions and
 * velocities use whatever units the subclass picks, 16.16 fixed point in some and whole pixels in
 * others. getScreenX and getScreenY report the raw position unless a subclass overrides them.
 */
public abstract class Actor {
  protected Sprite sprite;
  protected int velX;
  protected int velY;

  protected int priority = 0;
  protected int x;
  protected int y;
  protected int state = 0;
  protected long timer;

  protected int hitX;
  protected int hitY;
  protected int hitW;
  protected int hitH;

  protected int pivotX;
  protected int pivotY;

  public final void setHitBox(int x, int y, int w, int h) {
    hitX = x;
    hitY = y;
    hitW = w;
    hitH = h;
  }

  // point outside hit box
  public final boolean isOutside(int px, int py) {
    int right = hitX + hitW;
    int bottom = hitY + hitH;
    return (px < hitX || px > right || py < hitY || py > bottom);
  }

  public final void setVelocity(int vx, int vy) {
    velX = vx;
    velY = vy;
  }

  public abstract void update();

  public abstract void activate();

  public final void halveVelocity() {
    // Integer division truncates toward zero, so a velocity of -3 becomes -1.
    velX /= 2;
    velY /= 2;
  }

  public abstract void onCollide(Actor a);

  public final int getX() {
    return x;
  }

  public final int getY() {
    return y;
  }

  public int getScreenX() {
    return getX();
  }

  public int getScreenY() {
    return getY();
  }

  public final void setPosition(int x, int y) {
    this.x = x;
    this.y = y;
  }

  public final void setPivot(int x, int y) {
    pivotX = x;
    pivotY = y;
  }

  public final void setFrame(int frame) {
    sprite.setFrame(frame);
  }

  public final void cycleFrame() {
    sprite.setFrame((sprite.getFrame() + 1) % sprite.frameTotal);
  }
}
