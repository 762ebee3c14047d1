/*
 * Summarises a calculated route before purchase. It reloads the vehicle and route by the ids in
 * the intent and passes the vehicle, the first and last station texts and the raw itinerary JSON
 * to an OverviewAdapter, which lists them. Next hands the itinerary and the vehicle id to the buy
 * options screen. Exit, or an OK result from there, finishes with RESULT_OK so the earlier screens
 * close in turn.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.quatarex.hugo.R;

import tm.viking.hugo.adapters.OverviewAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Vehicle;

public class OverviewActivity extends Activity {
	
    protected static final int ACTION_NEXT = 1;
    private Button next;
    private OverviewAdapter adapter;
    private ListView listView;
    
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_overview);
        
		final long vehicleId = this.getIntent().getLongExtra("vehicle", -1);
		
		final Vehicle vehicle = DataContext.getInstance(OverviewActivity.this).getDb().getVehicle(vehicleId);

		long routeId = this.getIntent().getLongExtra("route", -1);

		final Route route = DataContext.getInstance(OverviewActivity.this).getDb().getRoute(routeId);

		final String routeInfo = this.getIntent().getStringExtra("itiniary");
		
        // The first and last stations give the start and the destination; the route needs at least
        // one station, and with exactly one both texts are the same.
        adapter = new OverviewAdapter(this, 
        		vehicle, 
        		route.getStations().get(0).getText(),
        		route.getStations().get(route.getStations().size() - 1).getText(),
        		routeInfo,
        		null);
        
        listView = (ListView) findViewById(R.id.overview_list);
        listView.setAdapter(adapter);
        
        findViewById(R.id.overview_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OverviewActivity.this.finish();
			}
		});
		
		findViewById(R.id.overview_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				OverviewActivity.this.setResult(Activity.RESULT_OK);
				OverviewActivity.this.finish();
			}
		});

        this.next = (Button)findViewById(R.id.overview_next);
		
		this.next.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Only the itinerary and the vehicle id are forwarded, not the route; an exception
				// while starting the screen is printed and the click does nothing else.
				try {
					Intent intent = new Intent(OverviewActivity.this, BuyOptionsActivity.class);
					intent.putExtra("itiniary", routeInfo);
					intent.putExtra("vehicle", vehicleId);
					OverviewActivity.this.startActivityForResult(intent, ACTION_NEXT);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
        
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// An OK from buy options is passed on as RESULT_OK before this screen closes.
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			// close this
			this.setResult(Activity.RESULT_OK);
			this.finish();
			return;
		}
	}

}
