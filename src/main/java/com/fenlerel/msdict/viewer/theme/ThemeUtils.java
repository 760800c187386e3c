/*
 * Reads one colour attribute from the theme of the given context.
 */
package com.fenlerel.msdict.viewer.theme;

import android.content.Context;
import android.content.res.TypedArray;

import com.fenlerel.msdict.viewer.R;

public class ThemeUtils {

    /**
     * The theme's dark primary colour, which the status bar takes.
     */
    public static int getStatusBarColor(Context context) {
        TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.colorPrimaryDark});
        // Gives 0 when the theme lacks the attribute. recycle must come after the read.
        int color = a.getColor(0, 0);
        a.recycle();
        return color;
    }
}
