/*
 * Checks how sprites collide at their edges, and that the sprite sheet table still loads whole
 * when its stream gives one byte per read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpriteTest
{
    @Test
    public void edgesThatOnlyTouchCollide()
    {
        Phone.start();
        // Sprite 3 is one 16 px frame, so both hit boxes are (2, 2, 14, 14).
        Sprite a = new Sprite(3, 1, 1);
        Sprite b = new Sprite(3, 1, 1);
        // At an offset of 14 on either axis the boxes still meet edge to edge. At 15 there is a
        // gap.
        b.setPosition(14, 0);
        assertTrue(a.collidesWith(b));
        b.setPosition(15, 0);
        assertFalse(a.collidesWith(b));
        b.setPosition(0, 14);
        assertTrue(a.collidesWith(b));
        b.setPosition(0, 15);
        assertFalse(a.collidesWith(b));
    }

    @Test
    public void sheetTableGivenInShortReadsLoadsWhole() throws Exception
    {
        Phone.start();
        // Builds a Sprite from the class defined anew by Phone.shortReads, and expects the full
        // frame width of 16.
        Object sprite = Phone.shortReads("Sprite").getConstructor(int.class, int.class, int.class).newInstance(3, 1, 1);
        assertEquals(16, sprite.getClass().getMethod("getFrameWidth").invoke(sprite));
    }
}
