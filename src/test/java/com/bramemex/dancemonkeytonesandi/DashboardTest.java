/*
 * Checks the launcher's Dashboard activity and two helpers under Robolectric: the options menu,
 * the share chooser, the about dialog, action bar hiding and class index lookup, the span count of
 * ColumnGridLayoutManager, and AnimationStarter's visibility check. launch resolves the launcher
 * activity through the package manager rather than naming Dashboard, so it also checks the
 * manifest entry.
 */
package com.bramemex.dancemonkeytonesandi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;

import com.appbrain.AppBrainBanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

  /** Hides its bar; lists itself, so a lookup would find it. */
  public static class Hidden extends Dashboard {
    @Override
    protected boolean shouldHideActionBar() {
      return true;
    }

    @Override
    protected String[] getActivityClassNames() {
      return new String[] {"DashboardTest$Hidden"};
    }
  }

  /** Starts the launcher activity as Android does. */
  private static Activity launch() throws Exception {
    final Context context = RuntimeEnvironment.getApplication();
    // Gives the intent for the package's launcher activity; without one it is null and the next
    // line throws.
    final Intent intent = context.getPackageManager()
        .getLaunchIntentForPackage(context.getPackageName());
    return Robolectric.buildActivity(
        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
        .setup().get();
  }

  @Test
  public void launcherOpensDashboardWithMenuAndBanner() throws Exception {
    final Activity activity = launch();
    assertTrue(activity instanceof Dashboard);
    final Menu menu = shadowOf(activity).getOptionsMenu();
    // Two items: About first, then Share.
    assertEquals(2, menu.size());
    assertEquals("About", menu.getItem(0).getTitle());
    assertEquals(R.id.share, menu.getItem(1).getItemId());
    final LinearLayout ads = activity.findViewById(R.id.contentAdLayout);
    assertTrue(ads.getChildAt(0) instanceof AppBrainBanner);
  }

  @Test
  public void shareStartsChooserOverPlainText() throws Exception {
    final Activity activity = launch();
    assertTrue(shadowOf(activity).clickMenuItem(R.id.share));
    final Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("text/plain", send.getType());
    // The shared text ends with "id=" and the package name, the end of the store address.
    assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + activity.getPackageName()));
  }

  @Test
  public void aboutShowsNameAndVersion() throws Exception {
    final Activity activity = launch();
    assertTrue(shadowOf(activity).clickMenuItem(R.id.about));
    final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals(activity.getString(R.string.app_name), shadowOf(dialog).getTitle());
    final String version = activity.getPackageManager()
        .getPackageInfo(activity.getPackageName(), 0).versionName;
    // The message is "Version " followed by the package's versionName.
    assertEquals("Version " + version, shadowOf(dialog).getMessage());
  }

  @Test
  public void actionBarHiddenSkipsLookupShownFindsIndex() {
    final Hidden hidden = Robolectric.buildActivity(Hidden.class).setup().get();
    assertFalse(hidden.getActionBar().isShowing());
    // -1 shows that the lookup was skipped when the bar is hidden; the shown Dashboard finds its
    // own class at index 0.
    assertEquals(-1, hidden.classIndex);
    final Dashboard shown = Robolectric.buildActivity(Dashboard.class).setup().get();
    assertTrue(shown.getActionBar().isShowing());
    assertEquals(0, shown.classIndex);
  }

  /** Span count of a grid of base count 2 in a RecyclerView twice as wide as the screen. */
  private static int spanCount() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final RecyclerView view = new RecyclerView(activity);
    view.setLayoutManager(new ColumnGridLayoutManager(activity, 2));
    // The view is twice the screen width, so the manager sees a wide layout area.
    activity.setContentView(view, new ViewGroup.LayoutParams(
        2 * activity.getResources().getDisplayMetrics().widthPixels, 100));
    // The layout pass runs from the looper, and the span count is set during layout.
    shadowOf(Looper.getMainLooper()).idle();
    return ((GridLayoutManager) view.getLayoutManager()).getSpanCount();
  }

  @Test
  public void gridKeepsBaseCountOnNormalScreenAndMatchesIdealWidthOnLarge() {
    assertEquals(2, spanCount());
    // Ideal width: screen / 2. Counts 2, 3, 4 close in on it, 5 moves away: 4 wins.
    RuntimeEnvironment.setQualifiers("+large");
    assertEquals(4, spanCount());
  }

  @Test
  public void animationStartsOnVisibleViewOnly() {
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final View view = new View(activity);
    activity.setContentView(view);
    final Animation animation = new AlphaAnimation(0f, 1f);
    view.setVisibility(View.GONE);
    // Runs the starter directly instead of posting it, so the check happens at once.
    new AnimationStarter(view, animation).run();
    assertNull(view.getAnimation());
    view.setVisibility(View.VISIBLE);
    new AnimationStarter(view, animation).run();
    assertSame(animation, view.getAnimation());
  }
}
