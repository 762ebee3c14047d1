/*
 * Drives the main screen's two slide-in menus under Robolectric. The left menu lists the content
 * categories. Opening one inserts its articles right after it and closes any other category, and
 * an article either opens ArticleActivity or hands its HTML to the next screen. The right menu
 * shows the signed-in account and the vehicles its background threads store. It offers five items,
 * and the fifth signs out once the dialog confirms. The helpers fake finger gestures on the window
 * and count RightMenu's running fetch threads, so tests can wait for the account data before
 * reading it.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.menuview.RightMenu;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Vehicle;

/** Jobs 5 and 6: the left (contents) menu and the right (account) menu of the main screen. */
public class MenusTest extends AppTestSupport {

	@Test
	public void leftMenuShowsCategoriesTheirArticlesAndArticlePages() {
		MainActivity main = startMain();
		// A rightward fling of 300 px opens the menu and a leftward one closes it again.
		swipe(main, 300);
		assertTrue(main.isOpen());
		swipe(main, -300);
		assertFalse(main.isOpen());
		click(main, R.id.main_info);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_left).getVisibility());
		ListView list = leftMenu(main);
		// Only the three top categories show until one is opened.
		assertEquals(Arrays.asList("Using the app", "Road tolls", "Contact"), titles(list));

		// Opening Road tolls inserts its two articles at positions 2 and 3, which moves Contact to
		// 4.
		clickItem(list, 1);
		assertEquals(Arrays.asList("Using the app", "Road tolls", "Vehicle categories", "Tolled roads", "Contact"), titles(list));
		clickItem(list, 2);
		// The first article passes its HTML in the html extra; reading the started intent also
		// removes it, so next() below sees the second article's screen.
		assertTrue(shadowOf(main).getNextStartedActivity().getStringExtra("html").contains("J2: two axles"));
		clickItem(list, 3);
		ArticleActivity page = next(main, ArticleActivity.class);
		assertEquals("Tolled roads", ((TextView) page.findViewById(R.id.article_title)).getText().toString());
		WebView web = page.findViewById(R.id.article_web);
		// The article page loads its HTML later, so the test waits for it.
		waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("main roads are tolled"));
	}

	@Test
	public void leftMenuMapsPositionsAroundTheOpenCategory() {
		ListView list = leftMenu(startMain());
		// Opening Using the app inserts its two articles, which puts Contact at position 4.
		clickItem(list, 0);
		// Opening Contact closes Using the app, so only one category is open at a time.
		clickItem(list, 4);
		assertEquals(Arrays.asList("Using the app", "Road tolls", "Contact", "Customer service"), titles(list));
		// Position 1 is Road tolls again, which opens and closes Contact.
		clickItem(list, 1);
		assertEquals(Arrays.asList("Using the app", "Road tolls", "Vehicle categories", "Tolled roads", "Contact"), titles(list));
		// Clicking the open category collapses it back to the three top rows.
		clickItem(list, 1);
		assertEquals(3, list.getAdapter().getCount());
	}

	@Test
	public void rightMenuShowsTheAccountItsVehiclesAndActions() throws Exception {
		signIn("nagytrans", "Nagy2024", 2000003);
		MainActivity main = startMain();
		click(main, R.id.main_profile);
		assertEquals(View.VISIBLE, main.findViewById(R.id.menu_right).getVisibility());
		LocalDbAdapter db = DataContext.getInstance(main).getDb();
		// Vehicles reach the store from a background fetch, so the test waits for both of them.
		waitFor(() -> db.getAccountVehicles().length == 2);
		assertEquals("Nagy Trans Kft.", text(main, R.id.rightmenu_name));
		assertEquals("2000003", text(main, R.id.rightmenu_accountnumber));
		// The shown balance may carry separators, so only its digits are compared.
		assertEquals(String.valueOf(balance(2000003)), text(main, R.id.rightmenu_balance).replaceAll("\\D", ""));
		assertEquals("HUF", text(main, R.id.rightmenu_currency));
		List<String> plates = new ArrayList<>();
		for (Vehicle vehicle : db.getAccountVehicles()) {
			plates.add(vehicle.getLicensePlateNumber());
		}
		assertTrue(plates.containsAll(Arrays.asList("NTR-001", "W-12345")));

		ListView menu = main.findViewById(R.id.rightmenu_list);
		// Four screens in this order, then the sign-out item at position 4.
		assertEquals(5, menu.getAdapter().getCount());
		Class<?>[] screens = { SelectAccountActivity.class, TopupActivity.class, ManageVehiclesActivity.class, SettingsActivity.class };
		for (int i = 0; i < screens.length; i++) {
			clickItem(menu, i);
			// Each started intent is taken off the queue, so each pass sees only the screen its
			// click started.
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void signOutAsksFirstAndClearsTheAccountThenSignInRefreshesTheMenu() {
		signIn("nagytrans", "Nagy2024", 2000003);
		// A controller is kept so the test can later pause, stop, restart and resume the screen.
		ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = screen.get();
		LocalDbAdapter db = DataContext.getInstance(main).getDb();
		waitFor(() -> db.getAccountVehicles().length == 2);
		ListView menu = main.findViewById(R.id.rightmenu_list);
		clickItem(menu, 4);
		// Declining keeps the account signed in.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(2000003, PrefManager.getInstance(app()).getLong("account"));

		clickItem(menu, 4);
		answer(AlertDialog.BUTTON_POSITIVE);
		// Confirming sets the stored account to -1, clears the user and stored vehicles, and
		// leaves one menu item, which starts the login.
		assertEquals(-1, PrefManager.getInstance(app()).getLong("account"));
		assertNull(DataContext.getInstance(main).getUser());
		assertEquals(0, db.getAccountVehicles().length);
		assertEquals(View.GONE, main.findViewById(R.id.rightmenu_name).getVisibility());
		assertEquals(1, menu.getAdapter().getCount());

		clickItem(menu, 0);
		ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
		assertEquals(RightMenu.ACTION_LOGIN, login.requestCode);
		// Also drops the next plain started intent, so it does not linger for later checks.
		shadowOf(main).getNextStartedActivity();
		// Pausing and stopping, as when the login screen covers the main one, lets restart and
		// resume run the return path.
		screen.pause().stop();
		signIn("nagytrans", "Nagy2024", 2000003);
		// The stand-in holds its answers until the return from the login has run, as Android runs it.
		synchronized (server) {
			shadowOf(main).receiveResult(login.intent, Activity.RESULT_OK, null);
			screen.restart().resume();
			// The return from login and the resume start exactly one account-details fetch.
			assertEquals(1, running("GetAccountDetailsThread"));
		}
		// The menu has its five items again even before the fetch has ended.
		assertEquals(5, menu.getAdapter().getCount());
		// Both fetches must end before the stored vehicles are read.
		waitFor(() -> running("GetAccountDetailsThread") + running("GetVehiclesThread") == 0);
		Vehicle[] stored = db.getAccountVehicles();
		assertEquals(2, stored.length);
		// Two different plates show the refresh replaced the account's vehicles and did not
		// duplicate them.
		assertNotEquals(stored[0].getLicensePlateNumber(), stored[1].getLicensePlateNumber());
	}

	@Test
	public void anOpenMenuTakesTheTapsThatLandOnItsHeader() {
		signIn("nagytrans", "Nagy2024", 2000003);
		MainActivity main = startMain();
		click(main, R.id.main_profile);
		// The tap lands on the balance in the open menu's header and starts no activity.
		tap(main, main.findViewById(R.id.rightmenu_balance));
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	/** The right menu's background fetches of this name that are still running. */
	private static long running(String fetch) {
		// Matches the exact nested class name, so each fetch kind is counted apart.
		return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getName().equals(RightMenu.class.getName() + "$" + fetch)).count();
	}

	/** A finger's tap on the window at the view's left part, once the menus have slid into place. */
	private static void tap(MainActivity main, View view) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		int[] at = new int[2];
		view.getLocationInWindow(at);
		// A view at (0, 120) in the window with a height of 40 is tapped at (10, 140).
		float x = at[0] + 10, y = at[1] + view.getHeight() / 2f;
		View window = main.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point 50 ms apart, so the gesture reads as a tap and not a move.
		window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** A quick horizontal fling across the ticket list, as a finger makes it. */
	private static void swipe(MainActivity main, int dx) {
		ListView list = main.findViewById(R.id.main_list);
		long t = SystemClock.uptimeMillis();
		// A rightward fling starts near the left edge (20 to 320) and a leftward one near the
		// right (400 to 100).
		int x = dx > 0 ? 20 : 400;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0));
		// The halfway move drifts 2 px down, so the gesture stays almost horizontal.
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x + dx / 2, 202, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_UP, x + dx, 204, 0));
		// Runs the queued main-thread work, so the menu's open state is settled before the
		// assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView leftMenu(MainActivity main) {
		ListView list = main.findViewById(R.id.leftmenu_list);
		// Waits until the three top categories have loaded, so each test starts from the collapsed
		// list.
		waitFor(() -> list.getAdapter().getCount() == 3);
		return list;
	}

	private static List<String> titles(ListView list) {
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Renders each row with no view to reuse and reads its category title.
			titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.leftmenu_category_title)).getText().toString());
		}
		return titles;
	}
}
