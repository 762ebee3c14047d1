/*
 * onCreate picks the source. A ticket found in the local database is shown at once; otherwise a
 * GetPurchaseThread asks the server with the current user and roadTollId. On success it builds a
 * Ticket from result.roadTollTicket and shows it through showTicket on the UI thread. An "error"
 * reply shows a dialog, and any failure just hides the spinner and leaves the list empty.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.quatarex.hugo.R;

import org.json.JSONObject;

import tm.viking.hugo.adapters.OverviewAdapter;
import tm.viking.hugo.commands.GetPurchaseCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.net.CommandResult;

/**
 * Shows a ticket's details. A ticket stored locally is read from the database by the "ticket" id;
 * an account purchase (id -1) is fetched from the server by the "roadtoll" id.
 */
public class TicketActivity extends Activity {

	private ListView listView;

	private View progress;

	/**
	 * Read in onCreate and used later by the background thread.
	 */
	private String roadTollId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ticket);

		long ticketId = getIntent().getLongExtra("ticket", -1);
		roadTollId = getIntent().getStringExtra("roadtoll");

		listView = (ListView)findViewById(R.id.ticket_list);
		progress = findViewById(R.id.ticket_progress);

		findViewById(R.id.ticket_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// Id -1 skips the database. A local id that is not found also falls through to the server
		// request.
		Ticket ticket = (ticketId == -1) ? null : DataContext.getInstance(this).getDb().getTicket(ticketId);
		if (ticket != null) {
			showTicket(ticket);
		} else {
			progress.setVisibility(View.VISIBLE);
			new GetPurchaseThread().start();
		}
	}

	/**
	 * Shared by both sources, and must run on the UI thread because it touches views.
	 */
	private void showTicket(Ticket ticket) {
		progress.setVisibility(View.GONE);
		listView.setAdapter(new OverviewAdapter(this, ticket.getVehicle(), ticket.getRouteFrom(), ticket.getRouteTo(),
				ticket.getRouteInfo(), ticket.getRoadTollId()));
	}

	private class GetPurchaseThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			GetPurchaseCommand command = new GetPurchaseCommand(DataContext.getInstance(TicketActivity.this).getUser(),
					roadTollId, getString(R.string.language));
			command.registerCommandResultReceiver(this);
			try {
				command.execute();
			} catch (Exception e) {
				onParsedResultFailed(e.toString());
				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode) {
			try {
				// The reply is parsed on this thread; only view work is handed to the UI thread.
				JSONObject o = new JSONObject(result);
				if (o.has("error")) {
					final String message = o.getString("error");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							AlertDialog.Builder builder = new AlertDialog.Builder(TicketActivity.this);
							builder.setMessage(message);
							builder.setPositiveButton(R.string.station_error_ok, null);
							builder.show();
						}
					});
				} else {
					// Missing "result" or "roadTollTicket" keys throw and end in the catch below.
					final Ticket ticket = new Ticket(o.getJSONObject("result").getJSONObject("roadTollTicket"));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showTicket(ticket);
						}
					});
				}
			} catch (Exception e) {
				// A reply that does not parse ends the same way as a failed request: spinner
				// hidden, nothing shown.
				onParsedResultFailed(e.toString());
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
