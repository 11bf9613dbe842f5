/*
 * Starts slowly and then speeds up as input^2, so input 0.5 gives 0.25.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorZoom implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float ratio = (float) Math.pow(input, 2);
        return ratio;
    }
}
