/**
 * Music playback as the game asks for it.
 */
public interface SoundControl {

    /**
     * Called with the id of a song the game is about to use.
     */
    void onStatus(int event);

    /**
     * Enables or disables music.
     */
    void setEnabled(boolean enabled);

    /**
     * Plays the song with the given resource id; -1 loops repeat without end.
     */
    void play(int songId, int loops);

    /**
     * Stops and releases any active song.
     */
    void reset();
}
