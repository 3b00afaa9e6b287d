/*
 * Keeps a six-entry high score table in two parallel static arrays, so every instance shares the
 * same entries, and stores it in one record of a MIDP record store. save serialises the arrays,
 * load refills them from record recordId, and submit slots a new score into its ranked place. Mode
 * 0 of save adds the record, so it has to run once before load or a mode 1 save can find record
 * recordId.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class ScoreTable
{
    // six entries, highest first
    public static int[] scores = new int[6];
    /**
     * Parallel to scores: names[i] belongs to scores[i].
     */
    private static String[] names = new String[6];
    private final int recordId;
    private final String encoding;

    // the table is kept as record recordId; names are written in encoding
    public ScoreTable( int recordId, String[] letters, String encoding )
    {
        this.recordId = recordId;
        this.encoding = encoding;
    }

    public final void init( String source, String option )
    {
        // Resets every entry to score 0 and an empty name; nothing is written to the store until
        // save is called.
        for ( int i = 0; i < scores.length; i++ )
        {
            scores[i] = 0;
            names[i] = "";
        }
    }

    // mode 0 adds the record from the given arrays, mode 1 writes the current table over it
    public final void save( RecordStore store, int mode, String[] newNames, int[] newScores )
            throws RecordStoreException
    {
        if ( mode == 0 )
        {
            // Copies exactly six entries, so both given arrays must hold at least six or arraycopy
            // throws.
            System.arraycopy( newNames, 0, names, 0, names.length );
            System.arraycopy( newScores, 0, scores, 0, scores.length );
        }
        byte[] data;
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            for ( int i = 0; i < scores.length; i++ )
            {
                // Each entry is written as a two-byte length, the name's bytes in encoding, then a
                // four-byte score; an empty name with score 500 takes 2 + 0 + 4 = 6 bytes.
                byte[] name = names[i].getBytes( encoding );
                out.writeShort( name.length );
                out.write( name );
                out.writeInt( scores[i] );
            }
            data = bytes.toByteArray();
        }
        catch ( IOException ex )
        {
            // Encoding and stream errors surface as RecordStoreException, so callers handle a
            // single exception type.
            throw new RecordStoreException( ex.toString() );
        }
        // The id that addRecord returns is not kept, so load and mode 1 rely on it being the
        // recordId given to the constructor.
        if ( mode == 0 )
            store.addRecord( data, 0, data.length );
        else
            store.setRecord( recordId, data, 0, data.length );
    }

    public final void load( RecordStore store ) throws RecordStoreException
    {
        try
        {
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( store.getRecord( recordId ) ) );
            for ( int i = 0; i < scores.length; i++ )
            {
                // Reads in the same order as save; a short record ends in an exception part way,
                // with the earlier entries already replaced.
                byte[] name = new byte[in.readShort()];
                in.readFully( name );
                names[i] = new String( name, encoding );
                scores[i] = in.readInt();
            }
        }
        catch ( IOException ex )
        {
            throw new RecordStoreException( ex.toString() );
        }
    }

    // puts a score that beats the lowest entry into its place; returns its rank 1 to 6, or 0
    public final int submit( int score, boolean flag )
    {
        for ( int i = 0; i < scores.length; i++ )
        {
            // Strictly greater, so an equal score ranks below the one already there. With 700,
            // 300, 0, 0, 0, 0 and a score of 500, i is 1, entries 1 to 4 shift down, the last 0
            // drops off, and 2 is returned.
            if ( score > scores[i] )
            {
                for ( int j = scores.length - 1; j > i; j-- )
                {
                    scores[j] = scores[j - 1];
                    names[j] = names[j - 1];
                }
                scores[i] = score;
                // The new entry starts with no name.
                names[i] = "";
                return i + 1;
            }
        }
        return 0;
    }
}
