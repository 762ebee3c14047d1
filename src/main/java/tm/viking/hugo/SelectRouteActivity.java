/*
 * Each time the screen resumes, the route list is refilled from the local database, so a route
 * saved in RouteActivity shows on return. A click sends the route id, or -1 for a row with no
 * route, to RouteActivity along with the vehicle id. A RESULT_OK from RouteActivity, or the exit
 * button, ends this screen with RESULT_OK for its caller. Back ends it without a result.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import tm.viking.hugo.adapters.RoutesAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;

/**
 * Lists the last saved routes for the vehicle in the "vehicle" extra. Row 0 starts a new route,
 * any other row reopens that route in the editor.
 */
public class SelectRouteActivity extends Activity {

	/**
	 * Request code that ties RouteActivity's answer to onActivityResult.
	 */
	protected static final int ACTION_NEXT = 1;

	private RoutesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_route);

		// Is -1 when the extra is absent, and is passed on to RouteActivity unchanged.
		final long vehicleId = getIntent().getLongExtra("vehicle", -1);

		adapter = new RoutesAdapter(this);

		ListView listView = (ListView)findViewById(R.id.select_route_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				Route item = adapter.getItem(pos);
				Intent i = new Intent(SelectRouteActivity.this, RouteActivity.class);
				// A row without a route yields a null item, and -1 then asks RouteActivity for a
				// new route.
				i.putExtra("route", (item == null) ? -1L : item.getId());
				i.putExtra("vehicle", vehicleId);
				startActivityForResult(i, ACTION_NEXT);
			}
		});

		findViewById(R.id.select_route_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		findViewById(R.id.select_route_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Unlike back, exit reports RESULT_OK so the screens below close too.
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		adapter.setItemList(DataContext.getInstance(this).getDb().getLastRoutes());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled route screen leaves this list open for another choice.
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			setResult(Activity.RESULT_OK);
			finish();
		}
	}
}
