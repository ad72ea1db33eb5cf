import static org.junit.Assert.*;

import org.junit.Test;

public class StringTableTest
{
    @Test
    public void unknownIdGivesQuestionMarkAndId()
    {
        assertEquals("?53", new StringTable().getString(53));
    }
}
