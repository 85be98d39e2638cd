package app.appinstall;

import static app.appinstall.Fixture.served;
import static app.appinstall.Fixture.tap;
import static app.appinstall.Start.launch;
import static app.appinstall.Start.screen;
import static app.appinstall.Start.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CatalogTest {
    @BeforeClass public static void serve() throws Exception { Fixture.serve(); }

    /** J1: the stand-in's catalog in its order, the unavailable app without actions, and the desktop section. */
    @Test public void browse() throws Exception {
        String s = screen(launch());
        assertTrue(s, s.contains("Notes\n1.2 · 1 KB\nPlain notes that stay on the phone.\n[Install]\n[Share APK]\n"
                + "Vault\n2.0 · 1 KB\n"));
        assertTrue(s, s.contains("Retro\n0.5 · 3 KB\nAn old game.\nWithdrawn for now: it does not start on Android 15.\n"
                + "Desktop programs\nSync\n2.0\nKeeps a folder in step with the phone.\n[windows · 1 KB]\n[linux · 1 KB]\n"
                + "Viewer\n0.9\nOpens the phone's notes on a desktop.\n[linux · 1 KB]\n"));
        assertFalse(s, s.contains("Offline"));
    }

    /** J2: only apps installed below the catalog's version, each with Update. */
    @Test public void updates() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Fixture.install(c, "app.demo.notes", 1, "/nonexistent");
        Fixture.install(c, "app.demo.vault", 7, "/nonexistent");
        Activity a = launch();
        assertTrue(screen(a).contains("Vault\n2.0 · 1 KB\nA locked app: it needs its password.\n[Up to date] (disabled)"));
        tap(a, null, "Updates (1)");
        String s = screen(a);
        assertTrue(s, s.contains("Notes\n1.2 · 1 KB\nPlain notes that stay on the phone.\n[Update]\n"));
        assertFalse(s, s.contains("Vault") || s.contains("Desktop programs"));
    }

    /** The cached list stands in when the server fails; with no cache, the error and Retry. */
    @Test public void offlineFallback() throws Exception {
        launch();
        File index = served.resolve("index.json").toFile(), away = new File(index + ".away");
        assertTrue(index.renameTo(away));
        try {
            String s = screen(launch());
            assertTrue(s, s.contains("Offline: showing the saved catalog (server answered 404)\nNotes\n"));
            Context c = RuntimeEnvironment.getApplication();
            assertTrue(new File(c.getFilesDir(), "cached_index.json").delete());
            Activity a = launch();
            assertTrue(screen(a), screen(a).contains("Couldn't load the catalog: server answered 404\n[Retry]"));
            assertTrue(away.renameTo(index));
            tap(a, "Couldn't load the catalog: server answered 404", "Retry");
            settle(() -> screen(a).contains("Notes"));
            assertFalse(screen(a).contains("Retry"));
        } finally {
            away.renameTo(index);
        }
    }

    /** parse(): a bad app id or a missing apps array rejects the index and keeps the last desktop list. */
    @Test public void parseRules() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        File cache = new File(c.getFilesDir(), "cached_index.json");
        Files.write(cache.toPath(), ("{\"apps\":[{\"id\":\"a.b\",\"apk\":\"x.apk\",\"versionCode\":4,"
                + "\"unavailable\":true,\"note\":\"gone\"}],\"desktop\":[{\"id\":\"d\"}]}").getBytes());
        List<Repo.Entry> ok = Repo.cached(c);
        assertEquals(0, ok.get(0).versionCode);
        assertEquals("4", ok.get(0).versionName);
        assertEquals("gone", ok.get(0).note);
        List<Repo.Desk> desk = Repo.desktop;
        assertEquals("d", desk.get(0).id);
        for (String bad : new String[] {"{\"apps\":[{\"id\":\"app\",\"apk\":\"x.apk\"}]}",
                "{\"apps\":[{\"id\":\"a..b\",\"apk\":\"x.apk\"}]}", "{\"desktop\":[]}"}) {
            Files.write(cache.toPath(), bad.getBytes());
            try {
                Repo.cached(c);
                fail(bad);
            } catch (Exception expected) {
                assertTrue(bad, !bad.contains("\"id\"") || "Invalid app name in list".equals(expected.getMessage()));
            }
            assertTrue(Repo.desktop == desk);
        }
    }
}
