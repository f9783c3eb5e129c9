/*
 * The start: plays the host's part under Robolectric, which stands in for the device. Builds the
 * launch intent from system properties, starts HostActivity with it, then plays the native app:
 * calls Intake.ready() and, when asked, Intake.pickFiles, Intake.openUrl and Intake.clipboardText.
 * Run with mvn test -Dtest=Launch and the properties the README lists.
 */
package org.quatelor.gfx;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void run() throws InterruptedException {
        Intent intent = new Intent("android.intent.action." + System.getProperty("action", "MAIN"));
        String data = System.getProperty("data");
        String type = System.getProperty("type");
        if (data != null) intent.setDataAndType(Uri.parse(data), type);
        else if (type != null) intent.setType(type);
        putIfSet(intent, Intent.EXTRA_TEXT, "text");
        putIfSet(intent, Intent.EXTRA_SUBJECT, "subject");
        putIfSet(intent, Intake.EXTRA_OPEN, "open");
        ArrayList<Uri> streams = fileUris(System.getProperty("streams", ""));
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, streams);
        } else if (!streams.isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, streams.get(0));
        }
        // One call each for an open, a view or a share, and one for a pick.
        int expected = intent.getAction().startsWith(Intent.ACTION_SEND) || intent.hasExtra(Intake.EXTRA_OPEN)
                || intent.getData() != null ? 1 : 0;
        Activity activity = Robolectric.buildActivity(HostActivity.class, intent).setup().get();
        Intake.ready();

        String clip = System.getProperty("clip");
        if (clip != null) {
            ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
            if (!clip.isEmpty()) cm.setPrimaryClip(ClipData.newPlainText("clip", clip));
            System.out.println("clipboardText -> " + Intake.clipboardText(activity));
        }
        String url = System.getProperty("url");
        if (url != null) {
            boolean opened = Intake.openUrl(activity, url);
            System.out.println("openUrl -> " + opened + ", started "
                    + shadowOf(activity.getApplication()).getNextStartedActivity());
        }
        String pick = System.getProperty("pick");
        if (pick != null) {
            Intake.pickFiles(activity, 1, pick.isEmpty() ? new String[0] : pick.split(","), true);
            IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            System.out.println("picker " + request.intent);
            // Answered as the document picker would: the chosen documents, or a cancel.
            ArrayList<Uri> picked = fileUris(System.getProperty("picked", ""));
            Intent result = new Intent();
            for (Uri uri : picked) {
                if (result.getClipData() == null) result.setClipData(ClipData.newRawUri("", uri));
                else result.getClipData().addItem(new ClipData.Item(uri));
            }
            shadowOf(activity).receiveResult(request.intent,
                    picked.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            expected++;
        }
        // The copier's calls arrive on its own thread; wait for them, bounded.
        for (int i = 0; i < 100 && ShadowIntake.calls.size() < expected; i++) Thread.sleep(50);
    }

    private static void putIfSet(Intent intent, String extra, String property) {
        String value = System.getProperty(property);
        if (value != null) intent.putExtra(extra, value);
    }

    private static ArrayList<Uri> fileUris(String paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String path : paths.split(",")) if (!path.isEmpty()) uris.add(Uri.fromFile(new File(path)));
        return uris;
    }
}
