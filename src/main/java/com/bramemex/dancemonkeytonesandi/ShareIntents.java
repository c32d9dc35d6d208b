package com.bramemex.dancemonkeytonesandi;

import android.app.Activity;
import android.content.Intent;

public final class ShareIntents {

  /**
   * @return A chooser that shares the app's name and its store address as plain text.
   */
  public static Intent createShareIntent(final Activity activity) {
    final Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    // share_text takes two format arguments: the app name first, then the package name.
    intent.putExtra(Intent.EXTRA_TEXT, activity.getString(R.string.share_text,
            activity.getString(R.string.app_name), activity.getPackageName()));
    return Intent.createChooser(intent, activity.getString(R.string.options_menu_share));
  }
}
