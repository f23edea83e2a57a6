/*
 * Transport controls from the MediaSession become PlayQueue moves followed by playCurrent, which
 * publishes metadata and hands the queue's current track to the Player. Player callbacks come back
 * through the PlayerListener methods and are turned into PlaybackStateCompat and
 * MediaMetadataCompat objects for the SessionListener. Error follow-ups go through a Handler with
 * a 1 s delay: refreshRunnable plays the already advanced track, and errorStateRunnable reports
 * STATE_ERROR or stops. stopPlayback removes both. The constructor makes itself the player's
 * listener.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.DiskCacheUtils;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import java.io.File;
import java.util.List;

/**
 * Connects MediaSession callbacks to the Player and the shared PlayQueue, and reports state and
 * metadata to the SessionListener.
 */
public class MediaSessionController implements Player.PlayerListener {
		
	private MediaSessionCompat.Callback sessionCallback = new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                
                playCurrent();
            }

            @Override
            public void onPause() {
                super.onPause();

                pausePlayback();
            }

            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                
                // The second argument is true here and false in onCompletion and onError. If the
                // queue returns null, nothing is played and the current playback goes on.
                TrackRecord song = playlist.nextSong(context, true);
                if (song != null) {
                    playCurrent();
                }
            }

            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                
                TrackRecord song = playlist.previousSong(context, true);
                if (song != null) {
                    playCurrent();
                }
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
                
                // The position is in milliseconds and is cast to int for the Player.
                player.seekTo((int) pos);
            }

            @Override
            public void onStop() {
                super.onStop();
                
                // The stop uses returnToIdle false, so stopRequested in the player stays false.
                stopWithMessage(null);
            }

            @Override
            public void onPlayFromMediaId(String mediaId, Bundle extras) {
                super.onPlayFromMediaId(mediaId, extras);
                
                if (!TextUtils.isEmpty(mediaId)) {
                    // updateMetadata publishes the song title as the media id, so the ids that
                    // come back here are titles.
                    playlist.selectSong(mediaId);
                    playCurrent();
                }
            }
    };
    
    private Handler handler = new Handler();
    
    /**
     * Runs 1 s after an error when auto-next is off. Before the last song it stops the player
     * without a state report and reports STATE_ERROR with the current song's metadata; at the last
     * song it does a full stop.
     */
    private Runnable errorStateRunnable = new Runnable() {            
            @Override
            public void run() {
                try {
                    if (!playlist.isLastSong()) {
                        player.stop(false, false);
                        updateMetadata(playlist.getCurrentSong());
                        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder().setActions(getActions());
                        // The position is 0 at this point, because stop has already released the
                        // player.
                        state.setState(PlaybackStateCompat.STATE_ERROR, player.getPosition(), 1.0f, SystemClock.elapsedRealtime());
                        
                        listener.onPlaybackStateChanged(state.build());
                    } else {
                        stopWithMessage(null);
                    }
                } catch (Throwable ignored) {}
            }
        };
        
    private Runnable refreshRunnable = new Runnable() {            
            @Override
            public void run() {
                // onError has already advanced the queue, so this plays the next track.
                playCurrent();
            }
        };
    
	private SessionListener listener;
	private PlayQueue playlist;
	private Context context;
	private Player player;
	
    public MediaSessionController(Context context, SessionListener listener, Player player) {
        this.context = context;
        this.listener = listener;
        this.player = player;
        // Replaces any listener the player had before.
        this.player.setListener(this);
        this.playlist = PlayQueue.getInstance();        
    }
	
    public Player getPlayer() {
        return player;
    }
	
    public MediaSessionCompat.Callback getSessionCallback() {
        return sessionCallback;
    }
    
    /**
     * If there's no current song but the queue isn't empty, nothing happens.
     */
    public void playCurrent() {
        TrackRecord song = playlist.getCurrentSong();
		
		if (song != null) {
            updateMetadata(song);
            
			listener.onPlayed();
            player.playSong(song);
        } else if (playlist.isEmpty()) {
            // The player's last song refills the empty queue and plays again.
            TrackRecord current = player.getCurrentSong();
			playlist.addSong(current);
            if (current != null) {
                player.playSong(current);
            }
        }
    }
    
    /**
     * isPlaying is also true while a stream loads, so a pause at that time stops the pending
     * start.
     */
    public void pausePlayback() {
        if (player.isPlaying()) {
            player.pause();
            listener.onPaused();
        }
    }

    public void stopWithMessage(String statusMessage) {
        stopPlayback(false, statusMessage);
    }
    
    public void stopPlayback(boolean returnToIdle, String statusMessage) {
        // A replay or error report that an error scheduled is dropped with the stop.
        handler.removeCallbacks(refreshRunnable);
        // Both are removed before the stop, so a delayed replay can't start a track after the
        // stop.
        handler.removeCallbacks(errorStateRunnable);
        player.stop(returnToIdle, true);
        listener.onStopUpdates();

        updatePlaybackState(statusMessage);
    }
    
    /**
     * Player states are passed on as PlaybackStateCompat states without conversion, since their
     * values match. Example: the message "stream url error" turns the report into STATE_ERROR.
     * Playback speed is reported as 1.0 even while paused.
     */
    public void updatePlaybackState(String statusMessage) {
        PlaybackStateCompat.Builder state = new PlaybackStateCompat.Builder().setActions(getActions());

        int playerState = player.getState();
        if (statusMessage != null) {
            // A message replaces the player state with STATE_ERROR.
            state.setErrorMessage(PlaybackStateCompat.ERROR_CODE_UNKNOWN_ERROR, statusMessage);
            playerState = PlaybackStateCompat.STATE_ERROR;
        }

        // 0 when paused or stopped, because getPosition checks isPlaying.
        int position = player.getPosition();
        state.setState(playerState, position, 1.0f, SystemClock.elapsedRealtime());

        listener.onPlaybackStateChanged(state.build());

        // BUFFERING, IDLE and error reports don't trigger onStartUpdates.
        if (playerState == Player.STATE_PLAYING || playerState == Player.STATE_PAUSED) {
            listener.onStartUpdates();
        }
    }
    
    /**
     * Position and duration are read from the player at call time, so a call before onPrepared
     * carries the previous track's duration. The album art is loaded on the calling thread.
     */
    private void updateMetadata(TrackRecord song) {
        if (song == null) {
            return;
        }

        MediaMetadataCompat.Builder metadata = new MediaMetadataCompat.Builder()
            .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, song.getTitle())
            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, song.getArtist())
            .putString(MediaMetadataCompat.METADATA_KEY_GENRE, song.getAlbum())
            .putLong(MediaMetadataCompat.METADATA_KEY_TRACK_NUMBER, player.getPosition())
            .putLong(MediaMetadataCompat.METADATA_KEY_DURATION, player.getDuration())
            .putString(MediaMetadataCompat.METADATA_KEY_ART_URI, song.getPath())
            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, song.getAlbum())
            .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, loadAlbumArt(song.getPath()));

        listener.onMetadataChanged(metadata.build());
    }       

    public static Bitmap loadAlbumArt(String path) {
        try {
            // The image is taken only from the memory or disk cache. An uncached URI gives null
            // and nothing is downloaded here.
            if (ImageConfig.enabled && !TextUtils.isEmpty(path)) {
                Bitmap bitmap = null;
                
                List<Bitmap> bitmaps = MemoryCacheUtils.findCachedBitmapsForImageUri(path, ImageLoader.getInstance().getMemoryCache());
                if (bitmaps != null && !bitmaps.isEmpty()) {
                    bitmap = bitmaps.get(0);
                } else {
                    File file = DiskCacheUtils.findInCache(path, ImageLoader.getInstance().getDiskCache());
                    if (file != null && file.exists()) {
                        bitmap = ImageLoader.getInstance().loadImageSync(path);
                    }
                }

                if (bitmap != null && !bitmap.isRecycled()) {
                    int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
                    // Crops a centered square from the shorter side: 640×480 becomes 480×480.
                    return ThumbnailUtils.extractThumbnail(bitmap, size, size);
                }
            }
        } catch (Throwable t) {
            // Any Throwable, including OutOfMemoryError during decoding, leads to a GC request and
            // a null result.
            System.gc();
        }
        
        return null;
    }
    
	@Override
    public void onCompletion() {
		TrackRecord next = playlist.nextSong(context, false);
		
        // Only one AdItem is skipped. If two follow each other, the second one becomes the current
        // song and is played.
        if (next instanceof AdItem) {
            next = playlist.nextSong(context, false);
        }

		if (next != null) {
			playCurrent();
		} else {
            stopWithMessage(null);
		}
	}

	@Override
    public void onStateChanged(int state) {
        // The metadata is refreshed on these states so that the duration known after prepare gets
        // published.
        if (state == Player.STATE_PLAYING || state == Player.STATE_PAUSED) {
            updateMetadata(playlist.getCurrentSong());
        }
        
        updatePlaybackState(null);
    }

	@Override
    public void onError(String information, final TrackRecord song){
        try {
            updatePlaybackState(information);
            
            if (context != null) {
                if (AppPreferences.isAutoNextOnError(context)) {
                    // At the last song, auto-next only reports onPaused, and nothing is replayed.
                    if (playlist.isLastSong()) {
                        listener.onPaused();
                    } else {
                        TrackRecord next = playlist.nextSong(context, false);
                        
                        if (next instanceof AdItem) {
                            next = playlist.nextSong(context, false);
                        }

                        if (next != null) {
                            handler.removeCallbacks(refreshRunnable);
                            handler.postDelayed(refreshRunnable, 1000);
                        }
                    }
                } else {
                    handler.removeCallbacks(errorStateRunnable);
                    handler.postDelayed(errorStateRunnable, 1000);
                }
                
                if (song != null) {
                    Toast.makeText(context, "MediaPlayer error \"" + song.getArtist() + "\"", Toast.LENGTH_SHORT).show();
                    // The recent entry, keyed by title, is removed on a separate thread so that
                    // the caller isn't blocked.
                    new Thread(new Runnable() {
                            @Override public void run() {
                                PlaylistDatabase.getInstance(context).removeRecent(song.getTitle());
                            }
                        }).start();
                }
            }
        } catch (Exception ignored) {}
    }
    
    private long getActions() {
        // The same four actions are advertised in every state.
        return PlaybackStateCompat.ACTION_PLAY |
            PlaybackStateCompat.ACTION_PAUSE |
            PlaybackStateCompat.ACTION_SKIP_TO_NEXT |
            PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
    }
    
    /**
     * onStartUpdates follows each PLAYING or PAUSED state report, and onStopUpdates follows each
     * stop.
     */
    public interface SessionListener {
		void onPaused();
		void onPlayed();	

		void onStartUpdates();
		void onStopUpdates();       
		
        void onPlaybackStateChanged(PlaybackStateCompat state);
        void onMetadataChanged(MediaMetadataCompat metadata);
	}
}
