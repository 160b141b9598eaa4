/*
 * Prints a text tree of one launched screen. It opens the activity named by the launch.activity
 * property, or else the manifest's launcher, and lets Host settle and the main looper run for 100
 * ms. It then writes the title, the action bar title and one indented line per visible view,
 * starting from the decor view. The newest dialog is printed after the screen if it is still
 * showing.
 */
package com.mivorio.dev633959.app858346;


import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Not a test: a "launcher". Starts a screen under Robolectric, with the host's part done by Host
 * and the stand-in stream server running, and prints what is on screen. Its name matches none of
 * surefire's default patterns, so plain `mvn test` skips it; run it with
 *   mvn -q test -Dtest=ScreenDump [-Dlaunch.activity=com.mivorio.dev633959.app858346.Audio448395]
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w411dp-h731dp")
public class ScreenDump {

    @Test
    public void dump() throws Exception {
        Host.streamServer();
        Host host = new Host();
        Application app = host.app;
        Intent launch;
        // A missing or empty property falls back to the package's launch intent; a null result
        // there means the manifest has no launcher.
        String wanted = System.getProperty("launch.activity");
        if (wanted != null && !wanted.isEmpty()) {
            launch = new Intent().setClassName(app, wanted);
        } else {
            launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        }
        if (launch == null) {
            throw new AssertionError("no LAUNCHER activity in the manifest");
        }
        // The class comes from the intent's component; asSubclass throws ClassCastException when
        // the named class is not an Activity.
        Class<? extends Activity> cls =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume; host.settle then runs before
        // anything is read.
        Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
        host.settle();
        // lets the screen draw its frames, so the list lays out its rows
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));

        StringBuilder out = new StringBuilder();
        // The header reads, for example, "=== com.mivorio.dev633959.app858346.Audio448395 — title:
        // ..." followed by the activity title.
        out.append("=== ").append(cls.getName()).append(" — title: ").append(activity.getTitle()).append('\n');
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            out.append("action bar: ").append(((AppCompatActivity) activity).getSupportActionBar().getTitle()).append('\n');
        }
        dumpView(activity.getWindow().getDecorView(), 0, out);
        // Only the most recent dialog is looked at, and it is printed only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("=== dialog\n");
            dumpView(dialog.getWindow().getDecorView(), 0, out);
        }
        System.out.println(out);
    }

    /**
     * Walks the tree depth first, parent before children, indenting two spaces per level. A GONE
     * view is skipped along with everything under it, while an INVISIBLE view is still printed and
     * marked.
     */
    static void dumpView(View v, int depth, StringBuilder out) {
        if (v.getVisibility() == View.GONE) {
            return;
        }
        for (int i = 0; i < depth; i++) {
            out.append("  ");
        }
        out.append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            try {
                Resources r = v.getResources();
                // Ids from the app's own package print as the bare entry name, e.g. "#play".
                // Others get their package in front, e.g. "#android:content".
                out.append(" #").append(r.getResourcePackageName(v.getId()).equals("com.mivorio.dev633959.app858346") ? "" : r.getResourcePackageName(v.getId()) + ":")
                        .append(r.getResourceEntryName(v.getId()));
            } catch (Resources.NotFoundException ignored) {
                // An id with no resource name behind it prints in hex instead.
                out.append(" #0x").append(Integer.toHexString(v.getId()));
            }
        }
        if (v.getVisibility() == View.INVISIBLE) {
            out.append(" (invisible)");
        }
        // Bounds are left,top within the parent, then width x height, e.g. " [0,56 411x48]".
        out.append(" [").append(v.getLeft()).append(',').append(v.getTop()).append(' ')
                .append(v.getWidth()).append('x').append(v.getHeight()).append(']');
        // Text is added only when it is non-empty, so empty TextViews show their type and bounds
        // alone.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            out.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton) {
            out.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
        }
        if (v instanceof ProgressBar) {
            out.append(" progress=").append(((ProgressBar) v).getProgress()).append('/').append(((ProgressBar) v).getMax());
        }
        if (v instanceof ImageView && ((ImageView) v).getDrawable() != null) {
            out.append(" drawable=").append(((ImageView) v).getDrawable().getClass().getSimpleName());
        }
        if (v.getContentDescription() != null) {
            out.append(" desc=\"").append(v.getContentDescription()).append('"');
        }
        if (v instanceof RecyclerView && ((RecyclerView) v).getAdapter() != null) {
            out.append(" items=").append(((RecyclerView) v).getAdapter().getItemCount());
        }
        // Toolbar menu titles are listed in item order, separated by commas.
        if (v instanceof android.support.v7.widget.Toolbar) {
            Menu m = ((android.support.v7.widget.Toolbar) v).getMenu();
            out.append(" menu=[");
            for (int i = 0; i < m.size(); i++) {
                out.append(i > 0 ? ", " : "").append(m.getItem(i).getTitle());
            }
            out.append(']');
        }
        out.append('\n');
        // Children are visited in index order, each one level deeper.
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                dumpView(g.getChildAt(i), depth + 1, out);
            }
        }
    }
}
