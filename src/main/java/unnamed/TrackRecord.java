/*
 * A mutable song bean shared by PlayQueue and PlaylistDatabase and extended by ExtendedRecord.
 * PlayQueue identifies songs by title alone. PlaylistDatabase stores every field except
 * trackNumber and writes enabled as the favourite column of the songs table.
 */
package unnamed;

/**
 * One song. title holds the video id, artist its name, album the channel, path the thumbnail
 * address, url the next-page token of the page it came from, genre the playlist id, size the
 * views, count the likes; enabled means favourite.
 */
public class TrackRecord extends BaseRecord {

    private String title;
    private String artist;
    private String album;
    private String path;
    /**
     * Filled only for rows read from the tmp table; rows from the other tables give null.
     */
    private String url;
    private String genre;
    private int size;
    private int count;
    /**
     * Stored in an INTEGER column and read back with getLong, so the full long range survives.
     */
    private long duration;
    private long trackNumber;
    /**
     * Reads back as true only for rows of the songs table whose favourite column is 1; rows from
     * the other tables give false.
     */
    private boolean enabled;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getGenre() {
        return genre;
    }

    public void setGenre(String genre) {
        this.genre = genre;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setTrackNumber(long trackNumber) {
        this.trackNumber = trackNumber;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
