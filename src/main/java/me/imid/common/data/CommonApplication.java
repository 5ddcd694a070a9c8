/*
 * Initialises AppData with the application context at startup, so static helpers can reach it.
 */
package me.imid.common.data;

import android.app.Application;

public class CommonApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AppData.init(getApplicationContext());
    }
}
