/*
 * Shows the per-track action menu as a bottom sheet. The three static show methods build it
 * through newInstance, which stores the track, a queue index and a playlist-mode flag in the
 * fragment arguments. onCreate reads the index and flag, and onCreateView reads the track, fills
 * the header and appends rows to container in a fixed order. The favorite row needs a database
 * read, so a background thread loads the flag into favoriteState and posts the row to the UI
 * thread, placing it after the others. The static playlist chooser and create-playlist dialogs
 * need only an activity, so they keep working after the sheet is dismissed.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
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
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.AbstractPlayTabView;
import com.rallabex.lienkhucnhacvang.nhactrutinh.tabview.MyPlaylistTabView;

import java.io.Serializable;
import java.util.ArrayList;

public class MediaBottomSheet extends BottomSheetMenu<TrackRecord> {

    // 1 when the track is a stored favorite, -1 when the track is not stored yet
    private volatile int favoriteState = -1;
    /**
     * Position of the track in the play queue, or -1 when the menu was not opened from the queue;
     * play-now jumps to this index instead of replacing the queue.
     */
    private int queueIndex;
    /**
     * When true the sheet offers removal from the current playlist instead of adding to one.
     */
    private boolean inPlaylistView;

    /**
     * Opens the sheet in playlist mode, with no queue position.
     */
    public static void showPlaylistPicker(FragmentActivity activity, TrackRecord trackRecord) {
        newInstance(trackRecord, -1, true).show(activity.getSupportFragmentManager(), "bottom_playlist_dialog");
    }

    public static void showMenu(FragmentActivity activity, TrackRecord trackRecord) {
        newInstance(trackRecord, -1, false).show(activity.getSupportFragmentManager(), "bottom_dialog");
    }

    /**
     * The tag given here is what addToQueueItem checks to leave out the add-to-queue row.
     */
    public static void showNowPlayingMenu(FragmentActivity activity, TrackRecord trackRecord, int position) {
        newInstance(trackRecord, position, false).show(activity.getSupportFragmentManager(), "nowplaying_dialog");
    }

    /**
     * Intent extra constants serve only as bundle keys; onCreate and onCreateView read the same
     * three keys back.
     */
    private static MediaBottomSheet newInstance(TrackRecord trackRecord, int queueIndex, boolean inMyPlaylistTab) {
        MediaBottomSheet fragment = new MediaBottomSheet();
        Bundle args = new Bundle();
        args.putSerializable(Intent.EXTRA_STREAM, trackRecord);
        args.putInt(Intent.EXTRA_UID, queueIndex);
        args.putBoolean(Intent.EXTRA_TEMPLATE, inMyPlaylistTab);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupDialog(Dialog dialog, int style) {
        super.setupDialog(dialog, style);

        if (dialog != null)
            ActivityWindowUtils.setDrawsSystemBarBackgrounds(dialog.getWindow());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments these fields keep their Java defaults, 0 and false, so queueIndex
            // then refers to the first queue entry instead of being -1.
            queueIndex = getArguments().getInt(Intent.EXTRA_UID, -1);
            inPlaylistView = getArguments().getBoolean(Intent.EXTRA_TEMPLATE);
        }
        activity = getActivity();
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.media_dialog_bottom_sheet, container, false);

        try {
            if (getArguments() != null) {

                Serializable serializable = getArguments().getSerializable(Intent.EXTRA_STREAM);
                // A missing argument or one that is not a TrackRecord returns the bare layout with
                // no rows.
                if (serializable != null && serializable instanceof TrackRecord) {
                    item = (TrackRecord) serializable;
                } else return view;

                TextView title = view.findViewById(R.id.title);
                TextView subtitle = view.findViewById(R.id.artist);
                ImageView albumArt = view.findViewById(R.id.album_art);

                // The title view shows getArtist() and the artist view shows getAlbum(); getPath()
                // is handed to ImageLoader as the art URI.
                title.setText(item.getArtist());
                subtitle.setText(item.getAlbum());
                ImageLoader.getInstance().displayImage(item.getPath(), albumArt);

                // container must be set before any add method runs, because each row is inflated
                // against it and added to it.
                this.container = view.findViewById(R.id.contentPanel);

                addPlayNowItem(inflater);
                addPlayVideoItem(inflater);

                if (inPlaylistView) addRemoveFromPlaylistItem(inflater);
                else addToPlaylistItem(inflater);

                addToQueueItem(inflater);

                // The favorite lookup runs off the UI thread. Until it finishes favoriteState
                // stays -1, so an add-to-playlist tap made in that window takes the insert path.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) return;
                            favoriteState = PlaylistDatabase.getInstance(activity).getFavoriteFlag(item.getTitle());
                            // item is shared with the click handlers, and its enabled flag is what
                            // addFavoriteItem reads to choose the icon, the label and the toggle
                            // direction.
                            item.setEnabled(favoriteState == 1);
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Posted back to the UI thread because views may only be
                                    // changed there; if anything above throws, the favorite row is
                                    // never shown.
                                    addFavoriteItem(inflater);
                                }
                            });
                        } catch (Throwable ignored) {
                        }

                    }
                }).start();
            }
        } catch (Exception ignored) {
        }
        return view;
    }

    private void addFavoriteItem(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(item.isEnabled() ? R.drawable.ic_remove_white_24dp : R.drawable.ic_favorite_border_white_24dp);
        textView.setText(item.isEnabled() ? R.string.text_remove_from_favorite : R.string.text_add_to_favorite);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // the new state is set before the toast reads it
                final boolean favorite = favoriteState == -1 || !item.isEnabled();
                item.setEnabled(favorite);

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // An unstored track is inserted with addSong rather than flagged. The
                        // tabs reload once this write is done; the toast below does not wait.
                        if (favoriteState == -1) {
                            PlaylistDatabase.getInstance(activity).addSong(item);
                        } else {
                            PlaylistDatabase.getInstance(activity).setFavorite(item.getTitle(), favorite);
                        }
                        AbstractPlayTabView.notifyDataChanged(activity);
                    }
                }).start();

                Toast.makeText(activity, favorite ? R.string.toast_action_added_to_favorite : R.string.toast_action_removed_favorite, Toast.LENGTH_SHORT).show();
            }
        });
        container.addView(view);
    }

    private void addRemoveFromPlaylistItem(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_remove_white_24dp);
        textView.setText(R.string.text_remove_from_playlist);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // dismiss comes first; the confirmation is built on the activity, not the
                // fragment, so it can outlive the sheet.
                dismiss();
                confirmRemoveFromPlaylist();
            }
        });
        container.addView(view);
    }

    private void confirmRemoveFromPlaylist() {
        if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) return;

        new AlertDialog.Builder(activity)
                .setTitle(item.getArtist())
                .setMessage(R.string.dialog_message_delete_song)
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_remove, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The genre field holds the playlist id here, matching
                        // showPlaylistChooser, which writes the chosen playlist id into genre
                        // before inserting. This write runs on the UI thread, and the refresh and
                        // toast follow only a true result.
                        if (PlaylistDatabase.getInstance(activity).removeSongFromPlaylist(item.getTitle(), item.getGenre())) {
                            MyPlaylistTabView.notifyDataChanged(activity);
                            Toast.makeText(activity, R.string.toast_action_removed_playlist, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    private void addToPlaylistItem(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_playlist_add_white_24dp);
        textView.setText(R.string.text_add_to_playlist);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Passes the current favoriteState so the chooser can decide between inserting the
                // track and moving an already stored one.
                showPlaylistChooser(activity, item, favoriteState);
            }
        });
        container.addView(view);
    }

    private void addToQueueItem(LayoutInflater inflater) {

        String tag = getTag();
        // Left out of the now-playing menu, whose tag is set by showNowPlayingMenu.
        if (tag != null && tag.equalsIgnoreCase("nowplaying_dialog")) return;

        boolean isPlaying = false;
        try {
            if (getActivity() != null) {
                MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                if (mediaController != null) {
                    PlaybackStateCompat pbState = mediaController.getPlaybackState();
                    // Counts as playing only in the PLAYING or BUFFERING state. No activity, no
                    // controller, no state or an exception each leave the row out.
                    isPlaying = (pbState != null && (pbState.getState() == PlaybackStateCompat.STATE_PLAYING || pbState.getState() == PlaybackStateCompat.STATE_BUFFERING));
                }
            }
        } catch (Exception e) {
        }

        if (!isPlaying) {
            return;
        }

        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_add_to_queue_white_24dp);
        textView.setText(R.string.text_add_to_queue);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                // Appends the track to the shared PlayQueue singleton.
                PlayQueue.getInstance().addSong(item);
                Toast.makeText(activity, R.string.toast_action_added_to_queue, Toast.LENGTH_SHORT).show();
            }
        });
        container.addView(view);
    }

    private void addPlayNowItem(LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.select_bottom_sheet_item, container, false);
        TextView textView = view.findViewById(R.id.title);
        ImageView imageView = view.findViewById(R.id.icon);
        imageView.setImageResource(R.drawable.ic_playlist_play_white_24dp);
        textView.setText(R.string.text_play_now);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();

                // Checked after dismiss, so with no connection the sheet still closes and only the
                // toast appears.
                if (!NetworkUtils.isNetworkConnected(activity)) {
                    Toast.makeText(activity, R.string.label_no_internet_connection, Toast.LENGTH_SHORT).show();
                    return;
                }

                if (getActivity() != null) {
                    MediaControllerCompat mediaController = MediaControllerCompat.getMediaController(getActivity());
                    // Without a media controller the tap does nothing beyond closing the sheet.
                    if (mediaController != null) {

                        // A track from outside the queue replaces the whole queue with itself. A
                        // queue entry only moves the queue index to that position before play.
                        if (queueIndex == -1) {
                            PlayQueue.getInstance().clear();
                            PlayQueue.getInstance().addSong(item);
                        } else PlayQueue.getInstance().setIndex(queueIndex);

                        mediaController.getTransportControls().play();

                        // Recording the recent play is a database write, so it runs on its own
                        // thread and its failures are ignored.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    PlaylistDatabase.getInstance(activity).addRecent(item);
                                } catch (Throwable ignored) {
                                }
                            }
                        }).start();
                    }
                }
            }
        });
        container.addView(view);
    }

    public static void showPlaylistChooser(final Activity activity, final TrackRecord item, final int favoriteState) {
        if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) return;

        // The playlists are read on the calling thread. The names array keeps their order, so the
        // tapped index which maps straight back to the list entry.
        final ArrayList<Playlist> playlists = PlaylistDatabase.getInstance(activity).getPlaylists();
        String[] items = new String[playlists.size()];
        for (int i = 0; i < playlists.size(); i++)
            items[i] = playlists.get(i).getName();
        new AlertDialog.Builder(activity)
                .setTitle(R.string.dialog_title_create_playlist)
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        final String playlistId = playlists.get(which).getId();
                        // An empty id skips both the write and the toast.
                        if (!TextUtils.isEmpty(playlistId)) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // An unstored track gets the playlist id written into its
                                        // genre field and is inserted; a stored one is moved by
                                        // title. The refresh below runs even when the write
                                        // throws.
                                        if (favoriteState == -1) {
                                            item.setGenre(playlistId);
                                            PlaylistDatabase.getInstance(activity).addSong(item);
                                        } else {
                                            PlaylistDatabase.getInstance(activity).moveSongToPlaylist(item.getTitle(), playlistId);
                                        }
                                    } catch (Throwable ignored) {
                                    }
                                    AbstractPlayTabView.notifyDataChanged(activity);
                                }
                            }).start();

                            // The toast does not wait for the background write; the refresh does.
                            Toast.makeText(activity, R.string.toast_action_created_playlist, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(R.string.dialog_button_cancel, null)
                .setPositiveButton(R.string.dialog_button_create_playlist, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The create dialog reopens this chooser after a successful insert, so the
                        // new playlist can be picked at once.
                        showCreatePlaylistDialog(activity, item, favoriteState);
                    }
                }).show();
    }

    private static void showCreatePlaylistDialog(final Activity activity, final TrackRecord songInfo, final int favoriteState) {
        if (ActivityWindowUtils.isFinishedOrDestroyed(activity)) return;

        final EditText editText = (EditText) activity.getLayoutInflater()
                .inflate(R.layout.layout_edittext, null, false);
        final InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard request is posted 100 ms later, after show() below has placed the EditText
        // in the dialog.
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
                .setTitle(R.string.dialog_button_create_playlist)
                .setView(editText)
                .setNegativeButton(R.string.dialog_button_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (imm != null)
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }
                    }
                })
                .setPositiveButton(R.string.dialog_button_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            if (imm != null)
                                imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                        } catch (Exception ignored) {
                        }
                        // The id is the current time in milliseconds, and the name is taken as
                        // typed, empty included. Success reopens the chooser with the same track
                        // and favoriteState; failure shows an error toast.
                        Playlist playlist =
                                new Playlist(String.valueOf(System.currentTimeMillis()), editText.getText().toString());
                        if (PlaylistDatabase.getInstance(activity).insertPlaylist(playlist))
                            showPlaylistChooser(activity, songInfo, favoriteState);
                        else Toast.makeText(activity, R.string.toast_error_created_playlist,
                                Toast.LENGTH_SHORT).show();
                    }
                }).show();
    }
}
