/*
 * SurfaceControlViewHost glue for API 30 and later, kept in its own class so that older releases
 * never load these types. The host object stays opaque (Object) to its callers.
 */
package cn.zalmedor.workspace;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.IBinder;
import android.os.Parcelable;
import android.view.Display;
import android.view.SurfaceControlViewHost;
import android.view.SurfaceView;
import android.view.View;

@TargetApi(30)
final class Api30SurfaceHost {
    private Api30SurfaceHost() {}

    /** Hosts view at width x height on display, for the client whose host token is given. */
    static Object create(Context context, Display display, IBinder token, View view, int width, int height) {
        SurfaceControlViewHost host = new SurfaceControlViewHost(context, display, token);
        host.setView(view, width, height);
        return host;
    }

    static Parcelable surfacePackage(Object host) {
        return ((SurfaceControlViewHost) host).getSurfacePackage();
    }

    static void releasePackage(Parcelable surfacePackage) {
        ((SurfaceControlViewHost.SurfacePackage) surfacePackage).release();
    }

    static void release(Object host) {
        ((SurfaceControlViewHost) host).release();
    }

    static void attach(SurfaceView surface, Parcelable surfacePackage) {
        surface.setChildSurfacePackage((SurfaceControlViewHost.SurfacePackage) surfacePackage);
    }

    static IBinder hostToken(SurfaceView surface) {
        return surface.getHostToken();
    }

    static ClassLoader packageClassLoader() {
        return SurfaceControlViewHost.SurfacePackage.class.getClassLoader();
    }
}
