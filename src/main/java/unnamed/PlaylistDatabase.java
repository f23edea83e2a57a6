/*
 * A single SQLite helper, shared through getInstance, that owns four tables: playlists, stored
 * songs, recently played songs and cached page rows. The song tables share one column layout, so
 * toValues writes them and querySongs reads them. Only tmp adds a cache key and page token, and
 * only songs adds the favourite flag. Playlist membership lives in the song's genre column, so a
 * stored song belongs to at most one playlist. Deleting a playlist, or removing a song from one,
 * clears that column instead of deleting a row.
 */
package unnamed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The user's playlists, the stored songs (keyed by title, with their playlist id in genre and a
 * favourite flag), the recently played songs and the cached list pages.
 */
public class PlaylistDatabase extends SQLiteOpenHelper {

    /**
     * Shared by the songs, recent and tmp tables, so toValues and querySongs fit all three.
     */
    private static final String SONG_COLUMNS = "title TEXT, artist TEXT, album TEXT, path TEXT,"
            + " genre TEXT, size INTEGER, count INTEGER, duration INTEGER";

    private static PlaylistDatabase instance;

    public static synchronized PlaylistDatabase getInstance(Context context) {
        if (instance == null) {
            // The application context keeps this long-lived singleton from holding on to an
            // Activity.
            instance = new PlaylistDatabase(context.getApplicationContext());
        }
        return instance;
    }

    private PlaylistDatabase(Context context) {
        // At version 1, onCreate runs only when the database file does not yet exist.
        super(context, "playlists.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // id is the primary key, so inserting a playlist with an existing id fails.
        db.execSQL("CREATE TABLE playlists (id TEXT PRIMARY KEY, name TEXT)");
        // UNIQUE (title) is what makes CONFLICT_REPLACE in addSong replace the earlier row.
        db.execSQL("CREATE TABLE songs (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS
                + ", favorite INTEGER, UNIQUE (title))");
        // This table has no uniqueness constraint; addRecent removes any earlier row itself.
        db.execSQL("CREATE TABLE recent (_id INTEGER PRIMARY KEY AUTOINCREMENT, " + SONG_COLUMNS + ")");
        // cache_key groups one list's rows and url holds the next-page token. Rows with the same
        // key come back by ascending _id, which is their insertion order.
        db.execSQL("CREATE TABLE tmp (_id INTEGER PRIMARY KEY AUTOINCREMENT, cache_key TEXT, url TEXT, "
                + SONG_COLUMNS + ")");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public ArrayList<Playlist> getPlaylists() {
        ArrayList<Playlist> playlists = new ArrayList<>();
        // Ordering by rowid returns playlists in the order they were created.
        Cursor cursor = getReadableDatabase().query("playlists", new String[]{"id", "name"},
                null, null, null, null, "rowid");
        try {
            while (cursor.moveToNext()) {
                playlists.add(new Playlist(cursor.getString(0), cursor.getString(1)));
            }
        } finally {
            cursor.close();
        }
        return playlists;
    }

    public boolean insertPlaylist(Playlist playlist) {
        ContentValues values = new ContentValues();
        values.put("id", playlist.getId());
        values.put("name", playlist.getName());
        // insert returns -1 on failure, such as a duplicate id.
        return getWritableDatabase().insert("playlists", null, values) != -1;
    }

    public boolean renamePlaylist(String id, String name) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        // Returns false when no playlist has that id.
        return getWritableDatabase().update("playlists", values, "id = ?", new String[]{id}) > 0;
    }

    /**
     * The playlist's songs stay stored, outside any playlist.
     */
    public boolean deletePlaylist(String id) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.putNull("genre");
        // Songs are detached before the playlist row is deleted, so none keep an id that no longer
        // exists.
        db.update("songs", values, "genre = ?", new String[]{id});
        return db.delete("playlists", "id = ?", new String[]{id}) > 0;
    }

