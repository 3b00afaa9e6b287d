/*
 * Starts the game once in German and checks the loaded texts and the buy URL. It then walks the
 * buy item through its confirmation. The methods run in name order, so the buy walk runs second on
 * the same game, starting from the main menu.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// A language chosen at the start, then the buy link that follows it.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class LanguageTest
{
    @BeforeClass
    public static void startInGerman() throws Exception
    {
        // menu(3) presses down twice on the language list, selecting the third name.
        Game.menu( 3 );
    }

    @Test
    public void chosenLanguageSetsTheTextsAndTheBuyLink()
    {
        assertEquals( 3, LineCanvas.language );
        assertEquals( "Neues Spiel", LineCanvas.menuItems[0] );
        assertEquals( "Ton an", LineCanvas.menuItems[2] );
        assertEquals( "Spiel kaufen", LineCanvas.menuItems[6] );
        assertEquals( "Ende", LineCanvas.menuItems[7] );
        assertEquals( "Zur\u00fcck", Strings.texts[5] );
        assertEquals( "http://localhost:8080/buy/de-DE", LineCanvas.buyUrl );
    }

    @Test
    public void thenBuyNoGoesBackYesHandsTheUrlToThePhone()
    {
        // Six downs from item 0 reach menuItems[6], the buy item; selecting it opens the
        // confirmation screen 23, and -7 declines back to the menu.
        for ( int i = 0; i < 6; i++ )
            Game.key( 8 );
        Game.key( 5 );
        assertEquals( 23, LineCanvas.screenState );
        Game.key( -7 );
        assertEquals( 3, LineCanvas.screenState );
        for ( int i = 0; i < 6; i++ )
            Game.key( 8 );
        Game.key( 5 );
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        PrintStream out = System.out;
        PrintStream err = System.err;
        // The emulator reports the URL request on standard output, so both streams are captured,
        // and restored in finally for later classes.
        System.setOut( new PrintStream( printed, true ) );
        System.setErr( System.out );
        try
        {
            Game.key( -6 );
            // The key runs on the emulator's thread, so this waits until the launcher has replaced
            // the game and the URL has been printed.
            Game.waitFor( () -> Game.ended() && printed.toString().contains( "de-DE" ) );
        }
        finally
        {
            System.setOut( out );
            System.setErr( err );
        }
        assertTrue( printed.toString().contains(
                "MIDlet requests that the device handle the following URL: http://localhost:8080/buy/de-DE" ) );
    }
}
