/*
 * Lists the country codes from the loaded values and returns the one the user picks. Tapping a row
 * only marks it in the adapter. The exit button returns the marked pair's first value as the
 * "code" extra with RESULT_OK, or finishes with no result if nothing is marked. A "code" extra
 * passed in preselects the matching entry and scrolls to it.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.quatarex.hugo.R;

import java.util.ArrayList;

import tm.viking.hugo.adapters.CountryCodesAdapter;
import tm.viking.hugo.model.DataContext;

public class CountryCodeActivity extends Activity {

	protected static final int	ACTION_NEXT	= 1;
	private CountryCodesAdapter	adapter;
	private ListView			listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_country_code);

		ArrayList<Pair<String, String>> codes = DataContext.getInstance(this).getValues().getCountryCodes();

		adapter = new CountryCodesAdapter(this, codes);
		listView = (ListView) findViewById(R.id.country_code_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				adapter.setSelected(position);
			}
		});

		findViewById(R.id.vehicle_exit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// -1 means no row is marked; setResult is then skipped, and the caller sees
				// RESULT_CANCELED.
				if (adapter.getSelected() != -1) {
					Pair<String, String> pair = adapter.getItem(adapter.getSelected());
					Intent intent = new Intent();
					intent.putExtra("code", pair.first);
					setResult(Activity.RESULT_OK, intent);
				}
				finish();
			}
		});
		
		String selected = getIntent().getStringExtra("code");
		
		if (selected != null) {
			// Stops at the first pair whose first value equals the passed code; with no match,
			// nothing is preselected.
			for (int i = 0; i < codes.size(); i++) {
				if (codes.get(i).first.contentEquals(selected)) {
					adapter.setSelected(i);
					listView.setSelection(i);
					break;
				}
			}
		}
	}
}
