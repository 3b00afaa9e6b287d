/*
 * Reads the five language files as raw resources, then as Strings.load gives them for languages 1
 * to 5. Each must have 58 lines, with empty text exactly at the UNUSED indices. Each text outside
 * WRAPPED must be at most 124 pixels wide in the small bold proportional font. Wrapped texts are
 * counted in TextRenderer lines instead.
 */
import static org.junit.Assert.*;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// The five language files: all 58 lines, no missing text, and short enough for the screen.
public class StringsTest
{
    /**
     * These text indices must be empty in every language, and every other index must hold text.
     */
    private static final List<Integer> UNUSED = Arrays.asList( 6, 12, 34, 47, 51 );
    // texts drawn wrapped; all others stand on one line
    private static final List<Integer> WRAPPED = Arrays.asList( 11, 13, 14, 17, 18, 19, 20, 21, 22, 23 );

    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
    }

    @Test
    public void everyLanguageFileHas58Lines() throws Exception
    {
        for ( String code : new String[]{ "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES" } )
        {
            try ( InputStream in = Strings.class.getResourceAsStream( "/lang/" + code + ".txt" ) )
            {
                String file = new String( in.readAllBytes(), StandardCharsets.UTF_8 );
                // Splitting with limit -1 keeps the trailing empty piece, so length - 1 counts
                // newlines. A file of 58 lines, each ending in a newline, passes.
                assertEquals( code, 58, file.split( "\n", -1 ).length - 1 );
            }
        }
    }

    @Test
    public void everyLanguageHasEachTextAndItFitsTheScreen()
    {
        Font bold = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL );
        TextRenderer text = new TextRenderer( 0 );
        for ( int language = 1; language <= 5; language++ )
        {
            Strings.load( language );
            assertEquals( 58, Strings.texts.length );
            for ( int i = 0; i < 58; i++ )
            {
                String where = "language " + language + ", text " + i;
                assertEquals( where, UNUSED.contains( i ), Strings.texts[i].isEmpty() );
                if ( !WRAPPED.contains( i ) )
                    assertTrue( where, bold.stringWidth( Strings.texts[i] ) <= 124 );
            }
            // the end text and the level intros stay within the map
            assertTrue( "end text " + language, text.countLines( text.prepareText( Strings.texts[11] ), 104 ) <= 4 );
            // Level texts 17 to 23 must wrap to at most two lines at 112 pixels.
            for ( int i = 17; i <= 23; i++ )
                assertTrue( "level text " + language + " " + i, text.countLines( text.prepareText( Strings.texts[i] ), 112 ) <= 2 );
        }
    }
}
