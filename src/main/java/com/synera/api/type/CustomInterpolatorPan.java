/*
 * Rises fast and then flattens as 1-(input-1)^2, so input 0.5 gives 0.75.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorPan implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float ratio = (float) (-Math.pow(input - 1, 2) + 1);
        return ratio;
    }
}
