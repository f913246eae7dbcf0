/*
 * Plays sounds through javax.microedition.media Players, one slot per row of a fixed sound table.
 * Callers name a sound by the id in a row's first column, and findIndex turns that id into a row
 * index. createPlayer builds and prefetches a Player from the resource given by the row's resource
 * number and format, and startPlayer sets the loop count and starts it. Each playSound stops and
 * closes every open player before creating and starting the requested one. playingIndex is shared
 * between calls and keeps startPlayer from starting a sound while the last started row's player is
 * still playing.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

final class SoundPlayer
implements PlayerListener
{
    /**
     * Indexed by soundTable row, and a slot stays null until createPlayer succeeds for that row.
     */
    Player players[];
    // Per sound: id, resource number, preload flag, keep-after-play flag, format,
    // loop count, (unused), (unused), priority
    private byte soundTable[][] = {
        { 
            (byte) 0, (byte)0, (byte)0, (byte)1, (byte)6,
            (byte) 0, (byte)0, (byte)0, (byte)0 
        }
        ,
        { 
            (byte) 4, (byte)10, (byte)0, (byte)1, (byte)6,
            (byte) 0, (byte)0, (byte)0, (byte)3 
        }
        ,
        { 
            (byte) 5, (byte)11, (byte)0, (byte)1, (byte)6,
            (byte) 0, (byte)0, (byte)0, (byte)4 
        }
        ,
        { 
            (byte) 6, (byte)12, (byte)0, (byte)1, (byte)6,
            (byte) 0, (byte)0, (byte)0, (byte)4 
        }
        ,
        { 
            (byte) 7, (byte)13, (byte)0, (byte)1, (byte)6,
            (byte) 0, (byte)0, (byte)0, (byte)5 
        }
        ,
        { 
            (byte) 8, (byte)14, (byte)0, (byte)1, (byte)6,
            (byte) 0, (byte)0, (byte)0, (byte)5 
        }
        ,
        { 
            (byte)10, (byte)15, (byte)0, (byte)1, (byte)6,
            (byte) 0, (byte)0, (byte)0, (byte)2 
        }
        ,
    };
    private int currentIndex;
    /**
     * Row most recently started without an exception, which starts at 0.
     */
    private int playingIndex;

    public void preloadAll()
    {
        // Only rows whose preload flag is 1 get a player here, and every row in this table has 0.
        players = new Player[soundTable.length];
        for(int i = 0; i < soundTable.length; i++)
        {
            if(soundTable[i][2] == 1)
                createPlayer(i);
        }

    }

    public SoundPlayer()
    {
        preloadAll();
    }

    public void playSound(int i)
    {
        // Unknown ids return without touching any player.
        currentIndex = findIndex(i);
        if(currentIndex < 0)
            return;
        for(int j = 0; j < players.length; j++)
        {
            // Rows whose priority column is lower than the requested sound's priority are stopped.
            if(soundTable[j][8] < soundTable[currentIndex][8])
                stopPlayer(j);
        }

        for(int k = 0; k < players.length; k++)
        {
            // Every player is then stopped, closed and dropped, so after this call only the
            // requested row can hold a player.
            stopPlayer(k);
            if(players[k] != null)
            {
                players[k].close();
                players[k] = null;
            }
        }

        if(soundTable[currentIndex][2] == 1)
        {
            startPlayer(currentIndex);
        } else
        {
            // createPlayer leaves the slot null on failure, and startPlayer then does nothing.
            createPlayer(currentIndex);
            startPlayer(currentIndex);
        }
    }

    public void stopSound(int i)
    {
        int j = findIndex(i);
        if(j < 0)
        {
            return;
        } else
        {
            stopPlayer(j);
            return;
        }
    }

    public void stopAll()
    {
        // Counts down from the last row to row 0.
        for(int i = soundTable.length; --i >= 0;)
        {
            stopPlayer(i);
        }

    }

    private void stopPlayer(int i)
    {
        // Only formats 6, 7 and 10 ever get a player, so rows with other formats are ignored, and
        // errors from stop are swallowed.
        switch(soundTable[i][4])
        {
        case 6:
        case 7:
        case 10:
            if(players[i] != null)
            {
                Player player = players[i];
                try
                {
                    player.stop();
                }
                catch(Exception _ex) { }
            }
            break;
        }
    }

    /**
     * Every player event is ignored.
     */
    public void playerUpdate(Player player, String s, Object obj)
    {
    }

    private void createPlayer(int i)
    {
        // An existing player is kept, so repeated calls don't reopen the resource.
        if(players[i] != null)
            return;
        String extension = null;
        String contentType = null;
        switch(soundTable[i][4])
        {
        case 6:
            extension = ".mid";
            contentType = "audio/midi";
            break;

        case 7:
            extension = ".iml";
            contentType = "audio/imelody";
            break;

        case 10:
            extension = ".amr";
            contentType = "audio/amr";
            break;
        }
        if(players[i] == null && extension != null && contentType != null)
        {
            InputStream inputstream = null;
            try
            {
                // For example, a row with resource 10 and format 6 loads "/10.mid".
                inputstream = getClass().getResourceAsStream("/" + soundTable[i][1] + extension);
            }
            catch(Exception _ex) { }
            try
            {
                // Any failure while creating or prefetching leaves the slot null and closes the
                // stream.
                players[i] = Manager.createPlayer(inputstream, contentType);
                if(players[i] != null)
                    players[i].prefetch();
            }
            catch(Exception _ex)
            {
                try
                {
                    inputstream.close();
                }
                catch(Exception _ex2) { }
            }
        }
    }

    private void startPlayer(int i)
    {
        switch(soundTable[i][4])
        {
        case 6:
        case 7:
        case 10:
            if(players[i] != null)
            {
                Player player = players[i];
                // A sound starts only if its player is prefetched and the player of the last
                // started row is absent or not in the STARTED state.
                if(player.getState() == Player.PREFETCHED && (players[playingIndex] == null || players[playingIndex].getState() != Player.STARTED))
                {
                    // A negative loop value loops endlessly, and otherwise the sound plays loop
                    // value plus one times, so 0 plays once and 2 plays three times.
                    if(soundTable[i][5] < 0)
                        player.setLoopCount(-1);
                    else
                        player.setLoopCount(soundTable[i][5] + 1);

                    try
                    {
                        try
                        {
                            // The player rewinds to the beginning both before and after start, and
                            // a failure of either rewind is ignored.
                            player.setMediaTime(0L);
                        }
                        catch(Exception _ex) { }
                        player.start();
                        try
                        {
                            player.setMediaTime(0L);
                        }
                        catch(Exception _ex) { }
                        // This is reached only when start did not throw.
                        playingIndex = i;
                    }
                    catch(Exception _ex) { }
                    // A keep flag of 0 drops the reference after starting, and every row in this
                    // table has 1.
                    if(soundTable[i][3] == 0)
                        players[i] = null;
                }
            }
            break;
        }
    }

    private int findIndex(int i)
    {
        // The first row with a matching id wins, and -1 means no row matched.
        for(int j = 0; j < soundTable.length; j++)
        {
            if(soundTable[j][0] == i)
                return j;
        }

        return -1;
    }
}
