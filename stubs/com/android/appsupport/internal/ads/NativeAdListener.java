// Stand-in for the ad support library's NativeAdListener: result of a native ad load.
package com.android.appsupport.internal.ads;

public interface NativeAdListener extends AdViewListener {
}
