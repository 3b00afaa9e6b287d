import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts the real lineMidlet in MicroEmulator's headless mode, with line.jad's properties and a
// fresh home for its record store, and drives it with the phone's key codes.
final class Game
{
    /**
     * The 128 × 128 device matches the screen image and the update(128, 128) calls below.
     */
    static final String[] ARGS = {
        "--rms", "file", "--usesystemclassloader", "--propertiesjad", "line.jad", "--resizableDevice", "128", "128",
        "lineMidlet"
    };
    static LineCanvas canvas;
    // the screen the stepped frames paint
    static Image screen;

    // starts the game and waits for its logo
    static void start() throws Exception
    {
        // A new temporary home, set before the emulator starts, so no record store from an earlier
        // run is read.
        System.setProperty( "user.home", Files.createTempDirectory( "line" ).toString() );
        Headless.main( ARGS );
        // Waits on the emulator's thread until the game exists and shows state 21.
        waitFor( () -> lineMidlet.instance != null && lineMidlet.instance.canvas != null
                && LineCanvas.screenState == 21 );
        canvas = lineMidlet.instance.canvas;
        screen = Image.createImage( 128, 128 );
    }

    // starts the game, holds its loop and steps it to the main menu in the given language (1-5)
    static void menu( int language ) throws Exception
    {
        start();
        hold();
        // 22 is the language list; language n needs n − 1 presses down.
        until( 22 );
        for ( int i = 1; i < language; i++ )
            key( 8 );
        key( 5 );
        until( 3 );
    }

    // stops the game's own loop: the test steps the frames
    static void hold()
    {
        canvas.setFps( -1 );
        // Gives the game thread time to see the fps change before the test steps frames itself.
        sleep( 400 );
    }

    // one frame as the loop runs it: the game's step, then its paint
    static void frame()
    {
        LineCanvas.update( 128, 128 );
        canvas.paint( screen.getGraphics() );
    }

    static void frames( int n )
    {
        for ( int i = 0; i < n; i++ )
            frame();
    }

    // steps frames until the screen is reached, at most 500
    static void until( int state )
    {
        // Fails after 500 frames rather than looping forever.
        for ( int i = 0; i < 500 && LineCanvas.screenState != state; i++ )
            frame();
        if ( LineCanvas.screenState != state )
            throw new AssertionError( "screen " + LineCanvas.screenState + " instead of " + state );
    }

    // 2/4/6/8 and 5 as digits, soft keys as -6 and -7, delivered on the emulator's event thread
    static void key( int code )
    {
        // A one-element array, so the lambda can set it.
        boolean[] done = new boolean[1];
        // Run on the event thread and waited for, so the assertions after key see its effect.
        Display.getDisplay( lineMidlet.instance ).callSerially( () ->
        {
            // Digits go as characters: key(5) sends '5', 53; soft keys pass unchanged.
            canvas.keyPressed( code >= 0 ? '0' + code : code );
            done[0] = true;
        } );
        waitFor( () -> done[0] );
    }

    // the game called notifyDestroyed: the emulator's launcher took its place
    static boolean ended()
    {
        return MIDletBridge.getCurrentMIDlet() != lineMidlet.instance;
    }

    static void waitFor( BooleanSupplier condition )
    {
        // Gives up after 30 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 30000;
        while ( !condition.getAsBoolean() )
        {
            if ( System.currentTimeMillis() > end )
                throw new AssertionError( "timed out" );
            sleep( 20 );
        }
    }

    static void sleep( long ms )
    {
        try
        {
            Thread.sleep( ms );
        }
        catch ( InterruptedException ex )
        {
            // Unchecked, so callers need no throws clause.
            throw new RuntimeException( ex );
        }
    }
}
