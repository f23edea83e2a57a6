/*
 * Builds the two ad-service request URLs from a fixed base plus endpoint ids 1003 and 1002. The
 * context variants append language, app version code, SDK level, package, install times and device
 * make and model as query parameters; the no-argument variants pass the bare URL through
 * HashUtils.sign instead.
 */
package unnamed;

import android.content.Context;
import android.os.Build;

import java.util.Locale;

public final class MadUrls {

    private static final String baseUrl = AppConfig.SCHEME + "mad." + AppConfig.HOST;

    private static int appCode;
    private static String packageName;


    public static String getPrimaryUrl(Context context) {
        return buildUrl(context, 1003);
    }

    public static String getPrimaryUrl() {
        return buildSignedUrl(1003);
    }

    public static String getSecondaryUrl(Context context) {
        return buildUrl(context, 1002);
    }

    public static String getSecondaryUrl() {
        return buildSignedUrl(1002);
    }

    private static String buildSignedUrl(int id) {
        String url = baseUrl + AppConfig.ENDPOINT + id;
        return HashUtils.sign(url);
    }

    private static String buildUrl(Context context, int id) {
        // Package name and version code are looked up once and kept in static fields; a version
        // code of 0 or less triggers the lookup again on the next call.
        if (appCode <= 0 || packageName == null) {
            packageName = context.getPackageName();
            appCode = PackageUtils.getVersionCode(context, packageName, 0);
        }
        // The first entry is sent as first_install_time and the second as last_update_time; unlike
        // the fields above, these are read on every call.
        long[] installTimes = PackageUtils.getInstallTimes(context, packageName);
        return baseUrl + AppConfig.ENDPOINT + id
                + AppConfig.LANGUAGE_PARAM + Locale.getDefault().getLanguage()
                + "&app_code=" + appCode
                + "&sdk_code=4"
                + AppConfig.API_LEVEL_PARAM + Build.VERSION.SDK_INT
                + AppConfig.PACKAGE_PARAM + packageName
                + "&first_install_time=" + installTimes[0]
                + "&last_update_time=" + installTimes[1]
                + "&manufacturer=" + Build.MANUFACTURER
                + "&model=" + Build.MODEL;
    }

}
