package dispatch;

import android.content.Context;
import android.os.Handler;

/**
 * Holds the application context and the main-thread handler that JBV1App hands over at start, for
 * code that has to post to the UI thread without a view.
 */
public final class MainHandler {
    private static Context appContext;
    private static Handler handler;

    private MainHandler() {
    }

    public static void init(Context context, Handler mainHandler) {
        appContext = context;
        handler = mainHandler;
    }
}
