/*
 * Registers the application class; its startup only runs the framework's default.
 */
package app;

import android.app.Application;

public class App extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
    }

}
