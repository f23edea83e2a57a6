/*
 * Loads and stores a list of tiles, each an id, title and url held in a NameTriple, kept as a JSON
 * array of objects. loadTiles prefers a tiles.json file in the app cache directory and falls back
 * to a bundled tiles.json asset when the cache is missing, too short, unreadable or not a
 * non-empty array. saveTiles writes that cache file, for example with text from toJsonString. The
 * file readers and saveTiles are static synchronized, so they share the class lock and do not
 * overlap within the process.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.fragment;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.IoUtils;
import unnamed.NameTriple;

public class TileStore {

    /**
     * Returns null for null, empty or malformed text, so callers test a single null case for all
     * of them.
     */
    private static JSONArray parseArray(String json) {
        if (!TextUtils.isEmpty(json)) {
            try {
                return new JSONArray(json);
            } catch (Exception ignore) {
            }
        }
        return null;
    }

    public static String toJsonString(ArrayList<NameTriple> tiles) {
        JSONArray tilesArray = new JSONArray();
        // A null or empty list yields "[]"; null items are skipped and an item that fails to
        // serialize is dropped without stopping the loop.
        if (tiles != null && !tiles.isEmpty()) {
            for (NameTriple item : tiles) {
                if (item != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("id", item.getFirst());
                        obj.put("title", item.getSecond());
                        obj.put("url", item.getThird());
                        tilesArray.put(obj);

                    } catch (Exception ignored) {
                    }
                }
            }
        }
        return tilesArray.toString();
    }

    public static ArrayList<NameTriple> loadTiles(Context context) {
        ArrayList<NameTriple> tiles = new ArrayList<>();
        JSONArray jsonArray = parseArray(readCachedTiles(context));
        // An empty cached array counts as missing, so the asset list is used instead.
        if (jsonArray == null || jsonArray.length() == 0) {
            jsonArray = parseArray(readAssetTiles(context));
        }
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); ++i) {
                try {
                    // A non-object element throws here and is skipped; missing fields become empty
                    // strings through optString.
                    JSONObject object = jsonArray.getJSONObject(i);
                    NameTriple tile = new NameTriple();
                    tile.setFirst(object.optString("id"));
                    tile.setSecond(object.optString("title"));
                    tile.setThird(object.optString("url"));
                    tiles.add(tile);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return tiles;
    }

    private static synchronized String readAssetTiles(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open("tiles.json");
            return readStream(inputStream, 1024);

        } catch (Exception ignored) {
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return null;
    }

    private static synchronized String readCachedTiles(Context context) {
        InputStream inputStream = null;
        try {
            ensureCacheDir(context);
            File cachedFile = new File(context.getCacheDir() + "/tiles.json");
            // Files of 10 bytes or less are treated as absent, so a cached "[]" (2 bytes) is never
            // read and the asset is loaded.
            if (cachedFile.exists() && cachedFile.canRead() && cachedFile.length() > 10) {
                inputStream = new FileInputStream(cachedFile);
                return readStream(inputStream, 1024);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
        return null;
    }

    private static void ensureCacheDir(Context context) {
        if (!context.getCacheDir().exists()) {
            context.getCacheDir().mkdir();
        }
    }

    public static synchronized void saveTiles(Context context, String json) {
        FileOutputStream outputStream = null;
        try {
            ensureCacheDir(context);
            outputStream = new FileOutputStream(new File(context.getCacheDir() + "/tiles.json"));
            // Bytes are written as UTF-8, matching the UTF-8 decoding in readStream.
            outputStream.write(json.getBytes("utf-8"));
            outputStream.flush();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            IoUtils.closeQuietly(outputStream);
        }
    }

    public static String readStream(InputStream is, int bufferSize) {
        Reader reader = null;
        // Reads in chunks of bufferSize chars until end of stream; on an I/O error the text read
        // so far is returned instead of failing. Both the reader and the passed stream are closed,
        // so the caller must not reuse the stream.
        char[] buffer = new char[bufferSize];
        StringBuilder out = new StringBuilder();
        try {
            reader = new InputStreamReader(is, "UTF-8");
            int read = reader.read(buffer);
            while (read != -1) {
                out.append(buffer, 0, read);
                read = reader.read(buffer);
            }
        } catch (Exception ignored) {

        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(is);
        }
        return out.toString();
    }
}
