// Stand-in for the ad support library's server address parts (MadUrls builds the in-house ad feed
// URL from them). The host is a reserved name that reaches nothing; nothing calls the feed here.
package unnamed;

class AppConfig {
    static final String SCHEME = "https://";
    static final String HOST = "example.invalid";
    static final String ENDPOINT = "/api/";
    static final String LANGUAGE_PARAM = "?lang=";
    static final String API_LEVEL_PARAM = "&api_level=";
    static final String PACKAGE_PARAM = "&package=";
}
