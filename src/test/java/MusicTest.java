/*
 * Reads MidiPlayer's private player array by reflection and finds which single track is started,
 * to check that the prompt, Settings, pause, the stage number and a track that failed to load each
 * switch or pass over the music as expected.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** The track follows the screen and stage, and the prompt and Settings switch it. */
public class MusicTest {
	static Player[] players() throws Exception {
		Field f = MidiPlayer.class.getDeclaredField("players");
		f.setAccessible(true);
		// The array itself comes back, not a copy, so writes to it below change what MidiPlayer
		// plays for the rest of the JVM.
		return (Player[]) f.get(null);
	}

	/**
	 * Returns the index of the one started player, or -1 when none is; a second started player
	 * fails the test at once.
	 */
	static int playing() throws Exception {
		Player[] players = players();
		int on = -1;
		for (int i = 0; i < players.length; i++) {
			if (players[i].getState() == Player.STARTED) {
				assertEquals("one track at a time", -1, on);
				on = i;
			}
		}
		return on;
	}

	@Test
	public void tracksFollowStagesAndSettings() throws Exception {
		Phone.toMenu(false);
		assertEquals("music off at the prompt", -1, playing());
		// Row 4 of the main menu is Settings, and FIRE there toggles music, which the prompt left
		// off.
		Phone.pick(4);
		Phone.press(-5);
		assertEquals("Settings turns it on", 0, playing());
		Phone.press(-7);
		Phone.newGame(0);
		assertEquals(0, playing());
		Phone.press(-6);
		assertEquals("pause stops the music", -1, playing());
		Phone.press(-6);
		assertEquals(0, playing());
		GameCanvas.stage = 4;
		// updateSound picks the track from the stage: stage 4 gives track 2 and stage 9 gives
		// track 1.
		Phone.canvas.updateSound();
		assertEquals(2, playing());
		GameCanvas.stage = 9;
		Phone.canvas.updateSound();
		assertEquals(1, playing());

		Player menu = players()[0];
		Phone.readDialogs();
		SaveTest.title();
		Phone.pick(4);
		Phone.press(-5);
		assertEquals("Settings stops the title's music after a return", -1, playing());
		// Switching off stops the title track but leaves it PREFETCHED rather than closed, so it
		// can start again.
		assertEquals(Player.PREFETCHED, menu.getState());
		Phone.press(-5);
		Phone.press(-7);

		Player[] players = players();
		// Blanking slot 1 stands for a track that never loaded; play must skip it and still start
		// track 0.
		players[1] = null;
		MidiPlayer.play(0);
		assertEquals("a track that failed to load is passed over", Player.STARTED, players[0].getState());
	}
}
