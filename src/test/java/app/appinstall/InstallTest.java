/*
 * Robolectric tests of installing an app: each launches the activity, taps a card, waits through
 * settle for text to appear on the screen dump, then checks the PackageInstaller sessions, the
 * downloaded bytes against the served copy, how installer status broadcasts change the card, the
 * password dialog for a locked app, and the caching and failure rules of Repo.download. The server
 * and its base address are set up once per class before any test runs.
 */
package app.appinstall;

import static app.appinstall.Fixture.dialog;
import static app.appinstall.Fixture.tap;
import static app.appinstall.Fixture.unlock;
import static app.appinstall.Start.launch;
import static app.appinstall.Start.screen;
import static app.appinstall.Start.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    @BeforeClass public static void serve() throws Exception { Fixture.serve(); }

    /**
     * Counts every session known to the installer, so one session means exactly one install was
     * committed.
     */
    private static int sessions(Context c) {
        return c.getPackageManager().getPackageInstaller().getAllSessions().size();
    }

    /** J3: Install downloads with a Wave and Cancel, then commits a PackageInstaller session. */
    @Test public void install() throws Exception {
        Activity a = launch();
        tap(a, "Notes", "Install");
        // During the download the card shows Cancel in place of Install, and the next card, Vault,
        // follows right after it.
        assertTrue(screen(a), screen(a).contains("Plain notes that stay on the phone.\n[Cancel]\nVault"));
        settle(() -> screen(a).contains("Waiting for the installer"));
        assertEquals(1, sessions(a));
        // The downloaded APK must be byte for byte the file the server holds.
        assertArrayEquals(Fixture.servedBytes("apks/app.demo.notes.apk"),
                Files.readAllBytes(Repo.apkFile(a, "app.demo.notes").toPath()));
        // Exactly one session exists at this point, so index 0 is the app's own.
        int id = a.getPackageManager().getPackageInstaller().getAllSessions().get(0).getSessionId();
        // The host's status intent has no status extras, so the card reads it as a failure: what
        // counts here is that the commit's answer reaches the card.
        shadowOf(a.getPackageManager().getPackageInstaller()).setSessionSucceeds(id);
        settle(() -> screen(a).contains("Install failed"));
    }

    /** The installer's answer: a confirmation it asks for is started; a failure shows its message. */
    @Test public void installerStatus() throws Exception {
        Activity a = launch();
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        // The broadcast is limited to the app's own package; id names the card, and
        // STATUS_PENDING_USER_ACTION carries the installer's confirmation as EXTRA_INTENT.
        a.sendBroadcast(new Intent(MainActivity.INSTALLED).setPackage(a.getPackageName())
                .putExtra("id", "app.demo.notes")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm));
        // A condition that already holds, so this call only lets the broadcast be handled before
        // the started activity is checked.
        settle(() -> true);
        assertEquals(confirm.getAction(), shadowOf(a).getNextStartedActivity().getAction());
        a.sendBroadcast(new Intent(MainActivity.INSTALLED).setPackage(a.getPackageName())
                .putExtra("id", "app.demo.notes")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE_STORAGE)
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "no space"));
        // A failure status with a message shows "Install failed: no space" under the Notes card's
        // Share APK button.
        settle(() -> screen(a).contains("[Share APK]\nInstall failed: no space\nVault"));
    }

    /** J4: a locked app asks for its password; an empty one is refused, a wrong one is forgotten. */
    @Test public void locked() throws Exception {
        Activity a = launch();
        tap(a, "Vault", "Install");
        // An empty password is refused without closing the dialog.
        AlertDialog d = unlock("");
        assertTrue(d.isShowing());
        d.dismiss();
        tap(a, "Vault", "Install");
        unlock("nope");
        settle(() -> screen(a).contains("Wrong password for Vault"));
        // A wrong password must not be stored for the app.
        assertNull(Repo.lockPass(a, "app.demo.vault"));
        // Each Install tap must open a new dialog rather than reusing the last one.
        AlertDialog first = dialog();
        tap(a, "Vault", "Install");
        assertNotSame(first, dialog());
        unlock("open-sesame");
        settle(() -> screen(a).contains("Waiting for the installer"));
        assertEquals(1, sessions(a));
    }

    /** download(): a matching cached APK is reused without a request; a damaged or cancelled one leaves nothing. */
    @Test public void downloadRules() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        // The test relies on the first catalog entry being Notes, as the apk path restored below
        // shows.
        Repo.Entry e = Repo.fetch(c).get(0);
        // False means not cancelled.
        AtomicBoolean go = new AtomicBoolean();
        File apk = Repo.download(c, e, (d, t) -> {}, go);
        // The cached file still matches the entry's hash, so the same file comes back even though
        // the new path does not exist on the server.
        e.apk = "apks/missing.apk";
        assertEquals(apk, Repo.download(c, e, (d, t) -> {}, go));
        // Removing the cached file forces the next call to download again.
        assertTrue(apk.delete());
        e.apk = "apks/app.demo.notes.apk";
        // A hash the served bytes cannot match, so the fresh download is rejected as damaged.
        e.sha256 = Repo.hex(new byte[32]);
        try {
            Repo.download(c, e, (d, t) -> {}, go);
            fail();
        } catch (IOException damaged) {
            assertEquals("the download was damaged, please try again", damaged.getMessage());
        }
        try {
            // A flag that is already true cancels the download before it completes.
            Repo.download(c, e, (d, t) -> {}, new AtomicBoolean(true));
            fail();
        } catch (CancellationException expected) {
        }
        // Neither the damaged nor the cancelled download left a file in the APK folder.
        assertEquals(0, apk.getParentFile().list().length);
    }
}
