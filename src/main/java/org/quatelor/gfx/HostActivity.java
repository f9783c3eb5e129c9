/*
 * Forwards the launch intent and each new intent to Intake, and offers activity results to Intake
 * first, passing them to the platform only when Intake does not claim them.
 */
package org.quatelor.gfx;

import android.app.NativeActivity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Native activity that hands its launch intents and picker results to {@link Intake}.
 */
public class HostActivity extends NativeActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved state means recreation with the same launch intent, so delivering again would
        // repeat its events.
        if (savedInstanceState == null) {
            Intake.deliver(this, getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the newest intent.
        setIntent(intent);
        Intake.deliver(this, intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!Intake.onActivityResult(this, requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
