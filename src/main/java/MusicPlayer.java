import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI resource at a time and restarts it at end of media while repeats remain.
 */
public class MusicPlayer implements PlayerListener, SoundControl {

	/** The currently-active MIDI player */
	private Player player = null;

	/** Number of times the song should repeat */
	private int loopsLeft = 0;

	/** Whether the music player is enabled */
	private boolean enabled = true;

	/** Whether a MIDI is currently playing */
	private boolean playing = false;

	/**
	 * Called to handle a music playback event.
	 */
	public void onStatus(int event) {

	}

	/**
	 * Enables or disables music; disabling stops any active song.
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;

		// If disabling sound, kill any active songs
		if (!this.enabled) {
			reset();
		}
	}

	/**
	 * Starts the song with the given resource id.
	 */
	public synchronized void play(int songId, int loops) {
		// Don't do anything if disabled or no song indicated
		if (!enabled || songId == -1) {
			return;
		}

		// Stop all songs from playing to ensure only one is active
		stop();
		// Stopping first keeps only one player alive.
		playing = true;
		startPlayer(songId, loops);
	}

	/**
	 * Closes the active player if no song is marked as playing.
	 */
	public synchronized void closeIfIdle() {
		if (player != null && !playing) {
			closePlayer();
		}
	}

	/**
	 * Closes the active player if a song is marked as playing and clears the
	 * playing flag.
	 */
	public synchronized void stop() {
		if (player != null && playing) {
			closePlayer();
		}
		playing = false;
		
	}

	/**
	 * Resets the state of the MusicPlayer, killing the active song if any.
	 */
	public synchronized void reset() {
		stop();
		// stop closes only a playing song and closeIfIdle only an idle one, so together they close
		// any player.
		closeIfIdle();
	}

	/**
	 * Called when a song is completed. If there are additional repeats to be
	 * played, it starts the song again.
	 */
	public synchronized void playerUpdate(Player player, String event, Object data) {
		// If song is over, start it again
		if (event == PlayerListener.END_OF_MEDIA && player == this.player) {
			// If no more loops left, kill it
			if (loopsLeft == 0) {
				// The identity check ignores events from a player that has since been replaced.
				closePlayer();
			}

			// Otherwise, restart the MIDI
			else {
				if (loopsLeft != -1) {
					loopsLeft--;
				}

				try {
					this.player.start();
				} catch (Exception e) {
				}
			}
		}
	}

	/**
	 * Starts playing the current MIDI.
	 */
	private void startPlayer(int songId, int loops) {
		try {
			// Create a new player to play the midi file
			player = Manager.createPlayer(new ByteArrayInputStream(Resources
					.getResource(songId, "r")), "audio/midi");

			player.addPlayerListener(this);
			player.prefetch();

			// Set the volume to a reasonable level
			VolumeControl volume = (VolumeControl) player
					.getControl("VolumeControl");

			if (volume != null) {
				// VolumeControl levels run from 0 to 100.
				volume.setLevel(90);
			}
			// Start playing
			player.start();

			// One play has just started, so the count drops by one. -1 repeats without end; loops
			// 2 leaves 1 restart, and 0 or 1 none.
			loopsLeft = loops;
			if (loopsLeft > 0)
				loopsLeft--;

		} catch (Exception e) {
		}
	}

	/**
	 * Closes the active MIDI player.
	 */
	private void closePlayer() {
		player.close();
		player = null;
	}
}
