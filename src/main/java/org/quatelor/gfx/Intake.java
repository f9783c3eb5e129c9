package org.quatelor.gfx;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Turns launch intents, shares and document picker results into native calls.
 *
 * <p>All native calls are held in a queue until {@link #ready()} is called, so
 * the app never sees an input before it opts in.
 *
 * <p>Shared and picked content is copied into the cache directory and passed
 * on as file paths.
 */
public final class Intake {
    private static final String TAG = "gfx.intake";

    /** Extra holding a string to hand to the native open callback. */
    public static final String EXTRA_OPEN = "org.quatelor.gfx.OPEN";

    /** Request codes of pick requests live in this range; the low byte is the correlation id. */
    private static final int PICK_REQUEST_BASE = 0x6f00;

    /** Cache subdirectory for imported content. */
    private static final String CACHE_DIR = "intake";

    /** How long the caller waits for a clipboard read on the UI thread before giving up. */
    private static final long UI_CALL_TIMEOUT_MS = 2000L;

    private static final Object LOCK = new Object();
    /**
     * Both queued and ready are guarded by LOCK.
     */
    private static final List<Runnable> queued = new ArrayList<>();

    private static boolean ready;

    /**
     * A single thread, so imports run one at a time in submission order.
     */
    private static final ExecutorService copier = Executors.newSingleThreadExecutor();

    /** Counts the imports; only the copier thread touches it. */
    private static int imports;

    private Intake() {}

    /** The app is ready for input: runs everything queued so far and stops queueing. */
    public static void ready() {
        List<Runnable> drained;
        synchronized (LOCK) {
            ready = true;
            drained = new ArrayList<>(queued);
            queued.clear();
        }
        // Callbacks run outside the lock, so the copier can keep emitting meanwhile; anything
        // emitted from now on runs directly.
        for (Runnable emit : drained) emit.run();
    }

    /**
     * Before ready() the call is appended in arrival order; after it, the call runs at once on the
     * caller's thread.
     */
    private static void emit(Runnable emit) {
        synchronized (LOCK) {
            if (!ready) {
                queued.add(emit);
                return;
            }
        }
        emit.run();
    }

    /**
     * Converts a launch intent into zero or more queued native calls. Shared
     * streams are copied on the background copier thread.
     */
    public static void deliver(Activity activity, Intent intent) {
        if (intent == null) return;

        String opened = intent.getStringExtra(EXTRA_OPEN);
        if (opened != null && !opened.isEmpty()) {
            intent.removeExtra(EXTRA_OPEN); // queued exactly once
            emit(() -> nativeOpen(opened));
            return;
        }

        String action = intent.getAction();
        if (Intent.ACTION_VIEW.equals(action) && intent.getData() != null) {
            String url = intent.getData().toString();
            emit(() -> nativeOpen(url));
            return;
        }

        if (!Intent.ACTION_SEND.equals(action) && !Intent.ACTION_SEND_MULTIPLE.equals(action)) {
            return; // ordinary launch: no events
        }

        String type = intent.getType();
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        String subject = intent.getStringExtra(Intent.EXTRA_SUBJECT);
        List<Uri> uris = streamUris(intent);
        // A text-only share still goes ahead; with neither text nor streams there is nothing to
        // send.
        if (text == null || text.length() == 0) {
            if (uris.isEmpty()) return; // nothing to share
        }

        // The application context keeps the background copy from holding the activity.
        Context appContext = activity.getApplicationContext();
        copier.execute(() -> {
            List<String> names = new ArrayList<>();
            List<String> mimes = new ArrayList<>();
            List<String> texts = new ArrayList<>();
            List<String> paths = new ArrayList<>();
            // The four arrays stay the same length, and index i describes one item. A text item
            // has a null path, and a file item has a null text.
            if (text != null && text.length() > 0) {
                names.add(subject == null || subject.isEmpty() ? "shared text" : subject);
                mimes.add(type != null && type.startsWith("text/") ? type : "text/plain");
                texts.add(text.toString());
                paths.add(null);
            }
            // The index counts failed URIs too, so fallback names can skip numbers, e.g. shared-1,
            // shared-3.
            int index = 0;
            for (Uri uri : uris) {
                index++;
                // The intent's type is only a hint; importUri drops it when it is a wildcard.
                Imported imported = importUri(appContext, uri, type, "shared-" + index);
                if (imported == null) continue;
                names.add(imported.name);
                mimes.add(imported.mime);
                texts.add(null);
                paths.add(imported.path);
            }
            // Every import failed and there was no text, so no event is sent.
            if (names.isEmpty()) return;
            String[] n = names.toArray(new String[0]);
            String[] m = mimes.toArray(new String[0]);
            String[] t = texts.toArray(new String[0]);
            String[] p = paths.toArray(new String[0]);
            emit(() -> nativeShared(n, m, t, p));
        });
    }

    private static List<Uri> streamUris(Intent intent) {
        List<Uri> uris = new ArrayList<>();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            List<?> parts = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            // Entries that are not URIs are skipped.
            if (parts != null) for (Object p : parts) if (p instanceof Uri) uris.add((Uri) p);
        } else {
            Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (stream instanceof Uri) uris.add((Uri) stream);
        }
        // The clip data is used only when EXTRA_STREAM gave nothing.
        if (uris.isEmpty()) {
            ClipData clip = intent.getClipData(); // fall back to the clip data's URIs
            if (clip != null) {
                for (int i = 0; i < clip.getItemCount(); i++) {
                    Uri uri = clip.getItemAt(i).getUri();
                    if (uri != null) uris.add(uri);
                }
            }
        }
        return uris;
    }

    /** Receives the picker's answer; returns true when the request was ours. */
    static boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // Codes outside 0x6f00 to 0x6fff belong to other callers and go on to NativeActivity. For
        // example, id 0x105 is sent as 0x6f05 and comes back here as id 5.
        if (requestCode < PICK_REQUEST_BASE || requestCode > PICK_REQUEST_BASE + 0xff) return false;
        int id = requestCode - PICK_REQUEST_BASE;
        // A cancel or a missing result still answers the request, with an empty array.
        if (resultCode != Activity.RESULT_OK || data == null) {
            emit(() -> nativePicked(id, new String[0]));
            return true;
        }

        List<Uri> uris = new ArrayList<>();
        if (data.getData() != null) uris.add(data.getData());
        ClipData clip = data.getClipData();
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri uri = clip.getItemAt(i).getUri();
                // Skips a URI that is already taken from getData(), so the same document is not
                // imported twice.
                if (uri != null && !uris.contains(uri)) uris.add(uri);
            }
        }
        Context appContext = activity.getApplicationContext();
        copier.execute(() -> {
            List<String> paths = new ArrayList<>();
            int index = 0;
            for (Uri uri : uris) {
                // No type hint here; the mime comes from the resolver or from the extension.
                Imported imported = importUri(appContext, uri, null, "picked-" + (++index));
                if (imported != null) paths.add(imported.path);
            }
            String[] result = paths.toArray(new String[0]);
            emit(() -> nativePicked(id, result));
        });
        return true;
    }

    // --- UI-thread requests from the app ------------------------------

    /** Opens the system document picker; the result arrives as a picked event. */
    public static void pickFiles(Activity activity, int id, String[] mimes, boolean multiple) {
        activity.runOnUiThread(() -> {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType(mimes.length == 1 ? mimes[0] : "*/*");
            if (mimes.length > 1) picker.putExtra(Intent.EXTRA_MIME_TYPES, mimes);
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            // Only the low byte of the id survives the round trip, so ids 5 and 261 cannot be told
            // apart.
            int requestCode = PICK_REQUEST_BASE + (id & 0xff);
            try {
                activity.startActivityForResult(picker, requestCode);
            } catch (RuntimeException e) {
                // No document UI on this device: report an empty pick.
                Log.w(TAG, "no document picker: " + e);
                // Masked the same way as onActivityResult, so the app sees the id it would have
                // got from a real result.
                emit(() -> nativePicked(id & 0xff, new String[0]));
            }
        });
    }

    /** Hands the url to whatever the platform keeps for that scheme. */
    public static boolean openUrl(Activity activity, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            // No handler for the url.
            Log.w(TAG, "open " + url + ": " + e);
            return false;
        }
    }

    /**
     * The clipboard's text, or null. Reads it on the UI thread and waits for
     * the result, bounded so a busy main thread cannot hang the caller forever.
     */
    public static String clipboardText(Activity activity) {
        // A one-element array lets the UI-thread lambda hand back its result.
        String[] result = new String[1];
        CountDownLatch done = new CountDownLatch(1);
        activity.runOnUiThread(() -> {
            try {
                ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = cm == null ? null : cm.getPrimaryClip();
                if (clip != null && clip.getItemCount() > 0) {
                    CharSequence text = clip.getItemAt(0).coerceToText(activity);
                    if (text != null) result[0] = text.toString();
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "clipboard read: " + e);
            } finally {
                done.countDown();
            }
        });
        try {
            // The await result is ignored; after a timeout or an interrupt this returns whatever
            // has been set so far, usually null.
            done.await(UI_CALL_TIMEOUT_MS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
        return result[0];
    }

    // --- import / helpers ---------------------------------------------

    private static final class Imported {
        final String name;
        final String mime;
        final String path;

        Imported(String name, String mime, String path) {
            this.name = name;
            this.mime = mime;
            this.path = path;
        }
    }

    /**
     * Copies one content URI into the cache directory and works out its file
     * name and mime type. Returns null when the copy fails or the URI names a
     * file inside the app's own data directory.
     */
    private static Imported importUri(Context context, Uri uri, String typeHint, String fallbackName) {
        if (isInDataDir(context, uri)) {
            Log.w(TAG, "import " + uri + ": file inside the app's data directory");
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        String mime = resolver.getType(uri);
        if (mime == null) mime = (typeHint == null || typeHint.contains("*")) ? null : typeHint;

        String name = displayName(resolver, uri);
        if (name == null || name.isEmpty()) name = fallbackName;
        // For example, "a/b.txt" becomes "a_b.txt" and "../x" becomes ".._x".
        name = name.replaceAll("[/\\\\\0]", "_"); // one path segment, whatever the provider claims

        // Fill in the missing half: an extension from the mime type, or the
        // mime type from the extension.
        int dot = name.lastIndexOf('.');
        // A name with no dot, a leading dot only (".profile"), or a trailing dot counts as
        // extensionless. For example, "photo" with image/png becomes "photo.png", while
        // "notes.TXT" with no mime is looked up as "txt".
        if (dot <= 0 || dot == name.length() - 1) {
            String ext = mime == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mime);
            if (ext != null) name += "." + ext;
        } else if (mime == null) {
            mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        if (mime == null) mime = "application/octet-stream";

        File dir = new File(context.getCacheDir(), CACHE_DIR);
        // Checking isDirectory first avoids failing when mkdirs returns false for a directory that
        // already exists.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "cannot create " + dir);
            return null;
        }
        // Time prefix and import count keep two imports with the same name apart, also within one
        // millisecond.
        File file = new File(dir, System.currentTimeMillis() + "-" + (++imports) + "-" + name);
        try (InputStream in = resolver.openInputStream(uri);
             OutputStream out = new FileOutputStream(file)) {
            if (in == null) return null;
            byte[] buffer = new byte[64 * 1024];
            int n;
            while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
            return new Imported(name, mime, file.getAbsolutePath());
        } catch (IOException | SecurityException e) {
            Log.w(TAG, "import " + uri + ": " + e);
            // Removes the partial copy.
            file.delete();
            return null;
        }
    }

    private static boolean isInDataDir(Context context, Uri uri) {
        // Only file: URIs are checked; content: URIs always pass.
        if (!"file".equalsIgnoreCase(uri.getScheme())) return false;
        String path = uri.getPath();
        // A file URI with no path, or one whose path cannot be resolved, counts as inside and is
        // rejected.
        if (path == null) return true;
        try {
            String file = new File(path).getCanonicalPath();
            // Both sides are canonical, so symlinks and ".." segments cannot hide a path that lies
            // inside the data directory.
            String data = new File(context.getApplicationInfo().dataDir).getCanonicalPath();
            // The separator suffix stops a sibling such as "/data/app_xy" from matching the data
            // directory "/data/app_x".
            return file.equals(data) || file.startsWith(data + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    private static String displayName(ContentResolver resolver, Uri uri) {
        String scheme = uri.getScheme();
        // For a file URI the name is its last path segment, with no provider query.
        if ("file".equals(scheme)) return uri.getLastPathSegment();
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                // With no display-name column, the last path segment is used.
                if (column >= 0) return cursor.getString(column);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "display name " + uri + ": " + e);
        }
        return uri.getLastPathSegment();
    }

    // --- native side --------------------------------------------------
    private static native void nativeOpen(String url);

    private static native void nativeShared(String[] names, String[] mimes, String[] texts, String[] paths);

    private static native void nativePicked(int id, String[] paths);
}
