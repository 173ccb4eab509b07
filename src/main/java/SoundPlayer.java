/*
 * Wraps one MIDP media player for the resource "/a" plus its number, treating numbers below 100 as
 * MIDI and higher ones as WAV. load creates the player only once, then realizes and prefetches it
 * and sets its volume level. unload stops and releases it and clears the field, so the next load
 * builds a new player.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    Player player;
    private int trackNumber;

    public SoundPlayer(int i) {
        trackNumber = i;
    }

    public final boolean load() throws IOException, MediaException {
        if (player != null) {
            return true;
        }
        InputStream inputStream = "".getClass().getResourceAsStream("/a" + trackNumber);

        if (trackNumber < 100) {
            player = Manager.createPlayer(inputStream, "audio/midi");
        } else {
            player = Manager.createPlayer(inputStream, "audio/x-wav");
        }
        if (player != null) {
            player.realize();
            player.prefetch();
            VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
            if (volumeControl != null) {
                volumeControl.setLevel(255);
            }
        }
        return true;
    }

    public final void unload() throws MediaException {
        if (player == null) {
            return;
        }
        player.stop();
        player.deallocate();
        player.close();
        player = null;
    }
}
