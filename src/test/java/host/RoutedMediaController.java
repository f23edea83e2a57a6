/*
 * Robolectric shadow for MediaController. When a controller is built, it takes the playback state
 * and metadata that RoutedMediaSession last stored, then joins live so that later session updates
 * also reach it.
 */
package host;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;

/** Test host: a controller that starts with the session's current state and metadata. */
@Implements(MediaController.class)
public class RoutedMediaController extends ShadowMediaController {

    /**
     * This is a copy-on-write list, so the session's update loops iterate over a snapshot and do
     * not fail if a controller is added while they run.
     */
    static final List<RoutedMediaController> live = new CopyOnWriteArrayList<>();

    @Implementation
    protected void __constructor__(Context context, MediaSession.Token token) {
        super.__constructor__(context, token);
        setPlaybackState(RoutedMediaSession.state);
        setMetadata(RoutedMediaSession.metadata);
        live.add(this);
    }
}
