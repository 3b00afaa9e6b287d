import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;

// The game started again on the same record store, as after the phone closed it: MicroEmulator
// and the game are loaded anew in a class loader of their own, so no static state carries over.
// Its loop is held and its frames stepped to the main menu in English.
final class Rerun
{
    private final ClassLoader loader;
    private final Object canvas;

    Rerun() throws Exception
    {
        List<URL> urls = new ArrayList<>();
        for ( String path : System.getProperty( "java.class.path" ).split( File.pathSeparator ) )
            urls.add( new File( path ).toURI().toURL() );
        // The platform loader is the parent, so the emulator and the game load anew instead of
        // sharing the test's classes.
        loader = new URLClassLoader( urls.toArray( new URL[0] ), ClassLoader.getPlatformClassLoader() );
        // Reflection, because classes from this loader are distinct from the test's own.
        loader.loadClass( "org.microemu.app.Headless" ).getMethod( "main", String[].class )
                .invoke( null, (Object) Game.ARGS );
        // get returns boxed values, hence the int casts.
        Game.waitFor( () -> get( "lineMidlet", "instance" ) != null && (int) get( "LineCanvas", "screenState" ) == 21 );
        Object midlet = get( "lineMidlet", "instance" );
        canvas = midlet.getClass().getField( "canvas" ).get( midlet );
        // fps -1 holds its loop, as Game.hold does.
        canvas.getClass().getMethod( "setFps", int.class ).invoke( canvas, -1 );
        Game.sleep( 400 );
        until( 22 );
        // Select on the language list takes its first entry, English.
        key( 5 );
        until( 3 );
    }

    Object get( String className, String field )
    {
        try
        {
            Field f = loader.loadClass( className ).getField( field );
            return f.get( null );
        }
        catch ( ReflectiveOperationException ex )
        {
            throw new RuntimeException( ex );
        }
    }

    void key( int code ) throws Exception
    {
        // Same key mapping as Game.key, but called directly rather than on the event thread.
        canvas.getClass().getMethod( "keyPressed", int.class ).invoke( canvas, code >= 0 ? '0' + code : code );
    }

    void until( int state ) throws Exception
    {
        // Unlike Game.until, this neither paints nor fails after 500 frames.
        for ( int i = 0; i < 500 && (int) get( "LineCanvas", "screenState" ) != state; i++ )
            loader.loadClass( "LineCanvas" ).getMethod( "update", int.class, int.class ).invoke( null, 128, 128 );
    }
}
