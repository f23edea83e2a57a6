/*
 * Builds and launches the system audio-effect control panel intent, tagged with the audio session
 * id stored in AppPreferences, and checks whether any activity can handle that action.
 * openEqualizer shows a short toast when nothing can.
 */
package unnamed;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.audiofx.AudioEffect;
import android.widget.Toast;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;

import java.util.List;

public class EqualizerIntents {
    /**
     * Only activities matching MATCH_DEFAULT_ONLY count; a null or empty result means the intent
     * cannot be resolved.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return activities != null && !activities.isEmpty();
    }

    public static void openEqualizer(Activity current) {
        try {
            Intent intent = createEqualizerIntent(current);
            // Request code 100 is the value the calling activity gets back in its result callback.
            current.startActivityForResult(intent, 100);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(current, R.string.label_equalizer_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    public static Intent createEqualizerIntent(Context context) {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        // Uses session 0 when no id was stored or the context is null.
        intent.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, AppPreferences.getAudioSessionId(context, 0));
        return intent;
    }

    /**
     * Builds a plain panel intent without the session extra, since resolving depends only on the
     * action.
     */
    public static boolean isEqualizerAvailable(Context context) {
        Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
        return EqualizerIntents.isIntentResolvable(context, intent);
    }
}
