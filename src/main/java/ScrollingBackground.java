/*
 * A horizontally scrolling tile map kept in an off-screen image one tile column wider than the
 * view and used as a ring. scroll advances the offsets and, each time a full tile width has
 * passed, draws the next map column over the oldest buffer column; render draws the image once or
 * twice so the ring looks continuous. isBlocked and tileAt answer collision queries against
 * per-tile height profiles. Scroll and collision coordinates are 16.16 fixed point.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollingBackground {
  Image buffer;
  Graphics bufferGraphics;
  int tileCols;
  int tileRows;
  byte[][] tiles;
  int tileWidth;
  int tileHeight;
  int mapWidth;
  int mapHeight;
  Sprite tileSprite;
  int bufferWidth;
  int bufferHeight;
  int drawX;
  int drawY;
  int wrapPoint;
  int wrapLimit;
  int fillPos;
  int scrollBase;
  int scrollPos;
  int scrollY;
  int viewWidth;
  int viewHeight;
  int[][] collision;
  int columnStep;
  public int lastTile;

  public ScrollingBackground(
      Sprite s, byte[][] t, int[][] p, int vw, int vh) // t = tiles, p = collision heights
      {
    tileSprite = s;
    tileWidth = tileSprite.getFrameWidth();
    tileHeight = tileSprite.getFrameHeight();
    tiles = t;
    collision = p;

    // Pixels per collision entry: a 16-pixel tile with 8 entries per profile gives 3, mapping
    // pixel columns to entries 0..5.
    columnStep =
        1
            + tileWidth
                / p[0]
                    .length;

    tileCols = t[0].length;
    tileRows = t.length;
    mapWidth = tileCols * tileWidth;
    mapHeight = tileRows * tileHeight;
    viewWidth = vw;
    viewHeight = vh;

    // one spare tile column for wrap-around scrolling
    bufferWidth = (1 + ((vw + tileWidth - 1) / tileWidth)) * tileWidth;
    // For example, a 176-pixel view with 16-pixel tiles gives 12 columns, or 192 pixels.
    bufferHeight = ((vh + tileHeight - 1) / tileHeight) * tileHeight;

    // wrapLimit marks the buffer x where the next column is due, and wrapPoint is the boundary it
    // must reach to trigger the fill.
    wrapPoint = bufferWidth << 16;
    wrapLimit = (bufferWidth - tileWidth) << 16;
    scrollBase = 0;
    scrollPos = scrollBase; // 0
    scrollY = 0;
    fillPos = wrapLimit;

    buildBuffer();
    drawX = 0;
    drawY = 0;
  }

  private void buildBuffer() {
    buffer = Image.createImage(bufferWidth, bufferHeight);
    bufferGraphics = buffer.getGraphics();
    // draw each tile
    // origin top-left corner
    int rows = Math.min((bufferHeight / tileHeight), tileRows);
    // Only the columns that fit are drawn now; later ones arrive through scroll.
    int cols = Math.min((bufferWidth / tileWidth), tileCols);

    for (int row = 0; row < rows; row++) {
      int py = row * tileHeight;
      for (int col = 0; col < cols; col++) {
        int px = col * tileWidth;
        byte tileIndex = tiles[row][col];

        tileSprite.setFrame(tileIndex);
        tileSprite.draw(bufferGraphics, px, py);
      }
    }
  }

  // coordinates are 16.16 fixed point
  public final boolean isBlocked(int bx, int by) {
    int px = bx >> 16;
    int py = by >> 16;

    int tileValue = tileAt(px, py);

    if (tileValue == 0) {
      return false;
    }

    // The pixel position must lie inside the map, since tileAt indexes the arrays without checks.
    int col = (px % tileWidth) / columnStep;
    int limit = collision[tileValue][col];

    if (limit == 0) {
      return false;
    }

    // Only set when the profile entry is nonzero, so it keeps the last tile that had one.
    lastTile = tileValue;
    int rowTop = tileHeight * (py / tileHeight);

    // Positive limits block below rowTop+limit and negative ones above rowTop-limit: with 16-pixel
    // rows and py 37, limit 4 blocks (37 > 36) and limit -8 blocks (37 < 40).
    if (limit > 0) {
      return py > rowTop + limit;
    }

    return py < rowTop - limit;
  }

  public final int tileAt(int px, int py) {
    int col = px / tileWidth;
    int row = py / tileHeight;
    return tiles[row][col];
  }

  public final void scroll(int speed) {
    // return if x greater than map
    if (scrollPos + speed > (mapWidth - bufferWidth) << 16) {
      return;
    }

    // Clamps the step so wrapLimit stops exactly on wrapPoint; the rest of a larger step is
    // dropped, so each call fills at most one column.
    int overshoot = wrapLimit + speed;
    overshoot -= wrapPoint;

    if (overshoot > 0) {
      speed -= overshoot;
    }

    scrollPos += speed;
    fillPos += speed;
    wrapLimit += speed;
    scrollBase += speed;

    boolean wrapped = (wrapLimit == wrapPoint);

    wrapLimit = wrapLimit % (bufferWidth << 16);
    scrollBase = scrollBase % (bufferWidth << 16);

    if (wrapped) {
      // With a 192-pixel buffer and 16-pixel tiles, wrapLimit reaching 192 wraps to 0, wrapPoint
      // becomes 16, and fillPos 192 selects map column 12, which is drawn at buffer x 0.
      wrapPoint = wrapLimit + (tileWidth << 16);

      // write to buffer on each row

      int col = (fillPos >> 16) / tileWidth;
      int px = wrapLimit >> 16;

      int size = Math.min((bufferHeight / tileHeight), tileRows);

      for (int i = 0; i < size; i++) {
        int py = i * tileHeight;

        byte tile = tiles[i][col];

        tileSprite.setFrame(tile);
        tileSprite.draw(bufferGraphics, px, py);
      }
    }
  }

  public final void render(Graphics g) {
    drawY = -scrollY >> 16;

    // Once scrollBase passes wrapLimit, the view runs past the buffer's right edge, so a second
    // copy one buffer width to the right supplies the rest.
    if (scrollBase < wrapLimit) {
      g.drawImage(buffer, drawX - (scrollBase >> 16), drawY, Graphics.TOP | Graphics.LEFT);
    } else {
      g.drawImage(buffer, drawX - (scrollBase >> 16), drawY, Graphics.TOP | Graphics.LEFT);
      g.drawImage(buffer, drawX + bufferWidth - (scrollBase >> 16), drawY, Graphics.TOP | Graphics.LEFT);
    }
  }
}
