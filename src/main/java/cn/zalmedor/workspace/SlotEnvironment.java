/*
 * Holds process-wide static state: a WebView data directory suffix set at most once, and a single
 * owner reference that callers claim and release.
 */
package cn.zalmedor.workspace;

import android.webkit.WebView;

/** Gives each slot its own WebView data directory and tracks a single owner. */
final class SlotEnvironment {
    private static boolean directoryReady;
    private static Object owner;

    static void prepare(int slot) {
        // Only the first prepare call in the process takes effect, so slot 2 gives suffix slot3
        // and later calls with other slots change nothing.
        if (!directoryReady) {
            WebView.setDataDirectorySuffix("slot" + (slot + 1));
            directoryReady = true;
        }
    }

    /** Only one candidate may own the slot at a time; another owner must release it first. */
    static boolean claim(Object candidate) {
        if (owner != null && owner != candidate) return false;
        owner = candidate;
        return true;
    }

    static void release(Object candidate) {
        // A release from a non-owner leaves the current owner in place.
        if (owner == candidate) owner = null;
    }
}
