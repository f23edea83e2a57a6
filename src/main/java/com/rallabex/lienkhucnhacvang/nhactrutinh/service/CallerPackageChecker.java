/*
 * Checks whether a claimed package name is among the packages the system lists for a uid, and
 * gives false for a null name or a uid with no packages.
 */
package com.rallabex.lienkhucnhacvang.nhactrutinh.service;

import android.content.Context;

public class CallerPackageChecker {

    public static boolean isCallerPackage(Context context, String packageName, int callerUid) {

        if (packageName == null) {
            return false;
        }
        // Several packages can share one uid, so a match with any of them counts.
        String[] packageNames = context.getPackageManager().getPackagesForUid(callerUid);
        if (packageNames == null) {
            return false;
        }
        for (String name : packageNames) {
            if (name.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
}
