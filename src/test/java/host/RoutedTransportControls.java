/*
 * Robolectric shadow for MediaController.TransportControls. Each transport call runs the base
 * shadow's own implementation, then posts the matching MediaSession.Callback method to the main
 * looper. There it reaches whatever callback RoutedMediaSession holds at that moment. Delivery is
 * asynchronous, so a test sees the callback's effect only after the main looper has run its posted
 * tasks.
 */
package host;

import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTransportControls;

/** Test host: passes a controller's transport controls to the session's callback on the main looper. */
@Implements(MediaController.TransportControls.class)
public class RoutedTransportControls extends ShadowTransportControls {

    private interface Action {
        void run(MediaSession.Callback callback);
    }

    /**
     * The callback is looked up when the posted task runs, not when it is posted, so a callback
     * set in between still receives the action. If no callback is set by then, the action is
     * dropped.
     */
    private static void route(final Action action) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (RoutedMediaSession.callback != null) {
                    action.run(RoutedMediaSession.callback);
                }
            }
        });
    }

    @Implementation
    protected void play() {
        super.play();
        route(MediaSession.Callback::onPlay);
    }

    @Implementation
    protected void pause() {
        super.pause();
        route(MediaSession.Callback::onPause);
    }

    @Implementation
    protected void stop() {
        super.stop();
        route(MediaSession.Callback::onStop);
    }

    @Implementation
    protected void skipToNext() {
        super.skipToNext();
        route(MediaSession.Callback::onSkipToNext);
    }

    @Implementation
    protected void skipToPrevious() {
        super.skipToPrevious();
        route(MediaSession.Callback::onSkipToPrevious);
    }

    @Implementation
    protected void seekTo(final long pos) {
        super.seekTo(pos);
        // pos is captured by the lambda, so seekTo(30000) later calls onSeekTo(30000) on the
        // session's callback.
        route(callback -> callback.onSeekTo(pos));
    }
}
