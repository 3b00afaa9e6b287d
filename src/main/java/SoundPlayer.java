import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundPlayer
{
    // 0 main menu, 1 level complete, 2 area filled, 3 game over
    public static Player[] sounds = new Player[4];

    // readies sound i from /snd/<i>.mid; a phone without sound keeps none
    public static final void load( int i )
    {
        // On any failure the slot stays null or half ready, and play and playTrack swallow the
        // resulting exceptions, so the game runs silent.
        try
        {
            sounds[i] = Manager.createPlayer( SoundPlayer.class.getResourceAsStream( "/snd/" + i + ".mid" ),
                    "audio/midi" );
            // Realized and prefetched now so that start has less to do later.
            sounds[i].realize();
            sounds[i].prefetch();
        }
        catch ( Exception ex )
        {
        }
    }

    // plays sound i once from its start
    public static final void play( int i )
    {
        try
        {
            // Stopped and rewound so that a sound already playing starts over.
            sounds[i].stop();
            sounds[i].setMediaTime( 0 );
            sounds[i].setLoopCount( 1 );
            sounds[i].start();
        }
        catch ( Exception ex )
        {
        }
    }

    // stops every sound, then loops sound i; -1 only stops
    public static final void playTrack( int i )
    {
        for ( int j = 0; j < sounds.length; j++ )
        {
            try
            {
                // Each stop has its own try, so one missing player doesn't leave the others
                // playing.
                sounds[j].stop();
            }
            catch ( Exception ex )
            {
            }
        }
        if ( i < 0 )
            return;
        try
        {
            sounds[i].setMediaTime( 0 );
            sounds[i].setLoopCount( -1 );
            sounds[i].start();
        }
        catch ( Exception ex )
        {
        }
    }
}
