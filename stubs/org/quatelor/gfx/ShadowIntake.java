/*
 * Stand-in for the app's native library (its C/C++ code is not in this repository): receives
 * Intake's three native calls, prints each as one line with all its arguments and keeps it, so that
 * the start and the tests can read what arrived.
 */
package org.quatelor.gfx;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Intake.class)
public class ShadowIntake {

    /** Each call in arrival order: its name, then its arguments. */
    public static final List<Object[]> calls = new CopyOnWriteArrayList<>();

    @Implementation
    protected static void nativeOpen(String url) {
        arrived("nativeOpen", url);
    }

    @Implementation
    protected static void nativeShared(String[] names, String[] mimes, String[] texts, String[] paths) {
        arrived("nativeShared", names, mimes, texts, paths);
    }

    @Implementation
    protected static void nativePicked(int id, String[] paths) {
        arrived("nativePicked", id, paths);
    }

    private static void arrived(Object... call) {
        calls.add(call);
        String args = Arrays.deepToString(Arrays.copyOfRange(call, 1, call.length));
        System.out.println(call[0] + "(" + args.substring(1, args.length() - 1) + ")");
    }
}
