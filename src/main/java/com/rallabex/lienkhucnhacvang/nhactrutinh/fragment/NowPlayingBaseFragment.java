/*
 * Shared base for the now-playing screens. It builds the options menu (equalizer, sleep timer,
 * video, volume, share), rebuilds it when playback stops playing, shares a screenshot of the
 * window and runs the sleep timer. The timer lives in AppPreferences as an enabled flag, a length
 * in minutes and a start time. While the timer dialog is open, updateTimerText derives the
 * remaining seconds from these once a second and pauses playback through PlaybackService when the
 * count reaches zero. Ticks come from a single-thread scheduler and are posted to the main thread
 * through uiHandler. Subclasses call refreshOptionsMenu, shareScreenshot and getActionBarCompat,
 * and pass adOptions to loadAd.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NonstopPlayerActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.service.PlaybackService;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import unnamed.AppPreferences;
import unnamed.DimensionUtils;
import unnamed.EqualizerIntents;
import unnamed.FileUtils;
import unnamed.ImageConfig;
import unnamed.AdOptions;
import unnamed.IntParser;
import unnamed.PlayQueue;
import unnamed.TrackRecord;

public abstract class NowPlayingBaseFragment extends BasePlaybackFragment {

    /**
     * Runs on the main thread, because each tick is posted through uiHandler and updateTimerText
     * touches views.
     */
    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimerText();
        }
    };
    private AlertDialog timerDialog;
    /**
     * The countdown label in the dialog's custom title; it is bound each time the dialog is built
     * and is null before the first.
     */
    private TextView timerText;
    private final Handler uiHandler = new Handler();

    /**
     * Static, so the value from the most recent onCreate is shared by every instance;
     * onCreateOptionsMenu uses it to show or hide the equalizer item.
     */
    private static boolean equalizerSupported;
    /**
     * A single background thread that only schedules ticks; it is shut down in onDestroy, after
     * which startTimer schedules nothing.
     */
    private final ScheduledExecutorService timerExecutor = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> timerTask;
    /**
     * Built once in onCreate from hostActivity's resources and passed by subclasses to loadAd.
     */
    protected AdOptions adOptions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        equalizerSupported = (hostActivity != null) && EqualizerIntents
                .isEqualizerAvailable(hostActivity);
        // Clears the enabled flag if the stored timer ran out while no screen was counting; the
        // returned value is not used here.
        isTimerExpired(hostActivity);
        adOptions = new AdOptions()
                .setIconSize(DimensionUtils.getDimensionPixelSize(hostActivity, R.dimen.design_icon_size_normal))
                .setBlurRadius(ImageConfig.defaultBlurRadius).setBackgroundColor(Color.WHITE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        try {
            inflater.inflate(R.menu.menu_nowplaying, menu);

            MenuItem equalizerItem = menu.findItem(R.id.action_equalizer);
            equalizerItem.setVisible(equalizerSupported);

            MenuItem timerItem = menu.findItem(R.id.action_timer);
            Drawable drawable = timerItem.getIcon();
            // The timer icon is tinted with color_timer_on while the preference says the timer is
            // on, so its look follows every menu rebuild.
            if (drawable != null) {
                if (AppPreferences.isOffTimerEnabled(getActivity())) {
                    drawable.setColorFilter(ContextCompat
                            .getColor(getActivity(), R.color.color_timer_on), PorterDuff.Mode.SRC_IN);
                } else {
                    drawable.clearColorFilter();
                }
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshOptionsMenu();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the tick task, then shuts down the scheduler for good.
        stopTimer();
        if (timerExecutor != null) {
            timerExecutor.shutdown();
        }
        if (timerDialog != null) {
            timerDialog.dismiss();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_timer:
                try {
                    showTimerDialog();
                } catch (Exception ignored) {
                }
                break;
            case R.id.action_equalizer:
                AppPreferences.setAudioEffectEnabled(getActivity(), true);
                EqualizerIntents.openEqualizer(hostActivity);
                break;
            case R.id.action_video:
                TrackRecord trackItem = PlayQueue.getInstance().getCurrentSong();
                if (trackItem != null && !TextUtils.isEmpty(trackItem.getTitle())) {
                    startActivity(new Intent(getActivity(), NonstopPlayerActivity.class).putExtra(
                            Intent.EXTRA_UID, trackItem.getTitle()));
                }
                break;
            case R.id.action_volume:
                AudioManager audioManager = (AudioManager) hostActivity
                        .getSystemService(Context.AUDIO_SERVICE);
                // Sets the music stream to its current level with FLAG_SHOW_UI, which brings up
                // the system volume panel without changing the volume.
                if (audioManager != null) {
                    int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume, AudioManager.FLAG_SHOW_UI);
                }
                break;
            case R.id.action_share:
                shareScreenshot();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void notifyPlaybackState(PlaybackStateCompat playbackState) {
        super.notifyPlaybackState(playbackState);

        if (playbackState == null) {
            return;
        }

        int state = playbackState.getState();
        // Any state other than playing rebuilds the menu, so the timer icon picks up a timer that
        // has just switched itself off.
        if (state != PlaybackStateCompat.STATE_PLAYING) {
            refreshOptionsMenu();
        }
    }

    protected void refreshOptionsMenu() {
        try {
            // invalidateOptionsMenu makes the host run onCreateOptionsMenu and
            // onPrepareOptionsMenu again; errors are ignored.
            if (hostActivity != null) {
                ActivityCompat.invalidateOptionsMenu(hostActivity);
            }
        } catch (Exception ignored) {
        }
    }

    protected ActionBar getActionBarCompat() {
        if (hostActivity != null) {
            // Assumes the host is an AppCompatActivity; any other host type throws
            // ClassCastException to the caller.
            return ((AppCompatActivity) hostActivity).getSupportActionBar();
        }

        return null;
    }

    protected void shareScreenshot() {
        try {
            // Lifts the VM policy so a file:// URI can be handed to other apps.
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());

            // The same capture.jpg is overwritten on every share.
            File file = new File(FileUtils.getStorageDir(hostActivity), "capture.jpg");

            View view = hostActivity.getWindow().getDecorView();
            // The decor view's drawing cache is the whole window as drawn, so the shared image
            // includes the action bar and anything else on screen.
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = view.getDrawingCache();

            if (bitmap != null) {
                FileOutputStream fos = new FileOutputStream(file);
                // JPEG at quality 100. destroyDrawingCache runs only after the file has been
                // written.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.close();

                view.destroyDrawingCache();
                if (file.exists()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("image/*");

                    shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                    // A market link built from the package name goes with the image as its text.
                    shareIntent.putExtra(Intent.EXTRA_TEXT, "market://details?id="
                            + hostActivity.getPackageName());
                    hostActivity.startActivity(shareIntent);
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a missing storage directory, a write error or no app to take
            // the share, ends in a toast.
            ex.printStackTrace();
            Toast.makeText(hostActivity, R.string.toast_error_promo_app, Toast.LENGTH_SHORT).show();
        }
    }

    private void updateTimerText() {
        try {
            if (timerText != null) {
                // Remaining seconds: configured minutes minus the time elapsed since the timer started.
                int seconds = (int) AppPreferences.getOffTimer(hostActivity) * 60 - (int) (System
                        .currentTimeMillis() - AppPreferences.getStartTimer(hostActivity)) / 1000;
                // Worked example: a 30-minute timer started 10 min 15 s ago gives 1800 - 615 =
                // 1185 seconds, shown as 19:45'. At zero or below, the timer is switched off, the
                // dialog is dismissed (its dismiss listener cancels the ticks) and playback is
                // paused.
                if (seconds <= 0) {
                    AppPreferences.setOffTimerEnabled(hostActivity, false);
                    timerText.setText("00:00");

                    refreshOptionsMenu();
                    if (timerDialog != null) {
                        timerDialog.dismiss();
                    }

                    PlaybackService.sendPauseCommand(hostActivity);

                    return;
                }
                timerText.setText(DateUtils.formatElapsedTime(seconds) + "'");
                timerText.setVisibility(View.VISIBLE);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void startTimer() {
        // Cancels any earlier task first so only one periodic tick runs; the first tick comes
        // after 100 ms, then one every second.
        stopTimer();
        if (!timerExecutor.isShutdown()) {
            timerTask = timerExecutor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    uiHandler.post(tickRunnable);

                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    private void stopTimer() {
        if (timerTask != null) {
            // cancel(false) lets a tick that is already running finish; since a tick only posts to
            // uiHandler, at most one more update follows.
            timerTask.cancel(false);
        }
    }

    private void showTimerDialog() {
        // Both views are inflated without a parent because the dialog supplies its own.
        View titleView = hostActivity.getLayoutInflater().inflate(R.layout.layout_custom_title, null);
        View dialogView = hostActivity.getLayoutInflater().inflate(R.layout.layout_timer, null);

        timerText = titleView.findViewById(R.id.time);
        SwitchCompat switchWidget = titleView.findViewById(R.id.switchWidget);

        SeekBar seekBar = dialogView.findViewById(R.id.seekBar);

        RadioButton radio1 = dialogView.findViewById(R.id.radio1);
        RadioButton radio2 = dialogView.findViewById(R.id.radio2);
        RadioButton radio3 = dialogView.findViewById(R.id.radio3);
        RadioButton radio4 = dialogView.findViewById(R.id.radio4);

        final List<RadioButton> radioGroup = Arrays.asList(radio1, radio2, radio3, radio4);

        // Set before any listener is attached, so restoring the switch does not run the handler
        // below.
        switchWidget.setChecked(AppPreferences.isOffTimerEnabled(hostActivity));
        if (switchWidget.isChecked()) {
            // Checks the radio that matches the stored length (15, 30, 60 or 90 minutes), or none
            // for a custom length, and resumes ticking against the original start time.
            selectTimerOption(radioGroup, findTimerOptionIndex(radioGroup));

            refreshOptionsMenu();
            startTimer();
        }

        // Shared by the switch and the four radios. Each radio has a fixed length, while the
        // switch takes its length from the checked radio's tag, or 15 minutes on radio 0 when none
        // is checked.
        View.OnClickListener switchClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int selectedIndex = -1;
                int selectedMinute = 15;

                boolean checked = ((CompoundButton) v).isChecked();
                switch (v.getId()) {
                    case R.id.switchWidget:
                        int[] option = getSelectedTimerOption(radioGroup);
                        selectedIndex = option[0];
                        selectedMinute = option[1];
                        break;
                    case R.id.radio1:
                        selectedIndex = 0;
                        selectedMinute = 15;
                        break;
                    case R.id.radio2:
                        selectedIndex = 1;
                        selectedMinute = 30;
                        break;
                    case R.id.radio3:
                        selectedIndex = 2;
                        selectedMinute = 60;
                        break;
                    case R.id.radio4:
                        selectedIndex = 3;
                        selectedMinute = 90;
                        break;
                }
                // If this turns the switch on or off, its change listener first runs this handler
                // again for the switch; the outer call writes its values afterwards, so those are
                // the ones kept.
                switchWidget.setChecked(checked);

                timerText.setVisibility(!checked ? View.INVISIBLE : View.VISIBLE);
                timerText.setText(DateUtils.formatElapsedTime(selectedMinute * 60) + "'");

                AppPreferences.setOffTimerEnabled(hostActivity, checked);
                AppPreferences.setOffTimer(hostActivity, selectedMinute);
                // Every change starts the countdown again from now with the chosen length.
                AppPreferences.setStartTimer(hostActivity, System.currentTimeMillis());

                refreshOptionsMenu();

                if (!checked) {
                    selectTimerOption(radioGroup, -1);
                    stopTimer();
                } else {
                    selectTimerOption(radioGroup, selectedIndex);
                    startTimer();
                }
            }
        };

        radio1.setOnClickListener(switchClickListener);
        radio2.setOnClickListener(switchClickListener);
        radio3.setOnClickListener(switchClickListener);
        radio4.setOnClickListener(switchClickListener);

        switchWidget.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switchClickListener.onClick(buttonView);
            }
        });

        // Seek bar progress is in minutes; 0 is treated as 1 both in the preview and in the saved
        // value.
        seekBar.setProgress((int) AppPreferences.getOffTimer(hostActivity));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (progress == 0) {
                    progress = 1;
                }
                timerText.setText(DateUtils.formatElapsedTime(progress * 60) + "'");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Ticks stop while the user drags so they do not overwrite the preview text.
                stopTimer();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int minutes = seekBar.getProgress();
                if (minutes == 0) {
                    minutes = 1;
                }

                // Turning the switch on may run the shared handler first. The values written below
                // replace what it saved, and no radio stays checked because the length is custom.
                switchWidget.setChecked(true);

                timerText.setVisibility(View.VISIBLE);
                timerText.setText(DateUtils.formatElapsedTime(minutes * 60) + "'");

                AppPreferences.setOffTimerEnabled(hostActivity, true);
                AppPreferences.setOffTimer(hostActivity, minutes);
                AppPreferences.setStartTimer(hostActivity, System.currentTimeMillis());

                selectTimerOption(radioGroup, -1);

                refreshOptionsMenu();
                startTimer();
            }
        });

        timerDialog = new AlertDialog.Builder(hostActivity)
                .setCustomTitle(titleView)
                .setView(dialogView)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    // Dismissing stops only the on-screen countdown; the preferences keep the
                    // timer set, and isTimerExpired clears it once it has run out.
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        stopTimer();
                    }
                }).show();
    }

    /**
     * Uses the same remaining-seconds formula as updateTimerText. It returns true only when the
     * timer was on and has run out, and it clears the enabled flag at that point, so a second call
     * returns false.
     */
    public static boolean isTimerExpired(Context context) {
        if (AppPreferences.isOffTimerEnabled(context)) {
            int seconds = (int) AppPreferences.getOffTimer(context) * 60
                    - (int) (System.currentTimeMillis() - AppPreferences.getStartTimer(context)) / 1000;
            if (seconds <= 0) {
                AppPreferences.setOffTimerEnabled(context, false);
                return true;
            }
        }

        return false;
    }

    private void selectTimerOption(List<RadioButton> group, int index) {
        for (int i = 0; i < group.size(); i++) {
            RadioButton button = group.get(i);
            // An index of -1 unchecks every button.
            button.setChecked(index == i);
        }
    }

    private int[] getSelectedTimerOption(List<RadioButton> group) {
        for (int i = 0; i < group.size(); i++) {
            RadioButton button = group.get(i);
            if (button.isChecked()) {
                // The tag is parsed as minutes, giving 0 if it is not a number; when no button is
                // checked the result is index 0 with 15 minutes.
                return new int[]{
                        i, IntParser.parseIntOrDefault((String) button.getTag(), 0)
                };
            }
        }

        return new int[]{
                0, 15
        };
    }

    private int findTimerOptionIndex(List<RadioButton> group) {
        // Maps the stored length to a radio index: 15 to 0, 30 to 1, 60 to 2, 90 to 3, and any
        // other length, such as 45 set with the seek bar, to -1.
        int minute = (int) AppPreferences.getOffTimer(hostActivity);

        for (int i = 0; i < group.size(); i++) {
            if (minute == 15) {
                return 0;
            }
            if (minute == 30) {
                return 1;
            }
            if (minute == 60) {
                return 2;
            }
            if (minute == 90) {
                return 3;
            }
        }

        return -1;
    }
}
