/*
 * Changes level progress, the sound setting and the high scores in the running game. Rerun then
 * starts a separate copy on the same record store, and its fields are read through reflection.
 * Before each method the running game returns to the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// What the record store keeps when the game is started again: level progress, the sound setting
// and the high score table.
public class RestartTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.menu( 1 );
    }

    @Before
    public void backToMenu()
    {
        LineCanvas.setState( 3 );
    }

    @Test
    public void levelListOffersReachedLevelsAfterARestart() throws Exception
    {
        // Two selects start a level and pass its intro; forcing the fill to three quarters
        // completes it, which stores maxLevel 1.
        Game.key( 5 );
        Game.key( 5 );
        LineCanvas.fillCount = LineCanvas.gridArea * 3 / 4;
        Game.frames( 1 );
        assertEquals( 1, LineCanvas.maxLevel );

        Rerun rerun = new Rerun();
        assertEquals( 1, rerun.get( "LineCanvas", "maxLevel" ) );
        rerun.key( 5 );
        // The rerun shows the level list with its cursor on level 1; down moves it to 0 and up
        // back to 1.
        assertEquals( 6, rerun.get( "LineCanvas", "screenState" ) );
        assertEquals( 1, rerun.get( "LineCanvas", "menuCursor" ) );
        rerun.key( 8 );
        assertEquals( 0, rerun.get( "LineCanvas", "menuCursor" ) );
        rerun.key( 2 );
        assertEquals( 1, rerun.get( "LineCanvas", "menuCursor" ) );
        rerun.key( 5 );
        assertEquals( 2, rerun.get( "LineCanvas", "screenState" ) );
        // Selecting level 1 starts it, so the stored progress is usable.
        assertEquals( 1, rerun.get( "LineCanvas", "currentLevel" ) );
    }

    @Test
    public void soundOffStaysOffAfterARestart() throws Exception
    {
        Game.key( 8 );
        Game.key( 8 );
        Game.key( 5 );
        assertFalse( LineCanvas.soundOn );
        assertEquals( "Sound off", LineCanvas.menuItems[2] );

        Rerun rerun = new Rerun();
        assertEquals( false, rerun.get( "LineCanvas", "soundOn" ) );
        // The rerun's menu text comes from the stored setting, not just its field.
        assertEquals( "Sound off", ( (String[]) rerun.get( "LineCanvas", "menuItems" ) )[2] );
        // Switching the sound back in the running game keeps it on for later methods.
        LineCanvas.setState( 3 );
        Game.key( 8 );
        Game.key( 8 );
        Game.key( 5 );
        assertTrue( LineCanvas.soundOn );
    }

    @Test
    public void highScoreTableIsTheSameAfterARestart() throws Exception
    {
        // Two rounds put 700 and 300 into the stored table.
        LineCanvas.totalScore = 700;
        LineCanvas.finishRound();
        LineCanvas.totalScore = 300;
        LineCanvas.finishRound();
        assertEquals( 14, LineCanvas.screenState );

        Rerun rerun = new Rerun();
        // The rerun's ScoreTable.scores is a separate static field, so these values can only come
        // from the record store.
        assertArrayEquals( new int[]{ 700, 300, 0, 0, 0, 0 }, (int[]) rerun.get( "ScoreTable", "scores" ) );
    }
}
