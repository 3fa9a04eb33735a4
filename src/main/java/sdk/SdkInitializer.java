package sdk;

import android.app.Application;

/**
 * Start-up step of MyApplication.initSdks: keeps the Application for the SDK code.
 */
public class SdkInitializer {
    public static Application application;

    public static void init(Application app) {
        application = app;
    }
}
