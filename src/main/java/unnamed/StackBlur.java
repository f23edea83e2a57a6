/*
 * Blurs a bitmap one channel at a time. Each colour byte is unpacked into its own array, blurLines
 * runs a horizontal pass and then a vertical pass, and the result is written back, so each pass
 * reads what the previous pass wrote.
 */
package unnamed;

import android.graphics.Bitmap;

/**
 * Stack blur: each colour channel is blurred along the rows and then the columns with weights
 * that fall off linearly from the centre (radius + 1 at the centre, 1 at the edge), which looks
 * close to a gaussian blur. Pixels beyond the edges repeat the edge pixel; alpha is kept.
 */
public class StackBlur {

    /**
     * With canReuse the given bitmap (which must then be mutable) is blurred in place, otherwise a
     * mutable copy is.
     */
    public static Bitmap stackBlur(Bitmap bitmap, int radius, boolean canReuse) {
        Bitmap result = canReuse ? bitmap : bitmap.copy(bitmap.getConfig(), true);
        int w = result.getWidth();
        int h = result.getHeight();
        int[] pixels = new int[w * h];
        result.getPixels(pixels, 0, w, 0, 0, w, h);

        int[] channel = new int[w * h];
        int[] rows = new int[w * h];
        // Shifts of 0, 8 and 16 pick blue, green and red from each ARGB int, so bits 24 to 31, the
        // alpha, are never touched.
        for (int shift = 0; shift <= 16; shift += 8) {
            for (int i = 0; i < pixels.length; i++) {
                channel[i] = (pixels[i] >> shift) & 0xff;
            }
            // For rows there are h lines of w pixels, with neighbours 1 apart and lines w apart.
            // The column pass swaps those two strides.
            blurLines(channel, rows, h, w, 1, w, radius);
            blurLines(rows, channel, w, h, w, 1, radius);
            for (int i = 0; i < pixels.length; i++) {
                // Clears the channel's byte and writes in the blurred value; a weighted average of
                // values from 0 to 255 stays within 0 to 255.
                pixels[i] = (pixels[i] & ~(0xff << shift)) | (channel[i] << shift);
            }
        }

        result.setPixels(pixels, 0, w, 0, 0, w, h);
        return result;
    }

    /**
     * Blurs lineCount lines of length values each; value k of line n sits at n * lineStep + k * step.
     * The weighted sum moves along the line by dropping the left half of the stack (outSum, the
     * values up to the centre) and adding the right half (inSum) plus the value coming in.
     */
    private static void blurLines(int[] in, int[] out, int lineCount, int length, int step, int lineStep, int radius) {
        // The weights sum to (r+1)², so for r = 2 they are 1+2+3+2+1 = 9.
        int divisor = (radius + 1) * (radius + 1);
        int last = length - 1;
        for (int line = 0; line < lineCount; line++) {
            int base = line * lineStep;
            int sum = 0;
            int inSum = 0;
            int outSum = 0;
            for (int i = -radius; i <= radius; i++) {
                int value = in[base + Math.min(last, Math.max(i, 0)) * step];
                sum += value * (radius + 1 - Math.abs(i));
                if (i > 0) {
                    inSum += value;
                } else {
                    outSum += value;
                }
            }
            for (int x = 0; x < length; x++) {
                // Integer division rounds down. A radius of 0 gives a divisor of 1 and copies the
                // input unchanged.
                out[base + x * step] = sum / divisor;
                int incoming = in[base + Math.min(last, x + radius + 1) * step];
                int centre = in[base + Math.min(last, x + 1) * step];
                int leaving = in[base + Math.max(0, x - radius) * step];
                // The updates must run in this order because sum needs the old halves. As the
                // window slides one place, the centre value moves from inSum to outSum.
                sum += inSum + incoming - outSum;
                outSum += centre - leaving;
                inSum += incoming - centre;
            }
        }
    }
}
