/*
 * Runs the game on a MIDP Canvas. A background thread repaints about every 200 ms, and paint
 * switches on game.screen to run one step of the title, gameplay, panel or menu logic before
 * drawing it. Gameplay loads a level from resource files into a ScrollingBackground, actors and
 * HUD sprites; each frame then reads key flags, moves the player, scrolls, updates actors, draws,
 * and checks scoring and the end of the stage. Panels show a picture over wrapped text, and when
 * their scroll ends updatePanel picks the next state. Menus are ItemList objects held in
 * game.list, whose item values choose the actions in updateMenu, and key handlers only set bits in
 * game.flagBits for paint to act on.
 */
import com.nokia.mid.ui.DeviceControl;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
    /**
     * Canvas size read once in the constructor; menus, the title and panels are laid out to it.
     */
    int viewWidth;
    int viewHeight;
    /**
     * Width of the play area; the constructor sets it equal to viewWidth, and the HUD, actor
     * culling and scroll speed thresholds are measured against it.
     */
    int levelWidth;
    /**
     * Largest vertical scroll in 16.16 fixed point, set by loadLevel as map height minus view
     * height; updateGame clamps scrollY to 0..scrollLimit.
     */
    int scrollLimit;
    /**
     * Translation applied by renderGame so the 120-pixel-high play area is centred on taller
     * screens.
     */
    int offsetX;
    int offsetY;
    /**
     * Incremented once per run loop; drives the title blink and the name-entry cursor toggle.
     */
    int frameCount;
    Thread gameThread;
    Image titleImage;
    SpriteList spriteList;
    Sprite hudLeftIcon;
    Sprite hudRightIcon;
    Sprite hudDigits;
    Sprite hudSpare;
    Sprite hudClock;
    Actor actors[];
    Actor player;
    byte levelData[];
    byte constData[];
    int levelOffsets[];
    int tileAttributes[][];
    ScrollingBackground tileBackground;
    public boolean zeroBasedTiles;
    int stageIndex;
    /**
     * Deadlines set by setTimers, in the same time base as Nemo.getElapsed().
     */
    long stateUntil;
    long nextSecond;
    Timer timer;
    long lastTick;
    long frameStart;
    long frameEnd;
    String tileImageFiles[];
    /**
     * Pixels per step handed to player.setVelocity by the move methods.
     */
    int verticalSpeed;
    int horizontalSpeed;
    /**
     * Flag bits seen on the previous applyInput or updateMenu call, so firing and menu actions
     * react to a change in keys, not to a key held across frames.
     */
    int lastPressed;
    /**
     * Four decimal digits of the score, least significant first, filled by drawScoreAndTime.
     */
    public int digitBuffer[];
    /**
     * Horizontal scroll step in 16.16 fixed point, passed to tileBackground.scroll; updateGame
     * sets it every frame before use.
     */
    private int scrollSpeed;
    /**
     * scrollPos at the last distance award in updatePlaying.
     */
    int lastScoreX;
    /**
     * Frames drawn by drawPanel since setPanel; sets when the panel text starts to scroll.
     */
    int panelFrame;
    /**
     * Slot 0 holds the panel picture and slot 1 the rendered text; updatePanel clears both when
     * the panel ends.
     */
    Image panelImages[];
    /**
     * Which panel setPanel built; updatePanel uses it to choose the state that follows.
     */
    int panelState;
    String imageFiles[];
    /**
     * String ids indexed by stageIndex, so only stages 0 to 3 have a game-over and a stage-end
     * text.
     */
    int gameOverTextIds[];
    int stageEndTextIds[];
    int textMaxWidth;
    String lastText;
    public int panelWidth;
    public int panelHeight;
    /**
     * How far the panel text has scrolled up, in pixels; isScrollDone compares it with
     * panelOverflow.
     */
    int scrollOffset;
    /**
     * Panel content height minus panel height, recomputed by drawPanel; positive when the text
     * does not fit.
     */
    int panelOverflow;
    private final Nemo game;

    public GameCanvas(Nemo nemo)
    {
        frameCount = 0;
        stageIndex = 0;
        timer = new Timer();
        lastTick = 0L;
        tileImageFiles = new String[] {
            "/tiles1.png", "/tiles1.png", "/tiles2.png", "/tiles2.png"
        };
        verticalSpeed = 4;
        horizontalSpeed = 4;
        lastPressed = 0;
        digitBuffer = new int[4];
        scrollSpeed = 2;
        panelImages = new Image[2];
        imageFiles = (new String[] 
        {
            "/marlin.png", "/diving_mask.png", "/arrow.png", "/turtle.png", "/nemo.png"
        });
        gameOverTextIds = (new int[] {
            36, 37, 38, 39
        });
        stageEndTextIds = (new int[] {
            32, 33, 34, 35
        });
        game = nemo;
        viewWidth = getWidth();
        viewHeight = getHeight();
        levelWidth = viewWidth;
        // Example: viewHeight 208 gives (208 - 120) / 2 = 44; any height of 120 or less gives 0.
        offsetY = Math.max(0, (viewHeight - 120) / 2);
        // Always 0 here, because levelWidth was just set to viewWidth.
        offsetX = (viewWidth - levelWidth) / 2;
        initTitle();
        // The thread starts last, so initTitle has already set the state and fields that the first
        // paint reads.
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Each pass asks for a repaint and waits in serviceRepaints until paint has run, then sleeps
     * for the rest of a 200 ms frame. Example: a 150 ms frame sleeps 50 ms; a frame that took more
     * than 200 ms sleeps 8 ms. This caps the game at about five updates per second, and every game
     * step runs inside paint.
     */
    public final void run()
    {
        do
        {
            frameStart = System.currentTimeMillis();
            frameCount++;
            repaint();
            serviceRepaints();
            Thread.yield();
            frameEnd = System.currentTimeMillis();
            long spent = frameEnd - frameStart;
            try
            {
                Thread.sleep(200 - spent >= 0 ? 200 - spent : 8L);
            }
            catch(Exception exception) { }
        } while(true);
    }

    public final void showInstructions()
    {
        // An ItemList with a title and body text and no sprite; state 15 hands it to updateMenu
        // and ItemList.paint.
        game.list = new ItemList(game.strings.getString(5), game.strings.getString(22), null, viewWidth, viewHeight);
        game.screen = 15;
    }

    public final void showAbout()
    {
        game.list = new ItemList(game.strings.getString(6), game.strings.getString(4), null, viewWidth, viewHeight);
        game.screen = 15;
    }

    public final void showLevelSelect()
    {
        // Shows the label of the current stage.
        game.list = new ItemList(game.labels[stageIndex], null, viewWidth, viewHeight);
        game.screen = 15;
    }

    public final void addMenuChrome(ItemList itemlist)
    {
    }

    /**
     * value is stored on every row and comes back from selectedValue: 63 from the main menu
     * returns to that menu, 64 after a game saves the entered name and shows the final panel.
     */
    public final void showScoreBoard(int value)
    {
        game.list = new ItemList(game.strings.getString(9), "", new Sprite(6, 3, 3), viewWidth, viewHeight);
        game.list.wrap = false;
        game.list.restartScroll();
        addMenuChrome(game.list);
        for(int rank = 0; rank < 5; rank++)
        {
            // Each row is rank padded to 6, name padded to 10, then score left-padded to 6, built
            // with the game's padding helpers for this list.
            String rankText = Nemo.padRightFor(game, game.list, Integer.toString(rank + 1), 6);
            String scoreText = Nemo.padLeftFor(game, game.list, Integer.toString(game.readScore(rank)), 6);
            String nameText = Nemo.padRightFor(game, game.list, game.readName(rank), 10);
            game.list.addItem((new StringBuffer()).append(rankText).append(nameText).append(scoreText).toString(), value);
        }

        // Selected rows use the normal text colour, so no row is highlighted.
        game.list.selColor = game.list.fgColor;
        game.list.indent = 2;
        game.screen = 15;
        game.selectRow();
    }

    public final void showMainMenu(boolean canResume)
    {
        // Item values pair with the cases in updateMenu: 0 resume or 1 new game, 3 instructions, 4
        // scores, 2 about, 9 settings, 5 exit.
        game.list = new ItemList(game.strings.getString(52), "", new Sprite(6, 3, 3), viewWidth, viewHeight);
        addMenuChrome(game.list);
        if(canResume)
            game.list.addItem(game.strings.getString(15), 0);
        else
            game.list.addItem(game.strings.getString(7), 1);
        game.list.addItem(game.strings.getString(5), 3);
        game.list.addItem(game.strings.getString(9), 4);
        game.list.addItem(game.strings.getString(6), 2);
        game.list.addItem(game.strings.getString(49), 9);
        game.list.addItem(game.strings.getString(16), 5);
        game.screen = 15;
    }

    public final void showSettingsMenu()
    {
        game.list = new ItemList(game.strings.getString(49), "", new Sprite(6, 3, 3), viewWidth, viewHeight);
        addMenuChrome(game.list);
        // Values 6 and 7 turn vibration on and off in updateMenu.
        game.list.addItem(game.strings.getString(43), 6);
        game.list.addItem(game.strings.getString(44), 7);
        game.screen = 15;
    }

    public final void showSoundMenu()
    {
        game.list = new ItemList(game.strings.getString(49), "", new Sprite(6, 3, 3), viewWidth, viewHeight);
        addMenuChrome(game.list);
        // Values 12 and 13 turn sound on and off in updateMenu.
        game.list.addItem(game.strings.getString(47), 12);
        game.list.addItem(game.strings.getString(48), 13);
        game.screen = 15;
    }

    public final void setTimers(long duration)
    {
        // Both are absolute times from Nemo.getElapsed(); a duration of 9000 puts stateUntil nine
        // seconds ahead.
        nextSecond = Nemo.getElapsed() + 1000L;
        stateUntil = Nemo.getElapsed() + duration;
    }

    public final void setState(int next)
    {
        // State 14 clears the screen for one frame, then paint copies nextScreen into screen. A
        // new state therefore starts on the following frame.
        game.screen = 14;
        game.nextScreen = next;
    }

    /**
     * Resets lives and shots to 6, the stage and the tally, then shows the title. titleImage also
     * marks that no game is running: updateMenu offers the main menu without resume while it is
     * set, and starting a game sets it to null.
     */
    public final void initTitle()
    {
        Nemo.lives = 6;
        Nemo.shots = 6;
        stageIndex = 0;
        Nemo.tally = 0;
        try
        {
            // On failure titleImage keeps its earlier value, and drawTitle draws nothing while it
            // is null.
            titleImage = Image.createImage("/title.png");
        }
        catch(Exception exception) { }
        Nemo.playSound(0);
        setState(0);
    }

    // Resource layout: two-byte big-endian length, one skipped byte, then the payload.
    private byte[] readResource(String path)
    {
        try
        {
            // Any failure, including a missing resource, returns null. Example: header bytes 0x01
            // 0x2C give a 300-byte payload.
            InputStream inputstream = getClass().getResourceAsStream(path);
            int size = (inputstream.read() << 8) + inputstream.read();
            inputstream.read();
            byte data[] = new byte[size];
            new DataInputStream(inputstream).readFully(data);
            inputstream.close();
            return data;
        }
        catch(Exception exception)
        {
            return null;
        }
    }

    /**
     * Reads the constants file and the level file for a stage, builds the tile background, HUD
     * sprites, player and actors, and resets the level timer. Only record 0 of the level file is
     * used for tiles, time and actors. Only IOException is caught, so other exceptions reach the
     * caller.
     */
    public final void loadLevel(int level)
    {
        try
        {
            constData = readResource((new StringBuffer()).append("/gameconsts").append(level + 1).append(".dat").toString());
            // Constant offsets used: 0 tile kinds, 1 and 2 tile width and height, 3 collision
            // flag, 4 zero-based flag, 54 player priority, 58 column x, 59 attribute columns, 60
            // onward the attribute table.
            Nemo.playerPriority = constData[54];
            game.tileKinds = constData[0];
            game.columnX = constData[58];
            game.checkCollisions = constData[3] != 0;
            zeroBasedTiles = constData[4] != 0;
            game.tileWidth = constData[1];
            game.tileHeight = constData[2];
            byte columns = constData[59];
            // game.tileKinds rows by constData[59] columns, read row-major from offset 60. Example:
            // 3 rows of 4 use bytes 60..71. Values are signed, -128..127.
            tileAttributes = new int[game.tileKinds][columns];
            for(int row = 0, pos = 0; row < game.tileKinds; row++)
                for(int col = 0; col < columns; col++)
                    tileAttributes[row][col] = constData[60 + pos++];

            // The constants are copied into fields and tileAttributes, so the buffer can be
            // released here.
            constData = null;
            Image image = Image.createImage(tileImageFiles[level]);
            // Frames are the tile size from constData[1] and [2], so the counts are the sheet size
            // divided by it. A zero size throws ArithmeticException, which the IOException catch
            // does not handle.
            Sprite sprite = new Sprite(image, image.getWidth() / game.tileWidth, image.getHeight() / game.tileHeight);
            levelData = readResource((new StringBuffer()).append("/levels").append(level + 1).append(".dat").toString());
            parseLevelData();
            // zeroBasedTiles must already be set from constData, because loadLevelTiles uses it to
            // adjust tile indices.
            tileBackground = new ScrollingBackground(sprite, loadLevelTiles(0), tileAttributes, levelWidth, 120);
            // Subtraction binds tighter than the shift. Example: map height 240 and view height
            // 208 give 32 << 16.
            scrollLimit = tileBackground.mapHeight - viewHeight << 16;
            hudClock = new Sprite(2, 1);
            hudLeftIcon = new Sprite(10, 3);
            hudRightIcon = new Sprite(8, 1);
            hudSpare = new Sprite(11, 3);
            hudDigits = new Sprite(7, 5, 2);
            spriteList = new SpriteList();
            Nemo.resetTimer(levelTimeLimit(0));
            // The player starts at (4, 20) with no velocity, and frame 0 or 1 is later chosen by
            // direction in moveLeft and moveRight.
            player = new HitEffect(new Sprite(6, 3, 3));
            player.sprite.setHitBox(10, 7, 10, 10);
            player.setPosition(4, 20);
            lastScoreX = 0;
            // Arguments are x from 0, y from 8, width levelWidth minus the frame width, and height
            // min(viewHeight, 120) minus the frame height minus 8.
            player.setHitBox(0, 8, levelWidth - player.sprite.getFrameWidth(), Math.min(viewHeight, 120) - player.sprite.getFrameHeight() - 8);
            player.setVelocity(0, 0);
            spriteList.add(player.sprite);
            createActors(0);
            // createActors is the last reader of levelData, so the buffer is dropped only after
            // it.
            levelData = null;
        }
        catch(IOException ioexception) { }
        Nemo.playSound(1);
    }

    /**
     * Each of the three show methods builds a panel, starts a nine-second timer and enters state
     * 10 after the clearing frame.
     */
    public final void showLevelIntro()
    {
        setPanel(0);
        setTimers(9000L);
        setState(10);
        Nemo.playSound(0);
    }

    public final void showEndScreen()
    {
        setPanel(3);
        setTimers(9000L);
        setState(10);
    }

    public final void showFinalScreen()
    {
        setPanel(4);
        setTimers(9000L);
        setState(10);
    }

    private void moveUp()
    {
        player.setVelocity(0, -verticalSpeed);
    }

    private void moveDown()
    {
        player.setVelocity(0, verticalSpeed);
    }

    private void moveLeft()
    {
        player.setVelocity(-horizontalSpeed, 0);
        player.setFrame(0);
    }

    private void moveRight()
    {
        player.setVelocity(horizontalSpeed, 0);
        player.setFrame(1);
    }

    /**
     * With no direction held, the velocity is halved each frame, so the player slows down instead
     * of stopping at once.
     */
    private void stopPlayer()
    {
        player.halveVelocity();
    }

    private void tryFire()
    {
        // Fires only with shots left and state 0, and each shot uses one.
        if(Nemo.shots > 0 && ((HitEffect)player).state == 0)
        {
            ((HitEffect)player).fire();
            Nemo.playSound(2);
            Nemo.shots--;
        }
    }

    /**
     * Fire takes priority over directions, and only one direction applies per frame, in the order
     * up, down, left, right. Fire acts only when the flag bits differ from the last frame, so a
     * held fire key shoots once.
     */
    private void applyInput()
    {
        if((game.flagBits & 0x200) != 0)
        {
            if(game.flagBits != lastPressed)
                tryFire();
        } else
        if((game.flagBits & 2) != 0)
            moveUp();
        else
        if((game.flagBits & 4) != 0)
            moveDown();
        else
        if((game.flagBits & 8) != 0)
            moveLeft();
        else
        if((game.flagBits & 0x10) != 0)
            moveRight();
        else
            stopPlayer();
        lastPressed = game.flagBits;
    }

    public final void keyRepeated(int keyCode)
    {
        keyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        // Any release clears every bit, including bits of keys still held.
        game.flagBits = 0;
    }

    /**
     * Game actions are mapped first; when getGameAction gives none, the raw key code is tried.
     * Keys 2, 8, 4, 6 and 5 repeat the direction and fire bits, 1, 3 and 7 set nothing, and any
     * other key sets 0x400, which menus treat as select.
     */
    public final void keyPressed(int keyCode)
    {
        boolean flag = false;
        switch(getGameAction(keyCode))
        {
        case UP:
            game.flagBits |= 2;
            flag = true;
            break;
        case DOWN:
            game.flagBits |= 4;
            flag = true;
            break;
        case LEFT:
            game.flagBits |= 8;
            flag = true;
            break;
        case RIGHT:
            game.flagBits |= 0x10;
            flag = true;
            break;
        case FIRE:
            game.flagBits |= 0x200;
            flag = true;
            break;
        default:
            flag = false;
            break;
        }
        if(flag)
            return;
        switch(keyCode)
        {
        default:
            game.flagBits |= 0x400;
            break;

        case KEY_NUM2:
            game.flagBits |= 2;
            break;

        case KEY_NUM8:
            game.flagBits |= 4;
            break;

        case KEY_NUM4:
            game.flagBits |= 8;
            break;

        case KEY_NUM6:
            game.flagBits |= 0x10;
            break;

        case KEY_NUM5:
            game.flagBits |= 0x200;
            break;

        case KEY_NUM1:
            break;

        case KEY_NUM3:
            break;

        case KEY_NUM7:
            break;
        }
    }

    // Each level record: 8 header bytes, 9 bytes per actor, then the tile grid.
    private void parseLevelData()
    {
        // The first byte is the record count; each record starts with an 8-byte header whose bytes
        // 2-3 give columns and 4-5 rows as hundreds plus units, and byte 7 the actor count.
        // Example: columns 1,20 = 120, rows 0,8 = 8 and 5 actors give a record of 8 + 45 + 960 =
        // 1013 bytes.
        int i = 0;
        byte count = levelData[i++];
        levelOffsets = new int[count];
        for(int index = 0; index < count; index++)
        {
            levelOffsets[index] = i;
            i += 8 + levelData[i + 7] * 9 + (levelData[i + 2] * 100 + levelData[i + 2 + 1]) * (levelData[i + 4] * 100 + levelData[i + 4 + 1]);
        }

    }

    public final int levelActorCount(int level)
    {
        int base = levelOffsets[level];
        return levelData[base + 7];
    }

    /**
     * Header bytes 0 and 1 are minutes and seconds. Example: 1 and 30 give 90 seconds, returned as
     * 90000 ms.
     */
    public final int levelTimeLimit(int level)
    {
        int base = levelOffsets[level];
        return (levelData[base + 0] * 60 + levelData[base + 0 + 1]) * 1000;
    }

    public final int levelColumns(int level)
    {
        int base = levelOffsets[level];
        return levelData[base + 2] * 100 + levelData[base + 2 + 1];
    }

    public final int levelRows(int level)
    {
        int base = levelOffsets[level];
        return levelData[base + 4] * 100 + levelData[base + 4 + 1];
    }

    public final byte[][] loadLevelTiles(int level)
    {
        int rowLength = levelColumns(level);
        int rows = levelRows(level);
        // levelData[start - 1] is header byte 7, the actor count, so the tile grid begins after
        // that many 9-byte actor entries.
        int start = levelOffsets[level] + 8;
        byte tiles[][] = new byte[rows][];
        for(int pos = start + levelData[start - 1] * 9, row = 0; row < rows; row++)
        {
            tiles[row] = new byte[rowLength];
            for(int col = 0; col < rowLength; col++)
            {
                byte tile = levelData[pos++];
                // With zeroBasedTiles off, positive tile indices drop by one. 0 and negatives are
                // kept.
                if(!zeroBasedTiles && tile > 0)
                    tile--;
                tiles[row][col] = tile;
            }

        }

        return tiles;
    }

    public final int toUnsigned(byte value)
    {
        // Example: byte -1 becomes 255, so positions and kinds read from level data cover 0..255.
        return value >= 0 ? value : value + 256;
    }

    private final void createActors(int level)
    {
        int count = levelActorCount(level);
        actors = new Actor[count];
        for(int n = 0; n < count; n++)
        {
            int base = levelOffsets[level];
            int entry = n * 9;
            // Entry bytes: 0 range, 1 row shift, 2-3 x low and high, 4-5 y low and high, 6-7
            // signed parameters, 8 kind. Addition binds tighter than the shift, so xLow 44 and
            // xHigh 1 give pixel 300, stored as 300 << 16.
            int range = toUnsigned(levelData[base + 8 + entry + 0]);
            int rowShift = toUnsigned(levelData[base + 8 + entry + 1]);
            int xLow = toUnsigned(levelData[base + 8 + entry + 2]);
            int xHigh = toUnsigned(levelData[base + 8 + entry + 3]);
            int yLow = toUnsigned(levelData[base + 8 + entry + 4]);
            int yHigh = toUnsigned(levelData[base + 8 + entry + 5]);
            byte param1 = levelData[base + 8 + entry + 6];
            byte param2 = levelData[base + 8 + entry + 7];
            int kind = toUnsigned(levelData[base + 8 + entry + 8]);
            // Positions are 16.16 fixed point.
            int x = xLow + 256 * xHigh << 16;
            int y = yLow + 256 * yHigh << 16;
            Actor actor = null;
            // A range of 0 in the data stands for one screen width.
            if(range == 0)
                range = viewWidth;
            switch(kind)
            {
            default:
                break;

            case 8: // '\b'
                actor = new Enemy(new Sprite(10, 3), 2);
                actor.sprite.setHitBox(-6, -6, 22, 22);
                break;

            case 1: // '\001'
                actor = new Chaser(new Sprite(3, 1, 1), 3, param1, param2, range, player);
                // Kind 1 starts 32 pixels higher for each unit of rowShift; kind 4 below starts 24
                // pixels lower.
                y -= 32 * rowShift << 16;
                break;

            case 2: // '\002'
                actor = new Chaser(new Sprite(1, 2, 1), 4, param1, param2, range, player);
                break;

            case 3: // '\003'
                actor = new Chaser(new Sprite(5, 2), 2, param1, param2, range, player);
                break;

            case 4: // '\004'
                actor = new Chaser(new Sprite(4, 2, 1), 1, param1, param2, range, player);
                y += 0x180000;
                break;

            case 5: // '\005'
                actor = new Enemy(new Sprite(0, 2, 2), 0);
                // Kind 5 sets x and y before updateHitBox, which is called before the shared
                // setPosition below.
                actor.x = x;
                actor.y = y;
                ((Enemy)actor).updateHitBox();
                break;

            case 6: // '\006'
                actor = new Enemy(new Sprite(9, 1), 5);
                actor.sprite.setHitBox(-6, -6, 22, 22);
                break;

            case 7: // '\007'
                actor = new Enemy(new Sprite(11, 3), 1);
                actor.sprite.setHitBox(-6, -6, 22, 22);
                break;
            }
            actor.setPosition(x, y);
            actor.setPivot(x, y);
            actors[n] = actor;
            // Every actor starts hidden and outside spriteList; cullActors shows it once it comes
            // near the screen.
            actor.sprite.setVisible(false);
        }

    }

    /**
     * Centres, in levelWidth, the left icon, a digit for shots, the right icon and a digit for
     * lives, with gaps of 2 pixels; the digit sprite's frame number is the count itself.
     */
    public final void drawHud(Graphics g, int y)
    {
        int gap = 2;
        int hudW = hudLeftIcon.getFrameWidth() + gap + gap + gap + gap
                   + 2 * hudDigits.getFrameWidth() + hudRightIcon.getFrameWidth();
        int startX = (levelWidth - hudW) / 2;
        hudLeftIcon.draw(g, startX, y);
        startX += hudLeftIcon.getFrameWidth() + gap;
        hudDigits.setFrame(Nemo.shots);
        hudDigits.draw(g, startX, y);
        startX += hudDigits.getFrameWidth() + gap + gap;
        hudRightIcon.draw(g, startX, y);
        startX += hudRightIcon.getFrameWidth() + gap;
        hudDigits.setFrame(Nemo.lives);
        hudDigits.draw(g, startX, y);
    }

    public final void drawScoreAndTime(Graphics g)
    {
        int y = 0;
        int score = Nemo.tally;
        // Shows only the last four digits of the tally, 6 pixels apart starting 24 pixels from the
        // right edge. Example: 1234 fills digitBuffer as 4,3,2,1 and draws 1,2,3,4.
        int scoreX = levelWidth - 24;
        for(int k = 0; k < 4; k++)
        {
            int digit = score % 10;
            score /= 10;
            digitBuffer[k] = digit;
        }

        for(int k = 0; k < 4; k++)
        {
            hudDigits.setFrame(digitBuffer[4 - k - 1]);
            hudDigits.draw(g, scoreX + k * 6, y);
        }

        drawHud(g, y);
        // Remaining time is clamped at 0 and shown as three digits drawn right to left from timeX.
        // Example: 95 seconds draws 5 at timeX, 9 at timeX - 6 and 0 at timeX - 12.
        long remaining = Nemo.timeLimit - Nemo.elapsedTime;
        if(remaining <= 0L)
            remaining = 0L;
        int secs = (int)(remaining / 1000L);
        int timeX = 18 + hudClock.getFrameWidth() / 2;
        for(int k = 0; k < 3; k++)
        {
            int digit = secs % 10;
            hudDigits.setFrame(digit);
            hudDigits.draw(g, timeX - k * 6, y);
            secs /= 10;
        }

        hudClock.draw(g, 0, y);
    }

    /**
     * Actor contact counts only while the player is in state 0 or 1. The tile test samples two
     * points, 30 and 15 pixels to the right and 12 pixels down in 16.16 units, and a blocked tile
     * at either calls activate, only in state 0.
     */
    private void handleCollisions()
    {
        for(int k = 0; k < actors.length; k++)
            if(actors[k] != null && actors[k] != player && (player.state == 0 || player.state == 1) && actors[k].sprite.collidesWith(player.sprite))
                actors[k].onCollide(player);

        int px = player.getScreenX();
        int py = player.getScreenY();
        if(player.state == 0 && (tileBackground.isBlocked(px + 0x1e0000, py + 0xc0000) || tileBackground.isBlocked(px + 0xf0000, py + 0xc0000)))
            player.activate();
    }

    private void updateSpritePosition(Actor actor)
    {
        // World positions are 16.16; scroll is subtracted and the result turned into whole screen
        // pixels for the sprite.
        int y = (actor.y >> 16) - (tileBackground.scrollY >> 16);
        int x = (actor.x >> 16) - (tileBackground.scrollPos >> 16);
        actor.sprite.setPosition(x, y);
    }

    private void updateActors()
    {
        for(int k = 0; k < actors.length; k++)
            if(actors[k] != null)
                updateSpritePosition(actors[k]);

    }

    /**
     * Actors more than 24 pixels off the left edge are removed for good. The scan stops at the
     * first actor more than two levelWidths ahead, so entries after it are neither shown nor
     * updated this frame.
     */
    private void cullActors()
    {
        for(int k = 0; k < actors.length; k++)
        {
            Actor actor = actors[k];
            if(actor != null)
            {
                int sxTest = (actor.x - tileBackground.scrollPos) >> 16;
                if(sxTest < -24)
                {
                    actors[k] = null;
                    spriteList.remove(actor.sprite);
                    actor.sprite.setVisible(false);
                    continue;
                }
                if(sxTest > levelWidth * 2)
                    break;
                int idx = actor.sprite.index;
                // Sprites 10 and 11 belong only to Enemy actors made in createActors, and they are
                // not shown again while in mode 4.
                boolean skip = (idx == 11 || idx == 10) && ((Enemy)actor).mode == 4;
                if(!actor.sprite.isVisible() && !skip)
                {
                    actor.sprite.setVisible(true);
                    spriteList.add(actor.sprite);
                }
                actor.update();
            }
        }

    }

    public final void updateGame()
    {
        // Exactly 0x400 or 0x800, with no other bit set, pauses and opens the menu with resume.
        if(game.flagBits == 1024 || game.flagBits == 2048)
        {
            showMainMenu(true);
            return;
        }
        if(player.state != 2 && game.screen == 2)
        {
            // The scroll step rises with the player's x: 2, 4 or 8 pixels in 16.16 below
            // levelWidth / 8, below levelWidth / 4, or further. Example: levelWidth 176 gives
            // limits 22 and 44. Scrolling stops while the player is in state 2.
            int px = player.x;
            if(px < levelWidth / 8)
                scrollSpeed = 0x20000;
            else
            if(px < levelWidth / 4)
                scrollSpeed = 0x40000;
            else
                scrollSpeed = 0x80000;
        } else
        {
            scrollSpeed = 0;
        }
        // Order matters: input sets the velocity, step moves the player against the tiles, then
        // the vertical scroll follows the player before actors are culled and the view scrolls
        // sideways.
        applyInput();
        ((HitEffect)player).step(tileBackground);
        int targetY = player.y << 16;
        tileBackground.scrollY = Math.max(0, Math.min(scrollLimit, targetY));
        cullActors();
        tileBackground.scroll(scrollSpeed);
        Nemo.accumulateTime();
    }

    /**
     * Drops the level's objects after a stage ends or the game is lost, before the panel state.
     * The actors array is kept but its entries are set to null.
     */
    public final void releaseResources()
    {
        tileBackground = null;
        game.list = null;
        spriteList = null;
        hudLeftIcon = null;
        hudDigits = null;
        hudSpare = null;
        hudClock = null;
        player = null;
        levelData = null;
        constData = null;
        levelOffsets = null;
        tileAttributes = null;
        for(int k = 0; k < actors.length; k++)
            actors[k] = null;

    }

    /**
     * Runs after renderGame in state 2. A stage ends when scrollPos reaches the map width minus
     * the buffer width; lives at zero or time below zero give the game-over panel.
     */
    public final void updatePlaying()
    {
        if(game.screen != 2)
            return;
        // Awards 5 points each time the scroll passes game.tileWidth pixels beyond the last
        // award.
        if((player.state == 0 || player.state == 1) && (tileBackground.scrollPos - lastScoreX) >> 16 > game.tileWidth)
        {
            lastScoreX = tileBackground.scrollPos;
            Nemo.tally += 5;
        }
        if(game.checkCollisions)
            handleCollisions();
        if(tileBackground.scrollPos >= (tileBackground.mapWidth - tileBackground.bufferWidth) << 16)
        {
            releaseResources();
            // Bonus: 200 times the stage number plus one point per 100 ms left. Example: the first
            // stage with 45000 ms left adds 200 + 450.
            Nemo.tally += 200 * (stageIndex + 1);
            Nemo.tally += (Nemo.timeLimit - Nemo.elapsedTime) / 100L;
            setTimers(9000L);
            setPanel(2);
            Nemo.playSound(1);
            setState(3);
        } else
        if(Nemo.lives <= 0)
        {
            releaseResources();
            setTimers(9000L);
            setPanel(1);
            setState(3);
        } else
        if(Nemo.timeLimit - Nemo.elapsedTime < 0L)
        {
            releaseResources();
            setTimers(9000L);
            setPanel(1);
            setState(3);
        }
    }

    public final void renderGame(Graphics g)
    {
        // The play area is drawn at offsetY; when the screen is taller, bands of that height above
        // and below it are filled with red.
        g.translate(offsetX, offsetY);
        player.sprite.setPosition(player.getX(), player.getY());
        updateActors();
        tileBackground.render(g);
        spriteList.draw(g, 0, 0);
        drawScoreAndTime(g);
        if(offsetY > 0)
        {
            g.setColor(0xff0000);
            g.fillRect(0, -offsetY, viewWidth, offsetY);
            g.fillRect(0, 120, viewWidth, offsetY);
        }
    }

    /**
     * Any key leaves the title for the main menu without resume; clearing the flags keeps the same
     * press from acting in the menu.
     */
    public final void leaveTitleOnKey()
    {
        if(game.flagBits != 0)
        {
            game.flagBits = 0;
            showMainMenu(false);
            return;
        } else
        {
            return;
        }
    }

    public final void drawTitle(Graphics g)
    {
        if(titleImage == null) return;

        int titleX = (viewWidth - titleImage.getWidth()) / 2;
        // Example: viewHeight 208 and an image 100 high give y 79, moved up to 29 during frames 26
        // to 49 of every 50, so the title bobs.
        int titleY = (viewHeight - titleImage.getHeight() / 2) / 2;

        if(frameCount % 50 > 25)
            titleY -= titleImage.getHeight() / 2;

        g.setClip(0, 0, viewWidth, viewHeight);
        g.translate(0, 0);
        g.setColor(0xffffff);
        g.fillRect(0, 0, viewWidth, viewHeight);
        g.drawImage(titleImage, titleX, titleY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Does nothing until the panel scroll has finished. Then state 0 loads the stage, 1 goes to
     * name entry or the title, 2 goes to the next stage or ends after the fourth, 3 opens the
     * score board in state 16, and 4 resets the store and returns to the title.
     */
    public final void updatePanel()
    {
        if(!isScrollDone()) return;

        panelImages[0] = null;
        panelImages[1] = null;

        switch(panelState)
        {
            case 0:
                loadLevel(stageIndex);
                setState(2);
                break;

            case 1:
                // A result above -1 from insertScore leads to the score panel and name entry;
                // otherwise back to the title.
                if(game.insertScore(Nemo.tally) > -1)
                {
                    showEndScreen();
                    break;
                }
                initTitle();
                break;

            case 2:
                stageIndex++;
                // There are four stages; tileImageFiles, gameOverTextIds and stageEndTextIds each
                // have four entries.
                if(stageIndex == 4)
                {
                    if(game.insertScore(Nemo.tally) > -1)
                        showEndScreen();
                    else
                        initTitle();
                    break;
                }
                showLevelIntro();
                break;

            case 3:
                showScoreBoard(64);
                setState(16);
                break;

            case 4:
                game.resetStore(game.pending, "???");
                initTitle();
                break;

            default:
                break;
        }
    }

    /**
     * Up and down change the letter, left and right move between cells; returns false when none of
     * these bits is set.
     */
    private boolean handleNameEntry(ItemList itemlist)
    {
        boolean consumed = true;

        if((game.flagBits & 2) != 0)
        {
            game.nextLetter();
        } else
        if((game.flagBits & 4) != 0)
        {
            game.prevLetter();
        } else
        if((game.flagBits & 8) != 0)
        {
            game.prevCell();
        } else
        if((game.flagBits & 0x10) != 0)
        {
            game.nextCell();
        } else
        {
            consumed = false;
        }

        return consumed;
    }

    public final void updateMenu(ItemList itemlist)
    {
        // In name entry the cursor cell toggles every third frame, whether or not a key changed.
        if(game.screen == 16 && frameCount % 3 == 0)
        {
            game.toggleCell();
            game.list.dirty = true;
        }

        // Everything below acts only when the flag bits differ from the last call, so a held or
        // repeated key acts once.
        if(game.flagBits == lastPressed) return;

        if(game.screen == 16 && handleNameEntry(game.list))
            game.list.dirty = true;

        // Outside state 15, bit 0x800 is replaced by 0x400, so in name entry it acts as select
        // instead of back.
        if((game.flagBits & 0x800) != 0 && game.screen != 15)
            game.flagBits = 1024;

        lastPressed = game.flagBits;

        if((game.flagBits & 0x800) != 0)
        {
            if(titleImage != null)
                showMainMenu(false);
            else
                showMainMenu(true);
            return;
        }

        if((game.flagBits & 2) != 0)
        {
            // In state 16 the same up and down bits also move the list selection after editing the
            // name.
            itemlist.prevIndex();
        } else
        if((game.flagBits & 4) != 0)
        {
            itemlist.nextIndex();
        } else
        if((game.flagBits & 0x200) != 0 || (game.flagBits & 0x400) != 0)
        {
            int selection = itemlist.selectedValue();
            switch(selection)
            {
            // Resume sets screen 2 directly, with no clearing frame, after snapshotTime.
            case 0: // '\0'
                Nemo.snapshotTime();
                game.screen = 2;
                break;

            case 1: // '\001'
                // Clearing titleImage marks that a game is running, so later menus offer resume.
                titleImage = null;
                showLevelIntro();
                break;

            case 2: // '\002'
                showAbout();
                break;

            case 3: // '\003'
                showInstructions();
                break;

            case 4: // '\004'
                showScoreBoard(63);
                break;

            case 5: // '\005'
                game.destroyApp(false);
                game.notifyDestroyed();
                break;

            case 6: // '\006'
                Nemo.vibration = 1;
                // Also runs the vibrator for 2000 ms as a test.
                DeviceControl.startVibra(4, 2000L);
                if(titleImage != null)
                    showMainMenu(false);
                else
                    showMainMenu(true);
                break;

            case 7: // '\007'
                Nemo.vibration = 0;
                if(titleImage != null)
                    showMainMenu(false);
                else
                    showMainMenu(true);
                break;

            case 8: // '\b'
                showLevelSelect();
                break;

            case 9: // '\t'
                showSettingsMenu();
                break;

            case 10: // '\n'
                showSoundMenu();
                break;

            case 11: // '\013'
                showSettingsMenu();
                break;

            case 12: // '\f'
                Nemo.sound = 1;
                Nemo.playSound(0);
                if(titleImage != null)
                    showMainMenu(false);
                else
                    showMainMenu(true);
                break;

            case 13: // '\r'
                Nemo.sound = 0;
                if(titleImage != null)
                    showMainMenu(false);
                else
                    showMainMenu(true);
                break;

            case 63: // '?'
            case -1:
                if(titleImage != null)
                    showMainMenu(false);
                else
                    showMainMenu(true);
                break;

            case 64: // '@'
                game.saveCell();
                showFinalScreen();
                break;
            }
        }
    }

    /**
     * Synchronized so a whole frame of logic and drawing runs as one unit. States: 0 title, 2
     * play, 3 and 10 panels, 14 clear and switch, 15 menu, 16 menu with name entry.
     */
    public final synchronized void paint(Graphics g)
    {
        switch(game.screen)
        {
            case 0:
                leaveTitleOnKey();
                // leaveTitleOnKey may open the menu, so the title is drawn only if still on state
                // 0.
                if(game.screen == 0)
                    drawTitle(g);
                break;

            case 2:
                // updateGame may open the pause menu, so drawing and end-of-stage checks run only
                // if still in state 2.
                updateGame();
                if(game.screen == 2)
                {
                    renderGame(g);
                    updatePlaying();
                }
                break;

            case 3:
            case 10:
                // updatePanel runs first and may clear the images, so drawPanel is skipped on the
                // frame a panel ends.
                updatePanel();
                if(panelImages[0] != null)
                    drawPanel(g);
                break;

            case 14:
                g.translate(0, 0);
                g.setClip(0, 0, viewWidth, viewHeight);
                g.setColor(0xffffff);
                g.fillRect(0, 0, viewWidth, viewHeight);
                game.screen = game.nextScreen;
                break;

            case 15:
                if(game.list != null)
                {
                    updateMenu(game.list);
                    game.list.paint(g);
                }
                break;

            case 16:
                if(game.list != null)
                {
                    updateMenu(game.list);
                    // Marked dirty every frame so the toggling name cursor is redrawn.
                    game.list.dirty = true;
                    game.list.paint(g);
                }
                break;
        }
    }

    /**
     * Resets the panel counters and loads its picture and text. States 0, 1, 3 and 4 use
     * imageFiles[0]; any other state uses stageIndex + 1. The text is wrapped to panelWidth - 4
     * and shown in quotes.
     */
    public final void setPanel(int state)
    {
        panelFrame = 0;
        panelState = state;
        panelOverflow = 0;
        scrollOffset = 0;
        panelWidth = viewWidth;
        panelHeight = viewHeight;
        try
        {
            int imageIndex = 0;
            if(state != 0 && state != 1 && state != 3 && state != 4)
                imageIndex = stageIndex + 1;
            panelImages[0] = Image.createImage(imageFiles[imageIndex]);
        }
        catch(Exception exception) { }
        switch(state)
        {
        case 0: // '\0'
            panelImages[1] = renderText((new StringBuffer()).append("\"").append(game.labels[stageIndex]).append("\"").toString(), panelWidth - 4);
            break;

        case 1: // '\001'
            panelImages[1] = renderText((new StringBuffer()).append("\"").append(game.strings.getString(gameOverTextIds[stageIndex])).append("\"").toString(), panelWidth - 4);
            break;

        case 2: // '\002'
            panelImages[1] = renderText((new StringBuffer()).append("\"").append(game.strings.getString(stageEndTextIds[stageIndex])).append("\"").toString(), panelWidth - 4);
            break;

        case 3: // '\003'
            // The score panel shows string 11 followed by the tally and a full stop.
            panelImages[1] = renderText((new StringBuffer()).append("\"").append(game.strings.getString(11)).append(" ").append(Nemo.tally).append(". ").append("\"").toString(), panelWidth - 4);
            break;

        case 4: // '\004'
            panelImages[1] = renderText((new StringBuffer()).append("\"").append(game.strings.getString(20)).append("\"").toString(), panelWidth - 4);
            break;

        default:
            panelImages[1] = renderText("\"CD\"", panelWidth - 4);
            break;
        }
    }

    public final Image createSolidImage(int width, int height, int color)
    {
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        return image;
    }

    /**
     * Renders white text on black into a new image. Text that fits uses one line, 4 pixels taller
     * than the font; longer text is word-wrapped greedily.
     */
    public final Image renderText(String s, int maxWidth)
    {
        lastText = s;
        textMaxWidth = maxWidth;
        Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if(font.stringWidth(s) > maxWidth)
        {
            // Word-wrap into lines no wider than maxWidth.
            int segIdx = -1;
            int spaceW = font.charWidth(' ');
            char chars[] = s.toCharArray();
            int len = s.length();
            // Line slots are estimated from the width of 'W'; wordStarts[k] holds the index of the
            // space before line k, and -1 for the first line.
            int wordStarts[] = new int[len * font.charWidth('W') / maxWidth + 4];
            int colW[] = new int[wordStarts.length - 1];
            wordStarts[0] = -1;
            int runW = 0;
            // runW sums the current word; at a space or the last character the word joins the
            // current line if it fits with one space, or else starts a new line. Example: char
            // width 10, space 4, maxWidth 80, "aaa bbb ccc": lines are "aaa bbb" (64) and "ccc",
            // because 64 + 4 + 30 = 98 > 80.
            for(int pos = 0; pos < len; pos++)
            {
                if(chars[pos] != ' ')
                    runW += font.charWidth(chars[pos]);
                if(pos != len - 1 && chars[pos] != ' ')
                    continue;
                if(segIdx != -1 && colW[segIdx] + runW + spaceW <= maxWidth)
                    colW[segIdx] += spaceW;
                else
                    segIdx++;
                colW[segIdx] += runW;
                wordStarts[segIdx + 1] = pos != len - 1 ? pos : pos + 1;
                runW = 0;
            }

            int rowH = font.getHeight() + 1;
            // One row per line, plus 15 pixels below the last row.
            int imgH = rowH * (segIdx + 1) - 1 + 15;
            Image textImg = Image.createImage(maxWidth, imgH);
            Graphics g = textImg.getGraphics();
            g.setColor(0);
            g.fillRect(0, 0, maxWidth, textImg.getHeight());
            g.setColor(0xffffff);
            g.setFont(font);
            for(int row = 0; row <= segIdx; row++)
                g.drawString(s.substring(wordStarts[row] + 1, wordStarts[row + 1]), 0, row * rowH, Graphics.TOP | Graphics.LEFT);

            return textImg;
        } else
        {
            Image img = createSolidImage(maxWidth, font.getHeight() + 4, 0);
            Graphics g = img.getGraphics();
            g.setFont(font);
            g.setColor(0xffffff);
            g.drawString(s, 0, 0, Graphics.TOP | Graphics.LEFT);
            return img;
        }
    }

    public final boolean hasInput()
    {
        return game.flagBits != 0;
    }

    public final boolean isScrollDone()
    {
        // True once scrollOffset is more than panelOverflow + 30; before the first drawPanel both
        // are 0, so it is false.
        return panelOverflow - scrollOffset + 30 < 0;
    }

    public final void drawPanel(Graphics graphics)
    {
        // Example: picture 100, text 80 and panel 160 give 100 + 6 + 80 - 160 = 26 pixels of
        // overflow.
        panelOverflow = (panelImages[0].getHeight() + 6 + panelImages[1].getHeight()) - panelHeight;
        panelFrame++;
        // Text holds still for 8 frames, then moves 3/4 pixel per frame: frame 16 gives (3 * 8) >>
        // 2 = 6.
        scrollOffset = panelFrame > 8 ? (3 * (panelFrame - 8)) >> 2 : 0;
        // Flags are cleared at frame 8, so only a key pressed after that can end the panel.
        if(panelFrame == 8)
            game.flagBits = 0;
        // The panel runs until the text has scrolled 16 pixels past its overflow, or for 25 frames
        // when it fits, and any key after frame 4 ends it. Example: overflow 40 ends at frame 84,
        // where (3 * 76) >> 2 = 57 exceeds 56.
        if((panelOverflow > 0 ? scrollOffset <= panelOverflow + 16 : panelFrame <= 25) && (panelFrame <= 4 || !hasInput()))
        {
            // When the text fits, the negative overflow is halved and scrollOffset clamped to it;
            // a negative offset leaves the text unshifted.
            if(panelOverflow < 0)
                panelOverflow >>= 1;
            if(scrollOffset > panelOverflow)
                scrollOffset = panelOverflow;
            if(panelImages[1] == null)
            {
                graphics.drawImage(panelImages[0], 0, -scrollOffset, Graphics.TOP | Graphics.LEFT);
                return;
            }
            int offY = 0;
            graphics.drawImage(panelImages[0], 0, -offY, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0);
            graphics.fillRect(0, panelImages[0].getHeight() - offY, panelWidth, panelHeight);
            int boxH = panelImages[1].getHeight() + 2;
            // The text box is limited to the space left below the picture.
            if((panelHeight - 1 - panelImages[0].getHeight()) + offY < boxH)
                boxH = (panelHeight - 1 - panelImages[0].getHeight()) + offY;
            graphics.setColor(0);
            graphics.drawRect(0, panelImages[0].getHeight() - offY, panelWidth - 1, 1);
            // The clip keeps scrolled text inside the box under the picture.
            graphics.setClip(2, panelImages[0].getHeight() + 2 - offY, panelWidth - 3, boxH - 3);
            graphics.drawImage(panelImages[1], 2, (panelImages[0].getHeight() + 3) - offY - (scrollOffset > 0 ? scrollOffset : 0), Graphics.TOP | Graphics.LEFT);
        } else
        {
            // Pushes scrollOffset 2 pixels past the threshold of isScrollDone, so updatePanel
            // moves on at the next frame.
            scrollOffset = panelOverflow + 32;
            return;
        }
    }

}
