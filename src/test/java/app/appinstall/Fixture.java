/*
 * Copies stubs/repo into a temporary folder once, serves that copy over HTTP on a free loopback
 * port, and puts its address in the appinstall.base system property, so tests can edit served
 * files without touching stubs/repo. The other helpers drive the launched screen: they search the
 * visible view tree from the window's decor view for text views, click buttons, fill the latest
 * AlertDialog and register a package with Robolectric's package manager shadow.
 */
package app.appinstall;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.robolectric.shadows.ShadowDialog;

import server.CatalogServer;

/** The stand-in server over a copy of stubs/repo that tests may change, and screen helpers. */
final class Fixture {
    /**
     * Null until serve() runs, then the root of the served copy; being set is what makes later
     * serve() calls return at once, so edits a test makes here persist for the rest of the JVM.
     */
    static Path served;

    /** Starts the server once, before Repo reads its setting. */
    static synchronized void serve() throws Exception {
        if (served != null) return;
        served = Files.createTempDirectory("served");
        Path from = Paths.get("stubs/repo");
        try (Stream<Path> all = Files.walk(from)) {
            for (Path p : (Iterable<Path>) all::iterator) {
                // Files.walk yields a folder before its contents, so each folder exists before
                // files are copied into it; the root relativizes to an empty path and resolves to
                // served itself, which createDirectories accepts.
                Path to = served.resolve(from.relativize(p).toString());
                if (Files.isDirectory(p)) Files.createDirectories(to); else Files.copy(p, to);
            }
        }
        // Port 0 lets the server pick a free port; the server is never stopped and lives as long
        // as the JVM.
        CatalogServer s = new CatalogServer(served, 0);
        // The trailing slash lets relative paths such as apks/x.apk be appended to the base.
        System.setProperty("appinstall.base", "http://127.0.0.1:" + s.port() + "/");
    }

    static byte[] servedBytes(String path) throws Exception {
        return Files.readAllBytes(served.resolve(path));
    }

    /** Clicks the button labelled label on the card that shows name, or anywhere when name is null. */
    static void tap(Activity a, String name, String label) {
        View v = a.getWindow().getDecorView();
        // Starts from the non-clickable text showing name, then widens the search one ancestor at
        // a time, so the matching button closest to that text wins; if name is not found, v is
        // null and the loop is skipped.
        if (name != null) v = find(v, x -> shows(x, name) && !x.isClickable());
        for (; v != null; v = (View) v.getParent()) {
            View b = find(v, x -> shows(x, label) && x.isClickable());
            if (b != null) { b.performClick(); return; }
        }
        throw new AssertionError("no [" + label + "] on " + name + "\n" + Start.screen(a));
    }

    private static boolean shows(View v, String text) {
        // Only the exact full text matches, so "Install" does not match "Install failed".
        return v instanceof TextView && text.equals(((TextView) v).getText().toString());
    }

    private static View find(View v, Predicate<View> p) {
        // Views that are invisible or gone are skipped with their whole subtree, so hidden buttons
        // are never found; otherwise the search is depth-first and returns the first match in
        // child order.
        if (v.getVisibility() != View.VISIBLE) return null;
        if (p.test(v)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), p);
                if (f != null) return f;
            }
        return null;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Types into the open password dialog and confirms. */
    static AlertDialog unlock(String pass) {
        AlertDialog d = dialog();
        // Takes the first visible EditText in the dialog.
        EditText t = (EditText) find(d.getWindow().getDecorView(), x -> x instanceof EditText);
        t.setText(pass);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return d;
    }

    static void install(Context c, String id, long version, String sourceDir) {
        PackageInfo p = new PackageInfo();
        p.packageName = id;
        p.setLongVersionCode(version);
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = id;
        p.applicationInfo.sourceDir = sourceDir;
        // sourceDir is the file the package manager reports for the installed app.
        shadowOf(c.getPackageManager()).installPackage(p);
    }
}
