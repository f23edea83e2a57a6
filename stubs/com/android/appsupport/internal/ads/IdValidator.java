// Stand-in for the ad support library's IdValidator: an ad unit id counts when it is set.
package com.android.appsupport.internal.ads;

import android.text.TextUtils;

public class IdValidator {

    public static boolean isValid(String id) {
        return !TextUtils.isEmpty(id);
    }
}
