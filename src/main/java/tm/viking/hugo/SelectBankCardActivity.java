/*
 * Lists saved bank cards from the database and passes the route info, vehicle id and topup type on
 * to the next step. A tapped card is passed to addBankCard and opens PINActivity with its id. A
 * position whose item is null opens BankCardActivity with bankcard -1 instead. Exit closes without
 * a result, and a RESULT_OK from either next screen closes this one with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quatarex.hugo.R;

import tm.viking.hugo.adapters.BankCardAdapter;
import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.DataContext;

public class SelectBankCardActivity extends Activity {

	protected static final int ACTION_NEXT = 1;
	
	private ListView listView;

	private BankCardAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_bankcard);
		
		// -1 stands for a missing vehicle extra. The string extras are null when missing and are
		// forwarded as they are.
		final long vehicleId = getIntent().getLongExtra("vehicle", -1);
		final String routeInfo = getIntent().getStringExtra("itiniary");
		final String topupType = getIntent().getStringExtra("topup");
		
		adapter = new BankCardAdapter(SelectBankCardActivity.this, true);
		adapter.setItemList(DataContext.getInstance(null).getDb().getBankCards());
		
		listView = (ListView)findViewById(R.id.bankcard_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				BankCard item = adapter.getItem(pos);
				if (item == null) {
					Intent i = new Intent(SelectBankCardActivity.this, BankCardActivity.class);
					// item is null in this branch, so the extra is always -1L here.
					i.putExtra("bankcard", (item == null) ? -1L : item.getId());
					i.putExtra("itiniary", routeInfo);
					i.putExtra("vehicle", vehicleId);
					i.putExtra("topup", topupType);
					startActivityForResult(i, ACTION_NEXT);
				} else {
					// Passed to addBankCard before the PIN screen, which receives only the card's
					// id.
					DataContext.getInstance(SelectBankCardActivity.this).getDb().addBankCard(item);
					
					Intent i = new Intent(SelectBankCardActivity.this, PINActivity.class);
					i.putExtra("bankcard", item.getId());
					i.putExtra("itiniary", routeInfo);
					i.putExtra("vehicle", vehicleId);
					i.putExtra("topup", topupType);
					startActivityForResult(i, ACTION_NEXT);
				}				
			}
		});		

		findViewById(R.id.bankcard_exit).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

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

}
