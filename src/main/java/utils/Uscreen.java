package utils;

import android.app.Activity;

/**
 * The screen size that dialogs scale their panels by.
 */
public class Uscreen {
    public static int width;

    public static void Init(Activity activity) {
        width = activity.getResources().getDisplayMetrics().widthPixels;
    }
}
