/*
 * Loads the app catalog from the server's index.json, keeps the raw text on disk so cached() can
 * rebuild the same list offline, and fetches APKs, icons and other server files through open(),
 * which rejects any reply but 200. fetch() and cached() both run parse() under the Repo class
 * lock, which also guards the swap of the desktop list that parse() builds as a side effect. APK
 * downloads stream into a .part file while hashing, and only a complete, matching file is renamed
 * to the path apkFile() names. A locked entry needs a password saved through setLockPass() before
 * download() will fetch it, and cleanApks() later removes cached files for packages no longer
 * listed.
 */
package app.appinstall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The repository index — index.json on the server — and the download of
 * each APK behind it. Nothing here touches the UI; it is the plain data the
 * rest of the app stands on.
 */
final class Repo {

    /**
     * Every request URL is this prefix plus a relative path such as index.json, an entry's apk or
     * icon, so the trailing slash is the only separator. The system property appinstall.base
     * points it at another server, such as the stand-in on this machine.
     */
    static final String BASE = System.getProperty("appinstall.base", "https://repo.example/");

    /** Where APKs are cached under getCacheDir(). One file per package. */
    private static final String APK_DIR = "apks";

    private Repo() {}

    /** One entry of the index: everything the catalog card needs. An
     *  unavailable entry gets a zero versionCode. */
    static final class Entry {
        String id, name, versionName, desc, changes;
        String note = "";
        String icon;          // a path on the server, or empty
        /**
         * size comes from the index and stands in as the progress total when the server sends no
         * Content-Length.
         */
        long versionCode, size;
        /**
         * apk is a path relative to BASE; an empty sha256 means the download is not verified and a
         * cached file is never reused.
         */
        String apk, sha256;
        boolean unavailable;
        /** the APK is fetched from a path derived from the password saved
         *  for this entry on the device. */
        boolean locked;
    }

    /** A desktop program and its per-OS builds — straight from index.json. */
    static final class Desk {
        String id, name, desc, version;
        /**
         * Slot 0 is windows and slot 1 is linux, matching SECTION; file, sha and size use the same
         * slot and stay unset when os is null.
         */
        String[] os = new String[2];     // "windows", "linux"; null when absent
        String[] file = new String[2];
        String[] sha = new String[2];
        long[] size = new long[2];
    }

    private static final String[] SECTION = {"windows", "linux"};

    /**
     * parse() replaces the whole list in one assignment, so a reader sees either the previous list
     * or the new one, never one being filled.
     */
    static volatile List<Desk> desktop = new ArrayList<>();

