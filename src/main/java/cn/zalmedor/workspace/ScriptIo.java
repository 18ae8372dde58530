/*
 * Runs storage work on one background thread in submission order, and delivers read results back
 * on the main thread.
 */
package cn.zalmedor.workspace;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

final class ScriptIo {
    /**
     * A single thread means queued tasks never overlap and run in the order they were queued.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor(
            r -> new Thread(r, "script-storage"));
    private static final Handler main = new Handler(Looper.getMainLooper());

    static void execute(Runnable work) {
        worker.execute(work);
    }

    static <T> void read(Supplier<T> work, Consumer<T> done) {
        execute(() -> {
            T result = work.get();
            // done runs on the main looper, so it may touch views.
            main.post(() -> done.accept(result));
        });
    }
}
