/*
 * Reads and writes long values in the private "prefs" SharedPreferences; a key that was never
 * written reads as 0, and apply saves asynchronously.
 */
package com.misatra.tarot;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {

    private static SharedPreferences prefs() {
        return TarotApp.getContext().getSharedPreferences("prefs", Context.MODE_PRIVATE);
    }

    public static long getLong(String key) {
        return prefs().getLong(key, 0);
    }

    public static void putLong(String key, long value) {
        prefs().edit().putLong(key, value).apply();
    }
}
