package app.appinstall;

import static app.appinstall.Fixture.dialog;
import static app.appinstall.Fixture.tap;
import static app.appinstall.Start.launch;
import static app.appinstall.Start.screen;
import static app.appinstall.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {
    @BeforeClass public static void serve() throws Exception { Fixture.serve(); }

    private static Context c;

    @Before public void context() { c = RuntimeEnvironment.getApplication(); }

    private static NotificationManager nm() {
        return c.getSystemService(NotificationManager.class);
    }

    /** Runs the check and returns what it posted, clearing it. */
    private static Notification check() throws Exception {
        UpdateJob.check(c);
        Notification n = shadowOf(nm()).getNotification(2);
        nm().cancelAll();
        return n;
    }

    private static int tab(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent().getIntExtra("tab", -1);
    }

    /** J8: scheduled at start; apps shown are not new; the notification opens the tab it names. */
    @Test public void backgroundCheck() throws Exception {
        Activity a = launch();
        assertNotNull(c.getSystemService(JobScheduler.class).getPendingJob(UpdateJob.JOB_ID));
        a.finish();
        assertNull(check());
        Fixture.install(c, "app.demo.notes", 1, "/nonexistent");
        Notification n = check();
        assertEquals("Update for Notes", n.extras.getString(Notification.EXTRA_TITLE));
        ActivityController<MainActivity> b = Robolectric.buildActivity(MainActivity.class,
                shadowOf(n.contentIntent).getSavedIntent()).setup();
        settle(() -> screen(b.get()).contains("Notes\n1.2"));
        assertFalse(screen(b.get()), screen(b.get()).contains("Vault"));
        b.newIntent(new Intent().putExtra("tab", 0));
        assertTrue(screen(b.get()).contains("Vault"));
    }

    /** check(): titles and tabs for new, updated and mixed sets; the same set once; a blocked one not at all;
     *  an app skipped while locked is new once unlocked. */
    @Test public void checkRules() throws Exception {
        Notification n = check();
        assertEquals("New app: Notes", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(0, tab(n));
        assertNull(check());
        Repo.setLockPass(c, "app.demo.vault", "open-sesame");
        assertEquals("New app: Vault", check().extras.getString(Notification.EXTRA_TITLE));
        Fixture.install(c, "app.demo.notes", 1, "/nonexistent");
        UpdateJob.prefs(c).edit().clear().commit();
        shadowOf(nm()).setNotificationsEnabled(false);
        assertNull(check());
        assertFalse(UpdateJob.prefs(c).contains("notified") || UpdateJob.prefs(c).contains("seen"));
        shadowOf(nm()).setNotificationsEnabled(true);
        n = check();
        assertEquals("2 things new in Appinstall", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Vault, Notes", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, tab(n));
        Fixture.install(c, "app.demo.vault", 1, "/nonexistent");
        n = check();
        assertEquals("2 app updates", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(1, tab(n));
    }

    private static File apk(String id, long age) throws Exception {
        File f = Repo.apkFile(c, id);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[2048]);
        f.setLastModified(System.currentTimeMillis() - age);
        return f;
    }

    /** J7: old APKs of apps that left the live catalog are offered and removed; young and listed ones stay. */
    @Test public void freeSpace() throws Exception {
        File gone = apk("gone.app", 2 * MainActivity.KEEP_MILLIS), young = apk("young.app", 0),
                listed = apk("app.demo.notes", 2 * MainActivity.KEEP_MILLIS);
        Activity a = launch();
        settle(() -> screen(a).contains("[Free 2 KB]"));
        tap(a, null, "Free 2 KB");
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle(() -> screen(a).contains("Freed 2 KB"));
        assertFalse(screen(a).contains("[Free"));
        assertFalse(gone.exists());
        assertTrue(young.exists() && listed.exists());
    }

    /** An offline catalog offers nothing to free. */
    @Test public void noFreeOffline() throws Exception {
        launch();
        File index = Fixture.served.resolve("index.json").toFile(), away = new File(index + ".away");
        apk("gone.app", 2 * MainActivity.KEEP_MILLIS);
        assertTrue(index.renameTo(away));
        try {
            Activity a = launch();
            settle(() -> screen(a).contains("Offline"));
            assertFalse(screen(a).contains("[Free"));
        } finally {
            away.renameTo(index);
        }
    }
}
