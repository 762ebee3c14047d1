/*
 * Shows the licence HTML from the "html" extra in a WebView, with the server root as the base URL
 * so relative links and resources resolve against it. Accepting stores the current EULA version
 * from the loaded values in the "eula" preference, then opens vehicle selection and finishes. Back
 * just finishes and stores nothing.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebView;

import com.quatarex.hugo.R;

import tm.viking.hugo.model.DataContext;

public class EULAActivity extends Activity {

	private WebView	webView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_eula);
		webView = (WebView) findViewById(R.id.eula_web);
		String html = getIntent().getStringExtra("html");
		webView.loadDataWithBaseURL("https://hugomobilelight.hu-go.hu/", html, "text/html", "utf-8", null);

		findViewById(R.id.eula_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.eula_accept).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				PrefManager.getInstance(EULAActivity.this).setLong("eula", DataContext.getInstance(EULAActivity.this).getValues().getEulaVersion());
				Intent intent = new Intent(EULAActivity.this, SelectVehicleActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}
}
