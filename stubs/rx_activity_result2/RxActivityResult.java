// Stand-in for RxActivityResult (the real library is not served by any registry):
// only registration is used by the app, so it just keeps the application.
package rx_activity_result2;

import android.app.Application;

public final class RxActivityResult {
    private static Application application;

    private RxActivityResult() {
    }

    /**
     * Registers no activity lifecycle callbacks, unlike the real library.
     */
    public static void register(Application app) {
        application = app;
    }
}
