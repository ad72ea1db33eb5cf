/*
 * Checks how ScrollingBackground turns tile heights into blocked points and where its scrolling
 * stops, on a small map built in code. Row 2 covers y 32 to 47, and columns 1 to 3 each cover 16
 * px.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScrollingBackgroundTest
{
    // A 20 x 8 map of 16 px tiles: water 0, rock 1 (height 1), overhang 2 (height -15), weed 3 (0).
    static ScrollingBackground map()
    {
        Phone.start();
        byte tiles[][] = new byte[8][20];
        tiles[2][1] = 1;
        tiles[2][2] = 2;
        tiles[2][3] = 3;
        int heights[][] = {{5}, {1}, {-15}, {0}};
        return new ScrollingBackground(new Sprite(Image.createImage(64, 16), 4, 1), tiles, heights, 176, 120);
    }

    private static boolean blocked(ScrollingBackground map, int x, int y)
    {
        // Shifts pixel coordinates into 16.16 fixed point, the form isBlocked takes.
        return map.isBlocked(x << 16, y << 16);
    }

    @Test
    public void heightsBlockBelowAboveOrNothing()
    {
        ScrollingBackground map = map();
        // In the rock column (x 24) y 33 is free and y 34 is blocked. In the overhang column (x
        // 40) y 46 is blocked and y 47 is free. Points over water (x 8) and weed (x 56) are free.
        assertFalse(blocked(map, 8, 40));
        assertFalse(blocked(map, 24, 33));
        assertTrue(blocked(map, 24, 34));
        assertTrue(blocked(map, 40, 46));
        assertFalse(blocked(map, 40, 47));
        assertFalse(blocked(map, 56, 40));
    }

    @Test
    public void scrollStopsAtTheMapEnd()
    {
        ScrollingBackground map = map();
        // Forty steps of 8 px ask for 320 px, the map's full width, but the scroll stops at 320 −
        // bufferWidth.
        for(int i = 0; i < 40; i++)
            map.scroll(8 << 16);
        assertEquals(20 * 16 - map.bufferWidth, map.scrollPos >> 16);
    }
}
