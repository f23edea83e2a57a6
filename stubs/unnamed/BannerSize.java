// Stand-in for the ad support library's banner size type.
package unnamed;

public class BannerSize {
}
