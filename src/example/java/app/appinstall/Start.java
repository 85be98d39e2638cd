/*
 * The README's start example, with Robolectric as the app's host: it serves stubs/repo with the
 * catalog server stand-in on the port of the appinstall.base setting (127.0.0.1:8080 unless
 * given), starts MainActivity as a launcher would, waits for the catalog and prints what the
 * screen shows. Then it stops the server and starts the app again, which now finds nothing
 * listening there and shows the catalog it cached, marked offline.
 *   mvn -q test -Dtest=Start [-Dappinstall.base=http://127.0.0.1:PORT/]
 */
package app.appinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.URI;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import server.CatalogServer;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        if (System.getProperty("appinstall.base") == null)
            System.setProperty("appinstall.base", "http://127.0.0.1:8080/");
        CatalogServer server = new CatalogServer(Paths.get("stubs/repo"), URI.create(Repo.BASE).getPort());
        try {
            System.out.println("== " + Repo.BASE + " (stand-in server)\n" + screen(launch()));
        } finally {
            server.stop();
        }
        System.out.println("== " + Repo.BASE + " (nothing listens)\n" + screen(launch()));
    }

    /** Starts MainActivity as a launcher would, and waits until the catalog is loaded. */
    static Activity launch() throws Exception {
        Intent i = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity a = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        settle(() -> !screen(a).contains("Loading the catalog"));
        return a;
    }

    /** Runs the main thread's tasks until done() holds, for at most 10 seconds. */
    static void settle(java.util.function.BooleanSupplier done) throws Exception {
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    /** Each shown text of the activity's window, one a line; buttons in [ ], disabled ones marked. */
    static String screen(Activity a) {
        StringBuilder sb = new StringBuilder();
        walk(a.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    private static void walk(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            String t = ((TextView) v).getText().toString();
            sb.append(v.isClickable() ? "[" + t + "]" : t).append(v.isEnabled() ? "" : " (disabled)").append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) walk(((ViewGroup) v).getChildAt(i), sb);
    }
}
