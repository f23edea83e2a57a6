/*
 * Fetches JSON over HTTP and keeps responses as files in the app cache directory under a
 * caller-chosen name. fetchJson and readJsonCache both go through readStream, which decodes UTF-8
 * in 1024-char chunks, and both turn empty text or any failure into null rather than throwing.
 * getCacheTime reports a cache file's last-modified time so callers can decide whether to refetch,
 * and writeCache overwrites the file with a new body.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

class ApiCache {

    static JSONObject fetchJson(String url) {
        try {
            String text = fetchText(url);
            if (!TextUtils.isEmpty(text)) {
                return new JSONObject(text);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    static JSONObject readJsonCache(Context context, String jsonName) {
        try {
            String text = readCacheText(context, jsonName);
            if (!TextUtils.isEmpty(text)) {
                return new JSONObject(text);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /*
     * Fetch the response body of the given URL as text
     * */
    static String fetchText(String url) {
        String body = null;
        try {
            HttpURLConnection urlConnection = (HttpURLConnection) new URL(url).openConnection();
            // Sends a custom header with the request; connecting and reading each give up after 10
            // seconds.
            urlConnection.setRequestProperty("Custom-User-Agent", "MAD-SUPPORT");
            urlConnection.setDoInput(true);
            urlConnection.setReadTimeout(10000);
            urlConnection.setConnectTimeout(10000);
            urlConnection.connect();

            // Only a 200 response yields a body; any other status, or any exception, leaves the
            // result null.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                body = readStream(urlConnection.getInputStream(), 1024);
            }
        } catch (Throwable ignored) {
        }
        return body;
    }

    static String readCacheText(Context context, String jsonName) {
        try {
            ensureCacheDir(context);
            File cacheFile = new File(context.getCacheDir(), jsonName);
            // A missing or unreadable file returns null rather than an empty string.
            if (!cacheFile.exists() || !cacheFile.canRead()) {
                return null;
            }
            // readStream closes this FileInputStream itself once it has read to the end.
            return readStream(new FileInputStream(cacheFile), 1024);
        } catch (Throwable ignored) {
            return null;
        } finally {
            IoUtils.closeQuietly(null);
        }
    }

    static void ensureCacheDir(Context context) {
        if (!context.getCacheDir().exists()) {
            context.getCacheDir().mkdirs();
        }
    }

    static long getCacheTime(Context context, String jsonName) {
        File cacheFile = new File(context.getCacheDir(), jsonName);
        // 0 means no cache file; otherwise the modification time in milliseconds since the epoch.
        return cacheFile.exists() ? cacheFile.lastModified() : 0;
    }

    static void writeCache(Context context, String json, String jsonName) {
        FileOutputStream stream = null;
        try {
            ensureCacheDir(context);
            stream = new FileOutputStream(new File(context.getCacheDir(), jsonName));
            // The file is truncated and rewritten; a failure is only printed, so callers cannot
            // tell that nothing was cached.
            stream.write(json.getBytes("UTF-8"));
            stream.flush();
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            IoUtils.closeQuietly(stream);
        }
    }

    private static String readStream(InputStream inputStream, int bufSize) {
        char[] buf = new char[bufSize];
        int charsRead;
        StringBuilder sb = new StringBuilder();
        Reader reader = null;
        try {
            reader = new InputStreamReader(inputStream, "UTF-8");
            for (charsRead = reader.read(buf); charsRead != -1; charsRead = reader.read(buf)) {
                sb.append(buf, 0, charsRead);
            }
        } catch (Throwable ignored) {
        } finally {
            IoUtils.closeQuietly(reader);
            IoUtils.closeQuietly(inputStream);
        }
        // On a read error the loop stops and whatever was appended so far is returned, so the
        // result can be partial or empty but never null.
        return sb.toString();
    }
}
