/*
 * Shows a toll-route map in a WebView while, in parallel, the server calculates the route's price
 * and length. onCreate loads the route and vehicle from the local database by the ids in the
 * intent and reads the ferry and motorway preferences. It then wires the buttons, starts
 * CalculateRouteThread and schedules loadMap 300 ms later. loadMap encodes the vehicle, the
 * options, the view size and every station into the map URL's query. The worker stores the raw
 * reply in itiniary and, on the UI thread, shows the distance and price and enables Next. Next
 * passes that reply on to the itinerary screen. Exit, or an OK result from the itinerary screen,
 * closes this screen with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONObject;

import tm.viking.hugo.commands.CalculateRouteCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.CommandResult;

public class MapActivity extends Activity {
	
    /**
     * Request code for the itinerary screen, compared in onActivityResult.
     */
    protected static final int ACTION_NEXT = 1;

    private WebView webView;
	private Handler handler = new Handler();
	/**
	 * Raw JSON reply from the route calculation; the worker thread writes it before Next is
	 * enabled, and it is forwarded unchanged.
	 */
	private String itiniary;
	private Button routeNext;
	private boolean allowFerries;
	private Vehicle vehicle;
	private Route route;
	private boolean allowMotorways;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_map);

		// A missing extra gives -1, which is passed to the database lookup as is.
		long routeId = this.getIntent().getLongExtra("route", -1);

		this.route = DataContext.getInstance(MapActivity.this).getDb().getRoute(routeId);
		
		long vehicleId = this.getIntent().getLongExtra("vehicle", -1);
		
		this.vehicle = DataContext.getInstance(MapActivity.this).getDb().getVehicle(vehicleId);
		
		this.allowFerries = PrefManager.getInstance(MapActivity.this).getBoolean("allow_ferries");
		
		// Unlike ferries, motorways default to allowed when the preference has never been set.
		this.allowMotorways = PrefManager.getInstance(MapActivity.this).getBoolean("allow_motorways", true);
		
    	webView = (WebView)findViewById(R.id.map_webview);

	    webView.getSettings().setJavaScriptEnabled(true);

	    webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				// The progress view tracks only the map page load, not the price calculation.
				findViewById(R.id.map_progress).setVisibility(View.GONE);
			}

			@Override
			public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
					String host, String realm) {
				
				// Answers any HTTP authentication challenge from the map page with a fixed user
				// name and password.
				handler.proceed("HTTP_AUTH_USER", "HTTP_AUTH_PASSWORD");
				
			}
	    	
	    });
	    
		findViewById(R.id.map_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MapActivity.this.finish();
			}
		});
		
		findViewById(R.id.map_exit).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Exit returns RESULT_OK, so callers that finish on that result, as the screens
				// here do, close as well.
				MapActivity.this.setResult(Activity.RESULT_OK);
				MapActivity.this.finish();
			}
		});

		this.routeNext = (Button)findViewById(R.id.map_next);
		
		this.routeNext.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// This button is enabled only after itiniary has been assigned, so the reply
				// passed here is the latest completed calculation.
				Intent intent = new Intent(MapActivity.this, ItiniaryActivity.class);
				intent.putExtra("itiniary", MapActivity.this.itiniary);
				// Sends local database ids, the same kind onCreate used for its lookups.
				intent.putExtra("vehicle", MapActivity.this.vehicle.getId());
				intent.putExtra("route", MapActivity.this.route.getId());
				MapActivity.this.startActivityForResult(intent, ACTION_NEXT);
			}
		});
		
		CalculateRouteThread crt = new CalculateRouteThread();
		crt.start();
		
		// Loading after 300 ms rather than at once gives the WebView a chance to be laid out;
		// loadMap reads its size and leaves out the display parameters while it is still zero.
		handler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				loadMap();
				
			}
		}, 300);
		
	}
	
	private void loadMap() {
		
		Uri.Builder uriBuilder = Uri.parse("https://tollmap.example//roadtolls/map").buildUpon();
		
		uriBuilder.appendQueryParameter("language", getString(R.string.language));
		// Booleans are sent to the map as "1" or "0".
		uriBuilder.appendQueryParameter("ferry", allowFerries ? "1" : "0");
		uriBuilder.appendQueryParameter("motorway", allowMotorways ? "1" : "0");

		uriBuilder.appendQueryParameter("vehicle", vehicle.getVehicleCategory());
		uriBuilder.appendQueryParameter("eurocat", vehicle.getEuroCategory());
		uriBuilder.appendQueryParameter("numberplate", vehicle.getLicensePlateNumber());
		uriBuilder.appendQueryParameter("country", vehicle.getCountryCode());
		uriBuilder.appendQueryParameter("weight", String.valueOf(vehicle.getTotalWeight()));
		uriBuilder.appendQueryParameter("weight_axle", String.valueOf(vehicle.getAxleWeight()));
		uriBuilder.appendQueryParameter("height", String.valueOf(vehicle.getHeight()));
		uriBuilder.appendQueryParameter("length", String.valueOf(vehicle.getLength()));
		uriBuilder.appendQueryParameter("width", String.valueOf(vehicle.getWidth()));

		// Current time in whole seconds, e.g. 12345678 ms gives 12345, so URLs built in different
		// seconds differ.
		uriBuilder.appendQueryParameter("time", String.valueOf(System.currentTimeMillis() / 1000));
		
		int displayWidth = webView.getWidth();
		int displayHeight = webView.getHeight();
		
		// Skipped when the view has not been measured, because the aspect ratio below divides by
		// the width.
		if (displayWidth > 0 && displayHeight > 0) {
			
			// The map width is fixed at 400 for views at least 720 pixels wide and 320 otherwise,
			// and the height keeps the view's aspect ratio with integer division: a 1080x1440 view
			// gives 400x533, and a 480x800 view gives 320x533.
			if (displayWidth >= 720) {
				uriBuilder.appendQueryParameter("displayWidth", String.valueOf(400));
				uriBuilder.appendQueryParameter("displayHeight", String.valueOf(400 * displayHeight / displayWidth));
			} else {
				uriBuilder.appendQueryParameter("displayWidth", String.valueOf(320));
				uriBuilder.appendQueryParameter("displayHeight", String.valueOf(320 * displayHeight / displayWidth));
			}
			
		}
		
		ArrayList<Station> stations = route.getStations();

		// Each station adds six parameters suffixed with its index, e.g. lat0, long0, rlat0,
		// rlong0, rlatsec0 and rlongsec0 for the first, so the list order carries into the URL.
		for (int i = 0; i < stations.size(); ++i) {
			
			Station station = stations.get(i);

			uriBuilder.appendQueryParameter(String.format("lat%d", i), String.valueOf(station.getLatitude()));
			uriBuilder.appendQueryParameter(String.format("long%d", i), String.valueOf(station.getLongitude()));

			uriBuilder.appendQueryParameter(String.format("rlat%d", i), String.valueOf(station.getRLat()));
			uriBuilder.appendQueryParameter(String.format("rlong%d", i), String.valueOf(station.getRLong()));
			uriBuilder.appendQueryParameter(String.format("rlatsec%d", i), String.valueOf(station.getRLatSec()));
			uriBuilder.appendQueryParameter(String.format("rlongsec%d", i), String.valueOf(station.getRLongSec()));
			
		}
		
		
		webView.loadUrl(uriBuilder.toString());
		
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Passes an OK from the itinerary screen upward by finishing with RESULT_OK as well.
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			// close this
			this.setResult(Activity.RESULT_OK);
			this.finish();
			return;
		}
	}

	/**
	 * Worker that runs the route calculation off the UI thread and receives its reply through the
	 * CommandResult callbacks.
	 */
	private class CalculateRouteThread extends Thread implements CommandResult<String> {
    	
    	public void run() {
    		
    		CalculateRouteCommand command = new CalculateRouteCommand(vehicle, route, allowFerries, allowMotorways, getString(R.string.language));
    		command.registerCommandResultReceiver(this);
    		try {
    			command.execute();
    		} catch (Exception e) {
    			// If execute throws, no dialog appears and Next is never enabled.
    			e.printStackTrace();
    		}
    	}

		@Override
		public void onParsedResultReceived(String parsedResult, int responseCode) {
			
			try {
				final JSONObject jo = new JSONObject(parsedResult);
				
				// A server error shows a dialog with the "msg" string and returns before itiniary
				// is set.
				if (jo.has("error")) {
					// Error got from server
					
					final String message = jo.getString("msg");
					
					MapActivity .this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							
				    		AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
				    		builder.setTitle(R.string.map_error_title);
				    		builder.setMessage(message);
				    		builder.setPositiveButton(R.string.station_error_ok, null);
				    		builder.show();

						}
					});

					return;
					
				}

				final int price = jo.getInt("price");
				// The server length is divided by 1000, e.g. 123456 becomes 123.456, which the
				// %.2f format shows as 123.46.
				final double distance = jo.getDouble("length") / 1000.0d;
				
				itiniary = parsedResult;
				
				MapActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						TextView tv = ((TextView)findViewById(R.id.map_distance));
						tv.setText(String.format("%.2f", distance));
						
						// The price is an integer grouped by the Hungarian locale's rules,
						// whatever the device locale is.
						NumberFormat format = NumberFormat.getIntegerInstance(new Locale("hu", "HU"));
						
						tv = ((TextView)findViewById(R.id.map_price));
						tv.setText(format.format(price));

						routeNext.setEnabled(true);
					}
					
				});



			} catch (Exception e) {
				// A reply that can't be read gets the error dialog without a message; Next stays disabled.
				MapActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						AlertDialog.Builder builder = new AlertDialog.Builder(MapActivity.this);
						builder.setTitle(R.string.map_error_title);
						builder.setPositiveButton(R.string.station_error_ok, null);
						builder.show();
					}
				});
			}

		}

		@Override
		public void onParsedResultFailed(String parsedResult) {
			
		}

    	
    }

}
