/*
 * Serves read-only content URIs for files in the Appinstall subfolder of the public Downloads
 * directory. uri() builds a URI whose one path segment is the file name, and file() maps such a
 * URI back by resolving that name on the canonical folder, accepting only a regular file whose
 * parent is that folder. openFile() and query() both go through that check, and insert, update and
 * delete are refused.
 */
package app.appinstall;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Hands files from the Appinstall folder in Downloads to other apps through
 * content URIs scoped to exactly the file asked for: the path is resolved on
 * the canonical Appinstall folder, and anything that isn't a plain file
 * directly in it is refused.
 */
public final class ShareProvider extends ContentProvider {

    /**
     * uri() builds URIs with this authority and file() refuses any other.
     */
    static final String AUTHORITY = "app.appinstall.files";

    /** The shareable URI for a file directly under the Appinstall folder. */
    static Uri uri(File f) {
        // Only the file's name is kept; file() resolves it under the Appinstall folder, so f must
        // lie directly in it.
        return new Uri.Builder()
                .scheme("content").authority(AUTHORITY)
                .appendPath(f.getName()).build();
    }

    @Override public boolean onCreate() { return true; }

    /** The requested file; FileNotFoundException when it isn't one of ours
     *  to give away. */
    private File file(Uri uri) throws FileNotFoundException {
        try {
            File root = new File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_DOWNLOADS), "Appinstall").getCanonicalFile();
            if (!AUTHORITY.equals(uri.getAuthority())) throw new FileNotFoundException();
            java.util.List<String> parts = uri.getPathSegments();
            // Exactly one segment: a path such as "sub/x.apk" is refused.
            if (parts.size() != 1) throw new FileNotFoundException();
            File f = new File(root, parts.get(0)).getCanonicalFile();
            // A segment of ".." resolves to Downloads itself, whose parent is not root, so it is
            // refused, as is a subfolder or a missing file.
            if (!root.equals(f.getParentFile()) || !f.isFile())
                throw new FileNotFoundException();
            return f;
        } catch (IOException e) {
            // getCanonicalFile() can fail on I/O; it is reported as a missing file.
            throw new FileNotFoundException("File is no longer saved");
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Only the exact mode "r" is served; "w", "rw" and the rest are refused.
        if (!"r".equals(mode)) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // The type comes from the name's extension alone; the file is not opened or checked here.
        String name = uri.getLastPathSegment();
        if (name != null && name.endsWith(".apk"))
            return "application/vnd.android.package-archive";
        if (name != null && name.endsWith(".zip"))
            return "application/zip";
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] args, String sort) {
        try {
            File f = file(uri);
            // A null projection means the two standard openable columns, name and size.
            if (projection == null)
                projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            MatrixCursor c = new MatrixCursor(projection, 1);
            Object[] row = new Object[projection.length];
            // Columns other than name and size stay null in the row.
            for (int i = 0; i < projection.length; i++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[i]))
                    row[i] = f.getName();
                else if (OpenableColumns.SIZE.equals(projection[i]))
                    row[i] = f.length();
            }
            c.addRow(row);
            return c;
        } catch (FileNotFoundException e) {
            // A refused URI yields a null cursor instead of an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
}
