// Stand-in for the unserved com.lichfaker.common library: dp to pixels with the display density.
// Returns float, as its one caller feeds it to ObjectAnimator.ofFloat.
package com.lichfaker.common.utils;

import android.content.Context;

public class DensityUtils {

    public static float dp2px(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
