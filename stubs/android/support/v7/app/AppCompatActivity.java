package android.support.v7.app;

import android.app.Activity;

/**
 * Stand-in for appcompat's AppCompatActivity: a framework Activity whose support action bar is
 * the framework's own action bar.
 */
public class AppCompatActivity extends Activity {

    public ActionBar getSupportActionBar() {
        final android.app.ActionBar actionBar = getActionBar();
        // Returns a new wrapper on each call, unlike appcompat, which keeps one bar.
        return actionBar == null ? null : new ActionBar(actionBar);
    }
}
