/*
 * Lists the user's playlists from the database in a swipe-to-refresh list, with a button that
 * creates a new playlist. Each fetchItems call also reloads the playlist tiles into playlists,
 * which go to PlaylistActivity together with the tapped playlist. While the view is attached, the
 * data-changed receiver is registered. A new playlist reloads the tab through getData, and a swipe
 * reloads on a worker thread.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.tabview;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.rallabex.lienkhucnhacvang.nhactrutinh.R;
import com.rallabex.lienkhucnhacvang.nhactrutinh.activity.PlaylistActivity;
import com.rallabex.lienkhucnhacvang.nhactrutinh.fragment.TileStore;

import java.util.ArrayList;

import unnamed.ActivityWindowUtils;
import unnamed.ItemAdapter;
import unnamed.KeyboardUtils;
import unnamed.NameTriple;
import unnamed.Playlist;
import unnamed.PlaylistAdapter;
import unnamed.PlaylistBottomSheet;
import unnamed.PlaylistDatabase;

public class MyPlaylistTabView extends AbstractTabView<Playlist>
        implements SwipeRefreshLayout.OnRefreshListener, ItemAdapter.OnItemClickListener {

    private SwipeRefreshLayout refreshLayout;
    private PlaylistAdapter adapter;
    /**
     * Null until the first fetch. It is replaced on every fetch, including ones on the worker
     * thread.
     */
    private ArrayList<NameTriple> playlists;

    public MyPlaylistTabView(Activity activity) {
        super(activity);
        getData();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Same data-change receiver as the favorites tab, registered on attach and unregistered on detach.
        activity.registerReceiver(dataReceiver, new IntentFilter("com.android.intent.action_changed_data"));
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            // unregisterReceiver throws when nothing is registered, and any such failure is
            // ignored here.
            activity.unregisterReceiver(dataReceiver);
        } catch (Throwable ex) {
        }
    }

    @Override
    protected ArrayList<Playlist> fetchItems() {
        // Runs on the calling thread, which is a worker thread during a swipe refresh. The tiles
        // are loaded before the playlists are returned.
        this.playlists = TileStore.loadTiles(activity);
        return PlaylistDatabase.getInstance(activity).getPlaylists();
    }

    @Override
    protected void showRetryButton() {
        // Removes the list, if any, so only the empty-playlist message shows.
        removeAllViews();

        final TextView mEmptyListMessage = new TextView(activity);
        mEmptyListMessage.setText(R.string.label_playlist_empty);
        setGravity(Gravity.CENTER);
        addView(mEmptyListMessage, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    @Override
    protected void showItems(final ArrayList<Playlist> items) {
        // Uses the playlist layout, which also holds the create button used below.
        super.showItems(items);

        final LayoutInflater inflater = activity.getLayoutInflater();
        View rootView = inflater.inflate(R.layout.layout_recycleview_playlist, this, false);

        refreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        refreshLayout.setColorSchemeResources(R.color.color_primary);
        refreshLayout.setOnRefreshListener(this);

        RecyclerView recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setHasFixedSize(true);

        // Playlists have two click paths: the adapter's onItemClicked hook opens the playlist
        // bottom sheet, and the row listener set below opens PlaylistActivity.
        adapter = new PlaylistAdapter(activity, items) {
            @Override
            protected void onItemClicked(Playlist playlist) {
                PlaylistBottomSheet.showPlaylistDialog(getFragmentActivity(), playlist);
            }
        };

        adapter.setOnItemClickListener(this);
        recyclerView.setAdapter(adapter);

        // The button opens the create dialog built in showCreatePlaylistDialog.
        rootView.findViewById(R.id.fab).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showCreatePlaylistDialog();
            }
        });

        setGravity(Gravity.TOP);
        addView(rootView);
    }

    @Override
    public void onItemClick(View view, int position) {
        // getItem may return null, and such taps are ignored.
        Playlist playlist = adapter.getItem(position);
        if (playlist != null) {
            // An ArrayList matches the Serializable overload of putExtra, so the tile list is
            // passed as a Serializable extra.
            activity.startActivity(new Intent(activity, PlaylistActivity.class)
                    .putExtra(Intent.EXTRA_STREAM, playlist)
                    .putExtra(Intent.EXTRA_SUBJECT, this.playlists)
            );
        }
    }

    @Override
    public void onItemLongClick(View view, int position) {

    }

    @Override
    public void onRefresh() {
        reloadPlaylists();
    }

    /**
     * The keyboard is posted on the input 100 ms after the call instead of shown at once, and both
     * buttons hide it. On submit, the id is the current time in milliseconds and the name is the
     * text as typed, even an empty one. A successful insert reloads the tab, and a failed one
     * shows an error toast.
     */
    private void showCreatePlaylistDialog() {
        final EditText input = (EditText) activity.getLayoutInflater()
                .inflate(R.layout.layout_edittext, this, false);

        input.postDelayed(new Runnable() {
            @Override
            public void run() {
                KeyboardUtils.showKeyboard(activity, input);
            }
        }, 100);

        new AlertDialog.Builder(activity).setTitle(R.string.dialog_button_create_playlist)
                .setView(input)
                .setNegativeButton(R.string.dialog_button_later, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KeyboardUtils.hideKeyboard(activity, input);
                    }
                })
                .setPositiveButton(R.string.dialog_button_submit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        KeyboardUtils.hideKeyboard(activity, input);
                        Playlist playlist = new Playlist(String.valueOf(System.currentTimeMillis()),
                                input.getText().toString());
                        if (PlaylistDatabase.getInstance(activity).insertPlaylist(playlist)) {
                            getData();
                        } else {
                            Toast.makeText(activity, R.string.toast_error_created_playlist, Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .show();
    }

    private void reloadPlaylists() {
        // Works like the home refresh: an error leaves loaded null and keeps the current rows, an
        // empty result clears them, and the spinner always stops.
        new Thread(new Runnable() {

            // Carries the result from the worker thread to the UI runnable below.
            ArrayList<Playlist> loaded;

            @Override
            public void run() {
                try {
                    this.loaded = fetchItems();
                } catch (Throwable ex) {
                }

                // If the activity has finished, nothing is posted and the spinner is not stopped.
                if (!ActivityWindowUtils.isFinishedOrDestroyed(activity)) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // An empty list clears the rows of deleted playlists.
                            if (loaded != null) {
                                try {
                                    adapter.clearItems();
                                    adapter.addItems(loaded);
                                    adapter.notifyDataSetChanged();
                                } catch (Throwable ex) {
                                }
                            }

                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        }).start();
    }
}
