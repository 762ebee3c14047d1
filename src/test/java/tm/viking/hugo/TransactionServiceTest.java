/*
 * Runs the transaction service under Robolectric against the server's payment endpoints, with
 * tickets written straight into the local database instead of going through the buy flow. Each
 * test adds a bank card, makes tickets marked INPROGRESS that point at it, and closes some of them
 * through their payment page link. It then advances the main looper's clock to set off the
 * service's rounds. The billing function set on the server decides, at the moment a page is
 * confirmed, which tickets come out paid.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.services.TransactionService;

/** Job 16: the service checks the in-progress tickets every 30 s and marks them paid or drops them. */
public class TransactionServiceTest extends AppTestSupport {

	private LocalDbAdapter db;
	private BankCard card;
	/**
	 * Route info text from ModelParsingTest, reused for every ticket the test makes.
	 */
	private String routeInfo;

	@Before
	public void newCard() throws Exception {
		db = DataContext.getInstance(app()).getDb();
		card = new BankCard();
		card.setCustomerName("Kiss Anna");
		card.setCardName("Visa");
		card.setShopId("SHOP-7");
		// The card is stored first, so that getId gives the id that the tickets refer to.
		db.addBankCard(card);
		routeInfo = ModelParsingTest.routeInfo();
	}

	/** A purchase with the new card, stored in progress as the app leaves one whose payment is open. */
	private Ticket inProgress() throws Exception {
		Ticket ticket = new Ticket(ModelParsingTest.purchase(routeInfo, card), routeInfo);
		ticket.setBankCardId(card.getId());
		db.addTicket(ticket);
		// The state is set after the ticket is added, replacing whatever state the new row was
		// stored with.
		db.setTicketState(ticket.getTransactionId(), "INPROGRESS");
		return ticket;
	}

	/** Follows the payment page's link as the user does; the billing service decides the outcome. */
	private static void confirmOnPaymentPage(Ticket ticket) throws Exception {
		// The ticket's OTP URL is the server page of its transaction; adding /confirm closes that
		// transaction, and the billing decides paid or unpaid at that moment.
		HttpURLConnection page = (HttpURLConnection) new URL(ticket.getOTPUrl() + "/confirm").openConnection();
		// The server answers the confirm link with a 302 to the app's otphugo scheme; not
		// following it lets the test check that 302 directly.
		page.setInstanceFollowRedirects(false);
		assertEquals(302, page.getResponseCode());
		page.disconnect();
	}

	/** Starts the service the way MainActivity does and runs its first round. */
	private static void startService() {
		TransactionService.actionStart(app());
		// actionStart only asks for the service to be started; the intent it produced is taken
		// back from the application's shadow and delivered by hand.
		Intent start = shadowOf((Application) app()).getNextStartedService();
		Robolectric.buildService(TransactionService.class, start).create().startCommand(0, 1);
		// Runs the tasks the first round posted on the main looper, without moving its clock
		// forward.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void paidTicketsBecomeSikerAndUnpaidOnesAreDroppedAtTheNextRound() throws Exception {
		startService();
		// The tickets are made after the service has started, so its first round does not see
		// them; the next round is due 30 s later.
		Ticket paid = inProgress(), unpaid = inProgress(), open = inProgress();
		// Must come before the confirms, because the server asks the billing when a transaction
		// closes; here only the first ticket's transaction id is paid.
		server.setBilling(id -> id.equals(paid.getTransactionId()));
		confirmOnPaymentPage(paid);
		confirmOnPaymentPage(unpaid);
		// The card from newCard is not listed yet; it appears after the round that handles the
		// paid ticket, as the final assertion checks by id.
		assertEquals(0, db.getBankCards().length);

		// At 29 s no further round has run, so all three tickets are still in progress; one more
		// second reaches the 30 s round.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
		assertEquals(3, db.getTicketsInProgress().size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The round's queries finish asynchronously, so the test waits until only the open ticket
		// remains and the card is listed.
		waitFor(() -> db.getTicketsInProgress().size() == 1 && db.getBankCards().length == 1);

		assertEquals("SIKER", db.getTicket(paid.getId()).getState());
		assertNull(db.getTicket(unpaid.getId()));
		// The third ticket was never confirmed, so the server still reports it open and the ticket
		// keeps its state.
		assertEquals("INPROGRESS", db.getTicket(open.getId()).getState());
		assertEquals(card.getId(), db.getBankCards()[0].getId());
	}

	@Test
	public void offlineNothingIsQueriedAndTheRoundAfterIsOnline() throws Exception {
		ConnectivityManager connectivity = app().getSystemService(ConnectivityManager.class);
		// The current network info is saved so that it can be put back for the following round.
		NetworkInfo online = connectivity.getActiveNetworkInfo();
		shadowOf(connectivity).setActiveNetworkInfo(null);
		Ticket unpaid = inProgress();
		// Confirmed before the service starts, with no billing set, so the server already holds
		// this transaction as closed when the first round runs.
		confirmOnPaymentPage(unpaid);

		startService();
		// Gives the offline first round time to act; a ticket still in progress shows that nothing
		// was queried or changed.
		Thread.sleep(500);
		assertEquals("INPROGRESS", db.getTicket(unpaid.getId()).getState());

		shadowOf(connectivity).setActiveNetworkInfo(online);
		// With the network back, the round 30 s later queries the server and drops the unpaid
		// ticket.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		waitFor(() -> db.getTicket(unpaid.getId()) == null);
	}
}
