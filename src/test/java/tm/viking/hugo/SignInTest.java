/*
 * Tests the first screen and signing in. Ad-hoc use stores account -1 and opens the main screen. A
 * wrong password shows the server's error in a dialog. A successful sign-in lists the user's
 * accounts and stores the chosen number. The progress spinners must be hidden after an offline
 * sign-in attempt and after an unreadable account list.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatarex.hugo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import tm.viking.hugo.model.Account;

/** Jobs 1 and 2: the first screen, and signing in to an account. */
public class SignInTest extends AppTestSupport {

	@Test
	public void adhocUseOpensTheMainScreenWithoutAccount() {
		AccountOptionsActivity options = start(AccountOptionsActivity.class);
		click(options, R.id.account_adhoc);
		// Ad-hoc use is stored as account -1.
		assertEquals(-1, PrefManager.getInstance(app()).getLong("account"));
		next(options, MainActivity.class);
		assertTrue(options.isFinishing());
	}

	@Test
	public void wrongPasswordShowsTheServersError() {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_username)).setText("kovacs");
		// The login button stays disabled until both the name and the password are filled in.
		assertFalse(login.findViewById(R.id.login_login).isEnabled());
		((EditText) login.findViewById(R.id.login_password)).setText("wrong");
		assertTrue(login.findViewById(R.id.login_login).isEnabled());
		click(login, R.id.login_login);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		TextView message = ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message);
		// The dialog text comes from the server's reply.
		assertEquals("Wrong user name or password.", message.getText().toString());
	}

	@Test
	public void signInListsTheAccountsAndStoresTheChosenOne() {
		AccountOptionsActivity options = start(AccountOptionsActivity.class);
		click(options, R.id.account_registered);
		LoginActivity login = next(options, LoginActivity.class);
		((EditText) login.findViewById(R.id.login_username)).setText("kovacs");
		((EditText) login.findViewById(R.id.login_password)).setText("Kovacs123");
		click(login, R.id.login_login);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

		SelectAccountActivity select = next(login, SelectAccountActivity.class);
		ListView list = select.findViewById(R.id.select_account_list);
		waitFor(() -> list.getAdapter() != null);
		// This user has two accounts, and the second one is number 2000002.
		assertEquals(2, list.getAdapter().getCount());
		assertEquals(2000002, ((Account) list.getAdapter().getItem(1)).getAccountNumber());

		clickItem(list, 1);
		assertEquals(2000002, PrefManager.getInstance(app()).getLong("account"));
		next(select, MainActivity.class);
		// The account screen closes with RESULT_OK once the main screen is started.
		assertEquals(Activity.RESULT_OK, shadowOf(select).getResultCode());
	}

	@Test
	public void aFailedSignInAndAnUnreadableAccountListHideTheSpinners() throws Exception {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_username)).setText("kovacs");
		((EditText) login.findViewById(R.id.login_password)).setText("Kovacs123");
		View spinner = login.findViewById(R.id.login_progress);
		// The first attempt runs offline, so the request fails and the spinner still has to be
		// hidden.
		offline(() -> {
			click(login, R.id.login_login);
			waitFor(() -> spinner.getVisibility() == View.GONE);
		});
		// The second attempt runs online and reaches the account list.
		click(login, R.id.login_login);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		SelectAccountActivity select = next(login, SelectAccountActivity.class);
		waitFor(() -> ((ListView) select.findViewById(R.id.select_account_list)).getAdapter() != null);
		View accounts = select.findViewById(R.id.select_account_progress);
		// The spinner is shown by hand, and then a reply with no accounts in it must hide it
		// again.
		accounts.setVisibility(View.VISIBLE);
		deliver(select, "GetAccountsThread", "{}");
		assertEquals(View.GONE, accounts.getVisibility());
	}
}
