/*
 * Holds the ordered tracks being played and a cursor into them. setQueue loads a list, and
 * previousSong and nextSong move the cursor according to the PlaybackModes shuffle and repeat
 * settings, then return getCurrentSong. Tracks are identified by exact title match, which both
 * blocks duplicates on insert and finds the selected track again after filtering. The index can
 * drift outside the list, so getCurrentSong and setIndex range-check it before use.
 */
package unnamed;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Track queue with a current index, shared through getInstance. Only getInstance is synchronized.
 */
public class PlayQueue {

	/**
	 * Created lazily on the first getInstance call and kept for the life of the process.
	 */
	private volatile static PlayQueue instance;

	private ArrayList<TrackRecord> songs;
    /**
     * Position of the current track in songs. setIndex keeps it in range, but moveBack and
     * pickRandomIndex assign it directly.
     */
    private int index;

    public PlayQueue() {
        songs = new ArrayList<>();
        index = 0;
    }

	public static synchronized PlayQueue getInstance() {
        if (instance == null) {
            instance = new PlayQueue();
        }
        
        return instance;
    }

	public int getIndex() {
        return index;
    }

	/**
	 * Out-of-range values are ignored and the index is left as it was.
	 */
	public void setIndex(int index) {
        if (index > -1 && index < songs.size()) {
            this.index = index;
        }
    }

	/**
	 * Copies into the queue's own list instead of keeping the caller's list, so later changes to
	 * withSongs do not reach the queue.
	 */
	private void replaceSongs(List<TrackRecord> withSongs) {
        if (withSongs != null && !withSongs.isEmpty()) {
            songs.clear();
            songs.addAll(withSongs);
            
            // The index is kept if it is valid for the new list, else reset to 0. An empty or null
            // list changes nothing.
            if (index >= withSongs.size() || index == -1) {
                index = 0;
            }
        }
    }
	
	/**
	 * currentIndex wraps by modulo: 5 songs and index 7 select song 2. If filtering removes that
	 * song, indexOf gives 0 and the first song is selected.
	 */
	public void setQueue(List<TrackRecord> songs, int currentIndex) {
        if (!ListUtils.isEmpty(songs)) {
            // The selected track is read from the raw list before filtering, since filtering can
            // shift or remove positions. currentIndex must not be negative, because a negative
            // remainder would make get throw.
            TrackRecord selected = songs.get(currentIndex % songs.size());
            List<TrackRecord> filtered = filterSongs(songs);
            
            int idx = indexOf(filtered, selected);
            // The list is replaced first and the index set afterwards, so setIndex range-checks
            // against the new list.
            replaceSongs(filtered);
            setIndex(idx);
       }
    }
       
	public void addSong(TrackRecord song) {
        // Both branches give songs.size(), so the song is always appended at the end.
        insertSong(song, songs.isEmpty() ? 0 : songs.size());
    }

	private List<TrackRecord> filterSongs(List<TrackRecord> rawSongs) {
        List<TrackRecord> filtered = new ArrayList<>();
        
        for (TrackRecord item : rawSongs) {
            // Drops nulls, ads and Identifiable items.
            if (item != null && !(item instanceof AdItem) && !(item instanceof Identifiable)) {
                filtered.add(item);
            }
        }
        
        return filtered;
    }

	/**
	 * 0 means not found or blank title, as well as a match at the first position.
	 */
	public int indexOf(List<TrackRecord> collection, TrackRecord song) {
        if (song != null && !HashUtils.isBlank(song.getTitle())) {
            for (int i = 0; i < collection.size(); i++) {
                TrackRecord candidate = collection.get(i);
                // Returns the first match, so when titles repeat the earlier position wins.
                if (candidate != null && HashUtils.isSameTitle(candidate.getTitle(), song.getTitle())) {
                    return i;
                }
            }
        }
        
        return 0;
    }

	private void insertSong(TrackRecord newItem, int position) {
        if (newItem != null) {
            boolean addable = true;
            
            // This is a linear scan, so adding n songs one at a time costs on the order of n
            // squared comparisons.
            for (TrackRecord existing : songs) {
                // Songs whose title HashUtils.isSameTitle matches are not added again.
                if (existing != null && HashUtils.isSameTitle(newItem.getTitle(), existing.getTitle())) {
                    addable = false;
                    break;
                }
            }
            
            if (addable) {
                songs.add(position, newItem);
            }
        }
    }

	public void clear() {
        if (songs != null) {
            songs.clear();
        }
        
        // The index returns to 0, so the next list loaded starts at its first track unless
        // setQueue picks another.
        index = 0;
    }
	
