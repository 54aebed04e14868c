package threading;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/** Runs work on the main thread. */
public final class MainThreadDispatcher {
    private MainThreadDispatcher() {}

    /** Runs inline on the main thread; from any other thread logs and posts. */
    public static void runOnMainThread(Runnable r, String tag, String logMessage) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            Log.d(tag, logMessage);
            post(r);
        }
    }

    /** Always enqueues, even from the main thread. */
    public static void post(Runnable r) {
        getHandler().post(r);
    }

    public static Handler getHandler() {
        return new Handler(Looper.getMainLooper());
    }
}
