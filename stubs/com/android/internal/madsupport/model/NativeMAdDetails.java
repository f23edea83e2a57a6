// Stand-in for the ad support library's NativeMAdDetails: one entry of the in-house native ad feed.
// Nothing here reads an entry back, so the stand-in keeps none of its fields.
package com.android.internal.madsupport.model;

public class NativeMAdDetails {

    public NativeMAdDetails(String title, String icon, String sponsored, String body, String cover, String cta,
                            String video, String url, String pkg, String smallCover, boolean adaptive) {
    }
}
