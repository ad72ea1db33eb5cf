/*
 * Checks the high-score table's insertion order and the name editor, each test starting from a
 * fresh record store on the title screen.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class NemoTest
{
    private Nemo game;

    @Before
    public void firstRunTable() throws Exception
    {
        Phone.freshTable();
        Phone.title();
        game = Phone.game;
    }

    @Test
    public void insertGoesBelowTiesAndShiftsLowerRowsDown()
    {
        // 10 goes to row 2, below the 10 already in row 1, and rows 2 and 3 move down one place.
        // That leaves BOB's 8 last, and another 8 is refused with -1, so a tie with the last row
        // does not enter.
        assertEquals(2, game.insertScore(10));
        assertEquals("PAC", game.readName(1));
        assertEquals("AAA", game.readName(2));
        assertEquals("JON", game.readName(3));
        assertEquals("BOB", game.readName(4));
        assertEquals(8, game.readScore(4));
        assertEquals(-1, game.insertScore(8));
    }

    @Test
    public void nameEditorWrapsLettersAndCellsAndBlinkRestoresTheLetter()
    {
        synchronized(Phone.canvas)
        {
            // 100 goes to row 0 with name AAA. prevLetter wraps A to Z, nextLetter wraps it back,
            // and prevCell from cell 0 wraps to cell 2.
            game.insertScore(100);
            Phone.canvas.showScoreBoard(64);
            game.prevLetter();
            assertEquals("ZAA", game.readName(0));
            game.nextLetter();
            game.prevCell();
            game.prevLetter();
            assertEquals("AAZ", game.readName(0));
            game.nextCell();
            game.nextLetter();
            // nextCell from cell 2 wraps to cell 0, and nextLetter there gives B. toggleCell
            // blanks that cell, and a second toggle brings the B back.
            game.toggleCell();
            assertEquals(" AZ", game.readName(0));
            game.toggleCell();
            assertEquals("BAZ", game.readName(0));
        }
    }
}
