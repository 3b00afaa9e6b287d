import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public final class lineMidlet extends MIDlet implements Runnable
{
    /**
     * Set in startApp; the tests reach the game through it.
     */
    public static lineMidlet instance;
    // the suite's version, shown on the about screen
    public static String aboutInfo;
    public static String tableSource;
    public static String tableOption;
    public LineCanvas canvas;

    protected final void startApp()
    {
        // startApp comes again after a pause: the game is created only once
        if ( canvas != null )
            return;
        instance = this;
        aboutInfo = getAppProperty( "MIDlet-Version" );
        // The emulator calls showNotify of the first displayable before it holds it, so a plain
        // form is made current before the canvas.
        Display.getDisplay( this ).setCurrent( new Form( "" ) );
        canvas = new LineCanvas();
        // The game loop runs on its own thread, so startApp returns to the platform.
        new Thread( this ).start();
    }

    public final void run()
    {
        // The loop gets the canvas size, read once here.
        canvas.run( Display.getDisplay( this ), canvas.getWidth(), canvas.getHeight() );
    }

    protected final void pauseApp()
    {
    }

    protected final void destroyApp( boolean unconditional )
    {
        // Only sets the flag; nothing here waits for the loop thread.
        canvas.finished = true;
    }
}
