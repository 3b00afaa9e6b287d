import java.io.InputStreamReader;
import java.io.Reader;

public final class Strings
{
    // texts of the chosen language, one per index, filled by load
    public static String[] texts = new String[58];
    // the language list, in the order of the language numbers (position + 1)
    public static final String[] languageNames = {
        "English", "Fran\u00e7ais", "Deutsch", "Italiano", "Espa\u00f1ol"
    };
    // each language's word for "Select", shown on the language list's left soft key
    public static final String[] languageHints = {
        "Select", "Choisir", "W\u00e4hlen", "Scegli", "Elegir"
    };

    // reads /lang/<code>.txt: UTF-8, line n is texts[n]
    public static final void load( int language )
    {
        // Same order as languageNames, so language 1 reads en-GB.
        String[] codes = {
            "en-GB", "fr-FR", "de-DE", "it-IT", "es-ES"
        };
        // A fresh array, so no text of the previous language stays.
        texts = new String[58];
        StringBuffer line = new StringBuffer();
        int index = 0;
        try
        {
            Reader reader = new InputStreamReader(
                    Strings.class.getResourceAsStream( "/lang/" + codes[language - 1] + ".txt" ), "UTF-8" );
            int c;
            // Only the first 58 lines are read; the rest of the file is ignored.
            while ( index < texts.length && ( c = reader.read() ) != -1 )
            {
                // '\r' is dropped below, so files with CRLF line ends read the same.
                if ( c == '\n' )
                {
                    texts[index++] = line.toString();
                    line.setLength( 0 );
                }
                else if ( c != '\r' )
                {
                    line.append( (char) c );
                }
            }
            reader.close();
        }
        catch ( Exception ex )
        {
            // A missing file or a language outside 1 to 5 ends up here; texts already read stay,
            // and the rest become empty.
            ex.printStackTrace();
        }
        // Keeps a last line that has no newline after it.
        if ( index < texts.length )
            texts[index++] = line.toString();
        // lines missing at the end stay empty
        for ( ; index < texts.length; index++ )
        {
            texts[index] = "";
        }
    }
}
