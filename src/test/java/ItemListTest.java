/*
 * Checks how ItemList lays out and scrolls its text. Each page is painted once to an offscreen 176
 * × 176 image, and contentHeight, scroll and the sprites' frames are read after that paint. '#' in
 * the text forces a line break.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ItemListTest
{
    /**
     * Paints once before returning, so that contentHeight and scroll are read after layout.
     */
    private static ItemList page(String text)
    {
        Phone.start();
        ItemList page = new ItemList("Title", text, null, 176, 176);
        page.paint(Image.createImage(176, 176).getGraphics());
        return page;
    }

    @Test
    public void hashBreaksTheLine()
    {
        assertTrue(page("a#b").contentHeight > page("a b").contentHeight);
    }

    @Test
    public void shortForcedLinesAndABreakAtTheEndWrap()
    {
        StringBuffer text = new StringBuffer();
        for(int i = 0; i < 40; i++)
            text.append("a#");
        // Forty "a#" pairs are expected to take 41 lines of the small system font. A '#' after the
        // last word, as in "a#b#", adds no height to "a#b".
        assertEquals(41 * Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight(), page(text.toString()).contentHeight);
        assertEquals(page("a#b").contentHeight, page("a#b#").contentHeight);
    }

    @Test
    public void lettersSkipPunctuation()
    {
        Phone.start();
        ItemList menu = new ItemList("", null, 176, 176);
        menu.letters = new Sprite(3, 1, 1);
        menu.digits = new Sprite(3, 1, 1);
        menu.addItem("A-1.", 1);
        menu.paint(Image.createImage(176, 176).getGraphics());
        // After painting "A-1." the digits sprite is expected on frame 1, so '-' and '.' are
        // passed over.
        assertEquals(1, menu.digits.getFrame());
    }

    @Test
    public void scrollStopsOnceTheLastLineIsInView()
    {
        ItemList page = page("line 1#line 2#line 3#line 4#line 5#line 6#line 7#line 8#line 9#line 10#"
                             + "line 11#line 12#line 13#line 14#line 15");
        // limit is the content height beyond the 176 px screen, plus the title's height and 16 px.
        int limit = page.contentHeight - 176 + page.titleHeight + 16;
        // nextIndex returns -1 on every step of a text page. Forty steps are enough to reach the
        // limit, and the next step leaves scroll unchanged.
        for(int i = 0; i < 40; i++)
            assertEquals(-1, page.nextIndex());
        assertTrue(page.scroll >= limit);
        int last = page.scroll;
        page.nextIndex();
        assertEquals(last, page.scroll);
    }
}
