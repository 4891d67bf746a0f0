package com.zenrenia.lagusedihgalaupatahhati;

import android.content.Context;
import android.support.v7.preference.PreferenceManager;
import android.util.DisplayMetrics;

final class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The setting of the settings screen.
     */
    static boolean isAdaptiveColumns(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("adaptive_columns", false);
    }

    /**
     * The width, in pixels, at which the grid's default columns have the size the songs should
     * keep: the screen's width held upright.
     */
    static int getReferenceWidth(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return Math.min(metrics.widthPixels, metrics.heightPixels);
    }
}
