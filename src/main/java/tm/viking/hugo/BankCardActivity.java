/*
 * Collects or shows a bank card's customer name, card name and shop ID, then continues to
 * PINActivity. With no "bankcard" extra, a new BankCard is edited with focus on the customer
 * field; with an id, the stored card is loaded from DataContext's database and shown read-only.
 * Each text watcher writes its field into the shared bankCard and recomputes whether Next is
 * enabled. Next saves the card and starts PINActivity with the card id and the vehicle, "itiniary"
 * and topup extras passed through. An OK result from PINActivity closes this screen with OK too.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.quatarex.hugo.R;

import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.DataContext;

public class BankCardActivity extends Activity {

    /**
     * Request code for PINActivity, matched in onActivityResult.
     */
    protected static final int ACTION_NEXT = 1;

    private EditText customer;

    private EditText card;

    private EditText shopId;

    /**
     * The card being edited or shown; every watcher and the Next handler read and write this one
     * object.
     */
    private BankCard bankCard;

    private View buttonNext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bankcard);

        // -1 means there is no stored card, so a new one is created below.
        long bankCardId = getIntent().getLongExtra("bankcard", -1);
        final long vehicleId = getIntent().getLongExtra("vehicle", -1);

        final String routeInfo = getIntent().getStringExtra("itiniary");
        final String topupType = getIntent().getStringExtra("topup");

        if (bankCardId == -1) {
            bankCard = new BankCard();
        } else {
            bankCard = DataContext.getInstance(BankCardActivity.this).getDb().getBankCard(bankCardId);
        }

        customer = (EditText) findViewById(R.id.bankcard_customer);
        customer.setText(bankCard.getCustomerName());
        // The watcher is added after setText, so filling in the stored value does not call
        // setNextEnabled while buttonNext is still unassigned.
        customer.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
                bankCard.setCustomerName(s.toString());
                setNextEnabled();
            }
        });
        // Tapping anywhere on the row moves focus to its field.
        findViewById(R.id.bankcard_customer_row).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                customer.requestFocus();
            }
        });

        card = (EditText) findViewById(R.id.bankcard_card);
        card.setText(bankCard.getCardName());
        card.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
                bankCard.setCardName(s.toString());
                setNextEnabled();
            }
        });
        findViewById(R.id.bankcard_card_row).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                card.requestFocus();
            }
        });

        shopId = (EditText) findViewById(R.id.bankcard_shopid);
        shopId.setText(bankCard.getShopID());
        shopId.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override public void afterTextChanged(Editable s) {
                bankCard.setShopId(s.toString());
                setNextEnabled();
            }
        });
        findViewById(R.id.bankcard_shopid_row).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                shopId.requestFocus();
            }
        });

        if (bankCardId == -1) {
            customer.requestFocus();
        } else {
            // A stored card is read-only: its values are shown but cannot be edited.
            customer.setEnabled(false);
            card.setEnabled(false);
            shopId.setEnabled(false);
        }

        buttonNext = findViewById(R.id.bankcard_next);
        buttonNext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The fields are rechecked before saving, so a click does nothing unless all three
                // are non-empty.
                setNextEnabled();
                if (buttonNext.isEnabled()) {
                    // addBankCard runs for stored cards as well as new ones, and the id passed on
                    // is read from the card after this call.
                    DataContext.getInstance(BankCardActivity.this).getDb().addBankCard(bankCard);

                    Intent intent = new Intent(BankCardActivity.this, PINActivity.class);
                    intent.putExtra("bankcard", bankCard.getId());
                    intent.putExtra("itiniary", routeInfo);
                    intent.putExtra("vehicle", vehicleId);
                    intent.putExtra("topup", topupType);
                    startActivityForResult(intent, ACTION_NEXT);
                }
            }
        });
        // A new card starts with Next disabled until all fields are filled; a stored card starts
        // enabled because its fields cannot change.
        buttonNext.setEnabled(bankCardId != -1);

        findViewById(R.id.bankcard_back).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

        @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_NEXT:
                // Other results leave the form open for another attempt.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

    /**
     * Enables Next only when customer name, card name and shop ID are all non-null and non-empty.
     * For example, a filled name and card name with an empty shop ID keeps Next disabled, while
     * whitespace alone counts as content.
     */
    public void setNextEnabled() {
        boolean enabled = bankCard.getCustomerName() != null
                && bankCard.getCustomerName().length() > 0
                && bankCard.getCardName() != null
                && bankCard.getCardName().length() > 0
                && bankCard.getShopID() != null
                && bankCard.getShopID().length() > 0;
        buttonNext.setEnabled(enabled);
    }
}
