/*
 * Shows HTML from the "html" extra in a WebView and asks the user to accept it. Accepting stores
 * the "registeredCardPaymentInfo" flag as true and opens SelectBankCardActivity, passing the
 * itiniary, vehicle and topup extras along unchanged. Back closes without a result. A RESULT_OK
 * from the next screen closes this one with RESULT_OK too, so the whole chain unwinds.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.quatarex.hugo.R;

public class RegisteredCardPaymentInfoActivity extends Activity {

	protected static final int ACTION_NEXT = 1;
	
	private WebView webView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_eula);
		
		webView = (WebView)findViewById(R.id.eula_web);
		String html = getIntent().getStringExtra("html");
		webView.loadDataWithBaseURL("https://app.example/", html, "text/html", "utf-8", null);
		
		findViewById(R.id.eula_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.eula_accept).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				PrefManager prefManager = PrefManager.getInstance(RegisteredCardPaymentInfoActivity.this);
				prefManager.setBoolean("registeredCardPaymentInfo", true);
				
				Intent i = new Intent(RegisteredCardPaymentInfoActivity.this, SelectBankCardActivity.class);
				i.putExtra("itiniary", getIntent().getStringExtra("itiniary"));
				// -1 is used when the vehicle extra is missing, and SelectBankCardActivity reads
				// it with the same default.
				i.putExtra("vehicle", getIntent().getLongExtra("vehicle", -1));
				i.putExtra("topup", getIntent().getStringExtra("topup"));
				startActivityForResult(i, ACTION_NEXT); 
			}
		});
		
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_NEXT) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();				
			}
		}
	}
}
