/*
 * Runs each of the game's jobs through the MIDlet that MicroEmulator starts, using Phone's keys,
 * Menu command and frames. The jobs are the title and main menu, a new game with its intro, play,
 * firing, contacts, pausing, the stage end, game over with name entry, the high-score table, text
 * pages, settings and exit. Play tests reach into the canvas under its lock to place actors or
 * tiles, then run frames and read the screen, panel state and static counters in Nemo. Score tests
 * start from Phone.freshTable and reload the record store to check what was saved.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * One test a job of the game, each run through the MIDlet as the emulator starts it.
 */
public class JobsTest
{
    private final Nemo game()
    {
        return Phone.game;
    }

    private final GameCanvas canvas()
    {
        return Phone.canvas;
    }

    @Test
    public void startOpensTitleThenMenu()
    {
        Phone.title();
        assertEquals(0, game().screen);
        assertNotNull(canvas().titleImage);
        // '5' on the title opens screen 15, the main menu, with entry 1 selected.
        Phone.tap('5');
        assertEquals(15, game().screen);
        assertEquals(1, game().list.selectedValue());
    }

    @Test
    public void mainMenuMovesWrapsOpensAndComesBack()
    {
        Phone.title();
        Phone.menu();
        assertEquals(15, game().screen);
        // UP from entry 1 wraps to entry 5. After '8' and DOWN the selection reads 3, and SELECT
        // on it opens a page whose selectedValue is -1. The Menu command then returns to entry 1.
        Phone.tap(Phone.UP);
        assertEquals(5, game().list.selectedValue());
        Phone.tap('8');
        Phone.tap(Phone.DOWN);
        assertEquals(3, game().list.selectedValue());
        Phone.tap(Phone.SELECT);
        assertEquals(-1, game().list.selectedValue());
        Phone.menu();
        assertEquals(1, game().list.selectedValue());
    }

    @Test
    public void newGameShowsIntroThenLoadsStage()
    {
        Phone.mainMenu();
        // SELECT on entry 1 starts screen 10. The intro panel is in state 0 and shows the first
        // label in quotes. After six frames '5' skips it, and one frame later play starts on
        // screen 2 with 9 actors, a 96-tile map of 16 px and a limit of 180 000 ms.
        Phone.tap(Phone.SELECT);
        assertEquals(10, game().screen);
        assertEquals(0, canvas().panelState);
        assertEquals("\"" + game().labels[0] + "\"", canvas().lastText);
        Phone.frames(6);
        Phone.tap('5');
        Phone.frames(1);
        assertEquals(2, game().screen);
        assertEquals(9, canvas().actors.length);
        assertEquals(96 * 16, canvas().tileBackground.mapWidth);
        assertEquals(180000L, Nemo.timeLimit);
    }

    /**
     * Reads scrollPos on both sides of one frame under the canvas lock, so no other paint can move
     * it between the two reads.
     */
    private int scrollStep()
    {
        synchronized(canvas())
        {
            int from = canvas().tileBackground.scrollPos;
            Phone.frames(1);
            return canvas().tileBackground.scrollPos - from;
        }
    }

    @Test
    public void playSteersScrollsScoresAndCounts() throws Exception
    {
        Phone.play();
        Actor player = canvas().player;
        int x = player.x;
        int y = player.y;
        // '6' moves the player right and '8' moves it down, with velX left at 0.
        Phone.tap('6');
        Phone.tap('6');
        assertTrue(player.x > x);
        Phone.tap('8');
        assertTrue(player.y > y);
        assertEquals(0, player.velX);
        int slowStep = scrollStep();
        // Once the player is moved to x 150, the map must scroll further per frame than before.
        player.x = 150;
        Phone.frames(3);
        assertTrue(scrollStep() > slowStep);
        long clock = Nemo.elapsedTime;
        // The 50 ms sleep makes sure that real time passes before the 30 frames, so elapsedTime
        // must grow.
        Thread.sleep(50);
        for(int i = 0; i < 30; i++)
            Phone.frames(1);
        assertTrue(Nemo.elapsedTime > clock);
        synchronized(canvas())
        {
            // tally is read before a frame. It must be a positive multiple of 5, and after the
            // frame digitBuffer holds its ones and tens digits.
            int shown = Nemo.tally;
            Phone.frames(1);
            assertTrue(shown >= 5);
            assertEquals(0, shown % 5);
            assertEquals(shown % 10, canvas().digitBuffer[0]);
            assertEquals(shown / 10 % 10, canvas().digitBuffer[1]);
        }
    }

