package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quatarex.hugo.R;

import org.json.JSONObject;

import tm.viking.hugo.commands.GetTopupCommand;
import tm.viking.hugo.commands.GetTransactionCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.CommandResult;

/**
 * Finishes a card payment or top-up: opens the "otp" payment page, if given, and when it returns
 * through the app's link polls the status of the "transaction" id the way PINActivity does.
 */
public class TransactionActivity extends Activity {

	protected static final int ACTION_NEXT = 1;
	private Handler handler = new Handler();
	private String transactionId;
	private boolean isTopup;
	private int trialAttempt = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transaction);

		transactionId = getIntent().getStringExtra("transaction");
		isTopup = getIntent().getBooleanExtra("topup", false);

		findViewById(R.id.transaction_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});

		String otp = getIntent().getStringExtra("otp");
		if (otp == null) {
			handler.post(refresh);
		} else {
			Intent intent = new Intent(this, ArticleActivity.class);
			intent.putExtra("url", otp);
			intent.putExtra("title", getString(R.string.transaction_title));
			startActivityForResult(intent, ACTION_NEXT);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// RESULT_OK means the page reached the return link; otherwise the user left the page.
		if (requestCode == ACTION_NEXT) {
			if (resultCode == Activity.RESULT_OK) {
				handler.post(refresh);
			} else {
				finish();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// A left screen polls no more.
		handler.removeCallbacks(refresh);
		super.onDestroy();
	}

	private Runnable refresh = new Runnable() {
		@Override
		public void run() {
			if (isDestroyed()) {
				return;
			}
			new PollThread().start();
		}
	};

	/**
	 * Marks the card used for this payment as registered: the ticket's card for a payment, the
	 * "bankcard" extra for a top-up.
	 */
	private void registerCard(LocalDbAdapter db) {
		long bankCardId = getIntent().getLongExtra("bankcard", -1);
		if (!isTopup) {
			Ticket ticket = db.getTicket(transactionId);
			bankCardId = (ticket != null && ticket.getBankCardId() > 0) ? ticket.getBankCardId() : -1;
		}
		if (bankCardId != -1) {
			db.setBankCardRegistered(bankCardId, true);
		}
	}

	/**
	 * Shows a closing dialog; confirming it ends the screen with RESULT_OK. Runs on the UI thread.
	 */
	private void finishWithDialog(String title, String message) {
		AlertDialog.Builder b = new AlertDialog.Builder(this);
		if (title != null) {
			b.setTitle(title);
		}
		b.setMessage(message);
		b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				setResult(Activity.RESULT_OK);
				finish();
			}
		});
		b.create().show();
	}

	private void showFailed(final String message) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				findViewById(R.id.transaction_inprogress).setVisibility(View.GONE);
				findViewById(R.id.transaction_failed).setVisibility(View.VISIBLE);
				((TextView) findViewById(R.id.transaction_failed_description)).setText(message);
			}
		});
	}

	/**
	 * Closed and paid: stores the ticket state, registers the card and reports success.
	 */
	private void onPaid() {
		LocalDbAdapter db = DataContext.getInstance(this).getDb();
		if (!isTopup) {
			db.setTicketState(transactionId, "SIKER");
		}
		registerCard(db);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				finishWithDialog(isTopup ? null : getString(R.string.transaction_success_title),
						getString(isTopup ? R.string.topup_success_message : R.string.transaction_success_message));
			}
		});
	}

	/**
	 * Still open: polls again up to 3 times, 5 s apart, then stores the ticket as INPROGRESS, or
	 * for a top-up registers its card.
	 */
	private void onOpen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (trialAttempt < 3) {
					handler.postDelayed(refresh, 5000);
					trialAttempt++;
					return;
				}
				LocalDbAdapter db = DataContext.getInstance(TransactionActivity.this).getDb();
				if (!isTopup) {
					db.setTicketState(transactionId, "INPROGRESS");
				} else {
					registerCard(db);
				}
				finishWithDialog(getString(R.string.transaction_in_progress_title),
						getString(isTopup ? R.string.topup_in_progress_message : R.string.transaction_in_progress_message));
			}
		});
	}

	/**
	 * One status request: GetTopupCommand for a top-up, GetTransactionCommand otherwise.
	 */
	private class PollThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			Command<String> command;
			if (isTopup) {
				command = new GetTopupCommand(transactionId, getString(R.string.language));
			} else {
				command = new GetTransactionCommand(transactionId, getString(R.string.language));
			}
			command.registerCommandResultReceiver(this);
			try {
				command.execute();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onParsedResultFailed(String result) {
			Log.e("Transaction poll Failed", result);
			handler.postDelayed(refresh, 3000);
		}

		@Override
		public void onParsedResultReceived(String result, int statusCode) {
			Log.e("Transaction poll Received", result);
			try {
				JSONObject jo = new JSONObject(result);
				if (isTopup) {
					onTopup(jo);
				} else {
					onTransaction(jo);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void onTransaction(JSONObject jo) throws Exception {
			if (jo.has("error")) {
				final String message = jo.getString("error");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						finishWithDialog(null, message);
					}
				});
				return;
			}
			String phase = jo.has("phase") ? jo.getString("phase") : null;
			// Closed means phase "F", or no phase with status "F"; without a result code it is polled on.
			if ((phase == null && jo.getString("status").contentEquals("F")) || (phase != null && phase.contentEquals("F"))) {
				if (jo.isNull("resultCode")) {
					onOpen();
					return;
				}
				if (jo.getString("resultCode").contentEquals("SIKER")) {
					onPaid();
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(TransactionActivity.this, getString(R.string.transaction_failed), Toast.LENGTH_SHORT).show();
							finish();
						}
					});
				}
			} else {
				onOpen();
			}
		}

		private void onTopup(JSONObject jo) throws Exception {
			if (jo.has("error")) {
				showFailed(jo.getString("error"));
				return;
			}
			String phase = jo.has("phase") ? jo.getString("phase") : null;
			// Unlike a payment, a top-up without a phase counts as closed; without a result it is polled on.
			if (phase == null || phase.contentEquals("F")) {
				if (jo.isNull("result")) {
					onOpen();
					return;
				}
				if (jo.getString("result").contentEquals("S")) {
					onPaid();
				} else {
					showFailed(jo.isNull("resultMessage") ? "" : jo.getString("resultMessage"));
				}
			} else {
				onOpen();
			}
		}
	}
}
