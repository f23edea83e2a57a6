/*
 * A mutable holder for one lookup result. The no-argument constructor leaves found false and both
 * strings null until the setters fill them, while the three-argument constructor sets every field
 * at once.
 */
package unnamed;

/**
 * The last stream lookup: whether it succeeded, the song's video id and the stream address.
 */
public class SessionState {

    private boolean found;
    private String videoId;
    private String streamUrl;

    public SessionState() {
    }

    public SessionState(boolean found, String videoId, String streamUrl) {
        this.found = found;
        this.videoId = videoId;
        this.streamUrl = streamUrl;
    }

    public boolean isFound() {
        return found;
    }

    public void setFound(boolean found) {
        this.found = found;
    }

    public String getVideoId() {
        return videoId;
    }

    public void setVideoId(String videoId) {
        this.videoId = videoId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
}