    // Puts a chasing chaser on the player, at the player's place on the map.
    private Chaser chaserOnPlayer()
    {
        // k has no bound, so if no actor is a Chaser, actors[k] throws once k passes the end.
        for(int k = 0; ; k++)
            if(canvas().actors[k] instanceof Chaser)
            {
                Chaser chaser = (Chaser)canvas().actors[k];
                chaser.setPosition(canvas().player.getScreenX(), canvas().player.getScreenY());
                chaser.setVelocity(0, 0);
                // state 1 and a timer of Long.MAX_VALUE are set by hand, rather than waiting for
                // update() to start the chase.
                chaser.state = 1;
                chaser.timer = Long.MAX_VALUE;
                return chaser;
            }
    }

    @Test
    public void fireUsesAShotAndKnocksAChaserAway()
    {
        Phone.play();
        Chaser chaser;
        synchronized(canvas())
        {
            chaser = chaserOnPlayer();
            // The tap runs inside the same lock, so the chaser stays on the player until fire is
            // handled. One shot goes, leaving 5, and the chaser is knocked into state 3.
            Phone.tap(Phone.SELECT);
        }
        assertEquals(5, Nemo.shots);
        assertEquals(3, chaser.state);
        assertTrue(Nemo.tally >= 10);
        assertEquals(1, canvas().player.state);
        // The firing state 1 lasts one run through the player sprite's frames, then returns to 0.
        Phone.frames(canvas().player.sprite.frameTotal);
        assertEquals(0, canvas().player.state);
    }

    @Test
    public void actorsOfEveryKindGiveAndTakeLives()
    {
        Phone.play();
        // Marks each sprite index used by an actor, then requires all eight listed indexes to
        // appear.
        boolean kinds[] = new boolean[12];
        for(int k = 0; k < canvas().actors.length; k++)
            kinds[canvas().actors[k].sprite.index] = true;
        for(int index : new int[] {0, 1, 3, 4, 5, 9, 10, 11})
            assertTrue("sprite " + index, kinds[index]);
        synchronized(canvas())
        {
            // actors[7] is made visible and placed on the player, and two frames of contact bring
            // lives to 7.
            Actor life = canvas().actors[7];
            life.sprite.setVisible(true);
            life.setPosition(canvas().player.getScreenX(), canvas().player.getScreenY());
            Phone.frames(2);
        }
        assertEquals(7, Nemo.lives);
        synchronized(canvas())
        {
            Chaser chaser = chaserOnPlayer();
            Phone.frames(2);
            // state is set to 2 after the two frames, once the player has been hit.
            chaser.state = 2;
        }
        assertEquals(2, canvas().player.state);
        // The hit lasts hurtTicks + 1 frames in state 2, then state 3 takes a life, leaving 6. The
        // 3 × hurtTicks + 2 frames that follow are enough for state to return to 0.
        Phone.frames(Nemo.hurtTicks + 1);
        assertEquals(3, canvas().player.state);
        assertEquals(6, Nemo.lives);
        Phone.frames(3 * Nemo.hurtTicks + 2);
        assertEquals(0, canvas().player.state);
        synchronized(canvas())
        {
            canvas().player.setPosition(4, 20);
            // scrollPos is 16.16, so shifting by 16 gives pixels and dividing by 16 gives the tile
            // column. For example, scrollPos 800 << 16 gives column 50, and tile value 2 goes into
            // column 52 of row 2.
            int col = (canvas().tileBackground.scrollPos >> 16) / 16 + 2;
            canvas().tileBackground.tiles[2][col] = 2;
            Phone.frames(2);
        }
        assertEquals(2, canvas().player.state);
    }

    @Test
    public void menuOrUnmappedKeyPausesAndContinueHoldsTheClock() throws Exception
    {
        Phone.play();
        // Menu during play opens screen 15 with entry 0 selected. SELECT there continues play on
        // screen 2.
        Phone.menu();
        assertEquals(15, game().screen);
        assertEquals(0, game().list.selectedValue());
        long held = Nemo.elapsedTime;
        Thread.sleep(300);
        Phone.tap(Phone.SELECT);
        assertEquals(2, game().screen);
        // The clock must have moved less than 250 ms across the 300 ms pause, so paused time is
        // not counted.
        assertTrue(Nemo.elapsedTime - held < 250);
        // '0', an unmapped key, pauses play the same way as Menu.
        Phone.tap('0');
        assertEquals(15, game().screen);
        assertEquals(0, game().list.selectedValue());
    }

