// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.AdSize (a banner size in dp).
package com.google.android.gms.ads;

/**
 * A banner size kept as two ints, equal when width and height match.
 */
public final class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean equals(Object object) {
        return object instanceof AdSize && ((AdSize) object).width == width && ((AdSize) object).height == height;
    }

    @Override
    public int hashCode() {
        return width * 31 + height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
