/*
 * Drives a card top-up through the app's screens against the server, then checks the outcome on
 * the status screen, in the account balance and in the stored bank card. Each test signs in to the
 * same account and opens the top-up list, either from the right menu or directly, then picks a
 * top-up type. The shared withNewCard helper fills the new-card form and the PIN, and returns the
 * status screen that follows the payment page. The paid case instead picks a registered card with
 * the info screen already switched off, so no payment page is involved and the billing must be set
 * before the PIN is sent.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tm.viking.hugo.BuyFlowTest.passUp;
import static tm.viking.hugo.PaymentTest.message;
import static tm.viking.hugo.PaymentTest.ok;
import static tm.viking.hugo.PaymentTest.pausesUntil;
import static tm.viking.hugo.PaymentTest.registeredCard;
import static tm.viking.hugo.PaymentTest.returnFromPage;
import static tm.viking.hugo.PaymentTest.step;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quatarex.hugo.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 12: topping up the balance by card, from the right menu to the status. */
public class TopupTest extends AppTestSupport {

	/**
	 * Account 2000003 belongs to the nagytrans sign-in; its balance is read before and after a
	 * top-up to see whether money arrived.
	 */
	private static final long ACCOUNT = 2000003;

	@Test
	public void topupOnThePaymentPageComesBackUnpaidAndLeavesTheBalance() throws Exception {
		signIn("nagytrans", "Nagy2024", ACCOUNT);
		MainActivity main = startMain();
		// Read before any step, so that the final comparison shows an unpaid top-up leaves the
		// balance exactly as it was.
		long before = balance(ACCOUNT);
		click(main, R.id.main_profile);
		clickItem(main.findViewById(R.id.rightmenu_list), 1);
		TopupActivity types = next(main, TopupActivity.class);
		ListView list = types.findViewById(R.id.topup_list);
		assertEquals(4, list.getAdapter().getCount());
		clickItem(list, 0);
		// Without the registeredCardPaymentInfo preference, the info screen comes first and must
		// be accepted; the other tests set the preference to true and go straight to the card
		// list.
		RegisteredCardPaymentInfoActivity info = next(types, RegisteredCardPaymentInfoActivity.class);
		click(info, R.id.eula_accept);
		TransactionActivity status = withNewCard(next(info, SelectBankCardActivity.class), "Fleet card");
		// The boolean topup extra tells the status screen that it shows a top-up rather than a
		// ticket payment.
		assertTrue(status.getIntent().getBooleanExtra("topup", false));
		returnFromPage(status, true);
		// The result arrives only after the page is left, so the test waits for the failed panel
		// before checking that the progress panel has gone.
		waitFor(() -> status.findViewById(R.id.transaction_failed).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, status.findViewById(R.id.transaction_inprogress).getVisibility());
		assertEquals("The card payment was not completed.", text(status, R.id.transaction_failed_description));
		assertEquals(before, balance(ACCOUNT));
		// The card entered on the form is looked up through the bankcard extra (-1 if absent), and
		// after an unpaid top-up it is not kept as registered.
		assertFalse(db().getBankCard(status.getIntent().getLongExtra("bankcard", -1)).getIsRegistered());
	}

	@Test
	public void paidTopupWithARegisteredCardIsPolledOnThePinScreenAndRaisesTheBalance() throws Exception {
		signIn("nagytrans", "Nagy2024", ACCOUNT);
		startMain();
		long before = balance(ACCOUNT);
		// Skips the payment info screen, so that choosing row 1 leads straight to the card list.
		prefs().setBoolean("registeredCardPaymentInfo", true);
		registeredCard("Fleet card");
		List<Activity> chain = new ArrayList<>();
		chain.add(start(TopupActivity.class));
		clickItem(chain.get(0).findViewById(R.id.topup_list), 1);
		SelectBankCardActivity cards = step(chain, 0, SelectBankCardActivity.class);
		clickItem(cards.findViewById(R.id.bankcard_list), 0);
		PINActivity pin = step(chain, 0, PINActivity.class);
		((EditText) pin.findViewById(R.id.pin_password)).setText("1357");
		// The billing is set before the PIN is sent: with the registered card no payment page is
		// visited, so the outcome is fixed while the PIN request is answered.
		server.setBilling(id -> true);
		click(pin, R.id.pin_next);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(pin.getString(R.string.topup_success_message), message());
		// The top-up in row 1 is worth 10000, and the balance already shows it when the success
		// dialog appears.
		assertEquals(before + 10000, balance(ACCOUNT));
		ok();
		passUp(chain);
	}

	@Test
	public void openTopupIsPolledThreeMoreTimesThenReportedInProgress() throws Exception {
		signIn("nagytrans", "Nagy2024", ACCOUNT);
		startMain();
		prefs().setBoolean("registeredCardPaymentInfo", true);
		TopupActivity types = start(TopupActivity.class);
		// Row 2 is another top-up type; here the payment page is left without paying, so the
		// top-up stays open.
		clickItem(types.findViewById(R.id.topup_list), 2);
		TransactionActivity status = withNewCard(next(types, SelectBankCardActivity.class), "Spare card");
		returnFromPage(status, false);
		// pausesUntil counts the pauses spent waiting for the dialog; an open top-up must be asked
		// about three more times before the in-progress message appears.
		assertEquals(3, pausesUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
		assertEquals(status.getString(R.string.topup_in_progress_message), message());
		// Unlike the unpaid case, a top-up that is still open leaves the new card registered.
		assertTrue(db().getBankCard(status.getIntent().getLongExtra("bankcard", -1)).getIsRegistered());
	}

	/** Adds a new card on the card list and sends the payment or top-up with a PIN; the payment page comes next. */
	static TransactionActivity withNewCard(SelectBankCardActivity cards, String name) {
		// Row 0 is expected to open the new-card form, as it does in the tests that call this
		// helper before any card is stored.
		clickItem(cards.findViewById(R.id.bankcard_list), 0);
		BankCardActivity form = next(cards, BankCardActivity.class);
		((EditText) form.findViewById(R.id.bankcard_customer)).setText("Nagy Trans Kft.");
		((EditText) form.findViewById(R.id.bankcard_card)).setText(name);
		((EditText) form.findViewById(R.id.bankcard_shopid)).setText("SHOP-" + name.length());
		click(form, R.id.bankcard_next);
		PINActivity pin = next(form, PINActivity.class);
		((EditText) pin.findViewById(R.id.pin_password)).setText("2468");
		click(pin, R.id.pin_next);
		// The payment page screen is started only after the server answers the PIN request, so the
		// test waits until some activity has been started before taking it.
		waitFor(() -> shadowOf(pin).peekNextStartedActivity() != null);
		return next(pin, TransactionActivity.class);
	}
}
