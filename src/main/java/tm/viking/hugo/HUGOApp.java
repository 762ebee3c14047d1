/*
 * Application subclass whose onCreate only defers to the platform default.
 */
package tm.viking.hugo;

import android.app.Application;

public class HUGOApp extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
	}
}
