package org.quatelor.gfx;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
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

@RunWith(RobolectricTestRunner.class)
public class IntakeTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private final List<Object[]> calls = ShadowIntake.calls;

    @Before
    public void ready() {
        calls.clear();
        Intake.ready();
    }

    private static ActivityController<HostActivity> launch(Intent intent) {
        return Robolectric.buildActivity(HostActivity.class, intent).setup();
    }

    /** Waits, bounded, until n calls arrived from the copier thread. */
    private List<Object[]> await(int n) throws InterruptedException {
        for (int i = 0; i < 100 && calls.size() < n; i++) Thread.sleep(50);
        assertEquals(n, calls.size());
        return calls;
    }

    private Uri file(String path, String content) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), content);
        return Uri.fromFile(file);
    }

    private static String read(String path) throws IOException {
        return Files.readString(new File(path).toPath());
    }

    @Test
    public void viewLaunchOpensTheUri() {
        launch(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a")));
        assertEquals("[[nativeOpen, https://example.org/a]]", Arrays.deepToString(calls.toArray()));
    }

    @Test
    public void sharedFilesAreCopiedEachToItsOwnPath() throws Exception {
        ArrayList<Uri> uris = new ArrayList<>(List.of(file("a/notes.txt", "first"), file("b/notes.txt", "second")));
        launch(new Intent(Intent.ACTION_SEND_MULTIPLE).putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris));
        Object[] call = await(1).get(0);
        assertArrayEquals(new Object[]{"nativeShared", new String[]{"notes.txt", "notes.txt"},
                new String[]{"text/plain", "text/plain"}, new String[]{null, null}}, Arrays.copyOf(call, 4));
        String[] paths = (String[]) call[4];
        assertNotEquals(paths[0], paths[1]);
        assertEquals("first", read(paths[0]));
        assertEquals("second", read(paths[1]));
    }
}
