/*
 * Lists the user's accounts, fetched by GetAccountsThread, which starts when the screen is
 * created. The thread runs GetAccountsCommand with the current user and language and receives its
 * reply through the CommandResult callbacks. Each callback posts its view changes to the UI thread
 * and hides the progress. An "error" reply is shown in a dialog; otherwise the "accounts" array
 * fills a new AccountAdapter with the stored account marked. Tapping an account stores its number,
 * starts MainActivity and closes with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import org.json.JSONArray;
import org.json.JSONObject;

import tm.viking.hugo.adapters.AccountAdapter;
import tm.viking.hugo.commands.GetAccountsCommand;
import tm.viking.hugo.model.Account;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.net.CommandResult;

public class SelectAccountActivity extends Activity { 
	
	protected static final int ACTION_NEXT = 1;

	private ListView listView;
	
	private View progress;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_account);
		
		listView = (ListView)findViewById(R.id.select_account_list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				AccountAdapter adapter = (AccountAdapter)listView.getAdapter();
				Account account = adapter.getItem(pos);
								
				// Saved before MainActivity starts, so the next screen can read the chosen account
				// from preferences.
				PrefManager.getInstance(SelectAccountActivity.this).setLong("account", account.getAccountNumber());
				
				Intent i = new Intent(SelectAccountActivity.this, MainActivity.class);
				startActivity(i);
				
				setResult(Activity.RESULT_OK);
				finish();				
			}
		});
		
		findViewById(R.id.select_account_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exit button also returns RESULT_OK, so a caller sees the same result whether
				// or not an account was picked.
				setResult(Activity.RESULT_OK);
				finish();				
			}
		});
		
		progress = findViewById(R.id.select_account_progress);
		
		new GetAccountsThread().start();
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
	
	private class GetAccountsThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			GetAccountsCommand command = new GetAccountsCommand(DataContext.getInstance(SelectAccountActivity.this).getUser(),
					getString(R.string.language));
			// Registered before execute so that the command can deliver its reply to this object's
			// callbacks.
			command.registerCommandResultReceiver(this);
			
			try {
				command.execute();
			} catch (Exception e) {
				// views may only be touched on the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						progress.setVisibility(View.GONE);
					}
				});
				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode) {
			try {
				JSONObject o = new JSONObject(result);
				if (o.has("error")) {
					final String message = o.getString("error");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(SelectAccountActivity.this);
							builder.setMessage(message);
							builder.setPositiveButton(R.string.station_error_ok, null);
							builder.show();
						}
					});
				} else {
					// Read outside runOnUiThread so that a missing "accounts" array throws into
					// the catch below and reaches the failure path.
					final JSONArray accounts = o.getJSONArray("accounts");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							
							AccountAdapter adapter = new AccountAdapter(SelectAccountActivity.this);
							adapter.setItemList(accounts);
							// The stored account number marks the previously chosen entry when the
							// list is shown again.
							adapter.setSelected(PrefManager.getInstance(SelectAccountActivity.this).getLong("account"));
							
							listView.setAdapter(adapter);											
						}
					});					
				}
			} catch (Exception ex) {
				// Any parse failure ends with the progress hidden, no list shown and no message.
				onParsedResultFailed(ex.toString());
			}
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
