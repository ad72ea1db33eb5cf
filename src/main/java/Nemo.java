/*
 * Runs the MIDlet: the constructor loads the score table, reads four labels from a StringTable and
 * shows a GameCanvas whose single command sets a bit in flagBits. Static fields and methods hold
 * game-wide counters, the random seed and a pausable clock. The table lives in buffer and is
 * stored in a RecordStore. insertScore opens a row, selectRow and the cell and letter methods edit
 * its three-letter name in place, and refreshList rewrites that row of list after each edit.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class Nemo extends MIDlet
  implements CommandListener
{

    public static int lives;
    public static int sound = 1;
    public static int vibration = 1;
    public static int tally;
    public static int shots;
    /**
     * The low 16 bits of the start time plus 22, so the first seed lies in 22..65557.
     */
    public static int seed = (int) (System.currentTimeMillis() & 0xffffL) + 22;
    /**
     * elapsedTime is what getElapsed reports, snapshot the instant it is measured from, and
     * accumulated a base added to it.
     */
    static long elapsedTime;
    static long timeLimit;
    static long snapshot;
    static long accumulated;
         private Display display;
         private GameCanvas canvas;
             public ItemList list;
             public int tileKinds;
    public static int hurtTicks = 10;

    public int rowIndex;
    public int offsetY;
    public int letterIndex;
    public int rowOffset;
    StringTable strings;
    Command menuCommand;

    /**
     * Filled from string ids 23 to 26 by the constructor.
     */
    public String[] labels = new String[4];

    private RecordStore rs = null;
    private String storeName;

    // high score table: 5 rows of 7 bytes (3-byte name followed by a 4-byte score)
        public byte buffer[] = new byte[35];
    public static int rank = 0;
    public static int playerPriority;
    int state;
    public int screen;
    public int pending;
    public int columnX;
    public boolean checkCollisions;
    public int tileWidth;
    public int tileHeight;
    byte letter;
    public int id;

    public int lines;
    public boolean enabled;


    public Nemo()
    {
        tileKinds = 0;
        state = 0;
        rowIndex = 0;
        strings = new StringTable();
        // Runs before the canvas exists, so buffer is filled from the store or with defaults
        // first.
        openStore("AFFTP");
        labels[0] = strings.getString(23);
        labels[1] = strings.getString(24);
        labels[2] = strings.getString(25);
        labels[3] = strings.getString(26);


        display = Display.getDisplay(this);
        canvas = new GameCanvas(this);
                menuCommand = new Command(strings.getString(51), Command.SCREEN, 7);
                canvas.addCommand(menuCommand);
        canvas.setCommandListener(this);
     }

        public final void commandAction(Command command, Displayable displayable)
        {
           // Sets bit 0x800 in flagBits, which the canvas reads; OR keeps any other pending bits.
           if(command == menuCommand)
              flagBits |= 0x800;
        }

// --------------------------------------------------------------------

  protected final void startApp()
  {
     display.setCurrent(canvas);
  }

// --------------------------------------------------------------------

  protected final void pauseApp()
  {
  }

// --------------------------------------------------------------------

  protected final void destroyApp(boolean unconditional)
  {
  }

// --------------------------------------------------------------------

  public static final void playSound(int tune)
  {
  }

// --------------------------------------------------------------------

  public static final void loseLife()
  {
        // lives is kept within 0..9 by loseLife and addLife.
        if(lives > 0)
           lives--;
  }

// --------------------------------------------------------------------

  public static final void addLife()
  {
     if(lives < 9)
        lives++;
  }

// --------------------------------------------------------------------

  public static final void addShot()
  {
     shots ++;
  }

// --------------------------------------------------------------------

  public static final void addTally(int v)
  {
     tally += v;
  }

// --------------------------------------------------------------------

  public static final int nextSeed()
  {
     // After the first call seed stays in 0..30268, so the product cannot overflow. From seed 200:
     // 200 * 171 = 34200, and 34200 - 30269 = 3931.
     seed = seed * 171 % 30269;
     return seed;
  }

// --------------------------------------------------------------------

  public static final long getElapsed()
  {
     // elapsedTime changes only through accumulateTime, startClock or resetTimer, so the value is
     // as fresh as the last of those calls.
     return elapsedTime;
  }

