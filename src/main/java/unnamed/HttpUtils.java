/*
 * A thin entry point for text GET requests that passes the download to YoutubeApi.fetchText.
 */
package unnamed;

public class HttpUtils {

    /**
     * GETs url and returns the body, or null on a non-200 reply or any error. id names the
     * request for the caller; the request itself does not carry it.
     */
    public static String request(String url, String id) {
        return YoutubeApi.fetchText(url);
    }
}
