/*
 * A doubly linked list threaded through each Sprite's own prev and next fields, so a sprite can
 * sit in only one list at a time. add appends at the tail, remove unlinks from anywhere, and draw
 * walks from the head, drawing visible sprites in insertion order. The three methods are
 * synchronized on the list, so they never interleave.
 */
import javax.microedition.lcdui.Graphics;

public class SpriteList {
  Tag head;
  Tag tail;
  int count;
  boolean needsCompact;

  public SpriteList() {
    needsCompact = false;
    count = 0;
    setNeedsCompact(false);
    tail = null;
    head = null;
  }

  public final void setNeedsCompact(boolean flag) {
    needsCompact = flag;
  }

  // append item at the tail
  public final synchronized void add(Tag item) {
    if (item == null) {
      return;
    }

    // Items must be Sprites, since any other Tag fails this cast.
    Sprite sprite = (Sprite) item;

    // The item's links are overwritten, so it must not already be linked into a list.
    sprite.prev = (Sprite) tail;

    if (tail != null) {
      Sprite tailSprite = (Sprite) tail;
      tailSprite.next = sprite;
    }

    sprite.next = null;
    if (head == null) {
      head = item;
    }

    tail = item;

    count++;
  }

  // unlink item from the list
  public final synchronized void remove(Sprite sprite) {
    // The sprite must belong to this list, because count drops either way.
    Sprite before = sprite.prev;
    Sprite after = sprite.next;

    if (before != null) {
      before.next = after;
    }

    if (after != null) {
      after.prev = before;
    }

    if (sprite == tail) {
      tail = before;
    }

    if (sprite == head) {
      head = after;
    }

    sprite.next = null;
    sprite.prev = null;

    count--;
  }

  private void compact() {
  }

  public final synchronized void draw(Graphics g, int x, int y) {
    if (needsCompact) {
      compact();
    }

    for (Sprite s = (Sprite) head; s != null; s = s.next) {
      if (s.isVisible()) {
        s.draw(g, x, y);
      }
    }
  }
}
