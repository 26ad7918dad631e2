/*
 * Converts dp to whole pixels using the system screen density, adding 0.5 so that truncation
 * rounds to the nearest value.
 */
package com.ralrobex.master.all.utils;

import android.content.res.Resources;

public class DensityUtils {

    public static int dpToPx(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

}
