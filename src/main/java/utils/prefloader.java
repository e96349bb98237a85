package utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvabex.allvideodownloader.App;

/**
 * Saved settings. Values are saved as strings ("1", "0", "-1") and read back as ints; a key never
 * saved reads 0.
 */
public class prefloader {
    private static SharedPreferences prefs() {
        return App.c().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static int LoadPref(String key) {
        return Integer.parseInt(prefs().getString(key, "0"));
    }

    public static void SavePref(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
