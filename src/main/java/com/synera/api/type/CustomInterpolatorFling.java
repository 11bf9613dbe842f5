/*
 * Falls from 1 to 0 as (input-1)^2, so input 0.5 gives 0.25.
 */
package com.synera.api.type;

import android.view.animation.Interpolator;

public class CustomInterpolatorFling implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        float ratio = (float) Math.pow(input - 1, 2);
        return ratio;
    }
}
