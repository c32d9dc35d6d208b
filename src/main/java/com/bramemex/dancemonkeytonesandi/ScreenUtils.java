/*
 * Reads the screen size class and the width in pixels from a context's resources.
 */
package com.bramemex.dancemonkeytonesandi;

import android.content.Context;
import android.content.res.Configuration;

public final class ScreenUtils {

	public static boolean isLargeScreen(final Context context) {
		// The masked size class counts as large for LARGE and XLARGE, whose constants are above
		// SMALL and NORMAL.
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	/**
	 * @return The screen width in pixels.
	 */
	public static int getScreenWidth(final Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}
}
