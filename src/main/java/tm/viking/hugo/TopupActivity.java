/*
 * Builds the list from the (key, label) pairs of the top-up types in Values. A click sends the
 * chosen key in "topup", either to the payment-info page with its HTML or straight to
 * SelectBankCardActivity when the "registeredCardPaymentInfo" preference is set. A RESULT_OK from
 * that chain closes this screen with RESULT_OK for its caller.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import tm.viking.hugo.adapters.TopupAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Values;

/**
 * Lists the top-up types. A choice goes on to card payment like BuyOptionsActivity's registered
 * card option, carrying the type's key in the "topup" extra.
 */
public class TopupActivity extends Activity {

	/**
	 * Request code matched in onActivityResult.
	 */
	protected static final int ACTION_NEXT = 1;

	private TopupAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_topup);

		final Values values = DataContext.getInstance(this).getValues();
		adapter = new TopupAdapter(this, values.getTopupTypes());

		ListView listView = (ListView)findViewById(R.id.topup_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Pair<String, String> item = adapter.getItem(pos);
				// Until that preference is true, the info page comes first.
				boolean hideInfo = PrefManager.getInstance(TopupActivity.this).getBoolean("registeredCardPaymentInfo", false);
				Intent intent;
				if (!hideInfo) {
					intent = new Intent(TopupActivity.this, RegisteredCardPaymentInfoActivity.class);
					intent.putExtra("html", values.getRegisteredCardPaymentInfo());
				} else {
					intent = new Intent(TopupActivity.this, SelectBankCardActivity.class);
				}
				// The key, not the label, is passed on both paths.
				intent.putExtra("topup", item.first);
				startActivityForResult(intent, ACTION_NEXT);
			}
		});

		findViewById(R.id.topup_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled payment leaves the list open for another choice.
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
