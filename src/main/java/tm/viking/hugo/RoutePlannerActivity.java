/*
 * Shows route planning options before the map: two toggles persisted in PrefManager under
 * "allow_ferries" and "allow_motorways". Next opens MapActivity with the route and vehicle ids
 * this screen received. Exit closes with RESULT_OK and back closes without one. A RESULT_OK from
 * the map also closes this screen with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.quatarex.hugo.R;

public class RoutePlannerActivity extends Activity {

	protected static final int ACTION_NEXT = 1;
	
	private Button routeNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route_planner);
		
		final long vehicleId = getIntent().getLongExtra("vehicle", -1);
		final long routeId = getIntent().getLongExtra("route", -1);
		
		findViewById(R.id.route_planner_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		findViewById(R.id.route_planner_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();				
			}
		});
		
		routeNext = (Button)findViewById(R.id.route_planner_next);
		routeNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(RoutePlannerActivity.this, MapActivity.class);
				// Both ids are forwarded as received, or as -1 when the extra was missing.
				i.putExtra("route", routeId);
				i.putExtra("vehicle", vehicleId);
				startActivityForResult(i, ACTION_NEXT); 
			}
		});
		
		final ImageView allowFerries = (ImageView)findViewById(R.id.route_planner_allow_ferries);
		// Read with the single-argument getter, while motorways passes true as its default. The
		// two toggles can therefore start differently when nothing is stored yet.
		allowFerries.setSelected(PrefManager.getInstance(RoutePlannerActivity.this).getBoolean("allow_ferries"));
		allowFerries.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The selected state is the toggle's value. It is flipped first and then the new
				// state is written, so the stored value matches what is shown.
				allowFerries.setSelected(!allowFerries.isSelected());
				PrefManager.getInstance(RoutePlannerActivity.this).setBoolean("allow_ferries", allowFerries.isSelected());
			}
		});
		
		final ImageView allowMotorways = (ImageView)findViewById(R.id.route_planner_allow_motorways);
		allowMotorways.setSelected(PrefManager.getInstance(RoutePlannerActivity.this).getBoolean("allow_motorways", true));
		allowMotorways.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same flip-then-store order as ferries, kept under its own key.
				allowMotorways.setSelected(!allowMotorways.isSelected());
				PrefManager.getInstance(RoutePlannerActivity.this).setBoolean("allow_motorways", allowMotorways.isSelected());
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
