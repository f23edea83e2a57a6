/*
 * Fetches JSON over HTTP and turns YouTube Data API style responses into NameTriple and
 * TrackRecord lists. parsePlaylistItems drives the main path. fetchText and fetchJsonObject load a
 * page, and each item becomes a record. The video ids are joined into one follow-up request, and
 * fillVideoStatistics writes duration, views and likes back into the same records. Every failure
 * is swallowed: network or parse errors yield null from the fetch helpers and an empty or shorter
 * list from the parsers.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.InvalidObjectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeApi {


    /**
     * A thumbs object with no medium entry leaves thumbnail null, and the resulting exception is
     * caught to fall back to the default URL for id. A null thumbs gives an empty string instead.
     */
    private static String getMediumThumbnail(JSONObject thumbs, String id) {
        String thumbnailUrl = "";
        try {
            if (thumbs != null) {
                JSONObject thumbnail = thumbs.optJSONObject("medium");
                thumbnailUrl = thumbnail.optString("url", "");
            }
        } catch (Throwable e) {
            thumbnailUrl = ThumbnailUrls.getDefaultThumbnail(id);
        }
        return thumbnailUrl;
    }

    public static ArrayList<NameTriple> parseSearchResults(String url) {
        ArrayList<NameTriple> results = new ArrayList<>();
        try {
            JSONObject jsonData = fetchJsonObject(url);
            if (jsonData != null) {
                JSONArray itemsList = jsonData.getJSONArray("items");
                if (itemsList != null) {
                    for (int i = 0; i < itemsList.length(); i++) {
                        // An item that fails to parse is skipped, and the rest are still added.
                        try {
                            JSONObject item = itemsList.getJSONObject(i);
                            NameTriple nameTriple = new NameTriple();
                            nameTriple.setFirst(item.optString("id"));
                            JSONObject snippet = item.getJSONObject("snippet");
                            nameTriple.setSecond(snippet.optString("title"));
                            nameTriple.setThird(getMediumThumbnail(snippet.optJSONObject("thumbnails"), nameTriple.getFirst()));
                            results.add(nameTriple);
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
        return results;
    }

    /**
     * Each record stores the page's nextPageToken in url and the video id in title, the fields
     * MediaAdapter reads back. With isPlaylist the playlist-item shape is tried first.
     */
    public static ArrayList<TrackRecord> parsePlaylistItems(String url, boolean isPlaylist, String key) {
        ArrayList<TrackRecord> tracks = new ArrayList<>();
        try {
            JSONObject jsonData = fetchJsonObject(url);
            if (jsonData != null) {
                StringBuilder videoIds = new StringBuilder();
                TrackRecord track;
                String nextPageToken = jsonData.optString("nextPageToken", "");
                JSONArray itemsList = jsonData.getJSONArray("items");
                for (int i = 0; i < itemsList.length(); i++) {
                    try {
                        track = null;
                        try {
                            if (isPlaylist) track = parsePlaylistItem(nextPageToken, itemsList.getJSONObject(i));
                        } catch (Throwable e) {
                        }
                        try {
                            // Falls back to the search-result shape when the playlist shape failed
                            // or isPlaylist is false; a non-video result throws and is skipped.
                            if (track == null)
                                track = parseVideoItem(nextPageToken, itemsList.getJSONObject(i));
                            tracks.add(track);
                            // The ids joined here feed a single statistics request for the whole
                            // page.
                            videoIds.append(track.getTitle()).append(i + 1 < itemsList.length() ? "," : "");
                        } catch (Throwable e) {
                        }
                    } catch (Throwable e) {
                    }
                }
                // Skipped when no item parsed, so an empty page makes no second request.
                if (videoIds.length() > 0)
                    fillVideoStatistics(tracks, YouTubeUrls.buildVideosUrl(videoIds.toString(), key));
            }
        } catch (Throwable e) {
        }
        return tracks;
    }

    private static TrackRecord parsePlaylistItem(final String nextPageToken, JSONObject item) throws Exception {
        JSONObject snippet = item.getJSONObject("snippet");
        TrackRecord youTubeSearchResult = new TrackRecord();
        youTubeSearchResult.setUrl(nextPageToken);
        youTubeSearchResult.setTitle(snippet.getJSONObject("resourceId").optString("videoId", ""));
        youTubeSearchResult.setArtist(snippet.optString("title", ""));
        youTubeSearchResult.setAlbum(snippet.optString("channelTitle", ""));
        youTubeSearchResult.setPath(ThumbnailUrls.getDefaultThumbnail(youTubeSearchResult.getTitle()));
        return youTubeSearchResult;
    }

    private static TrackRecord parseVideoItem(final String nextPageToken, JSONObject item) throws Exception {
        JSONObject idObject = item.getJSONObject("id");
        // Search entries whose id kind is not youtube#video are rejected here, so the caller skips
        // them.
        if (!idObject.optString("kind", "").equalsIgnoreCase("youtube#video")) throw new InvalidObjectException("!youtube#video");
        JSONObject snippet = item.getJSONObject("snippet");
        TrackRecord youTubeSearchResult = new TrackRecord();
        youTubeSearchResult.setUrl(nextPageToken);
        youTubeSearchResult.setTitle(idObject.optString("videoId", ""));
        youTubeSearchResult.setArtist(snippet.optString("title", ""));
        youTubeSearchResult.setAlbum(snippet.optString("channelTitle", ""));
        youTubeSearchResult.setPath(ThumbnailUrls.getDefaultThumbnail(youTubeSearchResult.getTitle()));
        return youTubeSearchResult;
    }


    /**
     * Pairs the i-th response entry with the i-th record by position, not by id. The view count
     * goes through IntParser with default 0 into size, and the like count into count. A duration
     * such as PT4M5S becomes 245000 ms.
     */
    private static void fillVideoStatistics(ArrayList<TrackRecord> videos, String apiUrl) {
        try {
            JSONObject response = fetchJsonObject(apiUrl);
            if (response != null) {
                JSONArray videoResults = response.optJSONArray("items");
                if (videoResults != null) {
                    for (int i = 0; i < videoResults.length(); i++) {
                        try {
                            JSONObject videoResult = videoResults.getJSONObject(i);
                            JSONObject statistics = videoResult.getJSONObject("statistics");
                            JSONObject  contentDetails = videoResult.getJSONObject("contentDetails");
                            String viewCount = statistics.optString("viewCount", "").trim();
                            String likesCount = statistics.optString("likeCount", "").trim();
                            // A missing duration defaults to 0S, which parses to 0 ms.
                            String duration = contentDetails.optString("duration", "0S");
                            long time = DurationParser.parseDurationMillis(duration.toCharArray());
                            // If the response has more entries than there are records, get throws
                            // and the catch skips that entry.
                            TrackRecord video = videos.get(i);
                            if (video != null) {
                                video.setDuration(time);
                                video.setSize(IntParser.parseIntOrDefault(viewCount, 0));
                                video.setCount(IntParser.parseIntOrDefault(likesCount, 0));
                            }
                        } catch (Throwable e) {
                        }
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Returns null for a failed fetch or for text that is not a JSON object.
     */
    private static JSONObject fetchJsonObject(String url) {
        String jsonText = fetchText(url);
        try {
            if (jsonText == null) throw new Exception("jsonText is null");
            return new JSONObject(jsonText);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Works like fetchJsonObject, but expects a top-level JSON array.
     */
    public static JSONArray fetchJsonArray(String url) {
        String jsonText = fetchText(url);
        try {
            if (jsonText == null) throw new Exception("jsonText is null");
            return new JSONArray(jsonText);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Returns the body of an HTTP 200 response read as UTF-8, with line breaks dropped, or null
     * for any other status or any error. Connecting and reading each time out after 15 seconds.
     */
    public static String fetchText(String url) {
        BufferedReader in = null;
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setDoInput(true);
            conn.setReadTimeout(15000);
            conn.setConnectTimeout(15000);
            conn.connect();
            int code = conn.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "utf-8"));
            StringBuilder data = new StringBuilder();
            String line;
            while ((line = in.readLine()) != null) data.append(line);
            return data.toString();
        } catch (Throwable e) {
        } finally {
            // Runs on every return path, including the early non-200 return where in is still
            // null.
            IoUtils.closeQuietly(in);
        }
        return null;
    }

}
