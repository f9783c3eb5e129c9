package org.quatelor.gfx;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IntakeTest {

    @Test
    public void viewLaunchOpensTheUri() {
        Robolectric.buildActivity(HostActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/a"))).setup();
        Intake.ready();
        assertEquals("[nativeOpen, https://example.org/a]",
                Arrays.deepToString(ShadowIntake.calls.get(ShadowIntake.calls.size() - 1)));
    }
}
