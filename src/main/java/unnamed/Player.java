/*
 * The playback contract that MediaSessionController drives, with state codes it forwards as
 * session states.
 */
package unnamed;

public interface Player {

	/**
	 * The listener is set with setListener; MediaSessionController registers itself.
	 */
	public static interface PlayerListener {		
		void onCompletion();
		void onError(String message, TrackRecord song);
		void onStateChanged(int state);
    }

	// Values match the PlaybackStateCompat states
	int STATE_IDLE = 1;
    int STATE_PAUSED = 2;
    int STATE_PLAYING = 3;
    int STATE_BUFFERING = 6;

	int getState();
	boolean isPlaying();
	TrackRecord getCurrentSong();
	int getDuration();
	int getPosition();
		
	void stop(boolean returnToIdle, boolean notify);
	void pause();
	
	void seekTo(int position);
	void setListener(PlayerListener listener);
	
	void playSong(TrackRecord song);
}
