/*
 * Returns the default display's size in pixels, read through the given activity's window manager.
 */
package com.fenlerel.msdict.helpers;

import android.app.Activity;
import android.graphics.Point;

public class Screen {
    public static Point getSize(Activity activity) {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }
}