    /**
     * Stores the song with its playlist id (genre) and its enabled flag as the favourite flag,
     * replacing a song stored under the same title.
     */
    public void addSong(TrackRecord song) {
        ContentValues values = toValues(song);
        values.put("favorite", song.isEnabled() ? 1 : 0);
        // REPLACE deletes the old row and inserts a new one with a higher _id, so a re-added song
        // moves to the end of the stored order.
        getWritableDatabase().insertWithOnConflict("songs", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * 1 for a favourite, 0 for a stored song that is not, -1 for a song not stored.
     */
    public int getFavoriteFlag(String title) {
        Cursor cursor = getReadableDatabase().query("songs", new String[]{"favorite"},
                "title = ?", new String[]{title}, null, null, null);
        try {
            if (cursor.moveToFirst()) {
                // Any stored value other than 1 reads as 0.
                return cursor.getInt(0) == 1 ? 1 : 0;
            }
        } finally {
            cursor.close();
        }
        return -1;
    }

    public void setFavorite(String title, boolean favorite) {
        ContentValues values = new ContentValues();
        values.put("favorite", favorite ? 1 : 0);
        // Does nothing for a title that is not stored: it neither creates a row nor reports
        // failure.
        getWritableDatabase().update("songs", values, "title = ?", new String[]{title});
    }

    public ArrayList<TrackRecord> getFavoriteSongs() {
        return querySongs("songs", "favorite = 1", null, null);
    }

    public ArrayList<TrackRecord> getPlaylistSongs(String playlistId) {
        return querySongs("songs", "genre = ?", new String[]{playlistId}, null);
    }

    public void moveSongToPlaylist(String title, String playlistId) {
        ContentValues values = new ContentValues();
        values.put("genre", playlistId);
        // Overwrites genre, so moving a song to a new playlist takes it out of the old one.
        getWritableDatabase().update("songs", values, "title = ?", new String[]{title});
    }

    public boolean removeSongFromPlaylist(String title, String playlistId) {
        ContentValues values = new ContentValues();
        values.putNull("genre");
        // Clears genre only if the song is still in that playlist, and returns true when a row
        // changed.
        return getWritableDatabase().update("songs", values, "title = ? AND genre = ?",
                new String[]{title, playlistId}) > 0;
    }

    /**
     * A song played again moves to the top.
     */
    public void addRecent(TrackRecord song) {
        SQLiteDatabase db = getWritableDatabase();
        // Deleting first gives the reinserted row a higher _id, which querySongs sorts first.
        db.delete("recent", "title = ?", new String[]{song.getTitle()});
        db.insert("recent", null, toValues(song));
    }

    public void removeRecent(String title) {
        getWritableDatabase().delete("recent", "title = ?", new String[]{title});
    }

    /**
     * Newest first.
     */
    public ArrayList<TrackRecord> getRecentSongs(int limit) {
        // With a limit of 20, at most the 20 newest rows are returned.
        return querySongs("recent", null, null, String.valueOf(limit));
    }

    /**
     * Appends the songs of one list page under its cache key, in their order, with their
     * next-page token (url). Stored and recent songs keep no token, so their lists don't page.
     */
    public void addTmpSongs(ArrayList<TrackRecord> songs, String key) {
        SQLiteDatabase db = getWritableDatabase();
        // One transaction makes the whole page appear at once or not at all, and avoids a commit
        // for every row.
        db.beginTransaction();
        try {
            for (TrackRecord song : songs) {
                ContentValues values = toValues(song);
                values.put("cache_key", key);
                values.put("url", song.getUrl());
                db.insert("tmp", null, values);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public ArrayList<TrackRecord> getTmpSongs(String key) {
        return querySongs("tmp", "cache_key = ?", new String[]{key}, null);
    }

    public void deleteTmp(String key) {
        getWritableDatabase().delete("tmp", "cache_key = ?", new String[]{key});
    }

    /**
     * Writes the columns that all three song tables share. Callers add favorite, cache_key and url
     * where their table has them.
     */
    private ContentValues toValues(TrackRecord song) {
        ContentValues values = new ContentValues();
        values.put("title", song.getTitle());
        values.put("artist", song.getArtist());
        values.put("album", song.getAlbum());
        values.put("path", song.getPath());
        values.put("genre", song.getGenre());
        values.put("size", song.getSize());
        values.put("count", song.getCount());
        values.put("duration", song.getDuration());
        return values;
    }

    /**
     * Recent songs come newest first, the others in the order they were stored.
     */
    private ArrayList<TrackRecord> querySongs(String table, String selection, String[] args, String limit) {
        ArrayList<TrackRecord> songs = new ArrayList<>();
        Cursor cursor = getReadableDatabase().query(table, null, selection, args, null, null,
                "recent".equals(table) ? "_id DESC" : "_id", limit);
        try {
            // getColumnIndex returns -1 for a missing column. url exists only in tmp and favorite
            // only in songs, so other tables give a null url and a false flag.
            int url = cursor.getColumnIndex("url");
            int favorite = cursor.getColumnIndex("favorite");
            while (cursor.moveToNext()) {
                TrackRecord song = new TrackRecord();
                song.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                song.setArtist(cursor.getString(cursor.getColumnIndex("artist")));
                song.setAlbum(cursor.getString(cursor.getColumnIndex("album")));
                song.setPath(cursor.getString(cursor.getColumnIndex("path")));
                song.setUrl(url != -1 ? cursor.getString(url) : null);
                song.setGenre(cursor.getString(cursor.getColumnIndex("genre")));
                // size and count are read as int and duration as long, matching the TrackRecord
                // fields.
                song.setSize(cursor.getInt(cursor.getColumnIndex("size")));
                song.setCount(cursor.getInt(cursor.getColumnIndex("count")));
                song.setDuration(cursor.getLong(cursor.getColumnIndex("duration")));
                song.setEnabled(favorite != -1 && cursor.getInt(favorite) == 1);
                songs.add(song);
            }
        } finally {
            cursor.close();
        }
        return songs;
    }
}
