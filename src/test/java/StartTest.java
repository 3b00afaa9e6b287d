/*
 * Drives the game from start to exit with Game's key and wait helpers and checks each screenState
 * it passes. Methods run in name order, so the second test goes on from the menu, state 3, where
 * the first one stops.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The start as the game's own loop runs it, then the exit with confirm.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class StartTest
{
    // screens seen until the given one shows
    private static List<Integer> screensUntil( int state )
    {
        // The list starts with the current state. While Game.waitFor polls, it adds a state each
        // time it differs from the last one recorded, until the wanted state shows. So a state
        // held over several polls appears once.
        List<Integer> seen = new ArrayList<>( Arrays.asList( LineCanvas.screenState ) );
        Game.waitFor( () ->
        {
            if ( seen.get( seen.size() - 1 ) != LineCanvas.screenState )
                seen.add( LineCanvas.screenState );
            return LineCanvas.screenState == state;
        } );
        return seen;
    }

    @Test
    public void startShowsLogoSplashLanguagesLoadingAndMenu() throws Exception
    {
        Game.start();
        List<Integer> seen = screensUntil( 22 );
        Game.key( 5 );
        seen.addAll( screensUntil( 3 ) );
        assertEquals( Arrays.asList( 21, 10, 22, 16, 3 ), seen );
        assertEquals( "New game", LineCanvas.menuItems[0] );
    }

    @Test
    public void thenExitAsksAndShowsTheLogoWithBuyOrExit()
    {
        Game.key( -7 );
        assertEquals( 18, LineCanvas.screenState );
        Game.key( 5 );
        assertEquals( 3, LineCanvas.screenState );
        Game.key( -7 );
        Game.key( 2 );
        Game.key( 5 );
        assertEquals( 21, LineCanvas.screenState );
        assertTrue( LineCanvas.exiting && LineCanvas.hasExitItem );
        Game.key( -7 );
        Game.waitFor( Game::ended );
        assertEquals( -1, LineCanvas.screenState );
    }
}
