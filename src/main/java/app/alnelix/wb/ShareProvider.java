/*
 * Serves files from the app's share directory to other apps by URI, for reading only. Every file
 * lookup goes through getShareFile, which takes the last path segment as a plain file name and
 * requires an existing regular file. As a result, openFile and query reject the same URIs with
 * FileNotFoundException. getType works from the name's ending alone, and the write methods change
 * nothing.
 */
package app.alnelix.wb;

import app.alnelix.login.AppUtils;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.regex.Pattern;

/** Read-only provider for files in the app's share directory. */
public final class ShareProvider extends ContentProvider {
    public static final int flag = 0;
    /**
     * The last segment must be non-null, contain only letters, digits, dot, underscore and hyphen,
     * and name an existing regular file. For example, report.zip passes if present, while a name
     * with a space fails the pattern; every failure throws FileNotFoundException.
     */
    public final File getShareFile(Uri uri) {
        try {
            String name = uri.getLastPathSegment();
            if (name == null) {
                throw new FileNotFoundException();
            }
            Pattern compile = Pattern.compile("^[A-Za-z0-9._-]+$");
            Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
            if (compile.matcher(name).matches()) {
                Context context = getContext();
                Intrinsics.checkNotNull(context);
                File file = new File(AppUtils.getShareDir(context), name);
                if (file.isFile()) {
                    return file;
                }
                throw new FileNotFoundException();
            }
            throw new FileNotFoundException();
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }
    @Override
    public final boolean onCreate() {
        return true;
    }
    @Override
    public final ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        Intrinsics.checkNotNullParameter(uri, "u");
        Intrinsics.checkNotNullParameter(mode, "mode");
        // Only the exact mode "r" is accepted; "rw" or "w" get a SecurityException.
        if (mode.equals("r")) {
            ParcelFileDescriptor open = ParcelFileDescriptor.open(getShareFile(uri), 268435456);
            Intrinsics.checkNotNullExpressionValue(open, "open(...)");
            return open;
        }
        throw new SecurityException("read only");
    }
    @Override
    public final Cursor query(Uri u, String[] p, String s, String[] a, String o) {
        Intrinsics.checkNotNullParameter(u, "u");
        File file = getShareFile(u);
        // Projection, selection and sort arguments are ignored; the cursor always holds one row
        // with the file's name and byte length.
        MatrixCursor cursor = new MatrixCursor(new String[]{"_display_name", "_size"});
        cursor.addRow(new Object[]{file.getName(), Long.valueOf(file.length())});
        return cursor;
    }
    @Override
    public final String getType(Uri u) {
        String str;
        Intrinsics.checkNotNullParameter(u, "u");
        String seg = u.getLastPathSegment();
        // The check is case-sensitive and does not validate the name, so a.ZIP or a missing
        // segment falls to the generic binary type.
        if (seg != null && seg.endsWith(".zip")) {
            str = "application/zip";
        } else {
            String seg2 = u.getLastPathSegment();
            if (seg2 != null && seg2.endsWith(".pdf")) {
                str = "application/pdf";
            } else {
                str = "application/octet-stream";
            }
        }
        return str;
    }
    /**
     * Writes are not supported: update and delete report zero rows and insert returns null.
     */
    @Override
    public final int update(Uri u, ContentValues v, String s, String[] a) {
        Intrinsics.checkNotNullParameter(u, "u");
        return flag;
    }
    @Override
    public final int delete(Uri u, String s, String[] a) {
        Intrinsics.checkNotNullParameter(u, "u");
        return flag;
    }
    @Override
    public final Uri insert(Uri u, ContentValues v) {
        Intrinsics.checkNotNullParameter(u, "u");
        return null;
    }

    /** Rethrows a checked exception without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to the type parameter has no effect at run time, so checked exceptions pass
        // through without being declared; the RuntimeException return type only lets callers write
        // throw rethrow(...).
        throw (T) thrown;
    }
}
