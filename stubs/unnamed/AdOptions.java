// Stand-in for the ad support library's native / cover ad look (icon size, blur radius of the
// cover, background colour). No ad is drawn here, so the values are only kept.
package unnamed;

public class AdOptions {

    private int iconSize, blurRadius, backgroundColor;

    public AdOptions setIconSize(int iconSize) {
        this.iconSize = iconSize;
        return this;
    }

    public AdOptions setBlurRadius(int blurRadius) {
        this.blurRadius = blurRadius;
        return this;
    }

    public AdOptions setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
        return this;
    }
}
