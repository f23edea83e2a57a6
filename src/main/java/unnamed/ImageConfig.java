/*
 * Mutable statics: enabled is read on each FadeBlurBitmapDisplayer.display call, so a change
 * affects later displays.
 */
package unnamed;

/**
 * Image settings: enabled shows images as they are (otherwise they are blurred), the blur radius
 * for ad covers and the fade-in time in ms.
 */
public class ImageConfig {

    public static boolean enabled = true;
    public static int defaultBlurRadius = 6;
    public static int defaultDuration = 250;
}
