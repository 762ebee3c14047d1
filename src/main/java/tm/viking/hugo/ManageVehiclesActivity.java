/*
 * Shows the signed-in account's vehicles in a list and opens a per-vehicle screen when one is
 * tapped. onCreate wires the list and the Exit button, shows the progress view and starts
 * GetVehiclesThread. That thread runs GetVehiclesCommand and also receives its results. It parses
 * the JSON reply into a Vehicle array, then posts back to the UI thread either to fill the adapter
 * or to show an error dialog. Each handled outcome hides the progress view. When the vehicle
 * screen returns RESULT_OK, this screen finishes as well.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.viking.hugo.adapters.VehiclesAdapter;
import tm.viking.hugo.commands.GetVehiclesCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Vehicle;
import tm.viking.hugo.net.CommandResult;

public class ManageVehiclesActivity extends Activity {
	
    /**
     * Request code for the vehicle screen; onActivityResult checks it before closing this screen.
     */
    protected static final int ACTION_NEXT = 1;
    private VehiclesAdapter adapter;
    private ListView listView;
    private View progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_vehicles);
        
        adapter = new VehiclesAdapter(this, false, false);
        
        listView = (ListView) findViewById(R.id.manage_vehicles_list);
        listView.setAdapter(adapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

	            Vehicle vehicle = adapter.getItem(position);
	            
				Intent intent = new Intent(ManageVehiclesActivity.this, ManageVehicleActivity.class);
				// Passes the vehicle's registered id, not its local id, as the "vehicle" extra.
				intent.putExtra("vehicle", vehicle.getRegisteredId());
				ManageVehiclesActivity.this.startActivityForResult(intent, ACTION_NEXT);
				
			}
        	
        });
        
        findViewById(R.id.manage_vehicles_exit).setOnClickListener(new View.OnClickListener() {

        	@Override
        	public void onClick(View v) {
            	ManageVehiclesActivity.this.finish();
        	}
        });

        // The progress view stays up until the worker hides it, which it does on success, server
        // error, parse failure or an exception from execute.
        progress = findViewById(R.id.manage_vehicles_progress);
        progress.setVisibility(View.VISIBLE);
        
        GetVehiclesThread gvt = new GetVehiclesThread();
        gvt.start();
        
    }

    /* (non-Javadoc)
	 * @see android.app.Activity#onActivityResult(int, int, android.content.Intent)
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result from the vehicle screen closes this list; a cancel or any other result
		// leaves it open so another vehicle can be chosen.
		if (requestCode == ACTION_NEXT && resultCode == Activity.RESULT_OK) {
			// close this
			this.finish();
			return;
		}
	}

	/**
	 * Runs the request off the UI thread and is also its result receiver, so both callbacks change
	 * views only through runOnUiThread.
	 */
	private class GetVehiclesThread extends Thread implements CommandResult<String> {
    	
    	public void run() {
    		
    		PrefManager prefs = PrefManager.getInstance(ManageVehiclesActivity.this);
    		
    		// The account id stored in preferences under "account" selects whose vehicles are
    		// fetched.
    		long accountId = prefs.getLong("account");
    		
    		GetVehiclesCommand command = new GetVehiclesCommand(DataContext.getInstance(ManageVehiclesActivity.this).getUser(), accountId, getString(R.string.language));
    		command.registerCommandResultReceiver(this);
    		try {
    			command.execute();
    		} catch (Exception e) {
    			// If execute throws, the spinner is hidden and the trace printed, but no dialog is
    			// shown.
    			ManageVehiclesActivity.this.runOnUiThread(new Runnable() {

    				@Override
    				public void run() {
    					ManageVehiclesActivity.this.progress.setVisibility(View.GONE);
    				}

    			});
    			e.printStackTrace();
    		}
    	}

		@Override
		public void onParsedResultReceived(String parsedResult, int responseCode) {
			Log.e("GetVehicles Received", parsedResult);
			
			try {
				final JSONObject jo = new JSONObject(parsedResult);
				// A reply with an "error" key counts as a failure whatever that key's value is;
				// the text comes from its "msg" array.
				if (jo.has("error")) {
					
					final JSONArray msgs = jo.getJSONArray("msg");
					
					// An empty msg array falls back to a fixed text, so the dialog always has a
					// message.
					final String message = msgs.length() > 0 ? msgs.getString(0) : "hiba"; 
					
					ManageVehiclesActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
			        		ManageVehiclesActivity.this.progress.setVisibility(View.GONE);
			        		
			        		AlertDialog.Builder builder = new AlertDialog.Builder(ManageVehiclesActivity.this);
			        		builder.setMessage(message);
			        		builder.setPositiveButton(R.string.station_error_ok, null);
			        		builder.show();
						}
						
					});
					
				} else {
					
					// Success replies nest the list as vehicles.accountVehicle, and each element
					// wraps its data in another "vehicle" object, e.g.
					// {"vehicles":{"accountVehicle":[{"vehicle":{...}}]}}.
					final JSONArray vlist = jo.getJSONObject("vehicles").getJSONArray("accountVehicle");

					// The array is filled completely before it is posted, so the UI thread
					// receives a finished array.
					final Vehicle[] vehicles = new Vehicle[vlist.length()];
					
					for (int i = 0; i < vlist.length(); ++i) {
						
						JSONObject vo = vlist.getJSONObject(i).getJSONObject("vehicle");
						
						vehicles[i] = new Vehicle(vo);		
		
					}

					ManageVehiclesActivity.this.runOnUiThread(new Runnable() {

						@Override
						public void run() {
			        		ManageVehiclesActivity.this.progress.setVisibility(View.GONE);
							
			        		ManageVehiclesActivity.this.adapter.setItemList(vehicles);
						}
						
					});
		        	
				}
			} catch (Exception e) {
				// Any JSON or Vehicle construction error goes to the failure path, which only logs
				// and hides the spinner.
				onParsedResultFailed(e.toString());
			}
			
		}

		@Override
		public void onParsedResultFailed(String parsedResult) {
			Log.e("GetVehicles Failed", parsedResult);
			
        	ManageVehiclesActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
	        		ManageVehiclesActivity.this.progress.setVisibility(View.GONE);
				}
        		
        	});
		}

    	
    }

}
