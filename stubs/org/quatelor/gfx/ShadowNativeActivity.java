/*
 * Stand-in for the part of a device that Robolectric lacks: android.app.NativeActivity's onCreate
 * loads the app's native library through a dex class loader, which a JVM cannot do. This shadow
 * runs Activity's own onCreate and skips the loading, so that HostActivity's onCreate runs its code.
 */
package org.quatelor.gfx;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        // Unlike NativeActivity.onCreate, this also takes no window surface or input queue and
        // sets no content view for native code.
        reflector(ActivityReflector.class, realActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
