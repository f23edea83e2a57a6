/*
 * Starts an endless spin of the view about its own center, from initialPosition to initialPosition
 * + 360 degrees. Each turn lasts 100 ms per degree, 36,000 ms, paced by the given interpolator.
 */
package unnamed;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.RotateAnimation;

public class RotationAnimator {

    public static void startRotation(View view, Interpolator interpolator, float initialPosition) {
        RotateAnimation rotateAnimation = new RotateAnimation(initialPosition, initialPosition + 360, Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setInterpolator(interpolator);
        rotateAnimation.setDuration(100 * 360);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        view.startAnimation(rotateAnimation);
    }
}
