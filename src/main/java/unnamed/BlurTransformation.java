/*
 * Displays a loaded image as a rounded drawable, blurred unless ImageConfig.enabled is set.
 * display passes the bitmap to blurWithDownscale, which shrinks it by a factor of 6 with a
 * filtered canvas draw and runs StackBlur on the small copy. If any step there throws, it falls
 * back to blurWithRenderScript, which subsamples through a JPEG round trip and applies the
 * RenderScript blur intrinsic. Either result is wrapped in a RoundedDrawable using the corner
 * radius and margin inherited from RoundedBitmapDisplayer.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class BlurTransformation extends RoundedBitmapDisplayer {

    public BlurTransformation(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        // Any Throwable from either blur path is swallowed, so the view keeps whatever it showed
        // before.
        try {
            if (ImageConfig.enabled) {
                imageAware.setImageDrawable(new RoundedDrawable(bitmap, cornerRadius, margin));
            } else {
                Bitmap blurredBitmap = blurWithDownscale(bitmap, imageAware.getWrappedView().getContext());
                if (blurredBitmap != null) {
                    imageAware.setImageDrawable(new RoundedDrawable(blurredBitmap, cornerRadius, margin));
                }
            }
        } catch (Throwable th) {
        }
    }

    public static Bitmap blurWithDownscale(Bitmap input, Context context) {
        int radius = 6;
        int scale = 6;
        try {
            // Integer division: a 600x300 input gives a 100x50 target, but a side under 6 pixels
            // gives 0, createBitmap throws, and the catch falls back to RenderScript. The
            // downscaled bitmap is returned at its reduced size.
            int width = input.getWidth();
            int height = input.getHeight();

            // Create a scaled-down bitmap
            Bitmap scaledBitmap = Bitmap.createBitmap(width / scale, height / scale, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            float scaleFactor = 1f / scale;
            // Scaling the canvas by 1/6 makes the full-size input drawn at 0,0 fill the small
            // bitmap exactly; FILTER_BITMAP_FLAG smooths the reduction instead of sampling single
            // pixels.
            canvas.scale(scaleFactor, scaleFactor);
            Paint paint = new Paint();
            paint.setFlags(Paint.FILTER_BITMAP_FLAG);
            canvas.drawBitmap(input, 0, 0, paint);

            // Apply blur using stack blur on the scaled-down bitmap
            return StackBlur.stackBlur(scaledBitmap, radius, true);
        } catch (Throwable th) {
            return blurWithRenderScript(input, context);
        }
    }

    public static Bitmap blurWithRenderScript(Bitmap bitmap, Context context) {
        try {
            RenderScript renderScript = RenderScript.create(context);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 6;

            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Encoding as JPEG at quality 100 and decoding with inSampleSize 6 gives a subsampled
            // copy that the blur then overwrites via copyTo. JPEG has no alpha, so any
            // transparency in the input is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
            byte[] byteArray = stream.toByteArray();
            bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(byteArray), null, options);

            Allocation tmpIn = Allocation.createFromBitmap(renderScript, bitmap);
            Allocation tmpOut = Allocation.createTyped(renderScript, tmpIn.getType());
            ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
            theIntrinsic.setRadius(6);
            theIntrinsic.setInput(tmpIn);
            theIntrinsic.forEach(tmpOut);

            tmpOut.copyTo(bitmap);
            tmpIn.destroy();
            tmpOut.destroy();
            theIntrinsic.destroy();
            renderScript.destroy();

            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
