/*
 * Robolectric tests for how Intake hands launch intents, shares, document picks, URLs and the
 * clipboard to the native side, checked through the calls ShadowIntake records. Every native call
 * lands in one static list shared by all tests; it is cleared and Intake.ready() is called before
 * each test, so calls pass straight through unless a test turns the ready flag off itself. Opens
 * arrive during launch or newIntent. Share and pick results are copied on another thread, so those
 * tests poll with await before asserting, and they compare the arguments either as one
 * deepToString string or as raw arrays.
 */
package org.quatelor.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class IntakeTest {
    /**
     * Used both as VIEW data and as the URL for openUrl; its toString is the exact text nativeOpen
     * is expected to receive.
     */
    private static final Uri A = Uri.parse("https://example.org/a");
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * This aliases ShadowIntake's static list, so it outlives each test instance; the clear in
     * ready() is what stops one test's calls from showing up in the next.
     */
    private final List<Object[]> calls = ShadowIntake.calls;

    @Before
    public void ready() {
        calls.clear();
        Intake.ready();
    }

    private static ActivityController<HostActivity> launch(Intent intent) {
        // setup() runs create, start, postCreate, resume and visible, so the activity has already
        // handled the launch intent when this returns.
        return Robolectric.buildActivity(HostActivity.class, intent).setup();
    }

    private String arrived() {
        // deepToString prints String[] arguments as [a, b] rather than as array identities, which
        // is what lets the expected strings below be literal text.
        return Arrays.deepToString(calls.toArray());
    }

    /** Waits, bounded, until n calls arrived from the copier thread. */
    private List<Object[]> await(int n) throws InterruptedException {
        // At most 100 polls of 50 ms, about five seconds; the loop stops once n calls have
        // arrived, and the assert then also fails when more than n arrived.
        for (int i = 0; i < 100 && calls.size() < n; i++) Thread.sleep(50);
        assertEquals(n, calls.size());
        return calls;
    }

    private Uri file(String path, String content) throws IOException {
        // A path such as "a/notes.txt" creates its subfolder, which lets two files share one name;
        // the last path segment is the name the share tests expect.
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private static String read(String path) throws IOException {
        return Files.readString(new File(path).toPath());
    }

    private static Intent multiple(Uri... uris) {
        // The copy into an ArrayList matters: the extra must be an ArrayList, and the list from
        // Arrays.asList has a fixed size, so fileShareLeavesOutWhatItCannotTake could not add to
        // it.
        return new Intent(Intent.ACTION_SEND_MULTIPLE)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(uris)));
    }

    // --- launch ---

    @Test
    public void openExtraOpensOnce() {
        ActivityController<HostActivity> c = launch(new Intent().putExtra(Intake.EXTRA_OPEN, "scene.gfx"));
        // Delivering the same intent again must not open it a second time, so exactly one
        // nativeOpen is expected.
        c.newIntent(c.get().getIntent());
        assertEquals("[[nativeOpen, scene.gfx]]", arrived());
    }

    @Test
    public void viewLaunchOpensTheUriNotAgainWhenRecreated() {
        // recreate() builds a new activity with the same intent, and no second nativeOpen is
        // expected from it.
        launch(new Intent(Intent.ACTION_VIEW, A)).recreate();
        assertEquals("[[nativeOpen, https://example.org/a]]", arrived());
    }

    @Test
    public void newIntentIsDeliveredAndBecomesTheIntent() {
        // ACTION_MAIN carries nothing to open, so no call is expected until the new intent
        // arrives.
        ActivityController<HostActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        assertEquals(0, calls.size());
        Intent next = new Intent(Intent.ACTION_VIEW, A);
        c.newIntent(next);
        // Checks that getIntent() now returns the delivered intent rather than the launch intent.
        assertEquals(next, c.get().getIntent());
        assertEquals("[[nativeOpen, https://example.org/a]]", arrived());
    }

    @Test
    public void callsBeforeReadyWaitInOrder() throws Exception {
        // Reflection turns Intake's private static ready flag off, so the open from launch and the
        // view from newIntent must both be held back; the @Before step turns it on again for the
        // next test.
        Field ready = Intake.class.getDeclaredField("ready");
        ready.setAccessible(true);
        ready.setBoolean(null, false);
        launch(new Intent().putExtra(Intake.EXTRA_OPEN, "first")).newIntent(new Intent(Intent.ACTION_VIEW, A));
        assertEquals(0, calls.size());
        Intake.ready();
        // Once ready() runs, both held calls are expected in the order they were delivered.
        assertEquals("[[nativeOpen, first], [nativeOpen, https://example.org/a]]", arrived());
    }

    // --- text share ---

    @Test
    public void textShareSendsOneTextItem() throws Exception {
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/html")
                .putExtra(Intent.EXTRA_TEXT, "hello").putExtra(Intent.EXTRA_SUBJECT, "Greeting");
        Context app = launch(share).get().getApplicationContext();
        await(1);
        // One text item gives one-element arrays: the subject as its name, the intent's type as
        // its mime, the text itself, and null as its path because nothing was copied.
        assertEquals("[[nativeShared, [Greeting], [text/html], [hello], [null]]]", arrived());
        // Also checks that HostActivity resolves for a text/html ACTION_SEND.
        assertEquals(HostActivity.class.getName(),
                app.getPackageManager().resolveActivity(share, 0).activityInfo.name);
    }

    @Test
    public void emptyShareSendsNothingAndTextComesBeforeFiles() throws Exception {
        // A share with neither text nor a stream must send nothing, so await(1) below counts only
        // the second share.
        ActivityController<HostActivity> c = launch(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        c.newIntent(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_TEXT, "look")
                .putExtra(Intent.EXTRA_STREAM, file("photo", "png")));
        Object[] call = await(1).get(0);
        // Expected: the text item comes first under the name "shared text" with text/plain, even
        // though the intent's type is image/png, and the extensionless file "photo" is named
        // photo.png from that type. Only four elements are compared because the copied path is not
        // known ahead.
        assertEquals("[nativeShared, [shared text, photo.png], [text/plain, image/png], [look, null]]",
                Arrays.deepToString(Arrays.copyOf(call, 4)));
    }

    // --- file share ---

    @Test
    public void sharedFilesAreCopiedEachToItsOwnPath() throws Exception {
        // Two files with the same name in different folders.
        launch(multiple(file("a/notes.txt", "first"), file("b/notes.txt", "second")));
        Object[] call = await(1).get(0);
        assertArrayEquals(new Object[]{"nativeShared", new String[]{"notes.txt", "notes.txt"},
                new String[]{"text/plain", "text/plain"}, new String[]{null, null}}, Arrays.copyOf(call, 4));
        String[] paths = (String[]) call[4];
        // The same name must still give separate copies, or the second copy would overwrite the
        // first.
        assertNotEquals(paths[0], paths[1]);
        assertEquals("first", read(paths[0]));
        assertEquals("second", read(paths[1]));
    }

    @Test
    public void fileShareLeavesOutWhatItCannotTake() throws Exception {
        ActivityController<HostActivity> c = launch(new Intent(Intent.ACTION_MAIN));
        // Files placed in the app's own data directory, which a share is expected not to hand
        // over.
        File data = new File(c.get().getApplicationInfo().dataDir);
        Files.writeString(new File(data, "in.txt").toPath(), "private");
        Files.writeString(new File(data, "dots.txt").toPath(), "private");
        // The path from the temp folder to the data directory, as given by relativize, contains
        // ".." segments. So this URI names data/dots.txt by a path that starts in the temp folder,
        // and the test expects it to be dropped like in.txt.
        Uri dots = Uri.fromFile(new File(folder.getRoot(), folder.getRoot().toPath().relativize(data.toPath()) + "/dots.txt"));
        Intent mixed = multiple(Uri.fromFile(new File(data, "in.txt")), dots, file("ok.txt", "ok"));
        // An empty Intent, which is not a Uri, is put at index 0 to check that a stray value in
        // the list is skipped and the share still goes ahead.
        mixed.getParcelableArrayListExtra(Intent.EXTRA_STREAM).add(0, new Intent());
        c.newIntent(mixed);
        // A single stream naming a missing file in the data directory is expected to produce no
        // call at all.
        c.newIntent(new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(data, "none"))));
        Intent clipOnly = new Intent(Intent.ACTION_SEND);
        // The file is given only through ClipData, with no EXTRA_STREAM; it is expected to be
        // taken as clip.txt.
        clipOnly.setClipData(ClipData.newRawUri("", file("clip.txt", "clip")));
        c.newIntent(clipOnly);
        // The clip-only intent plus an EXTRA_STREAM is expected to send only stream.txt, so
        // clip.txt must not appear a second time.
        c.newIntent(new Intent(clipOnly).putExtra(Intent.EXTRA_STREAM, file("stream.txt", "stream")));
        // Three calls are expected: the mixed share reduced to ok.txt, the clip share and the
        // stream share; only each call's names are compared.
        await(3);
        assertEquals("[[ok.txt], [clip.txt], [stream.txt]]",
                Arrays.deepToString(calls.stream().map(call -> call[1]).toArray()));
    }

    /** Serves the file at the URI's path under the display name in its "name" parameter. */
    public static class NamedFiles extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            // Projection, selection and order are ignored: there is always one row with only
            // DISPLAY_NAME, which is null when the URI has no "name" parameter.
            cursor.addRow(new Object[]{uri.getQueryParameter("name")});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * No type is reported, so Intake has to work out the mime itself; the test expects
         * text/plain from the .txt display name.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String s, String[] args) { return 0; }
    }

    @Test
    public void namesAndTypesAreWorkedOut() throws Exception {
        Robolectric.setupContentProvider(NamedFiles.class, "named");
        Uri named = Uri.parse("content://named" + file("f.bin", "x").getPath()).buildUpon()
                .appendQueryParameter("name", "a/b.txt").build();
        launch(multiple(named, file("notes.TXT", "n"), file("blob", "b")).setType("image/*"));
        Object[] call = await(1).get(0);
        assertEquals("[[a_b.txt, notes.TXT, blob], [text/plain, text/plain, application/octet-stream]]",
                Arrays.deepToString(Arrays.copyOfRange(call, 1, 3)));
    }

    // --- pick ---

    @Test
    public void pickedDocumentsArriveWithTheMaskedId() throws Exception {
        HostActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        Intake.pickFiles(activity, 0x105, new String[]{"text/plain"}, true);
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Only the low byte of 0x105, which is 5, is kept, and the request code 0x6f05 carries it;
        // nativePicked later reports 5.
        assertEquals(0x6f05, request.requestCode);
        assertEquals("text/plain", request.intent.getType());
        assertNull(request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri x = file("x.txt", "x");
        ClipData clip = ClipData.newRawUri("", x);
        clip.addItem(new ClipData.Item(file("y.txt", "y")));
        Intent result = new Intent().setData(x);
        // The result holds x both as data and as the first clip item; exactly two paths are
        // expected, so x is not counted twice.
        result.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, result);
        Object[] call = await(1).get(0);
        assertEquals(5, call[1]);
        String[] paths = (String[]) call[2];
        assertEquals(2, paths.length);
        assertEquals("x", read(paths[0]));
        assertEquals("y", read(paths[1]));
    }

    @Test
    public void cancelledMissingAndForeignResults() {
        HostActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        String[] types = {"text/plain", "image/png"};
        // A cancel and an OK with null data are each expected to report an empty pick for id 2.
        for (int result : new int[]{Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            Intake.pickFiles(activity, 2, types, false);
            IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals("*/*", request.intent.getType());
            assertArrayEquals(types, request.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
            shadowOf(activity).receiveResult(request.intent, result, null);
        }
        assertEquals("[[nativePicked, 2, []], [nativePicked, 2, []]]", arrived());
        // Codes just outside 0x6f00 to 0x6fff are expected to be left unhandled, so
        // onActivityResult returns false.
        assertFalse(Intake.onActivityResult(activity, 0x6eff, Activity.RESULT_OK, null));
        assertFalse(Intake.onActivityResult(activity, 0x7000, Activity.RESULT_OK, null));
    }

    @Test
    public void withoutPickerThePickIsEmpty() {
        HostActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // With checkActivities(true), Robolectric throws ActivityNotFoundException when no
        // activity resolves. The empty pick is expected to be reported at once, which is why there
        // is no await.
        shadowOf(activity.getApplication()).checkActivities(true);
        Intake.pickFiles(activity, 0x105, new String[0], true);
        assertEquals("[[nativePicked, 5, []]]", arrived());
    }

    // --- url and clipboard ---

    @Test
    public void openUrlStartsView() {
        HostActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // true is expected when the view activity was started; openUrlWithoutHandlerIsFalse covers
        // the case where nothing resolves.
        assertTrue(Intake.openUrl(activity, A.toString()));
        Intent started = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(A, started.getData());
    }

    @Test
    public void openUrlWithoutHandlerIsFalse() {
        HostActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(Intake.openUrl(activity, A.toString()));
    }

    @Test
    public void clipboardTextOrNull() {
        HostActivity activity = launch(new Intent(Intent.ACTION_MAIN)).get();
        // A fresh clipboard has no primary clip, so null is expected.
        assertNull(Intake.clipboardText(activity));
        ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", "copied"));
        assertEquals("copied", Intake.clipboardText(activity));
    }
}
