/*
 * Plays real levels through keys and stepped frames. newGame goes from the main menu through the
 * level list and intro. It then freezes movement and parks ball 0, the big ball, out of the way.
 * Positions are packed as x << 16 | y, so the methods can place balls and read the player from
 * pathBuffer. The methods check filling, lives, the time limit, level completion and the sound
 * players' states.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

// Play, lives, time and level complete, through the running game.
public class PlayTest
{
    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.menu( 1 );
    }

    // new game from the main menu on the given level, intro skipped, big ball held far away
    private static void newGame( int level )
    {
        // A maxLevel above 0 brings up the level list (6), whose cursor starts on maxLevel, so
        // newGame(6) plays level 6.
        LineCanvas.maxLevel = level;
        LineCanvas.setState( 3 );
        Game.key( 5 );
        if ( LineCanvas.screenState == 6 )
            Game.key( 5 );
        assertEquals( 2, LineCanvas.screenState );
        Game.key( 5 );
        LineCanvas.frozen = true;
        // The big ball goes to x 45, y 25: 45 << 16 | 25 is 2949145.
        LineCanvas.ballPositions[0] = 45 << 16 | 25;
    }

    // moves the player: key, then frames
    private static void move( int key, int frames )
    {
        Game.key( key );
        Game.frames( frames );
    }

    @Test
    public void closingALineOnAWallFillsTheSideWithoutTheBigBall()
    {
        newGame( 2 );
        assertEquals( 2, LineCanvas.ballCount );
        // The second ball is placed in the corner that the line closes off, so the fill takes it
        // and ballCount drops from 2 to 1.
        LineCanvas.ballPositions[2] = 5 << 16 | 5;
        // Right then down leaves the wall and draws a line; left brings it back to a wall, which
        // closes it.
        move( 6, 5 );
        move( 8, 5 );
        assertTrue( LineCanvas.drawingPath );
        move( 4, 6 );
        assertFalse( LineCanvas.drawingPath );
        // Cell 6, 8 lies in the filled part and is marked 14; cell 20, 20 is on the big ball's
        // side and is not.
        assertEquals( 14, LineCanvas.getMapCell( 6, 8 ) );
        assertNotEquals( 14, LineCanvas.getMapCell( 20, 20 ) );
        assertTrue( LineCanvas.fillCount >= 9 * 9 );
        assertTrue( LineCanvas.totalScore > 0 );
        assertEquals( 1, LineCanvas.ballCount );
        assertEquals( Player.STARTED, SoundPlayer.sounds[2].getState() );
    }

    @Test
    public void threeBallsOnTheLineEndTheGameWithTheScoreInTheTable()
    {
        newGame( 0 );
        move( 6, 5 );
        move( 8, 5 );
        move( 4, 6 );
        int score = LineCanvas.totalScore;
        // Each life starts a line, then moves the big ball 3 left and 4 up from the player: a
        // player at 10 << 16 | 9 puts it at 7 << 16 | 5. One frame lets it meet the line before it
        // is parked again.
        for ( int life = 2; life >= 0; life-- )
        {
            assertEquals( life, LineCanvas.livesLeft );
            move( 6, 5 );
            move( 8, 4 );
            int player = LineCanvas.pathBuffer[0];
            LineCanvas.ballPositions[0] = ( ( player >> 16 ) - 3 ) << 16 | ( player & 0xffff ) - 4;
            Game.frames( 1 );
            LineCanvas.ballPositions[0] = 45 << 16 | 25;
        }
        // After the third loss the game-over sound plays, and the game ends on the table with the
        // first fill's score.
        assertFalse( LineCanvas.stillAlive );
        assertEquals( Player.STARTED, SoundPlayer.sounds[3].getState() );
        Game.until( 14 );
        assertEquals( score, ScoreTable.scores[0] );
    }

    // is any of the game's sounds playing
    private static boolean playing()
    {
        // Counts as playing only a player in the STARTED state.
        for ( Player sound : SoundPlayer.sounds )
        {
            if ( sound.getState() == Player.STARTED )
                return true;
        }
        return false;
    }

    // main menu item 3 switches the sound
    private static void switchSound()
    {
        // Item 2 of the main menu, two downs from the top, switches the sound.
        LineCanvas.setState( 3 );
        Game.key( 8 );
        Game.key( 8 );
        Game.key( 5 );
    }

    @Test
    public void soundOffFromTheMenuSilencesTheGame()
    {
        // The menu loops sound 0 and it carries on into the level; hideNotify pauses to 17 and
        // stops every sound.
        LineCanvas.setState( 3 );
        assertEquals( Player.STARTED, SoundPlayer.sounds[0].getState() );
        newGame( 0 );
        assertEquals( Player.STARTED, SoundPlayer.sounds[0].getState() );
        Game.canvas.hideNotify();
        assertEquals( 17, LineCanvas.screenState );
        assertFalse( playing() );

        switchSound();
        assertFalse( LineCanvas.soundOn );
        newGame( 0 );
        move( 6, 5 );
        move( 8, 5 );
        move( 4, 6 );
        assertTrue( LineCanvas.fillCount > 0 );
        Game.frames( 10 );
        // Forcing the fill to three quarters of gridArea completes the level, which with the sound
        // off plays nothing.
        LineCanvas.fillCount = LineCanvas.gridArea * 3 / 4;
        Game.frames( 1 );
        assertTrue( LineCanvas.resultPhase );
        assertFalse( playing() );
        switchSound();
        assertTrue( LineCanvas.soundOn );

        // the pause menu's Sound item, during a level
        newGame( 0 );
        assertEquals( Player.STARTED, SoundPlayer.sounds[0].getState() );
        // -7 pauses, down and select switch the sound off, and -7 resumes the level in silence;
        // switchSound then turns it back on for later methods.
        Game.key( -7 );
        Game.key( 8 );
        Game.key( 5 );
        assertFalse( LineCanvas.soundOn );
        Game.key( -7 );
        assertEquals( 2, LineCanvas.screenState );
        assertFalse( playing() );
        switchSound();
    }

    @Test
    public void timeRunsOutAfter800Steps()
    {
        newGame( 0 );
        // Two frames take the count to 800 and the player still lives; the third ends the round
        // with timeUp and goes back to the menu.
        LineCanvas.stepsTaken = 798;
        Game.frames( 2 );
        assertTrue( LineCanvas.stillAlive );
        Game.frames( 1 );
        assertFalse( LineCanvas.stillAlive );
        assertTrue( LineCanvas.timeUp );
        Game.until( 3 );
    }

    @Test
    public void seventyFivePercentClearsTheLevelAndTheSeventhEndsTheGame()
    {
        newGame( 0 );
        LineCanvas.stepsTaken = 300;
        // 300 steps taken on a level completed at three quarters give rewards 6825, 0, 0 and a
        // total of 6825.
        LineCanvas.fillCount = LineCanvas.gridArea * 3 / 4;
        Game.frames( 1 );
        assertTrue( LineCanvas.resultPhase );
        // Completing level 0 raises maxLevel to 1 at once.
        assertEquals( 1, LineCanvas.maxLevel );
        assertEquals( Player.STARTED, SoundPlayer.sounds[1].getState() );
        Game.until( 9 );
        assertArrayEquals( new int[]{ 6825, 0, 0, 6825 }, LineCanvas.rewards );
        assertEquals( 6825, LineCanvas.totalScore );
        Game.frames( 5 );
        // After a few frames, two selects leave the result and pass the next intro into level 1.
        Game.key( 5 );
        Game.key( 5 );
        assertEquals( 2, LineCanvas.screenState );
        assertEquals( 1, LineCanvas.currentLevel );

        // Level 6 is the seventh; completing it leads to screen 13 and then the table, with
        // maxLevel 7.
        newGame( 6 );
        assertEquals( 6, LineCanvas.currentLevel );
        LineCanvas.fillCount = LineCanvas.gridArea * 3 / 4;
        Game.until( 9 );
        Game.frames( 5 );
        Game.key( 5 );
        Game.key( 5 );
        assertEquals( 13, LineCanvas.screenState );
        Game.until( 14 );
        assertEquals( 7, LineCanvas.maxLevel );
    }
}
