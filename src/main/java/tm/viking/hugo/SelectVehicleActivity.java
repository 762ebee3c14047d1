package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import tm.viking.hugo.adapters.VehiclesAdapter;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Vehicle;

/**
 * First step of buying: the account's vehicles for an account user, otherwise the stored ad-hoc
 * vehicles with an add row and delete. A vehicle, or the add row, opens the vehicle form.
 */
public class SelectVehicleActivity extends Activity {

	protected static final int ACTION_NEXT = 1;

	private VehiclesAdapter adapter;

	private boolean hasAccount;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_vehicle);

		hasAccount = PrefManager.getInstance(this).getLong("account") > 0;
		adapter = new VehiclesAdapter(this, !hasAccount, !hasAccount);

		ListView listView = (ListView)findViewById(R.id.select_vehicle_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Vehicle item = adapter.getItem(pos);
				Intent i = new Intent(SelectVehicleActivity.this, VehicleActivity.class);
				if (item != null) {
					i.putExtra("vehicle", item.getId());
				}
				startActivityForResult(i, ACTION_NEXT);
			}
		});

		findViewById(R.id.select_vehicle_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.select_vehicle_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Reloaded here so a vehicle saved in the form shows after going back.
		LocalDbAdapter db = DataContext.getInstance(this).getDb();
		adapter.setItemList(hasAccount ? db.getAccountVehicles() : db.getAdhocVehicles());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
