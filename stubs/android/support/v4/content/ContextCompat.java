package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the support library's ContextCompat (r7 lacks it): hands on to the framework.
 */
public class ContextCompat {

    public static void startForegroundService(final Context context, final Intent intent) {
        // Always calls startForegroundService, unlike the support library, which uses startService
        // below API 26.
        context.startForegroundService(intent);
    }
}