// --------------------------------------------------------------------

  public static final void resetTimer(long v)
  {
     // Starts a fresh count with v as timeLimit and elapsed time back at 0.
     startClock(v);
  }

// --------------------------------------------------------------------

  public static final void snapshotTime()
  {
    // Backdates snapshot by the elapsed time already shown, so accumulateTime resumes from it.
    // With elapsedTime 5000 and accumulated 0, a call 2000 ms later yields 7000.
    snapshot = System.currentTimeMillis() - elapsedTime;
  }

// --------------------------------------------------------------------

  private static void startClock(long initial)
  {
        timeLimit = initial;
        accumulated = 0L;
        snapshot = System.currentTimeMillis();
        elapsedTime = 0L;
  }

// --------------------------------------------------------------------

  public static final void accumulateTime()
  {
     // Right after startClock, a call 3000 ms later makes elapsedTime 3000.
     long elapsed = System.currentTimeMillis() - snapshot;
     elapsedTime = accumulated + elapsed;
  }
// --------------------------------------------------------------------

    public final void refreshList()
    {
        // The row is rank padded to 6 spaces, name to 10, then score right-aligned in 6. list must
        // be set and already hold row rowIndex.
        String s1 = padRight(list, Integer.toString(rowIndex + 1), 6);
        String s2 = padLeft(list, Integer.toString(readScore(rowIndex)), 6);
        String s3 = padRight(list, readName(rowIndex), 10);
        list.setItem(rowIndex, s1 + s3 + s2);
        list.dirty = true;
    }

    /**
     * Scans from the top for the first score strictly below i, so a tie lands under the older
     * entry. With 20, 10, 9, 8, 7 and i 15 it stops at row 1, moves rows 1 to 3 down one, drops
     * the 7 and writes 15 with name AAA. Returns the row, or -1 if i beats none.
     */
    public final int insertScore(int i)
    {
        int j = 0;
        do
        {
            if(j >= 5)
                break;
            if(i > readScore(j))
            {
                rowIndex = j;
                int k = 5 - j - 1;
                if(k > 0)
                    System.arraycopy(buffer, j * 7, buffer, (j + 1) * 7, k * 7);
                writeScore(j, i);
                writeName(j, "AAA");
                selectRow();
                return j;
            }
            j++;
        } while(true);
        return -1;
    }


    public final void selectRow()
    {
        // rowOffset is the row's byte offset and letterIndex the letter 0..2 within the 3-byte
        // name.
        rowOffset = rowIndex * 7;
        letterIndex = 0;
        loadCell();
    }

    public final void loadCell()
    {
        // letter caches the cell so toggleCell can blank it and still restore it.
        letter = buffer[letterIndex + rowOffset];
    }

    public final void saveCell()
    {
        buffer[letterIndex + rowOffset] = letter;
    }


    public final void toggleCell()
    {
        // The first call blanks the cell. Calling again on a blank cell restores the cached
        // letter, so repeated calls blink it.
        if(buffer[letterIndex + rowOffset] != 32)
            buffer[letterIndex + rowOffset] = 32;
        else
            saveCell();
        refreshList();
    }

    public final void nextLetter()
    {
            // Steps through ASCII A to Z, wrapping Z to A, and writes the byte straight into the
            // table.
            letter++;
        if(letter > 90)
            letter = 65;
        buffer[letterIndex + rowOffset] = letter;
        refreshList();
    }

    public final void prevLetter()
    {
            letter--;
        if(letter < 65)
            letter = 90;
        buffer[letterIndex + rowOffset] = letter;
        refreshList();
    }

    public final void nextCell()
    {
        // Writing the cached letter back first undoes any blank left by toggleCell; loadCell then
        // caches the next cell.
        saveCell();
        letterIndex++;
        if(letterIndex >= 3)
            letterIndex = 0;
        loadCell();
    }

    public final void prevCell()
    {
        saveCell();
        letterIndex--;
        if(letterIndex < 0)
            letterIndex = 2;
        loadCell();
    }

    public final void writeName(int i, String s)
    {
        // Copies exactly three bytes of the default encoding into the row's name slot, so s must
        // yield at least three.
        System.arraycopy(s.getBytes(), 0, buffer, i * 7, 3);
    }

    public final String readName(int i)
    {
        return new String(buffer, i * 7, 3);
    }

    public final void writeScore(int i, int j)
    {
        // Big-endian in bytes 3 to 6 of the row: 300 is stored as 0, 0, 1, 44.
        int k = i * 7;
        buffer[k + 3 + 0] = (byte)(j >> 24);
        buffer[k + 3 + 1] = (byte)(j >> 16);
        buffer[k + 3 + 2] = (byte)(j >> 8);
        buffer[k + 3 + 3] = (byte)j;
    }

    public final int readScore(int i)
    {
        int j = i * 7;
        // Each mask drops the byte's sign extension, so 0, 0, 1, 44 gives 256 + 44 = 300.
        return (buffer[j + 3] << 24 & 0xff000000) + (buffer[j + 3 + 1] << 16 & 0xff0000) + (buffer[j + 3 + 2] << 8 & 0xff00) + (buffer[j + 3 + 3] & 0xff);
    }

    /**
     * Creates the store if needed. On zero records or any failure it writes the default table in
     * descending order, as insertScore expects. Otherwise it reads record 1.
     */
    public final void openStore(String s)
    {
        int i = 0;
        boolean reset = true;
        storeName = s;
        try
        {
            // The true flag creates the store when absent. It is closed at once, and each load or
            // save reopens it.
            rs = RecordStore.openRecordStore(storeName, reset);
            i = rs.getNumRecords();
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
            i = 0;
        }
        if(i == 0)
        {
            writeName(0, "JWK");
            writeScore(0, 20);
            writeName(1, "PAC");
            writeScore(1, 10);
            writeName(2, "JON");
            writeScore(2, 9);
            writeName(3, "BOB");
            writeScore(3, 8);
            writeName(4, "PET");
            writeScore(4, 7);
            saveRecords();
        } else
        {
            loadRecords();
        }
    }

    private void deleteStore()
    {
        try
        {
                    // listRecordStores returns null when this suite owns no store, so deletion is
                    // tried only otherwise; errors are ignored.
                    if(RecordStore.listRecordStores() != null)
                        RecordStore.deleteRecordStore(storeName);
        }
        catch(Exception e)
        {
        }
    }

    public final void resetStore(int i, String password)
    {
        // saveRecords then recreates the store with the in-memory table as its one record.
        deleteStore();
        saveRecords();
    }

    private void saveRecords()
    {
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            // addRecord appends a new record holding all 35 bytes; exceptions are ignored.
            rs.addRecord(buffer, 0, buffer.length);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    public final void loadRecords()
    {
        try
        {
            rs = RecordStore.openRecordStore(storeName, true);
            // Copies record 1 into buffer from offset 0; exceptions are ignored.
            rs.getRecord(1, buffer, 0);
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }

    static final String padRightFor(Nemo nemo, ItemList itemlist, String s, int i)
    {
        return nemo.padRight(itemlist, s, i);
    }

    private String padRight(ItemList itemlist, String s, int i)
    {
        // With 6-pixel glyphs, "12" and i 6 give (36 - 12) / 6 = 4 spaces; a text wider than i
        // spaces gets none.
        int j = (i * itemlist.spaceWidth() - itemlist.textWidth(s)) / itemlist.spaceWidth();
        StringBuffer buffer1 = new StringBuffer(s);
        for(int k = 0; k < j; k++)
            buffer1.append(" ");
        return buffer1.toString();
    }

    static final String padLeftFor(Nemo nemo, ItemList itemlist, String s, int i)
    {
        return nemo.padLeft(itemlist, s, i);
    }

    private String padLeft(ItemList itemlist, String s, int i)
    {
        // Same count as padRight, but the spaces go first so numbers line up on the right.
        int j = (i * itemlist.spaceWidth() - itemlist.textWidth(s)) / itemlist.spaceWidth();
        StringBuffer buffer1 = new StringBuffer();
        for(int k = 0; k < j; k++)
            buffer1.append(" ");
        buffer1.append(s);
        return buffer1.toString();
    }

int nextScreen=0;
int doAction=0;
/**
 * In this class only commandAction writes it, by OR, so earlier bits stay set.
 */
public int flagBits=0;

}
