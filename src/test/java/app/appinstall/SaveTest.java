/*
 * Robolectric tests of saving and sharing: a desktop build or an app's APK is saved under
 * Downloads/Appinstall, a notification is posted and the "saved" dialog shares the file through
 * the app's content provider with a read grant. They also check that a damaged download is not
 * kept, that an installed copy of the catalog's version is shared in place of the server's APK,
 * and which URIs the provider answers or refuses. The server is started once per class, and
 * damagedSave edits the served copy only for its own duration.
 */
package app.appinstall;

import static app.appinstall.Fixture.dialog;
import static app.appinstall.Fixture.served;
import static app.appinstall.Fixture.servedBytes;
import static app.appinstall.Fixture.tap;
import static app.appinstall.Start.launch;
import static app.appinstall.Start.screen;
import static app.appinstall.Start.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SaveTest {
    @BeforeClass public static void serve() throws Exception { Fixture.serve(); }

    /**
     * The file a save of name is expected at: Downloads/Appinstall in public external storage.
     */
    private static File saved(String name) {
        return new File(new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS), "Appinstall"), name);
    }

    private static byte[] read(Uri u) throws Exception {
        // Goes through the content resolver, so content URIs are answered by the registered
        // provider.
        try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(u)) {
            return in.readAllBytes();
        }
    }

    /** Shares from the "saved" dialog; returns the shared intent. */
    private static Intent share(Activity a) {
        // The dialog's positive button shares; idling the main looper lets that click's work run
        // before the started activity is read.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual SEND intent as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Without the read grant the receiving app could not open the shared URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        return send;
    }

    /** J5: a desktop build is saved to Downloads/Appinstall, announced, and shared by a content URI. */
    @Test public void desktop() throws Exception {
        Activity a = launch();
        // Desktop build buttons are labelled by platform and size.
        tap(a, "Sync", "windows · 1 KB");
        settle(() -> screen(a).contains("Saved to Downloads/Appinstall/sync-windows.zip"));
        byte[] want = servedBytes("desktop/sync-windows.zip");
        assertArrayEquals(want, Files.readAllBytes(saved("sync-windows.zip").toPath()));
        // The save is announced by a notification under MainActivity.SAVED_ID.
        assertNotNull(shadowOf(a.getSystemService(NotificationManager.class)).getNotification(MainActivity.SAVED_ID));
        Intent send = share(a);
        assertEquals("application/zip", send.getType());
        Uri u = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The URI holds only the file name under the provider's authority, not the folder path.
        assertEquals("content://app.appinstall.files/sync-windows.zip", u.toString());
        // Reading through the provider must return the served bytes unchanged.
        assertArrayEquals(want, read(u));
    }

    /** A damaged download is not kept in Downloads/Appinstall. */
    @Test public void damagedSave() throws Exception {
        Activity a = launch();
        // Overwrites the served copy with bytes that cannot match the catalog's hash; the finally
        // block restores it, because the copy is shared by every later test in this JVM.
        Path f = served.resolve("desktop/viewer-linux.zip");
        byte[] good = Files.readAllBytes(f);
        Files.write(f, "damaged".getBytes());
        try {
            tap(a, "Viewer", "linux · 1 KB");
            settle(() -> screen(a).contains("the download was damaged, please try again"));
        } finally {
            Files.write(f, good);
        }
        // The damaged file must not remain in Downloads/Appinstall.
        assertFalse(saved("viewer-linux.zip").exists());
    }

    /** J6: an app's APK comes from the server, or from the installed copy when it is the catalog's version. */
    @Test public void apk() throws Exception {
        Activity a = launch();
        tap(a, "Notes", "Share APK");
        settle(() -> screen(a).contains("Saved to Downloads/Appinstall/app.demo.notes.apk"));
        assertArrayEquals(servedBytes("apks/app.demo.notes.apk"), read(share(a).getParcelableExtra(Intent.EXTRA_STREAM)));

        File local = File.createTempFile("installed", ".apk");
        Files.write(local.toPath(), "the installed copy".getBytes());
        // Registers Notes as installed at version 3 with its APK at the temporary file; the "Up to
        // date" card below shows the catalog offers the same version.
        Fixture.install(a, "app.demo.notes", 3, local.getPath());
        // A new launch is needed so the screen picks up the newly installed package.
        Activity b = launch();
        tap(b, "Notes", "Share APK");
        settle(() -> screen(b).contains("[Up to date] (disabled)\n[Share APK]\nSaved to"));
        Intent send = share(b);
        assertEquals("application/vnd.android.package-archive", send.getType());
        // The shared bytes come from the installed copy, not from the server.
        assertArrayEquals("the installed copy".getBytes(), read(send.getParcelableExtra(Intent.EXTRA_STREAM)));
    }

    /** J9: the registered provider gives a saved file's name, size, type and bytes, and refuses the rest. */
    @Test public void provider() throws Exception {
        File dir = saved("x").getParentFile();
        new File(dir, "sub").mkdirs();
        // Each file holds its own name as bytes, so a.apk is 5 bytes long, the size checked below.
        for (String n : new String[] {"a.apk", "b.bin", "sub/c.apk"}) Files.write(new File(dir, n).toPath(), n.getBytes());
        ContentResolver r = RuntimeEnvironment.getApplication().getContentResolver();
        Uri a = ShareProvider.uri(new File(dir, "a.apk"));
        try (Cursor c = r.query(a, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("a.apk", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(5, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        assertArrayEquals("a.apk".getBytes(), read(a));
        // An extension with no known type is reported as application/octet-stream.
        assertEquals("application/octet-stream", r.getType(ShareProvider.uri(new File(dir, "b.bin"))));
        // A nested file, the parent folder, a folder and a missing file must each give no query
        // result and fail to open.
        for (String bad : new String[] {"sub/c.apk", "..", "sub", "missing.apk"}) {
            Uri u = Uri.parse("content://app.appinstall.files/" + bad);
            assertNull(bad, r.query(u, null, null, null, null));
            try {
                read(u);
                fail(bad);
            } catch (FileNotFoundException expected) {
            }
        }
        // Getting the provider object itself allows openFile to be called with URIs and modes the
        // resolver would not pass.
        try (ContentProviderClient client = r.acquireContentProviderClient(ShareProvider.AUTHORITY)) {
            ShareProvider p = (ShareProvider) client.getLocalContentProvider();
            // A URI of another authority, and write mode on a valid URI, must both be refused.
            for (String[] bad : new String[][] {{"content://other/a.apk", "r"}, {a.toString(), "w"}}) {
                try {
                    p.openFile(Uri.parse(bad[0]), bad[1]);
                    fail(bad[0]);
                } catch (FileNotFoundException expected) {
                }
            }
        }
    }
}