    @Test
    public void stageEndAddsBonusAndShowsNextIntro()
    {
        Phone.play();
        int bonus;
        synchronized(canvas())
        {
            ScrollingBackground map = canvas().tileBackground;
            // The scroll is put at its last position, and lastScoreX is set equal to it so that
            // one frame counts as the stage end.
            map.scrollPos = (map.mapWidth - map.bufferWidth) << 16;
            canvas().lastScoreX = map.scrollPos;
            Nemo.tally = 1000;
            Phone.frames(1);
            // The bonus is 200 plus a tenth of the milliseconds left. For example, 100 000 ms left
            // gives 200 + 1000 = 1200.
            bonus = (int)(200 + (Nemo.timeLimit - Nemo.elapsedTime) / 100);
        }
        assertEquals(1000 + bonus, Nemo.tally);
        Phone.frames(1);
        assertEquals(3, game().screen);
        assertEquals(2, canvas().panelState);
        // After six frames '5' leaves panel 2 and shows the intro panel, state 0, for stage index
        // 1.
        Phone.frames(6);
        Phone.tap('5');
        assertEquals(1, canvas().stageIndex);
        assertEquals(0, canvas().panelState);
    }

    @Test
    public void gameOverTakesNameIntoSavedTable() throws Exception
    {
        Phone.freshTable();
        Phone.play();
        // A score of 15 with no lives left brings panel 1 within two frames. After it, panel 3
        // follows, then screen 16 for name entry.
        Nemo.tally = 15;
        Nemo.lives = 0;
        Phone.frames(2);
        assertEquals(1, canvas().panelState);
        Phone.frames(6);
        Phone.tap('5');
        assertEquals(3, canvas().panelState);
        Phone.frames(6);
        Phone.tap('5');
        Phone.frames(1);
        assertEquals(16, game().screen);
        // On a fresh table, 15 ranks at row 1. UP turns the first cell from A to B, RIGHT moves to
        // the next cell, DOWN wraps A to Z, and SELECT keeps "BZA".
        Phone.tap(Phone.UP);
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals(4, canvas().panelState);
        Phone.frames(6);
        Phone.tap('5');
        Phone.frames(1);
        assertEquals(0, game().screen);
        // The buffer is zeroed before loadRecords, so the reads below come from the record store
        // and not from what was left in memory.
        Arrays.fill(game().buffer, (byte)0);
        game().loadRecords();
        assertEquals("BZA", game().readName(1));
        assertEquals(15, game().readScore(1));
    }

    @Test
    public void highScoresShowTableThatOutlivesRestart() throws Exception
    {
        Phone.freshTable();
        Phone.mainMenu();
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        // DOWN, DOWN, SELECT opens the table page, whose selectedValue is 63, and SELECT returns
        // to entry 1.
        Phone.tap(Phone.SELECT);
        assertEquals(63, game().list.selectedValue());
        assertEquals("JWK", game().readName(0));
        assertEquals(7, game().readScore(4));
        Phone.tap(Phone.SELECT);
        assertEquals(1, game().list.selectedValue());
        // The insert is written with resetStore. Zeroing the buffer and reopening the store shows
        // it saved: 30 takes row 0 and pushes PAC from row 1 to row 2.
        game().insertScore(30);
        game().resetStore(game().pending, "???");
        Arrays.fill(game().buffer, (byte)0);
        game().openStore("AFFTP");
        assertEquals(30, game().readScore(0));
        assertEquals("PAC", game().readName(2));
    }

    @Test
    public void textPagesScrollAndReturn()
    {
        Phone.mainMenu();
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        ItemList page = game().list;
        assertEquals(-1, page.selectedValue());
        // DOWN scrolls the text page down and UP scrolls it back to 0. The next SELECT returns to
        // the menu, and three UPs then pick a second page.
        Phone.tap(Phone.DOWN);
        assertTrue(page.scroll > 0);
        Phone.tap(Phone.UP);
        assertEquals(0, page.scroll);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        assertEquals(-1, game().list.selectedValue());
        Phone.tap(Phone.SELECT);
        assertEquals(1, game().list.selectedValue());
    }

    @Test
    public void settingsTurnVibrationOnAndOff()
    {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        Phone.mainMenu();
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        // Standard output is caught only around the tap that turns vibration on, and is restored
        // in finally even if the tap throws. The vibrator call prints its two arguments, 4 and
        // 2000.
        System.setOut(new PrintStream(printed));
        try
        {
            Phone.tap(Phone.SELECT);
        }
        finally
        {
            System.setOut(out);
        }
        assertEquals(1, Nemo.vibration);
        assertTrue(printed.toString().contains("startVibra(4, 2000)"));
        // Reopening settings and choosing the entry below turns vibration off, and the menu comes
        // back with entry 1 selected.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SELECT);
        assertEquals(0, Nemo.vibration);
        assertEquals(1, game().list.selectedValue());
    }

    @Test
    public void exitDestroysTheMidlet()
    {
        Phone.mainMenu();
        // UP from entry 1 wraps to the last entry, and SELECT on it ends the MIDlet, so the
        // emulator's current MIDlet is no longer this game.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SELECT);
        assertNotSame(game(), MIDletBridge.getCurrentMIDlet());
    }
}
