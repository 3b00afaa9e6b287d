/*
 * Runs the English main menu once, and before each method resets maxLevel and returns to the main
 * menu, screen 3. open counts down to an item and selects it. The methods check the pause menu,
 * the high score table with its reset, the gallery, and the help and about screens through
 * screenState, static fields and painted pixels.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The pause menu, high scores, gallery, help and about.
public class MenuTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.menu( 1 );
    }

    @Before
    public void backToMenu()
    {
        // Keeps a maxLevel set by one method from adding a level list to another's new game.
        LineCanvas.maxLevel = 0;
        LineCanvas.setState( 3 );
    }

    // opens main menu item i, counted from 0
    private static void open( int item )
    {
        for ( int i = 0; i < item; i++ )
            Game.key( 8 );
        Game.key( 5 );
    }

    // is the pixel at x, y of the painted screen something other than black
    private static boolean painted( int x, int y )
    {
        // Repaints first, since the last key may have changed the screen.
        Game.canvas.paint( Game.screen.getGraphics() );
        int[] pixel = new int[1];
        Game.screen.getRGB( pixel, 0, 1, x, y, 1, 1 );
        // The alpha byte is masked off, so only the colour decides; black is 0.
        return ( pixel[0] & 0xffffff ) != 0;
    }

    @Test
    public void pauseMenuResumesTogglesSoundHelpsAndQuits()
    {
        // With maxLevel 0 the first select starts without a level list and the second passes the
        // intro, so -7 then lands in the pause menu, 17.
        open( 0 );
        Game.key( 5 );
        Game.key( -7 );
        assertEquals( 17, LineCanvas.screenState );
        Game.key( -7 );
        assertEquals( 2, LineCanvas.screenState );
        // Down and select toggle the sound off; a second select with the cursor unmoved turns it
        // on again. The next items open help (11) and screen 19, and -7 returns from each to the
        // pause menu.
        Game.key( -7 );
        Game.key( 8 );
        Game.key( 5 );
        assertFalse( LineCanvas.soundOn );
        Game.key( 5 );
        assertTrue( LineCanvas.soundOn );
        Game.key( 8 );
        Game.key( 5 );
        assertEquals( 11, LineCanvas.screenState );
        Game.key( -7 );
        assertEquals( 17, LineCanvas.screenState );
        Game.key( 8 );
        Game.key( 5 );
        assertEquals( 19, LineCanvas.screenState );
        Game.key( -7 );
        assertEquals( 17, LineCanvas.screenState );
        Game.key( -7 );
        assertEquals( 2, LineCanvas.screenState );

        // Showing another displayable hides the canvas, which pauses the game on its own; this
        // waits because the emulator delivers that on its own thread.
        Display display = Display.getDisplay( lineMidlet.instance );
        display.setCurrent( new Form( "" ) );
        Game.waitFor( () -> LineCanvas.screenState == 17 );
        display.setCurrent( Game.canvas );
        // Two rounds of up and select from the pause menu end on the main menu.
        Game.key( 2 );
        Game.key( 5 );
        Game.key( 2 );
        Game.key( 5 );
        assertEquals( 3, LineCanvas.screenState );
    }

    @Test
    public void highScoresAndResetWithConfirm() throws Exception
    {
        // finishRound with 500 ranks first in the empty table and shows the table, 14.
        LineCanvas.totalScore = 500;
        LineCanvas.finishRound();
        assertEquals( 14, LineCanvas.screenState );
        assertEquals( 500, ScoreTable.scores[0] );
        // -6 asks to reset (20); select on the default answer keeps the table, checked by
        // reloading the stored record.
        Game.key( -6 );
        assertEquals( 20, LineCanvas.screenState );
        Game.key( 5 );
        assertEquals( 14, LineCanvas.screenState );
        LineCanvas.scoreTable.load( LineCanvas.recordStore );
        assertEquals( 500, ScoreTable.scores[0] );
        Game.key( -6 );
        // Up moves to the other answer, and confirming it clears the stored scores.
        Game.key( 2 );
        Game.key( 5 );
        LineCanvas.scoreTable.load( LineCanvas.recordStore );
        assertEquals( 0, ScoreTable.scores[0] );
        Game.key( -7 );
        open( 3 );
        assertEquals( 14, LineCanvas.screenState );
    }

    @Test
    public void galleryShowsReachedPicturesOnSevenPages()
    {
        // With maxLevel 2, pages 0 and 1 show a picture and page 2 has none.
        LineCanvas.maxLevel = 2;
        open( 1 );
        assertEquals( 24, LineCanvas.screenState );
        assertNotNull( LineCanvas.levelImage );
        Game.key( 6 );
        assertNotNull( LineCanvas.levelImage );
        Game.key( 6 );
        assertNull( LineCanvas.levelImage );
        // Six more rights would pass page 8, but the page stops at 6, the last of seven.
        for ( int i = 0; i < 6; i++ )
            Game.key( 6 );
        assertEquals( 6, LineCanvas.galleryPage );
        Game.key( 4 );
        assertEquals( 5, LineCanvas.galleryPage );
        Game.key( -7 );
        assertEquals( 3, LineCanvas.screenState );
    }

    @Test
    public void helpScrollsAboutShowsTheVersionAndTheCheatFills()
    {
        open( 4 );
        assertEquals( 11, LineCanvas.screenState );
        // At the start the text reaches the bottom row but not row 31; scrolled to the end it is
        // the other way round.
        assertTrue( LineCanvas.maxScroll > 0 );
        assertTrue( painted( 64, 123 ) );
        assertFalse( painted( 64, 31 ) );
        // Two extra downs check that the offset clamps at maxScroll.
        for ( int i = 0; i < LineCanvas.maxScroll + 2; i++ )
            Game.key( 8 );
        assertEquals( LineCanvas.maxScroll, LineCanvas.scrollOffset );
        assertFalse( painted( 64, 123 ) );
        assertTrue( painted( 64, 31 ) );
        // Left, select, right on the help screen unlock the cheat; in a level, -6 then fills at
        // least 5000 cells.
        Game.key( 4 );
        Game.key( 5 );
        Game.key( 6 );
        assertTrue( LineCanvas.cheatUnlocked );
        Game.key( -7 );

        open( 5 );
        assertEquals( 12, LineCanvas.screenState );
        assertEquals( "1.0.0", lineMidlet.aboutInfo );
        // The about text is texts[13] plus the version, wrapped by the same renderer and width, so
        // the line counts match.
        assertEquals( LineCanvas.smallFont.countLines( LineCanvas.smallFont.prepareText( Strings.texts[13] + " 1.0.0" ),
                LineCanvas.textWidth ), LineCanvas.totalLines );
        Game.key( -7 );

        open( 0 );
        Game.key( 5 );
        Game.key( -6 );
        assertTrue( LineCanvas.fillCount >= 5000 );
    }
}
