/*
 * Paints either a menu or a wrapped text page on a J2ME Graphics target, with an optional centered
 * title and an animated Sprite pointer. After addItem it draws vertically centered rows,
 * highlights the selected one and moves the pointer beside it. With no items it word-wraps the
 * text field and scrolls it, and prevIndex and nextIndex change scroll and set dirty. When letters
 * and digits are set, uncentered rows use fixed 6-pixel bitmap glyphs in place of the font.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ItemList
{
    int titleHeight;

    /**
     * init resets title to null and titleHeight to 0, so both are assigned after it and the text
     * starts one font height down.
     */
    public ItemList(String title, String text, Sprite sprite, int vWidth, int vHeight)
    {
        titleHeight = 12;
        init(text, sprite, vWidth, vHeight);
        this.title = title;
        titleHeight = font.getHeight();
    }

    /**
     * init leaves titleHeight at 0, so text starts at the top.
     */
    public ItemList(String s, Sprite sprite, int i, int j)
    {
        titleHeight = 12;
        init(s, sprite, i, j);
    }

    private void init(String s, Sprite sprite, int i, int j)
    {
        selected = 0;
        bgColor = 0x99ee;
        fgColor = 0;
        selColor = 65280;
        dirty = true;
        width = i;
        height = j;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        titleHeight = 0;
        title = null;
        centered = false;
        scroll = 0;
        scrollActive = false;
        indent = 40;
        text = s;
        this.sprite = sprite;
    }

    public final void restartScroll()
    {
        // Places the sprite one frame width left of the view with its bottom 12 pixels above the
        // lower edge. Without a sprite nothing changes.
        if(sprite != null)
        {
            sprite.posX = -sprite.getFrameWidth();
            sprite.posY = height - sprite.getFrameHeight() - 12;
            scrollActive = true;
            scrollDone = false;
        }
    }

    /**
     * Runs once per paint while scrollActive. The sprite walks right one pixel per call, cycling
     * frames 0 to 2, until posX passes width / 2 - frameWidth. It then stands and steps nextFrame
     * until the frame is 0 again, which sets scrollDone, and then walks on until restartScroll
     * resets it past the right edge. With width 120 and frame width 16 it stops at posX 45.
     */
    private boolean scrollSprite()
    {
        if(!scrollDone && sprite.posX > width / 2 - sprite.getFrameWidth())
        {
            sprite.nextFrame();
            if(sprite.getFrame() == 0)
            {
                scrollDone = true;
                return true;
            } else
            {
                return true;
            }
        }
        if(sprite.posX > width)
        {
            restartScroll();
            return true;
        } else
        {
            sprite.posX++;
            sprite.setFrame((sprite.getFrame() + 1) % 3);
            return true;
        }
    }

    /**
     * Replaces a row's text without changing count or values, so the row must already exist.
     */
    public final void setItem(int i, String s)
    {
        items[i] = s;
    }

    /**
     * The value is cut to a byte, so 200 comes back from selectedValue as -56; count must stay
     * below 10.
     */
    public final void addItem(String s, int i)
    {
        values[count] = (byte)i;
        items[count++] = s;
    }

    public final int prevIndex()
    {
        // With no items the list is a text page: up scrolls back one font height while scroll is
        // positive and returns -1.
        if(count == 0)
        {
            if(scroll > 0)
            {
                dirty = true;
                scroll -= font.getHeight();
            }
            return -1;
        }
        selected--;
        if(selected < 0)
            selected = count - 1;
        return selected;
    }

    public final int nextIndex()
    {
        if(count == 0)
        {
            // The limit uses the contentHeight from the last wrapText, so it reflects the text
            // only after a paint.
            if(scroll < contentHeight - height + titleHeight + 16)
            {
                dirty = true;
                scroll += font.getHeight();
            }
            return -1;
        }
        selected++;
        selected %= count;
        return selected;
    }

    public final int selectedValue()
    {
        if(count == 0)
            return -1;
        else
            return values[selected];
    }

    public final int textWidth(String s)
    {
        // Bitmap glyphs are 6 pixels apart in drawLetters, so width is length times 6.
        return letters != null ? s.length() * 6 : font.stringWidth(s);
    }

    public final int spaceWidth()
    {
        return letters != null ? 6 : font.charWidth(' ');
    }

    /**
     * Greedy wrap: lastSpace is the current line's index, w[k] line k's pixel width, and buff[k +
     * 1] the index just past its end, with buff[0] = -1. Each finished word joins the line plus
     * one space if it fits, else opens a new line. With 5-pixel letters, 3-pixel space and width
     * 50, "ab cd" sets w[0] 10 and buff[1] 2 at the space, then 10 + 10 + 3 fits at d, giving w[0]
     * 23, buff[1] 5 and one line.
     */
    public final void wrapText(Graphics g)
    {
        String content = text;
        Font currentFont = g.getFont();
        int lastSpace = -1;
        char[] textTokens;
        int buff[];
        int w[];
        char seperator = ' ';
        // '#' forces a line break
        byte token = 35;
        int spaceSize = font.charWidth(seperator);
        textTokens = content.toCharArray();
        int textLength = content.length();
        // Each character ends at most two lines, a word that does not fit and then a '#' break,
        // so short lines between forced breaks give at most 2 * textLength lines.
        buff = new int[2 * textLength + 1];
        w = new int[buff.length - 1];
        buff[0] = -1;
        int currTokenWidth = 0;
        int position = 0;
        do
        {
            if(position >= textLength)
                break;
            char currChar = textTokens[position];
            if(currChar != seperator && currChar != token)
                currTokenWidth += font.charWidth(currChar);
            if(position == textLength - 1 || currChar == seperator || currChar == token)
            {
                if(lastSpace == -1 || w[lastSpace] + currTokenWidth + spaceSize > width)
                    lastSpace++;
                else
                    w[lastSpace] += spaceSize;
                w[lastSpace] += currTokenWidth;
                // At the last character the end is position + 1 so substring keeps that character.
                buff[lastSpace + 1] = position != textLength - 1 ? position : position + 1;
                if(currChar == token)
                {
                    // This matters when '#' is the last character, since it then lies inside the
                    // drawn substring.
                    textTokens[position] = seperator;
                    // A break that ends the text opens no line.
                    if(position != textLength - 1)
                        lastSpace++;
                }
                currTokenWidth = 0;
            }
            position++;
        } while(true);
        content = new String(textTokens);
        int stringHeight = font.getHeight();
        g.setFont(font);
        if(title != null)
        {
            g.setColor(0);
            g.drawString(title, (width - font.stringWidth(title)) / 2, 0, Graphics.TOP | Graphics.LEFT);
            // The clip stops scrolled lines from covering the title, and it stays set on g
            // afterwards.
            g.setClip(0, titleHeight, width, height - titleHeight - 1);
        }
        g.setColor(fgColor);
        for(int i = 0; i <= lastSpace; i++)
            g.drawString(content.substring(buff[i] + 1, buff[i + 1]), 0, titleHeight + i * (stringHeight + 1) - scroll, Graphics.TOP | Graphics.LEFT);

        // One line height more than the line count; nextIndex uses it as its scroll limit.
        contentHeight = (lastSpace + 2) * stringHeight;
        g.setFont(currentFont);
    }

    private void drawLetters(Graphics g, String s, int x, int y)
    {
        int length = s.length();
        byte b[] = s.getBytes();
        for(int i = 0; i < length; i++)
        {
            int number = b[i];
            if(number == 32)
                continue;
            // Digit bytes map to digits frames and both letter cases to the same letters frames,
            // each 6 px apart; other bytes are skipped like spaces.
            if(number >= 48 && number <= 57)
            {
                number -= 48;
                digits.setFrame(number);
                digits.draw(g, x + i * 6, y);
                continue;
            }
            if(number >= 65 && number <= 90)
            {
                number -= 65;
                letters.setFrame(number);
                letters.draw(g, x + i * 6, y);
                continue;
            }
            if(number >= 97 && number <= 122)
            {
                number -= 97;
                letters.setFrame(number);
                letters.draw(g, x + i * 6, y);
            }
        }

    }

    /**
     * A text page repaints only while dirty. A list repaints in full on every call and advances
     * the pointer one step.
     */
    public final void paint(Graphics targetGraphics)
    {
            if(count == 0)
            {
                if(dirty)
                {
                    targetGraphics.setColor(bgColor);
                    targetGraphics.fillRect(0, 0, width, height);
                    wrapText(targetGraphics);
                    dirty = false;
                }
                return;
            }
            targetGraphics.setColor(bgColor);
            targetGraphics.fillRect(0, 0, width, height);
            if(title != null)
            {
                targetGraphics.setFont(font);
                targetGraphics.setColor(0);
                targetGraphics.drawString(title, (width - font.stringWidth(title)) / 2, 0, Graphics.TOP | Graphics.LEFT);
                targetGraphics.setClip(0, titleHeight, width, height - titleHeight);
            }
            Font currentFont = targetGraphics.getFont();
            int stringHeight;
            if(letters != null)
                stringHeight = letters.getFrameHeight();
            else
                stringHeight = currentFont.getHeight();
            // Height 100 and four rows of 12 pixels give (100 - 48) / 2 = 26, so rows start at 26,
            // 38, 50 and 62.
            int baseStart = (height - count * stringHeight) / 2;
            for(int i = 0; i < count; i++)
            {
                if(selected == i)
                    targetGraphics.setColor(selColor);
                else
                    targetGraphics.setColor(fgColor);
                if(centered)
                {
                    int stringWidth = currentFont.stringWidth(items[i]);
                    targetGraphics.drawString(items[i], (width - stringWidth) / 2, baseStart + i * stringHeight, Graphics.TOP | Graphics.LEFT);
                } else
                {
                    if(letters != null)
                    {
                        drawLetters(targetGraphics, items[i], indent, baseStart + i * stringHeight);
                        continue;
                    }
                    targetGraphics.drawString(items[i], indent, baseStart + i * stringHeight, Graphics.TOP | Graphics.LEFT);
                }
            }
            if(sprite != null)
            {
                if(scrollActive)
                {
                    scrollSprite();
                    sprite.draw(targetGraphics, 0, 0);
                } else
                {
                    sprite.setFrame((sprite.getFrame() + 1) % 3);
                    // Without a scroll the pointer sits at the left edge, centered on the selected
                    // row.
                    sprite.draw(targetGraphics, 0, baseStart + stringHeight * selected + (stringHeight - sprite.getFrameHeight()) / 2);
                }
            }
    }

    public int bgColor;
    public int fgColor;
    public int selColor;
    /**
     * Read only in text mode.
     */
    public boolean dirty;
    public boolean centered;
    public boolean wrap;
    public int indent;
    public Sprite letters;
    public Sprite digits;
    private int width;
    private int height;
    private Sprite sprite;
    private Font font;
    private String items[] = new String[10];
    private byte values[] = new byte[10];
       private String title;
    private String text;
    private int count;
    private int selected = 0;
    /**
     * Pixels the text page is shifted up.
     */
    int scroll;
    boolean scrollActive;
    boolean scrollDone;
    int contentHeight;
}
