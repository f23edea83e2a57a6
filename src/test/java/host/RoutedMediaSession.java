/*
 * Robolectric shadow for MediaSession that keeps the registered callback and the latest playback
 * state and metadata in static fields, which every session shares. Each state or metadata update
 * is stored there, so controllers built later start from it. It is also pushed to every
 * RoutedMediaController in live, which fires their listeners. RoutedTransportControls reads
 * callback to deliver transport actions.
 */
package host;

import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * Test host: keeps the callback that the service's session registers, so that transport controls
 * reach it, and hands the session's state and metadata to every controller, as the system would.
 */
@Implements(MediaSession.class)
public class RoutedMediaSession extends ShadowMediaSession {

    static MediaSession.Callback callback;
    static PlaybackState state;
    static MediaMetadata metadata;

    /**
     * The fields are static and outlive a single test, so calling clear() between tests keeps one
     * test's callback, state or metadata from reaching the next.
     */
    static void clear() {
        callback = null;
        state = null;
        metadata = null;
    }

    /**
     * The handler is ignored, because RoutedTransportControls always runs the callback on the main
     * looper. The last session to set a callback replaces any earlier one.
     */
    @Implementation
    protected void setCallback(MediaSession.Callback cb, Handler handler) {
        callback = cb;
    }

    @Implementation
    protected void setPlaybackState(PlaybackState newState) {
        state = newState;
        for (RoutedMediaController controller : RoutedMediaController.live) {
            // The state is stored on the controller before its listener fires, so a listener that
            // reads the controller's state already sees the new one.
            controller.setPlaybackState(newState);
            controller.executeOnPlaybackStateChanged(newState);
        }
    }

    @Implementation
    protected void setMetadata(MediaMetadata newMetadata) {
        metadata = newMetadata;
        for (RoutedMediaController controller : RoutedMediaController.live) {
            controller.setMetadata(newMetadata);
            controller.executeOnMetadataChanged(newMetadata);
        }
    }
}
