/*
 * Shows the route JSON from the "itiniary" extra as a list through ItiniaryAdapter, then passes
 * the route JSON, vehicle id and route id on to OverviewActivity. Back just finishes. Exit, or a
 * RESULT_OK from the overview, finishes with RESULT_OK so the screens before this one can close in
 * turn.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ListView;

import com.quatarex.hugo.R;

import tm.viking.hugo.adapters.ItiniaryAdapter;

public class ItiniaryActivity extends Activity {

	protected static final int	ACTION_NEXT	= 1;
	private ItiniaryAdapter		adapter;
	private ListView			listView;
	private Button				next;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_itiniary);

		// Both ids default to -1 when absent and are forwarded unchanged.
		final long vehicleId = getIntent().getLongExtra("vehicle", -1);
		final long routeId = getIntent().getLongExtra("route", -1);
		final String routeInfo = getIntent().getStringExtra("itiniary");

		adapter = new ItiniaryAdapter(this);
		adapter.setItems(routeInfo);
		listView = (ListView) findViewById(R.id.itiner_list);
		listView.setAdapter(adapter);

		findViewById(R.id.itiner_back).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.itiner_exit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		next = (Button) findViewById(R.id.itiner_next);
		next.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(ItiniaryActivity.this, OverviewActivity.class);
				i.putExtra("itiniary", routeInfo);
				i.putExtra("vehicle", vehicleId);
				i.putExtra("route", routeId);
				startActivityForResult(i, ACTION_NEXT);
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled overview returns here unchanged, so the user can review the list again.
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
