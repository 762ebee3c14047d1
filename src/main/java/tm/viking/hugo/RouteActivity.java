/*
 * Edits the stations of a stored route, loaded by the "route" extra id and listed through
 * RouteAdapter. Tapping the last list row opens SelectStationActivity, and the station JSON it
 * returns is parsed and appended to the route. Next requires at least two stations, saves the
 * route and opens RoutePlannerActivity with the route id and vehicle id. Exit closes with
 * RESULT_OK and back closes without one.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.quatarex.hugo.R;

import org.json.JSONException;
import org.json.JSONObject;

import tm.viking.hugo.adapters.RouteAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;

public class RouteActivity extends Activity {

	protected static final int ACTION_NEXT = 1;
	protected static final int ACTION_ADD_STATION = 2;
	
	private Route route;
	
	private ListView listView;
	
	private RouteAdapter adapter;
	
	private Button routeNext;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_route);
		
		// Missing extras fall back to -1. The vehicle id is passed on unchanged to the planner.
		final long vehicleId = getIntent().getLongExtra("vehicle", -1);
		final long routeId = getIntent().getLongExtra("route", -1);
		
		route = DataContext.getInstance(this).getDb().getRoute(routeId);
		
		adapter = new RouteAdapter(this, route); 
				
		listView = (ListView)findViewById(R.id.route_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Only the last position reacts. For a list of 4 rows that is pos 3, and taps on
				// the other rows do nothing.
				if (pos == adapter.getCount() - 1) {
					Intent i = new Intent(RouteActivity.this, SelectStationActivity.class);
					startActivityForResult(i, ACTION_ADD_STATION);
					overridePendingTransition(android.R.anim.fade_in, R.anim.slide_up);
				}				
			}});
		
		findViewById(R.id.route_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();				
			}
		});
		findViewById(R.id.route_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				
			}
		});
		
		routeNext = (Button)findViewById(R.id.route_next);
		routeNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checked on every click, so enabling the button after a single added station
				// still cannot move on with fewer than two.
				if (route.getStations().size() < 2) {
					AlertDialog.Builder builder = new AlertDialog.Builder(RouteActivity.this);
					builder.setTitle(R.string.station_error_title);
					builder.setMessage(R.string.station_error);
					builder.setPositiveButton(R.string.station_error_ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
					});
					builder.show();
					return;
				}
				
				// The route, including stations added on this screen, is written to the database
				// before the planner receives only its id.
				DataContext.getInstance(RouteActivity.this).getDb().addRoute(route);
				
				Intent i = new Intent(RouteActivity.this, RoutePlannerActivity.class);
				i.putExtra("route", route.getId());
				i.putExtra("vehicle", vehicleId);
				startActivityForResult(i, ACTION_NEXT); 
			}
		});
		
		// With one or zero stations, the button keeps whatever state the layout gives it.
		if (route.getStations().size() > 1) {
			routeNext.setEnabled(true);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == ACTION_NEXT) {
			if (resultCode == Activity.RESULT_OK) {
				setResult(Activity.RESULT_OK);
				finish();				
			}
		}
		
		if (requestCode == ACTION_ADD_STATION) {
			if (resultCode == Activity.RESULT_OK) {
				String stationJSON = data.getStringExtra("station");
				
				try {
					// A string that is not valid JSON is logged and dropped, leaving the route and
					// the list unchanged.
					JSONObject obj = new JSONObject(stationJSON);
					route.addStation(new Station(obj));
					
					routeNext.setEnabled(true);
					
					// The adapter was built on this same route object, so refreshing it is enough
					// to show the new station.
					adapter.notifyDataSetChanged();										
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