    /**
     * Open a connection that never serves a stale copy, and fail unless the
     * server answers 200.
     */
    static HttpURLConnection open(String spec) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(spec).openConnection();
        // 15 s to connect and 30 s allowed between reads.
        c.setConnectTimeout(15000);
        c.setReadTimeout(30000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");
        c.setRequestProperty("User-Agent", "Appinstall/1.5");
        // getResponseCode() sends the request and waits for the status line, so timeouts and
        // network errors surface here.
        int code = c.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            // The status code goes into the message; download() looks for "404" in this text to
            // tell a wrong lock password.
            throw new IOException("server answered " + code);
        }
        return c;
    }

    /** Fetch and parse the live index directly and cache that index for the
     *  next offline launch. On any network/HTTP/parse failure nothing is
     *  written, so the last good cache remains intact. */
    static List<Entry> fetch(Context ctx) throws Exception {
        // The timestamp makes each request URL distinct, so no cache on the way can answer with an
        // older index.
        String url = BASE + "index.json?t=" + System.currentTimeMillis();
        HttpURLConnection c = open(url);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
        } finally {
            c.disconnect();
        }
        // Decoding only after the whole body is read keeps multi-byte UTF-8 characters that
        // straddle two buffers intact.
        String text = new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        // Same lock as cached(), so a parse and cache write never interleaves with a cache read,
        // and desktop is swapped by one parse at a time.
        synchronized (Repo.class) {
            // Parsing before writing means a malformed index throws here and the file on disk is
            // left as it was.
            List<Entry> entries = parse(text);
            AtomicFile cache = new AtomicFile(
                    new File(ctx.getFilesDir(), "cached_index.json"));
            FileOutputStream out = null;
            try {
                // AtomicFile writes to a separate file and finishWrite() replaces the old cache
                // only once the write succeeded.
                out = cache.startWrite();
                out.write(text.getBytes(StandardCharsets.UTF_8));
                cache.finishWrite(out);
            } catch (IOException ignored) {
                // The parsed list is still returned; the old cache is kept.
                if (out != null) cache.failWrite(out);
            }
            return entries;
        }
    }

    /**
     * Reads the text fetch() last saved and parses it the same way, so desktop is refreshed from
     * the cache too; throws when no index was ever saved.
     */
    static synchronized List<Entry> cached(Context ctx) throws Exception {
        AtomicFile cache = new AtomicFile(
                new File(ctx.getFilesDir(), "cached_index.json"));
        return parse(new String(cache.readFully(), StandardCharsets.UTF_8));
    }

    /** The index in the server's order, each app with what the card needs.
     *  Unknown fields are ignored — the index can grow, the app stays. */
    private static List<Entry> parse(String text) throws Exception {
        JSONObject root = new JSONObject(text);
        // A missing "apps" array throws, failing the whole parse.
        JSONArray arr = root.getJSONArray("apps");
        // Desktop programs are optional in the index.
        List<Desk> desk = new ArrayList<>();
        JSONArray deskArr = root.optJSONArray("desktop");
        if (deskArr != null) for (int i = 0; i < deskArr.length(); i++) {
            JSONObject o = deskArr.getJSONObject(i);
            Desk d = new Desk();
            // Each desktop entry must have an id; one without it rejects the whole index.
            d.id = o.getString("id");
            d.name = o.optString("name", d.id);
            d.desc = o.optString("description", "");
            d.version = o.optString("version", "");
            JSONObject files = o.optJSONObject("files");
            for (int j = 0; j < 2; j++) {
                JSONObject f = files == null ? null : files.optJSONObject(SECTION[j]);
                // An OS absent from "files" leaves its slot null, so callers test os[j] before
                // using file[j].
                if (f == null) continue;
                d.os[j] = SECTION[j];
                d.file[j] = f.getString("file");
                d.sha[j] = f.optString("sha256", "");
                d.size[j] = f.optLong("size");
            }
            desk.add(d);
        }
        List<Entry> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Entry e = new Entry();
            e.id = o.getString("id");
            // The id must be at least two dot-separated runs of letters, digits or underscores:
            // "com.example" passes, "app" and "a..b" fail. It also keeps path separators out of
            // the cache file names built from the id, and one bad id rejects the whole index.
            if (!e.id.matches("[A-Za-z0-9_]+(\\.[A-Za-z0-9_]+)+")) {
                throw new IOException("Invalid app name in list");
            }
            e.name = o.optString("name", e.id);
            e.versionCode = o.optLong("versionCode");
            // Defaults to the code as text, e.g. versionCode 42 gives "42"; this runs before the
            // unavailable check, so the name keeps the index's number.
            e.versionName = o.optString("versionName", String.valueOf(e.versionCode));
            e.desc = o.optString("description", "");
            e.changes = o.optString("changes", "");
            // apk is required; an entry without it makes parse() throw.
            e.apk = o.getString("apk");
            e.sha256 = o.optString("sha256", "");
            e.icon = o.optString("icon", "");
            e.size = o.optLong("size");
            e.unavailable = o.optBoolean("unavailable", false);
            e.note = o.optString("note", "");
            // Zeroed after versionName is set, so an unavailable entry still shows its listed
            // name.
            if (e.unavailable) e.versionCode = 0;
            e.locked = o.optBoolean("locked", false);
            out.add(e);
        }
        // Only now: a manifest that failed to parse must not swap in a
        // half-built list.
        desktop = desk;
        return out;
    }

    /** installed versionCode of a package, or -1 when it isn't installed */
    static long installed(Context ctx, String pkg) {
        try {
            PackageInfo p = ctx.getPackageManager().getPackageInfo(pkg, 0);
            // From API 28 the long code includes the high version bits; older releases only have
            // the int field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) return p.getLongVersionCode();
            return p.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** the cached file for a package's current APK */
    static File apkFile(Context ctx, String pkg) {
        // The same name download() renames into and cleanApks() strips back to the package id.
        return new File(new File(ctx.getCacheDir(), APK_DIR), pkg + ".apk");
    }

    // --- lock-program passwords --------------------------------------------

    /** the remembered password for a locked program, or null */
    static String lockPass(Context ctx, String id) {
        // The key is the entry id.
        return ctx.getSharedPreferences("locks", Context.MODE_PRIVATE).getString(id, null);
    }

    static void setLockPass(Context ctx, String id, String pass) {
        SharedPreferences.Editor e =
                ctx.getSharedPreferences("locks", Context.MODE_PRIVATE).edit();
        // Removing the key makes lockPass() return null again, so download() refuses the entry
        // until a new password is saved.
        if (pass == null) e.remove(id); else e.putString(id, pass);
        // apply() commits in memory at once and writes to disk in the background.
        e.apply();
    }

    /** The APK path an entry resolves to: the entry's own path, unless it is
     *  locked — then a path derived from the hash of its id and the saved
     *  password. */
    static String apkPath(Context ctx, Entry e) throws Exception {
        if (!e.locked) return e.apk;
        String p = lockPass(ctx, e.id);
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The hashed text is the fixed prefix, the id and the password joined by colons; a missing
        // password hashes as an empty one.
        md.update(("appinstall-lock:" + e.id + ":" + (p == null ? "" : p))
                .getBytes(StandardCharsets.UTF_8));
        // The digest is 32 bytes, so the path is apks/ followed by 64 lowercase hex characters and
        // .apk.
        return "apks/" + hex(md.digest()) + ".apk";
    }

    interface Progress { void on(long done, long total); }

    /**
     * Fetch the program's APK into the cache, verified against its sha256.
     * A file that already matches is reused, and a partial download is
     * written to .part and renamed only when complete.
     */
    static File download(Context ctx, Entry e, Progress p, AtomicBoolean cancel)
            throws Exception {
        File dir = new File(ctx.getCacheDir(), APK_DIR);
        dir.mkdirs();
        File part = new File(dir, e.id + ".part");
        File dest = apkFile(ctx, e.id);
        // A locked program can't be fetched until a password is saved for it.
        if (e.locked && lockPass(ctx, e.id) == null)
            throw new IOException("This app needs a password");
        // A cached file is reused only when the index gives a hash and the file matches it; with
        // no hash every call downloads again.
        if (dest.isFile() && !e.sha256.isEmpty()
                && digest(dest).equalsIgnoreCase(e.sha256)) {
            // Cancellation is honoured even when nothing needs fetching.
            if (cancel.get()) throw new CancellationException();
            // A reused file reports done equal to total in a single call.
            p.on(dest.length(), dest.length());
            return dest;
        }

        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        HttpURLConnection c;
        try {
            c = open(BASE + apkPath(ctx, e));
        } catch (IOException err) {
            // A wrong password leads to a path the server doesn't have.
            if (e.locked && String.valueOf(err.getMessage()).contains("404")) {
                // Clears the saved password so the next attempt asks for one instead of repeating
                // the same missing path.
                setLockPass(ctx, e.id, null);
                throw new IOException("Wrong password for " + e.name);
            }
            throw err;
        }
        long total = c.getContentLengthLong();
        // getContentLengthLong() gives -1 without a Content-Length header; the index size is then
        // used, and may itself be 0.
        if (total <= 0) total = e.size;
        long got = 0;
        long last = 0;
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(part)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancel.get()) throw new CancellationException();
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
                got += n;
                long now = SystemClock.uptimeMillis();
                // Progress is reported at most about every 80 ms; the call after the loop always
                // reports the final count.
                if (now - last > 80) { p.on(got, total); last = now; }
            }
            p.on(got, total);
        } catch (Exception err) {
            part.delete();
            throw err;
        } finally {
            c.disconnect();
        }
        // The hash covers exactly the bytes written to the part file, checked after both streams
        // are closed.
        if (!e.sha256.isEmpty() && !hex(sha.digest()).equalsIgnoreCase(e.sha256)) {
            part.delete();
            throw new IOException("the download was damaged, please try again");
        }
        // A cancel that arrives after the last byte still discards the finished download.
        if (cancel.get()) {
            part.delete();
            throw new CancellationException();
        }
        // The old APK is removed first because renameTo() does not reliably replace an existing
        // file.
        dest.delete();
        if (!part.renameTo(dest)) throw new IOException("couldn't save the download");
        return dest;
    }

    /**
     * Fetch one server file into a caller-chosen stream, written and
     * checksummed in one pass. A null or empty sha skips the check.
     */
    static void copyTo(String path, String sha, OutputStream out, Progress p,
                       AtomicBoolean cancel) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        // The caller owns out; it is written to but never closed here.
        HttpURLConnection c = open(BASE + path);
        // May be -1 when the server sends no length, and is passed to Progress as is.
        long total = c.getContentLengthLong();
        long got = 0, last = 0;
        try (InputStream in = c.getInputStream()) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) > 0) {
                if (cancel.get()) throw new CancellationException();
                out.write(buf, 0, n);
                md.update(buf, 0, n);
                got += n;
                long now = SystemClock.uptimeMillis();
                if (now - last > 80) { p.on(got, total); last = now; }
            }
            p.on(got, total);
        } finally {
            c.disconnect();
        }
        // The check runs after every byte has been written to out, so on a mismatch the caller's
        // stream already holds the damaged data.
        if (sha != null && !sha.isEmpty() && !hex(md.digest()).equalsIgnoreCase(sha))
            throw new IOException("the download was damaged, please try again");
    }

    /** A program's icon, cached under a key that includes the versionCode so
     *  a new version gets a fresh file. Null when the program ships none or
     *  the fetch failed. */
    private static final Object ICON_LOCK = new Object();

    /**
     * One lock for all icons, so two callers never write the same .part file or rename over each
     * other.
     */
    static File icon(Context ctx, Entry e) {
        synchronized (ICON_LOCK) {
            return cachedIcon(ctx, e);
        }
    }

    private static File cachedIcon(Context ctx, Entry e) {
        if (e.icon.isEmpty()) return null;
        File dir = new File(ctx.getCacheDir(), "icons");
        dir.mkdirs();
        // The name combines id and versionCode, e.g. id "a.b" at version 7 gives a.b-7.png;
        // unavailable entries, with code 0, share the -0 file.
        File f = new File(dir, e.id + "-" + e.versionCode + ".png");
        // A non-empty file up to 2 MiB is reused; an empty or larger one is deleted and fetched
        // again.
        if (f.length() > 0 && f.length() <= 2L * 1024L * 1024L) return f;
        if (f.exists()) f.delete();
        File part = new File(dir, f.getName() + ".part");
        try {
            HttpURLConnection c = open(BASE + e.icon);
            try (InputStream in = c.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buf = new byte[16384];
                int n;
                long total = 0;
                while ((n = in.read(buf)) > 0) {
                    total += n;
                    // The cap is 2 MiB (2,097,152 bytes); going past it throws and the catch below
                    // deletes the part file.
                    if (total > 2L * 1024L * 1024L) throw new IOException("Icon is too large");
                    out.write(buf, 0, n);
                }
            } finally {
                c.disconnect();
            }
            // Renaming only after the stream closed means a reused file is always a complete
            // download.
            if (!part.renameTo(f)) throw new IOException("Could not save icon");
            return f;
        } catch (Exception err) {
            // A missing icon is cosmetic; just drop the partial file.
            part.delete();
            return null;
        }
    }

    /**
     * Cached APKs and partial downloads whose package isn't in live and that
     * are older than the cutoff. With purge they are deleted; returns the
     * bytes freed, or with purge=false the bytes that would be freed.
     */
    static long cleanApks(Context ctx, boolean purge, long cutoffMillis,
                          Set<String> live) {
        long freed = 0;
        File dir = new File(ctx.getCacheDir(), APK_DIR);
        File[] files = dir.listFiles();
        // listFiles() returns null when the folder doesn't exist yet, i.e. nothing was ever
        // downloaded.
        if (files == null) return 0;
        for (File f : files) {
            String name = f.getName();
            if (!(name.endsWith(".apk") || name.endsWith(".part"))) continue;
            // Only the last extension is stripped, so "a.b.apk" and "a.b.part" both map to "a.b",
            // and both files of a live package are kept.
            String pkg = name.substring(0, name.lastIndexOf('.'));
            if (live.contains(pkg)) continue;
            // Files modified at or after the cutoff are kept even when their package is gone.
            if (f.lastModified() >= cutoffMillis) continue;
            long size = f.length();
            // With purge false every match is counted; with purge only files actually deleted
            // count.
            if (!purge || f.delete()) freed += size;
        }
        return freed;
    }

    /** Lowercase hex of a SHA-256 digest. */
    static String hex(byte[] d) {
        StringBuilder sb = new StringBuilder();
        // For a byte argument %x prints the unsigned value, so -1 becomes "ff" and each byte
        // yields exactly two digits.
        for (byte b : d) sb.append(String.format("%02x", b));
        return sb.toString();
    }

    static String digest(File f) throws Exception {
        MessageDigest md = MessageDigest.getInstance("SHA-256");
        try (InputStream in = new FileInputStream(f)) {
            byte[] buf = new byte[65536];
            int n;
            while ((n = in.read(buf)) != -1) md.update(buf, 0, n);
        }
        return hex(md.digest());
    }

    // --- an installed package's own APK as the source ----------------------

    /** The installed APK of a package, or null when the package is missing,
     *  split into several APKs, or its file can't be read. */
    static File localApk(Context ctx, String pkg) {
        try {
            ApplicationInfo ai = ctx.getPackageManager().getApplicationInfo(pkg, 0);
            // A split install has parts beyond sourceDir, so the base APK alone would be
            // incomplete.
            if (ai.splitSourceDirs != null && ai.splitSourceDirs.length > 0) return null;
            File f = new File(ai.sourceDir);
            return f.isFile() && f.canRead() ? f : null;
        } catch (Exception ignore) {
            return null;
        }
    }

    /** Copy a local file to the stream, reporting progress like download(). */
    static void copyLocal(File src, OutputStream out, Progress p) throws Exception {
        try (InputStream in = new FileInputStream(src)) {
            byte[] buf = new byte[65536];
            int n;
            long got = 0, last = 0;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
                got += n;
                long now = SystemClock.uptimeMillis();
                // The total is the file's length, read again at each report.
                if (now - last > 80) { p.on(got, src.length()); last = now; }
            }
            p.on(got, src.length());
        }
    }
}
