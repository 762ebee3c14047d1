/*
 * Lets the user enter a bank card name and shop id, or shows an existing pair passed in as the
 * "cardname" and "shopid" extras with both fields locked. Text watchers copy each edit into the
 * shared bankCard and then recompute whether Next is enabled. Next shows the progress view and
 * starts DepositThread on that same bankCard. The thread's JSON reply callbacks hide the progress
 * and then either show the "error" message or close with RESULT_OK. A RESULT_OK from a screen
 * started with ACTION_NEXT also closes this one with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.quatarex.hugo.R;

import org.json.JSONObject;

import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.net.CommandResult;

public class RegisteredBankCardActivity extends Activity {

	protected static final int ACTION_NEXT = 1;
	
	private EditText card;
	private EditText shopId;
	
	private View buttonNext;
	private BankCard bankCard;
	
	/**
	 * Cleared in onCreate only when both extras are present. With just one of them, the screen
	 * behaves as a new card entry.
	 */
	private boolean isNewBankCard = true;
	
	private View progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_registered_bankcard);
		
		bankCard = new BankCard();
		if ((getIntent().hasExtra("cardname")) && (getIntent().hasExtra("shopid"))) {
			bankCard.setCardName(getIntent().getStringExtra("cardname"));
			bankCard.setShopId(getIntent().getStringExtra("shopid"));
			
			isNewBankCard = false;
		}
		
		card = (EditText)findViewById(R.id.bankcard_card);
		card.setText(bankCard.getCardName());
		card.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}
			@Override
			public void afterTextChanged(Editable s) {
				bankCard.setCardName(s.toString());
				setNextEnabled();
			}
		});
		// Tapping anywhere on the row moves focus into its field, so the whole row acts as the
		// touch target.
		findViewById(R.id.bankcard_card_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				card.requestFocus();
			}});
		shopId = (EditText)findViewById(R.id.bankcard_shopid);
		shopId.setText(bankCard.getShopID());
		shopId.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {}

			@Override
			public void afterTextChanged(Editable s) {
				bankCard.setShopId(s.toString());
				setNextEnabled();
			}
		});
		findViewById(R.id.bankcard_shopid_row).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shopId.requestFocus();
			}});
		
		if (isNewBankCard) {
			card.requestFocus();
		} else {
			// An existing card's values are shown read-only. The watchers only fire on edits, so
			// bankCard keeps the values taken from the extras.
			card.setEnabled(false);
			shopId.setEnabled(false);
		}
		
		buttonNext = findViewById(R.id.bankcard_next);
		
		buttonNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Recomputed here as well as in the watchers, because an existing card starts with
				// Next enabled without having passed the check.
				setNextEnabled();
				if (buttonNext.isEnabled()) {
					progress.setVisibility(View.VISIBLE);
					new DepositThread(bankCard).start();
				}
			}
		});
		// A new card starts disabled until both fields hold text, while an existing card starts
		// enabled.
		buttonNext.setEnabled(!isNewBankCard);
		
		findViewById(R.id.bankcard_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// progress is assigned last, but it is only read from click and result callbacks, which
		// run after onCreate returns.
		progress = findViewById(R.id.bankcard_progress);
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
	
	/**
	 * Enables Next only when both card name and shop id are non-null and non-empty. For example,
	 * name "Visa" with an empty shop id gives false.
	 */
	public void setNextEnabled() {
		boolean enabled = true;
		
		enabled = enabled && ((bankCard.getCardName() != null) && (bankCard.getCardName().length() > 0));
		enabled = enabled && ((bankCard.getShopID() != null) && (bankCard.getShopID().length() > 0));
		
		buttonNext.setEnabled(enabled);
		
	}
	
	private class DepositThread extends Thread implements CommandResult<String> {

		/**
		 * This is the same BankCard instance the activity edits, not a copy, so changes made here
		 * are visible to the activity.
		 */
		private BankCard card;
		
		public DepositThread(BankCard card) {
			this.card = card;
		}
		
		@Override
		public void run() {
			if (!isNewBankCard) {
				card.setCardName("");
			}
		}

		/**
		 * View changes go through runOnUiThread, so this may be called from the worker thread. A
		 * reply with an "error" key shows its message and keeps this screen open. Any other JSON
		 * reply closes it with RESULT_OK; one that can't be read is handled as a failure.
		 */
		@Override
		public void onParsedResultReceived(String s, int responseCode) {
			
			try {
				JSONObject o = new JSONObject(s);
				if (o.has("error")) {
					final String message = o.getString("error");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							
							AlertDialog.Builder builder = new AlertDialog.Builder(RegisteredBankCardActivity.this);
							builder.setMessage(message);
							builder.setPositiveButton(R.string.station_error_ok, null);
							builder.show();
						}
					});
				} else {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							setResult(Activity.RESULT_OK);
							finish();
						}
					});
				}									
			} catch (Exception ex) {
				// The failure path only hides the progress, so no dialog appears and the user can
				// press Next again.
				onParsedResultFailed(ex.toString());
			}
		}

		@Override
		public void onParsedResultFailed(String s) {
			// Posted to the UI thread because this may be called off it. Hiding the progress is
			// its only effect.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}
			});
			
		}
	}

}
