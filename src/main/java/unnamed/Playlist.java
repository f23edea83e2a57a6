/*
 * The id and display name of a playlist, fixed at construction. PlaylistDatabase reads and writes
 * this type.
 */
package unnamed;

import java.io.Serializable;

/**
 * A stored playlist.
 */
public class Playlist implements Serializable {

    private String id;
    private String name;

    public Playlist(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
