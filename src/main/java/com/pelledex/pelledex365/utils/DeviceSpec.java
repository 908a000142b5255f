/*
 * Two stateless helpers for screens whose content reaches under the status bar: one sets the
 * translucent window flag, and the other returns the bar's height in pixels.
 */
package com.pelledex.pelledex365.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

/**
 * Status bar helpers for the screens that draw their own toolbar.
 */
public class DeviceSpec {

    /**
     * Lets the screen draw under a translucent status bar, as the launch screen does. Only on
     * Lollipop and later; older versions keep the default status bar.
     */
    public static void makeTransparentStatusBar(Activity activity) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
    }

    /**
     * Height of the system status bar in pixels, or 0 when the platform does not define it.
     */
    public static int getStatusBarHeight(Context context) {
        int result = 0;
        // The height is looked up by name among the platform's resources; getIdentifier returns 0
        // when no such resource exists.
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
