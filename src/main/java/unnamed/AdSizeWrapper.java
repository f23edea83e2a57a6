/*
 * Immutable wrapper around an ads-library AdSize whose equality, hash code, dimensions and text
 * all delegate to the wrapped size, with preset constants for common ad shapes. The class is
 * marked deprecated.
 */
package unnamed;

import com.google.android.gms.ads.AdSize;

@Deprecated
@SuppressWarnings("UnusedDeclaration")
public final class AdSizeWrapper {
    private final AdSize adSize;

    /**
     * Used only by the preset constants below; width and height become a new AdSize.
     */
    private AdSizeWrapper( int width, int height,String prefix ) {
        this( new AdSize(width, height ) );
    }

    /**
     * adSize must be non-null, because equals, hashCode, the getters and toString all dereference
     * it.
     */
    public AdSizeWrapper( AdSize adSize ) {
        this.adSize = adSize;
    }

    @Override
    public final boolean equals( Object object ) {
        // Two wrappers are equal when their wrapped sizes are equal; any other type, including
        // null, gives false.
        if ( object instanceof AdSizeWrapper ) {
            AdSizeWrapper other = ( AdSizeWrapper ) object;
            return this.adSize.equals( other.adSize );
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.adSize.hashCode();
    }

    public final int getWidth() {
        return this.adSize.getWidth();
    }

    public final int getHeight() {
        return this.adSize.getHeight();
    }

    @Override
    public final String toString() {
        return this.adSize.toString();
    }

    /**
     * Presets are built once, when the class is loaded.
     */
    public static final AdSizeWrapper SMART_BANNER=new AdSizeWrapper(-1,-2,"mb");
    public static final AdSizeWrapper BANNER=new AdSizeWrapper(320,50,"mb");
    public static final AdSizeWrapper MEDIUM_RECTANGLE=new AdSizeWrapper(300,250,"as");
    public static final AdSizeWrapper FULL_BANNER=new AdSizeWrapper(468,60,"as");
    public static final AdSizeWrapper LEADERBOARD=new AdSizeWrapper(728,90,"as");
    public static final AdSizeWrapper WIDE_SKYSCRAPER=new AdSizeWrapper(160,600,"as");
}
