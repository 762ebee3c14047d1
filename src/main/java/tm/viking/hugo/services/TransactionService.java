/*
 * Polls the local database every 30 seconds for tickets still in progress and, when the network is
 * available, asks the server for each one's transaction status. Callers send START or STOP intents
 * through startService. START (re)posts the polling runnable on the service's Handler, and STOP
 * removes it. Each ticket gets its own thread, which runs a GetTransactionCommand and receives the
 * parsed JSON reply as a callback. A successful reply updates the ticket state and its bank card,
 * while any other result deletes the ticket.
 */
package tm.viking.hugo.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Handler;
import android.os.IBinder;

import com.quatarex.hugo.R;

import java.util.ArrayList;

import org.json.JSONObject;

import tm.viking.hugo.commands.GetTransactionCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.net.CommandResult;
import tm.viking.hugo.utils.NetworkUtils;

public class TransactionService extends Service {
	private static final String ALERT_SVC_ID = "tm.viking.nmfr.services.TransactionService";
	private static final String ACTION_START = ALERT_SVC_ID + ".START";
	private static final String ACTION_STOP = ALERT_SVC_ID + ".STOP";
	/**
	 * Created when the service is constructed, so it is bound to that thread's looper, and every
	 * polling pass including the database reads runs there.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	public static void actionStart(Context ctxt) {
		Intent i=new Intent(ctxt, TransactionService.class);
		
		i.setAction(ACTION_START);
		ctxt.startService(i);
	}
	public static void actionStop(Context ctxt) {
		Intent i=new Intent(ctxt, TransactionService.class);
		
		i.setAction(ACTION_STOP);
		ctxt.startService(i);
	}
	
	private void checkAndStart() {
		if (NetworkUtils.isNetworkAvailable(this))
		{
			DataContext dc = DataContext.getInstance(this);
			LocalDbAdapter db = dc.getDb();
			try {
				if (db.isOpen()) {
					ArrayList<Ticket> tickets = db.getTicketsInProgress();
					if (tickets.size() > 0) {
						for (int i = 0; i < tickets.size(); i++) {
							// A thread is started per ticket on every pass, and the threads are
							// not tracked or joined.
							new TransactionThread(tickets.get(i).getNmfrPurchaseId(), tickets.get(i).getTransactionId()).start();
						}
					}
				}
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
		// check pending tickets again in 30 seconds
		handler.postDelayed(checking, 30 * 1000);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent!=null && intent.getAction()!=null) {
			if(intent.getAction().equals(ACTION_START)) {
				// Removing first keeps a repeated START from chaining a second polling loop next
				// to the running one.
				handler.removeCallbacks(checking);
				handler.post(checking);
			}
			else if(intent.getAction().equals(ACTION_STOP)) {
				handler.removeCallbacks(checking);
			}
		}
		
		// If the system restarts the service, it may pass a null intent, which the check above
		// ignores, so polling resumes only after the next START.
		return (START_STICKY);
	}
	
	Runnable checking = new Runnable() {
		@Override
		public void run() {
			checkAndStart();
		}
	};
	
	private class TransactionThread extends Thread implements CommandResult<String> {
		private String nmfrPurchaseId;
		private String transactionId;
		
		/**
		 * The purchase id is what the server is queried with, and the transaction id is how the
		 * local ticket is found again.
		 */
		public TransactionThread(String nmfrPurchaseId, String transactionId) {
			this.nmfrPurchaseId = nmfrPurchaseId;
			this.transactionId = transactionId;
		}

		@Override
		public void run() {
			GetTransactionCommand command = new GetTransactionCommand(nmfrPurchaseId, getString(R.string.language));
			command.registerCommandResultReceiver(this);
			try
			{
				command.execute();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode) {
			try
			{
				JSONObject json = new JSONObject(result);
			
				// An error reply leaves the ticket untouched, so the next pass queries it again.
				if (json.has("error")) {
					return;
				}
				
				// isNull is also true when the key is absent, so a reply without a result changes
				// nothing.
				if (!json.isNull("result")) {
					if (json.getString("result").contentEquals("S")) {
						String phase = null;
						
						if (json.has("phase")) {
							phase = json.getString("phase");
						}
						
						// A missing phase counts as finished. Any phase other than "F" leaves the
						// ticket pending for later passes.
						if (phase == null || phase.contentEquals("F")) {
							DataContext dc = DataContext.getInstance(TransactionService.this);
							LocalDbAdapter db = dc.getDb();
							db.setTicketState(transactionId, "SIKER");
							Ticket ticket = db.getTicket(transactionId);
							// A card id above zero means the ticket is linked to a stored bank
							// card, which is then marked registered.
							if (ticket != null && ticket.getBankCardId() > 0) {
								db.setBankCardRegistered(ticket.getBankCardId(), true);
							}
						}
					}
					else {
						DataContext dc = DataContext.getInstance(TransactionService.this);
						LocalDbAdapter db = dc.getDb();
						Ticket ticket = db.getTicket(transactionId);
						if (ticket != null)
							db.deleteTicket(ticket.getId());
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}				
		}

		@Override
		public void onParsedResultFailed(String error) {			
			
		}
	}
}
