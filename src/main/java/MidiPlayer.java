/*
 * Loads each listed MIDI track from the resources into a looping player held in a static array
 * shared by every instance, then starts, stops or closes them by index. Play needs a prior
 * construction; a slot left null by a failed load makes play do nothing, since the exception is
 * caught.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

public final class MidiPlayer {
	static String[] midiFiles = { "menu.mid", "gmd.mid", "lysz.mid" };

	private static Player[] players = new Player[midiFiles.length];
	static int muted = 0;
	static int trackIndex = 0;

	public MidiPlayer() {
		for (int i = 0; i < players.length; i++) {
			// A player made by an earlier construction is kept, so that stopAll still reaches a
			// track it started.
			if (players[i] != null)
				continue;
			InputStream in = GameCanvas.openResource(getClass(), "/mid/" + midiFiles[i]);
			try {
				players[i] = Manager.createPlayer(in, "audio/midi");
				players[i].realize();
				players[i].prefetch();
				// A loop count of -1 repeats the track indefinitely until stopped.
				players[i].setLoopCount(-1);
			} catch (Exception ex) {
				ex.printStackTrace();
				// The stream is closed only when player setup fails.
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public static void play(int i) {
		// Any nonzero muted value suppresses playback.
		if (muted == 0) {
			// Stopping everything first leaves at most one track sounding.
			stopAll();
			try {
				if (players[i].getState() != Player.STARTED)
					players[i].start();
			} catch (MediaException ex) {
			} catch (Exception ex) {
			}
		}
	}

	public static final void stop(int i) {
		try {
			if (players[i] != null)
				players[i].stop();
		} catch (MediaException ex) {
		}
	}

	public static final void stopOthers(int i) {
		for (int j = 0; j < players.length; j++) {
			// Track i keeps its current state.
			if(j!=i && players[j] != null) 
				try {
					players[j].stop();
				} catch (MediaException ex) {
				}
		}
	}

	public static final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			try {
				if (players[i] != null)
					players[i].stop();
			} catch (MediaException ex) {
			}
		}
	}

	public static final void closeAll() {
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null)
				players[i].close();
		}
	}
}
