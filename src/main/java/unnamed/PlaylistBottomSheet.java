/*
 * Shows the actions for one saved playlist as a bottom sheet: play, rename or delete.
 * showPlaylistDialog passes the playlist through the fragment arguments, and onCreateView reads it
 * back and appends the rows to container in that order. The rename and delete dialogs are static
 * and need only an activity, so the sheet can dismiss itself first. They refresh the playlist tab
 * and report success through RenameCallback.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.NowPlayingActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.MyPlaylistTabView;

import java.util.ArrayList;

public class PlaylistBottomSheet extends BottomSheetMenu<Playlist> {

    public static void showPlaylistDialog(FragmentActivity activity, Playlist playlist) {
        newInstance(playlist).show(activity.getSupportFragmentManager(), "playlist_dialog");
    }

    private static PlaylistBottomSheet newInstance(Playlist playlist) {
        PlaylistBottomSheet fragment = new PlaylistBottomSheet();
        Bundle args = new Bundle();
        args.putSerializable(Intent.EXTRA_STREAM, playlist);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.playlist_dialog_bottom_sheet, container, false);

        try {
            // A null arguments bundle throws here and the catch returns the bare layout; a null
            // playlist also leaves the layout without rows.
            item = (Playlist) getArguments().getSerializable(Intent.EXTRA_STREAM);
            if (item != null) {
                this.container = view.findViewById(R.id.contentPanel);
                ((TextView) view.findViewById(R.id.title)).setText(item.getName());
                addPlayNowItem(inflater);
                addRenameItem(inflater);
                addDeleteItem(inflater);
            }
        } catch (Exception ignored) {
        }
        return view;
    }

    private void addPlayNowItem(final LayoutInflater inflater) {
        // The songs are read from the database on the UI thread while the sheet is built, and the
        // row is left out for a null or empty result. The list is captured then, so a tap plays
        // the songs as they were at that moment.
        final ArrayList<TrackRecord> tracks = PlaylistDatabase.getInstance(activity).getPlaylistSongs(item.getId());
        if (tracks == null || tracks.isEmpty()) return;
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_playlist_play_white_24dp);
        textView.setText(R.string.text_play_now);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (getActivity() != null) {
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                    if (mediaController != null) {
                        // The queue is cleared and refilled from the captured list starting at
                        // index 0, then the now-playing screen opens and playback starts. With no
                        // media controller none of this runs.
                        PlayQueue.getInstance().clear();
                        PlayQueue.getInstance().setQueue(tracks, 0);
                        NowPlayingActivity.start(activity, false);
                        mediaController.getTransportControls().play();
                    }
                }
            }
        });
        container.addView(view);
    }

    private void addRenameItem(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_edit_white_24dp);
        textView.setText(R.string.text_playlist_rename);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // The sheet passes no callback, so the tab refresh inside the dialog is the only
                // follow-up.
                showRenameDialog(activity, item, null);
            }
        });
        container.addView(view);
    }

    private void addDeleteItem(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_delete_white_24dp);
        textView.setText(R.string.text_playlist_delete);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                showDeleteDialog(activity, item, null);
            }
        });
        container.addView(view);
    }

    public static void showRenameDialog(final Activity activity, final Playlist playlist, final RenameCallback callback) {
        if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) return;

        final EditText editText =
                (EditText) LayoutInflater.from(activity).inflate(R.layout.layout_edittext, null, false);

        final InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The field starts with the current name, and the keyboard is requested 100 ms later,
        // after show() below has attached the field to the dialog.
        editText.setText(playlist.getName());
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (imm != null)
                        imm.showSoftInput(editText, InputMethodManager.SHOW_FORCED);
                } catch (Exception ignored) {
                }
            }
        }, 100L);
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_rename_playlist)
                .setView(editText)
                .setNegativeButton(R.string.dialog_button_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (imm != null)
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_button_rename, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (imm != null)
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }

                        // An empty name is ignored, as is a false result from renamePlaylist; the
                        // refresh and callback run only after a successful rename.
                        String name = editText.getText().toString();
                        if (!TextUtils.isEmpty(name) && PlaylistDatabase
                                .getInstance(activity).renamePlaylist(playlist.getId(), name)) {
                            MyPlaylistTabView.notifyDataChanged(activity);
                            if (callback != null) callback.onRenamed(name, true);
                        }
                    }
                })
                .show();
    }

    public static void showDeleteDialog(final Activity activity, final Playlist playlist, final RenameCallback callback) {
        if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) return;

        // Any Throwable while building or showing the dialog is swallowed, so the call then does
        // nothing.
        try {
            new AlertDialog.Builder(activity)
                    .setTitle(playlist.getName())
                    .setMessage(R.string.dialog_message_delete_playlist)
                    .setNegativeButton(R.string.dialog_button_cancel, null)
                    .setPositiveButton(R.string.dialog_button_delete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The callback reuses onRenamed with a null name to signal deletion,
                            // and it runs only after deletePlaylist reports success.
                            if (PlaylistDatabase.getInstance(activity).deletePlaylist(playlist.getId())) {
                                MyPlaylistTabView.notifyDataChanged(activity);
                                if (callback != null) callback.onRenamed(null, true);
                            }
                        }
                    })
                    .show();
        } catch (Throwable ignored) {
        }

    }

    /**
     * Reports a finished rename or delete: name is the new name after a rename and null after a
     * delete, and renamed is true in both calls shown.
     */
    public interface RenameCallback {
        void onRenamed(String name, boolean renamed);
    }
}
