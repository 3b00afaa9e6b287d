/*
 * Draws text in one fixed font and colour chosen by style, either as single strings or
 * word-wrapped. prepareText splits a string into words, wrap packs them into lines by measured
 * pixel width, and drawScrolled lays the lines out one lineHeight apart, shifted up by offset and
 * clipped to height. countLines runs the same wrap, so a caller can size a scroll range that
 * matches what drawScrolled shows.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{
    private final Font font;
    private final int color;

    // 0 plain text, 1 chosen row, 2 dim row, 3 HUD numbers, 4 dark text on white, 5 titles,
    // 7 HUD labels and reward values
    public TextRenderer( int style )
    {
        int fontStyle = Font.STYLE_PLAIN;
        // Any style without its own case, such as 6, takes the default branch.
        switch ( style )
        {
            case 1:
                fontStyle = Font.STYLE_BOLD;
                // Colour is a 0xRRGGBB value passed straight to Graphics.setColor.
                color = 16770048;
                break;
            case 2:
                color = 8421504;
                break;
            case 3:
                fontStyle = Font.STYLE_BOLD;
                color = 16777215;
                break;
            case 4:
                color = 0;
                break;
            case 5:
                fontStyle = Font.STYLE_BOLD;
                color = 16754432;
                break;
            case 7:
                color = 11599871;
                break;
            default:
                color = 16777215;
                break;
        }
        // Every style shares the small proportional face; only plain or bold and the colour
        // differ.
        font = Font.getFont( Font.FACE_PROPORTIONAL, fontStyle, Font.SIZE_SMALL );
    }

    public final void drawString( Graphics g, String s, int x, int y, int anchor )
    {
        // Font and colour are set on each call because the Graphics is shared with other
        // renderers.
        g.setFont( font );
        g.setColor( color );
        g.drawString( s, x, y, anchor );
    }

    // lines broken at spaces, each no wider than width, one lineHeight apart
    public final void drawWrapped( Graphics g, String s, int x, int y, int width, int anchor )
    {
        // With height Integer.MAX_VALUE and offset 0, no line falls outside the range, so the
        // whole text is drawn.
        drawScrolled( g, prepareText( s ), x, y, width, Integer.MAX_VALUE, 0, anchor );
    }

    // the words of the text
    public final Vector prepareText( String s )
    {
        Vector words = new Vector();
        int start = 0;
        for ( int i = 0; i <= s.length(); i++ )
        {
            // i runs up to s.length() so the last word is flushed; the i > start check drops empty
            // words, so "a  b" gives just "a" and "b".
            if ( i == s.length() || s.charAt( i ) == ' ' )
            {
                if ( i > start )
                    words.addElement( s.substring( start, i ) );
                start = i + 1;
            }
        }
        return words;
    }

    public final int countLines( Vector words, int width )
    {
        return wrap( words, width ).size();
    }

    // draws the lines that lie wholly within height, starting offset pixels up
    public final void drawScrolled( Graphics g, Vector words, int x, int y, int width, int height, int offset,
            int anchor )
    {
        Vector lines = wrap( words, width );
        int step = lineHeight();
        for ( int i = 0; i < lines.size(); i++ )
        {
            int top = i * step - offset;
            if ( top >= 0 && top <= height - step )
                drawString( g, (String) lines.elementAt( i ), x, y + top, anchor );
        }
    }

    public final int lineHeight()
    {
        return font.getHeight();
    }

    // packs the words into lines no wider than width; a longer word stands alone
    private Vector wrap( Vector words, int width )
    {
        Vector lines = new Vector();
        String line = null;
        for ( int i = 0; i < words.size(); i++ )
        {
            String word = (String) words.elementAt( i );
            // The width is measured with the joining space; the first word of each line is taken
            // whatever its width.
            if ( line != null && font.stringWidth( line + " " + word ) <= width )
            {
                line = line + " " + word;
            }
            else
            {
                if ( line != null )
                    lines.addElement( line );
                line = word;
            }
        }
        if ( line != null )
            lines.addElement( line );
        return lines;
    }
}
