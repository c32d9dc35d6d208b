/*
 * Launches the app the way a home screen does and dumps what it shows: the activity name, its
 * title, the action bar state, the menu titles, and the view tree under the content frame with ids
 * and sizes. It then renders the whole window to a PNG. There are no assertions, so it fails only
 * when a lookup, the launch or the file write throws.
 */
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: does the host's part, as Android does when the launcher icon is tapped. It finds the
 * launcher activity through the package manager, starts it under Robolectric, prints what the
 * screen shows and saves a screenshot to target/screenshot.png. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    final Application app = RuntimeEnvironment.getApplication();
    final Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(app.getPackageName());
    // Takes the first match; with no launcher activity this throws IndexOutOfBoundsException.
    final ResolveInfo info = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
    // Makes the intent explicit, so the activity receives the same intent Android would hand it.
    launch.setClassName(app, info.activityInfo.name);
    final Activity activity = Robolectric.buildActivity(
        Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();

    System.out.println("Activity: " + info.activityInfo.name);
    System.out.println("Title: " + activity.getTitle());
    // Themes without an action bar give null here.
    System.out.println("Action bar: " + (activity.getActionBar() != null
        && activity.getActionBar().isShowing() ? "shown" : "hidden"));
    final Menu menu = shadowOf(activity).getOptionsMenu();
    for (int i = 0; menu != null && i < menu.size(); i++) {
      System.out.println("Menu item: " + menu.getItem(i).getTitle());
    }
    final View root = activity.getWindow().getDecorView();
    // The tree starts at the content frame, which leaves out the window decor; the screenshot
    // below uses the whole decor.
    print(activity.findViewById(android.R.id.content), "");

    // Uses the laid-out decor size; a zero width or height would make createBitmap throw.
    final Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(),
        Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and the target folder must exist.
    try (OutputStream out = new FileOutputStream("target/screenshot.png")) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Screenshot: target/screenshot.png");
  }

  private static void print(final View view, final String indent) {
    // Views without an id get no "@id/" label.
    final String id = view.getId() == View.NO_ID ? ""
        : " @id/" + view.getResources().getResourceEntryName(view.getId());
    System.out.println(indent + view.getClass().getSimpleName() + id + " "
        + view.getWidth() + "x" + view.getHeight()
        + (view.getVisibility() == View.VISIBLE ? "" : " (not visible)"));
    // Depth first, indenting each level by two spaces.
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        print(((ViewGroup) view).getChildAt(i), indent + "  ");
      }
    }
  }
}
