/*
 * Opens the "url" extra in a Custom Tab whose URL bar hides on scroll, then finishes immediately,
 * so this activity is never seen; FLAG_ACTIVITY_NO_HISTORY replaces any flags the builder set.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;

public class ChromeCustomTabsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
		builder.enableUrlBarHiding();
		String url = getIntent().getStringExtra("url");
		CustomTabsIntent ci = builder.build();
		ci.intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

		ci.launchUrl(this, Uri.parse(url));

		finish();
	}
}
