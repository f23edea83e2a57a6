/*
 * Process-wide store of search suggestions, kept in memory and persisted as one pipe-separated
 * UTF-8 file in the app cache directory. load reads the file once per instance, save adds a query
 * and rewrites the whole file, and clearAll empties memory and deletes the file. The list is
 * shared by reference without locking, and only getInstance is synchronized.
 */
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

public class SearchSuggestStore {
    private static SearchSuggestStore instance;
    private final ArrayList<String> suggestions = new ArrayList<>();
    private boolean loaded = false;

    /**
     * Creates the single instance on first use; synchronized so concurrent first calls get the
     * same object.
     */
    public synchronized static SearchSuggestStore getInstance() {
        if (instance == null) instance = new SearchSuggestStore();
        return instance;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers also change what save writes.
     */
    public ArrayList<String> getSuggestions() {
        return suggestions;
    }

    /**
     * Skips exact duplicates with a linear contains scan, keeping the order of first insertion.
     */
    public void addSuggestion(String suggestion) {
        if (!suggestions.contains(suggestion)) suggestions.add(suggestion);
    }

    public void clearSuggestions() {
        if (suggestions != null) suggestions.clear();
    }

    public void load(Context context) {
        // The loaded flag stops repeated file reads; loadFromFile sets it only after finishing, so
        // if opening the file throws, the next load tries again.
        if (loaded || context == null) return;
        try {
            loadFromFile(context);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void loadFromFile(Context context) throws FileNotFoundException {
        ensureCacheDir(context);
        File file = new File(context.getCacheDir() + "/searchsuggest.dat");
        if (file.exists()) {
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                String content = readStream(fis, 1024);
                // The pipe is escaped because split takes a regex; split drops trailing empty
                // strings, so "a|b|" written by save gives [a, b]. Items are added without
                // duplicate checks.
                String[] items = content.split("\\|");
                for (String item : items) {
                    suggestions.add(item);
                }
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        loaded = true;
    }

    public void save(Context context, String query) {
        addSuggestion(query);
        // Each entry is followed by "|", e.g. [a, b] becomes "a|b|", and load splits on the same
        // character.
        StringBuilder sb = new StringBuilder("");
        for (String suggestion : suggestions) {
            sb.append(suggestion);
            sb.append("|");
        }
        FileOutputStream fos = null;
        try {
            File file = new File(context.getCacheDir() + "/searchsuggest.dat");
            // FileOutputStream truncates the file, so it always holds the full current list; write
            // failures are ignored.
            fos = new FileOutputStream(file);
            fos.write(sb.toString().getBytes("utf-8"));
            fos.flush();
        } catch (Exception ignored) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Returns true only if the file existed and was deleted; the in-memory list is cleared even
     * when there is no file.
     */
    public boolean clearAll(Context context) {
        try {
            clearSuggestions();
            File file = new File(context.getCacheDir() + "/searchsuggest.dat");
            if (file.exists()) return file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static void ensureCacheDir(Context context) {
        if (context != null && !context.getCacheDir().exists()) context.getCacheDir().mkdir();
    }

    /**
     * Reads maxLength characters at a time until the end of the stream, so files longer than one
     * buffer are read whole; a read error ends early and returns the text gathered so far. Both
     * the reader and the stream are closed.
     */
    private String readStream(InputStream inputStream, int maxLength) {
        char[] buffer = new char[maxLength];
        StringBuilder everything = new StringBuilder();
        Reader in = null;
        try {
            in = new InputStreamReader(inputStream, "UTF-8");
            int charsRead = in.read(buffer);
            while (charsRead != -1) {
                everything.append(buffer, 0, charsRead);
                charsRead = in.read(buffer);
            }
        } catch (Exception ignored) {
        } finally {
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(inputStream);
        }
        return everything.toString();
    }
}
