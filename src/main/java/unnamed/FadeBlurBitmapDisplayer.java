/*
 * An image-loader displayer that chooses which bitmap to show, plain or blurred, and then hands it
 * to the library's fade-in animation.
 */
package unnamed;

import android.graphics.Bitmap;
import android.view.View;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Fades the image in. When ImageConfig.enabled is false a blurred copy is shown instead.
 */
public class FadeBlurBitmapDisplayer extends FadeInBitmapDisplayer {

    public FadeBlurBitmapDisplayer(int durationMillis) {
        super(durationMillis);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        View view = imageAware.getWrappedView();
        // No blur is applied without a wrapped view, because the blur needs that view's context.
        if (!ImageConfig.enabled && view != null) {
            Bitmap blurred = BlurTransformation.blurWithDownscale(bitmap, view.getContext());
            // If blurring gives nothing, the unblurred bitmap is shown instead of no image.
            if (blurred != null) {
                bitmap = blurred;
            }
        }
        super.display(bitmap, imageAware, loadedFrom);
    }
}
