/*
 * Tests ScoreTable's ranking and its record round trip through the static six-entry scores array.
 * A new table is built for each test, but scores is static, so the init(null, null) before each
 * test is what empties it, zeroing all six entries. Game.start() runs once before all tests.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// The high score table: order, rank, scores that do not enter, and its record.
public class ScoreTableTest
{
    private final ScoreTable table = new ScoreTable( 2, new String[0], "UTF-8" );

    @BeforeClass
    public static void startGame() throws Exception
    {
        Game.start();
    }

    @Before
    public void emptyTable()
    {
        table.init( null, null );
    }

    @Test
    public void scoresEnterInOrderAndReturnTheirRank()
    {
        assertEquals( 1, table.submit( 50, true ) );
        assertEquals( 1, table.submit( 80, true ) );
        assertEquals( 2, table.submit( 60, true ) );
        assertArrayEquals( new int[]{ 80, 60, 50, 0, 0, 0 }, ScoreTable.scores );
        // A score of 0 gets rank 0 even while slots hold 0, so a score must beat the slot it
        // takes.
        assertEquals( 0, table.submit( 0, true ) );
        for ( int i = 0; i < 3; i++ )
            table.submit( 10 + i, true );
        // A tie with the last 10 does not enter. But 11 beats it and lands at rank 6, below the
        // existing 11.
        assertEquals( 0, table.submit( 10, true ) );
        assertArrayEquals( new int[]{ 80, 60, 50, 12, 11, 10 }, ScoreTable.scores );
        assertEquals( 6, table.submit( 11, true ) );
        assertArrayEquals( new int[]{ 80, 60, 50, 12, 11, 11 }, ScoreTable.scores );
    }

    @Test
    public void theTableRoundTripsThroughItsRecord() throws Exception
    {
        RecordStore store = RecordStore.openRecordStore( "table", true );
        store.addRecord( new byte[10], 0, 10 );
        // Record 1 is a 10-byte filler, so this first save writes the table as record 2. That
        // record must hold the non-ASCII name in UTF-8.
        table.save( store, 0, new String[]{ "Zo\u00eb", "b", "c", "d", "e", "f" }, new int[]{ 9, 8, 7, 6, 5, 4 } );
        assertTrue( new String( store.getRecord( 2 ), "UTF-8" ).contains( "Zo\u00eb" ) );
        table.submit( 100, true );
        table.load( store );
        assertArrayEquals( new int[]{ 9, 8, 7, 6, 5, 4 }, ScoreTable.scores );
        table.submit( 100, true );
        // Saving with 1 and null arrays stores the in-memory table, 100 included, and adds no
        // record: the store still holds two.
        table.save( store, 1, null, null );
        table.init( null, null );
        table.load( store );
        assertArrayEquals( new int[]{ 100, 9, 8, 7, 6, 5 }, ScoreTable.scores );
        assertEquals( 2, store.getNumRecords() );
    }

    @Test( expected = RecordStoreException.class )
    public void aStoreWithoutTheTableFailsToLoad() throws Exception
    {
        table.load( RecordStore.openRecordStore( "empty", true ) );
    }
}