	public boolean isEmpty() {
        return songs.isEmpty();
    }
    
	/**
	 * Returns the live list, so caller changes alter the queue.
	 */
	public ArrayList<TrackRecord> getSongs() {
        return songs;
    }

	/**
	 * Makes the first track whose title matches exactly the current one. With no match it returns
	 * null and leaves the index unchanged.
	 */
	public TrackRecord selectSong(String title) {
        if (songs != null && !songs.isEmpty()) {
            int i = 0;
                       
            for (TrackRecord entry : songs) {
                if (HashUtils.isSameTitle(title, entry.getTitle())) {
                    index = i;
                    return entry;
                }
                
                i++;
            }
        }
        
        return null;
    }

	public TrackRecord previousSong(Context context, boolean userRequest) {
        PlaybackModes.ShuffleMode shuffle = PlaybackModes.getShuffleMode(context);
        
        // A user's press ignores the repeat mode: with shuffle on it picks another random track,
        // otherwise the cursor steps back and wraps from the first track to the last.
        if (userRequest) {
            if (shuffle == PlaybackModes.ShuffleMode.ON) {
                index = pickRandomIndex();
            } else {
                moveBack();
            }
        } else {            
            // Repeat-one keeps the index on automatic moves.
            switch (PlaybackModes.getRepeatMode(context)) {
                case REPEAT_ONE: {
                    break;
                }
                case REPEAT_ALL:
                case NONE:
                default: {
                    if (shuffle == PlaybackModes.ShuffleMode.ON) {
                        index = pickRandomIndex();
                    } else {
            	        moveBack();
                    }
                    
                    break;
                }
            }
        }
        
        return getCurrentSong();
    }

	/**
	 * Advances the cursor and returns the new current track, or null when playback should stop.
	 */
	public TrackRecord nextSong(Context context, boolean userRequest) {
        PlaybackModes.ShuffleMode shuffle = PlaybackModes.getShuffleMode(context);
        
        // A user's press ignores the repeat mode and always gives a track on a non-empty list,
        // wrapping from the last track to the first.
        if (userRequest) {
            if (shuffle == PlaybackModes.ShuffleMode.ON) {
                index = pickRandomIndex();
            } else {
                moveForward();
            }
        } else {            
            switch (PlaybackModes.getRepeatMode(context)) {
                // An automatic advance with repeat-all wraps to the start, for example from index
                // 4 of 5 back to 0.
                case REPEAT_ALL: {
                     if (shuffle == PlaybackModes.ShuffleMode.ON) {
                        index = pickRandomIndex();
                    } else {
            	        moveForward();
                    }
                    
                    break;
                }
                // Repeat-one returns the same track again.
                case REPEAT_ONE: {
            	    break;
                }
                case NONE:
                default: {
                    // Returns null at the end and leaves the index on the last song.
                    int move = index + 1;
                    if (move < songs.size()) {
                        index = move;
                    } else {
                        return null;
                    }
                    
                    break;
                }
            }
        }
        
        return getCurrentSong();
    }

	public boolean isLastSong() {
        // Also true for an empty list, since 0 >= -1.
        return index >= songs.size() - 1;
    }

	private void moveBack() {
        int move = index - 1;
        // Going back from 0 wraps to the last song. On an empty list this gives -1, so
        // getCurrentSong returns null.
        index = move < 0 ? songs.size() - 1 : move;
    }

	private void moveForward() {
        int move = index + 1;
        // Wraps past the end to 0. On an empty list this also gives 0, which getCurrentSong treats
        // as no track.
        index = move >= songs.size() ? 0 : move;
    }

	/**
	 * With three or more songs, it retries until the pick differs from the current index. With
	 * two, abs(index - 1) flips 0 and 1. Otherwise it returns 0.
	 */
	private int pickRandomIndex() {
        if (!songs.isEmpty()) {
            if (songs.size() > 2) {
                // Each draw differs from the current index with probability (n-1)/n, for example
                // 2/3 with three songs, so the loop ends quickly.
                Random rnd = new Random();
                int newIndex;
                
                do {
                    newIndex = rnd.nextInt(songs.size());
                } while (newIndex == index);
                
                return newIndex;
            } else if (songs.size() > 1) {
                return Math.abs(index - 1);
            }
        }
        
        return 0;
    }
	
	public TrackRecord getCurrentSong() {
        TrackRecord song = null;
        
        // The range check covers -1 and any index left past the end after the live list shrank.
        if (index > -1 && index < songs.size()) {
            song = songs.get(index);
        }
        
        return song;
    }
}
