import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet Nemo in MicroEmulator's headless mode, as the phone would, and drives its
 * canvas: keys and the Menu command go in through the canvas and the MIDlet, and each frame is a
 * paint of the canvas, run under its lock so a tap is seen by exactly one frame.
 */
class Phone
{
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
    static Nemo game;
    static GameCanvas canvas;
    static Image screen;

    static synchronized void start()
    {
        if(game != null && MIDletBridge.getCurrentMIDlet() == game)
            return;
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Nemo"});
        game = (Nemo)MIDletBridge.getCurrentMIDlet();
        while(Display.getDisplay(game).getCurrent() == null)
            Thread.yield();
        canvas = (GameCanvas)Display.getDisplay(game).getCurrent();
        screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    }

    static void frames(int n)
    {
        for(int i = 0; i < n; i++)
            canvas.paint(screen.getGraphics());
    }

    static void tap(int keyCode)
    {
        synchronized(canvas)
        {
            canvas.keyPressed(keyCode);
            frames(1);
            canvas.keyReleased(keyCode);
            frames(1);
        }
    }

    // The Menu command, as the right soft key gives it, then the key's release.
    static void menu()
    {
        synchronized(canvas)
        {
            game.commandAction(game.menuCommand, canvas);
            frames(1);
            canvas.keyReleased(-7);
            frames(1);
        }
    }

    static void title()
    {
        start();
        synchronized(canvas)
        {
            canvas.initTitle();
            frames(1);
        }
    }

    static void mainMenu()
    {
        title();
        tap('5');
    }

    // New game from the main menu; the intro panel is skipped by a key once it may be.
    static void play()
    {
        mainMenu();
        tap(SELECT);
        frames(6);
        tap('5');
        while(game.screen != 2)
            frames(1);
        frames(1);
    }

    // The named class defined anew by a loader whose resource streams give one byte a read, as a
    // stream may give fewer bytes than asked for.
    static Class shortReads(final String name) throws Exception
    {
        final ClassLoader parent = Phone.class.getClassLoader();
        return new ClassLoader(parent)
        {
            protected Class loadClass(String className, boolean resolve) throws ClassNotFoundException
            {
                if(!className.equals(name))
                    return super.loadClass(className, resolve);
                try
                {
                    byte code[] = Files.readAllBytes(Paths.get(parent.getResource(name + ".class").toURI()));
                    return defineClass(name, code, 0, code.length);
                }
                catch(Exception e)
                {
                    throw new ClassNotFoundException(name, e);
                }
            }

            public InputStream getResourceAsStream(String path)
            {
                return new FilterInputStream(super.getResourceAsStream(path))
                {
                    public int read(byte b[], int off, int len) throws IOException
                    {
                        return super.read(b, off, Math.min(len, 1));
                    }
                };
            }
        }.loadClass(name);
    }

    // The record store as on a first run.
    static void freshTable() throws Exception
    {
        start();
        if(RecordStore.listRecordStores() != null)
            RecordStore.deleteRecordStore("AFFTP");
        game.openStore("AFFTP");
    }
}
