/*
 * Launches app-store pages and web URLs through fallback chains, and queries the package manager
 * for a version string, a permission and a signing-certificate digest. Store links try the market:
 * scheme first and fall back to the web store page in a browser. A browser launch that fails is
 * retried with the intent pinned to a browser activity: first one of two fixed browser packages,
 * then any activity in the app-browser category.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

public class StoreLinks {
    public static void openStoreLink(Context context, String packageName) {
        try {
            Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(buildMarketUrl(packageName)));
            marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(marketIntent);
        } catch (Exception e) {
            openUrlInBrowser(context, buildPlayStoreUrl(packageName));
        }
    }

    /**
     * The web fallback is not inside a try, so an ActivityNotFoundException from it reaches the
     * caller.
     */
    public static void openDeveloperPage(Context context) {
        try {
            Intent playIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pub:SamplePublisher"));
            playIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(playIntent);
        } catch (Exception e) {
            Intent playWeb = new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/search?q=pub:SamplePublisher"));
            playWeb.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(playWeb);
        }
    }

    public static void openUrlInBrowser(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // setFlags replaces all flags; CLEAR_TASK together with NEW_TASK clears the target
            // task before the browser activity starts.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            openUrlWithBrowserComponent(context, url);
        }
    }

    /**
     * The view intent is pinned to one browser component, and failures are only logged.
     */
    public static void openUrlWithBrowserComponent(Context context, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The component is pinned before startActivity; if none could be chosen the intent
            // stays implicit.
            setBrowserComponent(context, intent);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The package name is appended without encoding, e.g. "com.example.app" gives a URL ending in
     * "?id=com.example.app".
     */
    public static String buildPlayStoreUrl(String packageName) {
        return "https://play.google.com/store/apps/details?id=" + packageName;
    }

    public static String buildMarketUrl(String packageName) {
        return "market://details?id=" + packageName;
    }

    /**
     * Result has the form "versionName(versionCode)", e.g. "1.2(12)"; defaultText is returned when
     * the package lookup fails, and a null versionName shows as "null(12)".
     */
    public static String getAppVersion(Context context, String defaultText) {
        String versionName = defaultText;
        PackageInfo packageInfo;
        PackageManager pm = context.getPackageManager();
        try {
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
        }
        if (packageInfo != null)
            versionName = packageInfo.versionName + "(" + packageInfo.versionCode + ")";
        return versionName;
    }

    /**
     * Returns whether the permission was granted before removePermission was called; an exception
     * from either call makes the result false.
     */
    public static boolean revokePermission(Context context, String permission) {
        boolean granted = false;
        try {
            PackageManager pm = context.getPackageManager();
            granted = pm.checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
            pm.removePermission(permission);
        } catch (Exception ignored) {
            // Nothing was revoked.
            granted = false;
        }
        return granted;
    }

    /**
     * Looks up the package named by defaultValue, hashes its first signature with the "SHA" digest
     * and returns the Base64 text with the trailing line break trimmed; defaultValue is returned
     * when the lookup fails or there are no signatures.
     */
    public static String getAppSignatureHash(Context context, String defaultValue) {
        String sig;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(defaultValue, PackageManager.GET_SIGNATURES);
            Signature[] signatures = packageInfo.signatures;
            if (signatures.length > 0) {
                Signature signature = signatures[0];
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                sig = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                return sig;
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
        }
        return defaultValue;
    }

    /**
     * Each getPackageInfo call only tests that the package is installed: NameNotFoundException
     * moves on to the next candidate.
     */
    public static void setBrowserComponent(Context context, Intent intent) {
        try {
            PackageManager pm = context.getPackageManager();
            pm.getPackageInfo("com.android.browser", PackageManager.GET_ACTIVITIES);
            intent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
        } catch (Exception ex) {
            try {
                PackageManager pm = context.getPackageManager();
                pm.getPackageInfo("com.android.chrome", PackageManager.GET_ACTIVITIES);
                intent.setClassName("com.android.chrome", "com.google.android.apps.chrome.Main");
                // The extra names the browser package as the application id for the opened page.
                intent.putExtra("com.android.browser.application_id", "com.android.chrome");
            } catch (Exception e) {
                setFallbackBrowserComponent(context, intent);
            }
        }
    }

    /**
     * Pins the intent to the first non-null match in the app-browser category; with no match or an
     * error the intent is left unchanged.
     */
    public static void setFallbackBrowserComponent(Context context, Intent intent) {
        try {
            Intent browse = new Intent(Intent.ACTION_MAIN);
            browse.addCategory(Intent.CATEGORY_APP_BROWSER);
            PackageManager pm = context.getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(browse, PackageManager.MATCH_DEFAULT_ONLY);
            for (ResolveInfo info : list) {
                if (info != null) {
                    intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    return;
                }
            }
        } catch (Exception ignored) {
        }
    }
}
