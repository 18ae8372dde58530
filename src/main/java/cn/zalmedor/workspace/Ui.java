/*
 * Small user-interface helpers shared by the screens and services.
 */
package cn.zalmedor.workspace;

import android.content.Context;
import android.widget.Toast;

final class Ui {
    private Ui() {}

    static void toast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }

    static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
