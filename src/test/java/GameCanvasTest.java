/*
 * Checks GameCanvas's level records, its key mapping, the end of the last stage and the time
 * limit. Each test works on the running canvas from Phone and holds its lock while changing it, as
 * Phone's own frames do. Private readers are reached by reflection. One test loads a second copy
 * of the class whose resource streams give one byte per read, to check that it still reads whole
 * resources.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameCanvasTest
{
    @Test
    public void levelRecordsTilesAndActorsAreParsed() throws Exception
    {
        Phone.title();
        GameCanvas canvas = Phone.canvas;
        synchronized(canvas)
        {
            // Two records: 0:30 with 3 x 2 tiles and one actor, then 1:05 with 1 x 1 and none.
            canvas.levelData = new byte[] {2,
                0, 30, 0, 3, 0, 2, 0, 1, 0, 0, 16, 0, 8, 0, 0, 0, 5, 1, 2, 3, 0, 4, 5,
                1, 5, 0, 1, 0, 1, 0, 0, 7};
            // parseLevelData is private, so it is looked up and opened by reflection before being
            // run on the canvas.
            Method parse = GameCanvas.class.getDeclaredMethod("parseLevelData");
            parse.setAccessible(true);
            parse.invoke(canvas);
            // The first record starts just past the leading count byte. It is 23 bytes long, from
            // index 1 to 23, so the second record starts at 24.
            assertArrayEquals(new int[] {1, 24}, canvas.levelOffsets);
            // The limits are milliseconds: 0:30 gives 30 000, and 1:05 gives 65 000 (one minute
            // plus five seconds).
            assertEquals(30000, canvas.levelTimeLimit(0));
            assertEquals(65000, canvas.levelTimeLimit(1));
            // With zeroBasedTiles false, row 0's raw bytes 1, 2, 3 come out as 0, 1, 2. With it
            // true, row 1's raw 0, 4, 5 come out unchanged.
            canvas.zeroBasedTiles = false;
            assertArrayEquals(new byte[] {0, 1, 2}, canvas.loadLevelTiles(0)[0]);
            canvas.zeroBasedTiles = true;
            assertArrayEquals(new byte[] {0, 4, 5}, canvas.loadLevelTiles(0)[1]);
            assertEquals(7, canvas.loadLevelTiles(1)[0][0]);

            // loadLevel builds the actors array and the tile background from the level data.
            // Positions are checked in 16.16 fixed point.
            canvas.loadLevel(0);
            Actor actors[] = canvas.actors;
            assertEquals(2, ((Enemy)actors[0]).mode);
            assertEquals(240 << 16, actors[0].x);
            assertEquals(40 << 16, actors[0].y);
            assertEquals(0, ((Enemy)actors[1]).mode);
            assertEquals(3, ((Chaser)actors[2]).behavior);
            assertEquals(30 << 16, actors[2].y);
            assertEquals(120, ((Chaser)actors[3]).range);
            assertEquals(176, ((Chaser)actors[5]).range);
            assertEquals(54 << 16, actors[6].y);
            assertEquals(1, ((Enemy)actors[7]).mode);
            assertEquals(1, canvas.tileBackground.tiles[7][0]);
            // Puts the canvas back on its title, the state that Phone.title leaves, before the
            // lock is released.
            canvas.initTitle();
        }
    }

    @Test
    public void levelGivenInShortReadsLoadsWhole() throws Exception
    {
        Phone.title();
        // Made without its constructor, which would start a second game thread.
        Class shortReads = Phone.shortReads("GameCanvas");
        Field theUnsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        // allocateInstance makes the object without running any constructor, and readResource is
        // then called on it directly.
        Object canvas = unsafe.getClass().getMethod("allocateInstance", Class.class).invoke(unsafe, shortReads);
        Method read = shortReads.getDeclaredMethod("readResource", String.class);
        Method plainRead = GameCanvas.class.getDeclaredMethod("readResource", String.class);
        read.setAccessible(true);
        plainRead.setAccessible(true);
        // The test requires both copies of readResource to return the same bytes, even though the
        // one-byte stream gives a single byte per read.
        assertArrayEquals((byte[])plainRead.invoke(Phone.canvas, "/levels1.dat"), (byte[])read.invoke(canvas, "/levels1.dat"));
    }

    /**
     * Presses the key, reads Nemo.flagBits while it is held, then releases it, so that each call
     * starts with every key up.
     */
    private static int bits(int keyCode)
    {
        Phone.canvas.keyPressed(keyCode);
        int bits = Phone.game.flagBits;
        Phone.canvas.keyReleased(keyCode);
        return bits;
    }

    @Test
    public void keysMapGameActionsThenRawCodes()
    {
        Phone.title();
        synchronized(Phone.canvas)
        {
            // Both FIRE's key code and '5' give 0x200. RIGHT gives 0x10, '8' gives 4, '0' gives
            // 0x400, and '1' sets no bit at all.
            assertEquals(0x200, bits(Phone.canvas.getKeyCode(Canvas.FIRE)));
            assertEquals(0x10, bits(Phone.RIGHT));
            assertEquals(4, bits('8'));
            assertEquals(0x200, bits('5'));
            assertEquals(0, bits('1'));
            assertEquals(0x400, bits('0'));
        }
    }

    /**
     * Sets up stage index 3 with the given score and panel 2. It pushes scrollOffset 31 past
     * panelOverflow and runs one updatePanel. titleImage is cleared first, so the caller can tell
     * whether initTitle ran again.
     */
    private static void endLastStage(int score)
    {
        Phone.title();
        GameCanvas canvas = Phone.canvas;
        synchronized(canvas)
        {
            canvas.titleImage = null;
            canvas.stageIndex = 3;
            Nemo.tally = score;
            canvas.setPanel(2);
            canvas.scrollOffset = canvas.panelOverflow + 31;
            canvas.updatePanel();
        }
    }

    @Test
    public void lastStageRunsTheHighScoreCheck() throws Exception
    {
        Phone.freshTable();
        // On a fresh table a score of 500 is written to row 0 and the panel moves to state 3. A
        // score of 0 instead returns to the title with nextScreen 0.
        endLastStage(500);
        assertEquals(3, Phone.canvas.panelState);
        assertEquals(500, Phone.game.readScore(0));
        endLastStage(0);
        assertNotNull(Phone.canvas.titleImage);
        assertEquals(0, Phone.game.nextScreen);
    }

    @Test
    public void timeUpEndsTheGame()
    {
        Phone.play();
        synchronized(Phone.canvas)
        {
            // The limit is set one second (1000 ms) behind the clock, so the next frames find the
            // time already up. They move the game to screen 3 with panel state 1.
            Nemo.timeLimit = Nemo.elapsedTime - 1000;
            Phone.frames(2);
        }
        assertEquals(3, Phone.game.screen);
        assertEquals(1, Phone.canvas.panelState);
    }
}
