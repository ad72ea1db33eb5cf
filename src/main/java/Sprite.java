/*
 * Frame-based images cut from a sheet: two constructors take a region of a shared sheet described
 * by six-byte records loaded once from resources, and the third wraps a given image. draw clips
 * the target to one cell and shifts the whole image so the current frame lands at the sprite's
 * position, then restores the caller's clip. Sprites also carry an inset hit box for overlap
 * tests, and prev/next links that SpriteList threads through.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Sprite
    implements Tag, Drawable {
  public Sprite next;
  public Sprite prev;
  static int spriteCount;
  /**
   * Six bytes per sprite: width, height, then two little-endian 16-bit values that place the
   * region in the sheet.
   */
  static byte[] data;
  static Image sheet;
  Image image;
  public int index;
  int cellHeight;
  int cellWidth;
  int cols;
  int rows;
  int frameTotal;
  int viewH;
  int viewW;
  int offsetX;
  int offsetY;
  int frame = 0;
  int posX;
  int posY;
  private int hitX;
  private int hitY;
  private int hitW;
  private int hitH;

  boolean visible;
  int layout;

  public final void loadSheet() {
    try {
      sheet = Image.createImage("/spr1.png");
      InputStream is = getClass().getResourceAsStream("/k.bin");
      // The first two bytes are skipped, and the third gives the record count.
      is.read();
      is.read();
      spriteCount = is.read();
      data = new byte[spriteCount * 6];
      new DataInputStream(is).readFully(data);
      is.close();
    } catch (Exception e) {
    }
  }

  public final void setVisible(boolean visible) {
    this.visible = visible;
  }

  public final boolean isVisible() {
    return visible;
  }

  public Sprite(int i, int r) {
    // The sheet loads on the first index-based construction and is shared by every sprite built
    // from an index.
    if (sheet == null) {
      loadSheet();
    }
    setFrame(0);
    setPosition(0, 0);
    setVisible(true);
    image = sheet;
    cols = 1;
    index = i;
    rows = r;
    // Frames stack in a single column; layout stays 0, so draw uses drawByRows.
    frameTotal = r;
    int offset = i * 6;
    int w = data[offset] & 255;
    int h = data[offset + 1] & 255;
    // Negated so that drawing the sheet at x+offsetX puts the region's left edge at x.
    offsetX = -(((data[offset + 3] & 255) << 8) + (data[offset + 2] & 255));
    offsetY = -(((data[offset + 5] & 255) << 8) + (data[offset + 4] & 255));
    cellHeight = h / rows;
    cellWidth = w / cols;
    // The box starts 2 pixels in from the top-left and, with size cell minus 2, reaches the cell's
    // right and bottom edges.
    setHitBox(2, 2, cellWidth - 2, cellHeight - 2);
    setViewSize(cellWidth, cellHeight);
  }

  public Sprite(int i, int c, int r) {
    if (sheet == null) {
      loadSheet();
    }
    setFrame(0);
    setPosition(0, 0);
    setVisible(true);
    // Layout 1 selects drawByCols, where frames run along rows of cols cells.
    layout = 1;
    image = sheet;
    cols = c;
    index = i;
    rows = r;
    frameTotal = c * r;
    int offset = i * 6;
    int w = data[offset] & 255;
    int h = data[offset + 1] & 255;
    offsetX = -(((data[offset + 3] & 255) << 8) + (data[offset + 2] & 255));
    offsetY = -(((data[offset + 5] & 255) << 8) + (data[offset + 4] & 255));
    cellHeight = h / rows;
    cellWidth = w / cols;
    setHitBox(2, 2, cellWidth - 2, cellHeight - 2);
    setViewSize(cellWidth, cellHeight);
  }

  public Sprite(Image f, int c, int r) {
    setFrame(0);
    setPosition(0, 0);
    setVisible(true);
    image = f;
    layout = 1;
    cols = c;
    rows = r;
    frameTotal = c * r;

    initFromImage();
  }

  private void initFromImage() {
    int h = image.getHeight();
    int w = image.getWidth();
    cellHeight = h / rows;
    cellWidth = w / cols;
    setHitBox(2, 2, cellWidth - 2, cellHeight - 2);
    setViewSize(cellWidth, cellHeight);
    prev = null;
    next = null;
  }

  public final void setViewSize(int w, int h) {
    if (w > cellWidth) {
      // Clamped so the clip never shows more than one cell.
      w = cellWidth;
    }
    viewW = w;
    if (h > cellHeight) {
      h = cellHeight;
    }
    viewH = h;
  }

  public final void draw(Graphics g, int x, int y) {

    if (layout == 0) {
      // With the anchor Graphics.TOP | Graphics.LEFT, the LEFT and non-BOTTOM branches below are
      // taken.
      drawByRows(frame, g, posX + x, posY + y, Graphics.TOP | Graphics.LEFT);
    } else {
      drawByCols(frame, g, posX + x, posY + y, Graphics.TOP | Graphics.LEFT);
    }
  }

  // row x column mode
  private void drawByCols(int f, Graphics g, int x, int y, int a) {

    try {
      int clip_x;
      int clip_y;

      // For a negative target position, the clip starts at 0 and shrinks by the overhang.
      int skipX = x < 0 ? -x : 0;
      int skipY = y < 0 ? -y : 0;

      if ((a & Graphics.LEFT) != 0) {
        clip_x = x + skipX;
        // With 4 columns, frame 6 is column 2 of row 1, so the image shifts left 2 cells and up 1.
        x = x - f % cols * cellWidth;
      } else {
        clip_x = x - cellWidth;
        x = x - f % cols * cellWidth;
      }

      if ((a & Graphics.BOTTOM) != 0) {
        clip_y = y - cellHeight;
        y = y + cellHeight * (rows - f / cols - 1);
      } else {
        clip_y = y + skipY;
        y = y - cellHeight * (f / cols);
      }

      int nativeClipX = g.getClipX();
      int nativeClipY = g.getClipY();
      int nativeClipWidth = g.getClipWidth();
      int nativeClipHeight = g.getClipHeight();

      g.setClip(clip_x, clip_y, viewW - skipX, viewH - skipY);
      g.drawImage(image, x + offsetX, y + offsetY, a);
      // Restores the caller's clip so later drawing is not limited to this cell.
      g.setClip(nativeClipX, nativeClipY, nativeClipWidth, nativeClipHeight);

    } catch (Exception e) {
    }
  }

  // column x row mode
  private void drawByRows(int f, Graphics g, int x, int y, int a) {

    try {
      int clipX;
      int clipY;

      int skipX = x < 0 ? -x : 0;
      int skipY = y < 0 ? -y : 0;

      if ((a & Graphics.LEFT) != 0) {
        clipX = x + skipX;
        // Frames run down columns: with 3 rows, frame 4 is row 1 of column 1.
        x = x - f / rows * cellWidth;
      } else {
        clipX = x - cellWidth;
        x = x - f / rows * cellWidth;
      }

      if ((a & Graphics.BOTTOM) != 0) {
        clipY = y - cellHeight;
        y = y + cellHeight * (rows - f % rows - 1);
      } else {
        clipY = y + skipY;
        y = y - cellHeight * (f % rows);
      }

      int currentClipX = g.getClipX();
      int currentClipY = g.getClipY();
      int currentClipWidth = g.getClipWidth();
      int currentClipHeight = g.getClipHeight();

      g.setClip(clipX, clipY, viewW - skipX, viewH - skipY);
      g.drawImage(image, x + offsetX, y + offsetY, a);
      g.setClip(currentClipX, currentClipY, currentClipWidth, currentClipHeight);

    } catch (Exception e) {
    }
  }

  public final void setFrame(int newFrame) {
    frame = newFrame;
  }

  public final int getFrame() {
    return frame;
  }

  public final void nextFrame() {
    // Wraps to 0 after the last frame.
    frame = (frame + 1) % frameTotal;
  }

  public final void setHitBox(int x, int y, int w, int h) {
    hitX = x;
    hitY = y;
    hitW = w;
    hitH = h;
  }

  public final int getFrameWidth() {
    return cellWidth;
  }

  public final int getFrameHeight() {
    return cellHeight;
  }

  public final void setPosition(int x, int y) {
    posX = x;
    posY = y;
  }

  /**
   * Touching edges count as overlap; the vertical spans are tested first, and both must overlap
   * for a collision.
   */
  public final boolean collidesWith(Sprite b) {
    int start = posY + hitY;
    int end = start + hitH;
    int otherStart = b.posY + b.hitY;
    if (end < otherStart) {
      return false;
    }
    if (start > otherStart + b.hitH) {
      return false;
    }
    start = posX + hitX;
    end = start + hitW;
    otherStart = b.posX + b.hitX;

    if (end < otherStart) {
      return false;
    }
    if (start > otherStart + b.hitW) {
      return false;
    }

    return true;
  }
}
