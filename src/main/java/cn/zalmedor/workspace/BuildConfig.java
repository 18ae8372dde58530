/*
 * Build constants, as the Android build would generate them.
 */
package cn.zalmedor.workspace;

public final class BuildConfig {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "cn.zalmedor.workspace";

    private BuildConfig() {}
}
