/*
 * Each edit of two or more characters starts a GeocodeThread that runs GeocodeCommand off the UI
 * thread. The first address type's key is the database and the resource language is the language.
 * Its callbacks return to the UI thread to hide the spinner, then either replace the list with a
 * JSON array reply or show the "error" text of an object reply. Choosing a row returns that object
 * as text with RESULT_OK. Back returns nothing.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.quatarex.hugo.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.viking.hugo.adapters.StationsAdapter;
import tm.viking.hugo.commands.GeocodeCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.net.CommandResult;

/**
 * Searches places as the user types and returns the chosen one, as JSON text in the "station"
 * extra, to RouteActivity.
 */
public class SelectStationActivity extends Activity {

	private EditText search;

	private StationsAdapter adapter;

	private View progress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_station);

		progress = findViewById(R.id.select_station_progress);
		adapter = new StationsAdapter(this);

		ListView listView = (ListView)findViewById(R.id.select_station_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				JSONObject item = adapter.getItem(pos);
				// A null item leaves the screen open and returns nothing.
				if (item == null) {
					return;
				}
				Intent data = new Intent();
				data.putExtra("station", item.toString());
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		});

		search = (EditText)findViewById(R.id.select_station_search);
		search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// With fewer than two characters, for example "A", no search starts and the
				// spinner hides, but the list keeps its last results.
				if (s.length() >= 2) {
					progress.setVisibility(View.VISIBLE);
					// Nothing cancels an earlier search, so each reply updates the list when it
					// arrives.
					new GeocodeThread(s.toString()).start();
				} else {
					progress.setVisibility(View.GONE);
				}
			}
		});

		findViewById(R.id.select_station_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	/**
	 * One search per edit.
	 */
	private class GeocodeThread extends Thread implements CommandResult<String> {

		private String text;

		public GeocodeThread(String text) {
			this.text = text;
		}

		@Override
		public void run() {
			ArrayList<Pair<String, String>> types = DataContext.getInstance(SelectStationActivity.this).getValues().getAddressTypes();
			// With no address types configured, the command gets a null database.
			String db = types.isEmpty() ? null : types.get(0).first;

			GeocodeCommand command = new GeocodeCommand(text, db, getString(R.string.language));
			command.registerCommandResultReceiver(this);
			try {
				command.execute();
			} catch (Exception e) {
				// A thrown error goes through the failure callback so the spinner still hides.
				onParsedResultFailed(e.toString());
				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(final String result, int responseCode) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
					try {
						// The first non-blank character picks the reply form: "[...]" fills the
						// list, while "{...}" is checked for "error". An object without "error"
						// changes nothing.
						if (result.trim().startsWith("[")) {
							adapter.setItemList(new JSONArray(result));
						} else {
							JSONObject o = new JSONObject(result);
							if (o.has("error")) {
								AlertDialog.Builder builder = new AlertDialog.Builder(SelectStationActivity.this);
								builder.setMessage(o.getString("error"));
								builder.setPositiveButton(R.string.station_error_ok, null);
								builder.show();
							}
						}
					} catch (Exception e) {
						// A reply that does not parse is only logged, and the spinner is already
						// hidden.
						e.printStackTrace();
					}
				}
			});
		}

		@Override
		public void onParsedResultFailed(String error) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
		}
	}
}
