/*
 * Recognizes JavaScript dialog messages that look like script errors, logs them with URL query
 * strings masked and capped at 4096 chars, then confirms the dialog so it never shows. Other
 * messages return false.
 */
package cn.zalmedor.workspace;

import android.util.Log;
import android.webkit.JsResult;

final class ScriptErrorAlert {
    private static final String TAG = "ScriptErrorAlert";

    private ScriptErrorAlert() {}

    static boolean matches(String message) {
        return message != null
                && (message.contains("Uncaught")
                    || message.contains("TypeError")
                    || message.contains("undefined"));
    }

    static boolean confirm(String message, JsResult result) {
        if (result == null || !matches(message)) return false;
        String safe = message.replaceAll("(https?://[^\\s?]+)\\?[^\\s]+", "$1?[redacted]");
        if (safe.length() > 4096) safe = safe.substring(0, 4096);
        Log.w(TAG, safe);
        result.confirm();
        return true;
    }
}
