/*
 * Checks TextRenderer's line counts and drawing against a set width, the width of six capital Ms
 * in the small plain proportional font. The row pitch is lineHeight(). The drawing tests paint
 * onto a fresh black 128-pixel square and look for non-black pixels in a band of rows. So a line
 * holding only "i" shows ink at the left alone.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

// Wrapping, line counts and the scrolled window of the text drawing.
public class TextRendererTest
{
    private static TextRenderer text;
    private static int width;
    private static int line;

    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
        text = new TextRenderer( 0 );
        width = Font.getFont( Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL ).stringWidth( "MMMMMM" );
        line = text.lineHeight();
    }

    // is anything drawn in the rows from y0 to y1, right of x
    private static boolean ink( Image image, int x, int y0, int y1 )
    {
        // Scans rows y0 to y1 - 1 from column x to the right edge. Alpha is masked off, so only
        // colour counts as ink.
        int[] row = new int[128];
        for ( int y = y0; y < y1; y++ )
        {
            image.getRGB( row, 0, 128, 0, y, 128, 1 );
            for ( int i = x; i < 128; i++ )
            {
                if ( ( row[i] & 0xffffff ) != 0 )
                    return true;
            }
        }
        return false;
    }

    private static Image black()
    {
        Image image = Image.createImage( 128, 128 );
        Graphics g = image.getGraphics();
        g.setColor( 0 );
        g.fillRect( 0, 0, 128, 128 );
        return image;
    }

    @Test
    public void wordsWrapAtSpacesWithinTheWidth()
    {
        assertEquals( 0, text.countLines( text.prepareText( "" ), width ) );
        assertEquals( 1, text.countLines( text.prepareText( "MMM  MM" ), width ) );
        assertEquals( 2, text.countLines( text.prepareText( "MMM MMM" ), width ) );
        // Three lines are expected, though the first word alone is wider than the width.
        assertEquals( 3, text.countLines( text.prepareText( "MMMMMMMMMM i MMMMMM" ), width ) );
    }

    @Test
    public void wrappedLinesStandOneLineHeightApart()
    {
        Image image = black();
        text.drawWrapped( image.getGraphics(), "MMMMMM i MMMMMM", 0, 0, width, Graphics.TOP | Graphics.LEFT );
        // Checking from half the width finds only lines as wide as "MMMMMM". The lone "i" on the
        // second row leaves that half blank.
        assertTrue( ink( image, width / 2, 0, line ) );
        assertFalse( ink( image, width / 2, line, 2 * line ) );
        assertTrue( ink( image, width / 2, 2 * line, 3 * line ) );
    }

    @Test
    public void scrollingDrawsOnlyTheLinesWithinTheHeight()
    {
        Image image = black();
        // The argument after the height, one line height, moves the window down a line. The first
        // "MMMMMM" is skipped, "i" and the next "MMMMMM" show, and the last "i" falls below the
        // height.
        text.drawScrolled( image.getGraphics(), text.prepareText( "MMMMMM i MMMMMM i" ), 0, 0, width, 2 * line, line,
                Graphics.TOP | Graphics.LEFT );
        assertTrue( ink( image, 0, 0, line ) );
        assertFalse( ink( image, width / 2, 0, line ) );
        assertTrue( ink( image, width / 2, line, 2 * line ) );
        assertFalse( ink( image, 0, 2 * line, 128 ) );
    }
}
