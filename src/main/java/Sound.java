/*
 * Plays one looping MIDI track at a time from resource /t<track>.mid, keeping the sole Player
 * static so that stop can close it.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Sound {

    private static Player player;

    // track n is the resource /tn.mid (placeholders: 0 title, 1 battle, 2 + world n)
    public static void play(int track) {
        // Closing the previous player first keeps two tracks from playing at once.
        stop();
        try {
            player = Manager.createPlayer(Sound.class.getResourceAsStream("/t" + track + ".mid"), "audio/midi");
            // A count of -1 loops without end.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception ex) {
            player = null;
        }
    }

    public static void stop() {
        if (player != null) {
            try {
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }
}
