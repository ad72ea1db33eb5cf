/*
 * Checks StringTable's text for an unknown id, and that its table loads whole from a stream that
 * gives one byte per read.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StringTableTest
{
    @Test
    public void unknownIdGivesQuestionMarkAndId()
    {
        assertEquals("?53", new StringTable().getString(53));
    }

    @Test
    public void tableGivenInShortReadsLoadsWhole() throws Exception
    {
        Object table = Phone.shortReads("StringTable").newInstance();
        // The copy loaded through one-byte reads must give the same string for id 52 as the
        // normally loaded class.
        assertEquals(new StringTable().getString(52), table.getClass().getMethod("getString", int.class).invoke(table, 52));
    }
}
