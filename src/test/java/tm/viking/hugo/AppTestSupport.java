package tm.viking.hugo;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.function.BooleanSupplier;

import com.quatarex.hugo.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.StandInServer;
import standin.UnpaidBilling;
import tm.viking.hugo.commands.GetAccountDetailsCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.model.Account;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.CommandResult;

/**
 * Runs the app under Robolectric against the server stand-in, started once on a free local port
 * before any app class reads the server setting.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestSupport {

	protected static StandInServer server;

	static {
		try {
			server = StandInServer.start(0);
		} catch (IOException e) {
			throw new ExceptionInInitializerError(e);
		}
		System.setProperty("hugo.server", "http://127.0.0.1:" + server.getPort() + "/");
	}

	/** PrefManager and DataContext keep static state that would outlive this test's application. */
	@Before
	public void resetAppState() throws Exception {
		Field context = PrefManager.class.getDeclaredField("context");
		context.setAccessible(true);
		context.set(null, null);
		Context app = RuntimeEnvironment.getApplication();
		DataContext.setActivity(app);
		DataContext.destroy(app);
		server.setBilling(new UnpaidBilling());
	}

	protected static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting");
			}
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static <T extends Activity> T start(Class<T> type, Intent intent) {
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	protected static <T extends Activity> T start(Class<T> type) {
		return start(type, new Intent(app(), type));
	}

	/** Starts the activity that the given one started last, as Android would. */
	@SuppressWarnings("unchecked")
	protected static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("nothing started from " + from.getClass().getSimpleName(), intent);
		if (!intent.getComponent().getClassName().equals(type.getName())) {
			throw new AssertionError("started " + intent.getComponent().getClassName() + ", expected " + type.getName());
		}
		return start(type, intent);
	}

	/** Signs in through the login and account screens, as a user does, choosing the given account. */
	protected static void signIn(String user, String password, long accountNumber) {
		LoginActivity login = start(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_username)).setText(user);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		click(login, R.id.login_login);
		waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		SelectAccountActivity select = next(login, SelectAccountActivity.class);
		ListView list = select.findViewById(R.id.select_account_list);
		waitFor(() -> list.getAdapter() != null);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((Account) list.getAdapter().getItem(i)).getAccountNumber() == accountNumber) {
				clickItem(list, i);
				shadowOf(select).getNextStartedActivity();
				return;
			}
		}
		throw new AssertionError("no account " + accountNumber);
	}

	/** Starts the main screen and waits until the values from the stand-in are shown. */
	protected static MainActivity startMain() {
		MainActivity main = start(MainActivity.class);
		waitFor(() -> DataContext.getInstance(main).getValues() != null && DataContext.getInstance(main).getCategories() != null);
		return main;
	}

	protected static void click(Activity activity, int id) {
		View view = activity.findViewById(id);
		assertNotNull(view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void clickItem(ListView list, int position) {
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static LocalDbAdapter db() {
		return DataContext.getInstance(app()).getDb();
	}

	protected static PrefManager prefs() {
		return PrefManager.getInstance(app());
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static void answer(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs one of the app's commands on this thread and returns the stand-in's answer. */
	protected static String call(Command<String> command) throws IOException {
		String[] body = new String[1];
		command.registerCommandResultReceiver(new CommandResult<String>() {
			public void onParsedResultReceived(String result, int status) {
				body[0] = result;
			}

			public void onParsedResultFailed(String reason) {
				throw new AssertionError(reason);
			}
		});
		command.execute();
		return body[0];
	}

	/** The account's balance as the stand-in tells it now, through the app's own command. */
	protected static long balance(long account) throws Exception {
		String answer = call(new GetAccountDetailsCommand(DataContext.getInstance(app()).getUser(), account, "en"));
		return new Account(new JSONObject(answer).getJSONObject("account")).getBalance();
	}

	/**
	 * Runs the steps while the server's port takes each request and resets its connection unanswered, then starts
	 * the stand-in again on its port, its state anew; fails if a thread of the app's dies meanwhile.
	 */
	protected void offline(Runnable steps) throws Exception {
		int port = server.getPort();
		Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		server.stop();
		ServerSocket socket = new ServerSocket(port);
		Thread resets = new Thread(() -> {
			try {
				while (true) {
					Socket connection = socket.accept();
					connection.setSoLinger(true, 0);
					connection.setSoTimeout(200);
					try {
						while (connection.getInputStream().read() != -1) {
						}
					} catch (SocketTimeoutException e) {
					}
					connection.close();
				}
			} catch (IOException e) {
			}
		});
		resets.start();
		try {
			steps.run();
			settle();
		} finally {
			socket.close();
			resets.join();
			Thread.setDefaultUncaughtExceptionHandler(before);
			server = StandInServer.start(port);
		}
		assertNull(crash[0]);
	}

	/** Lets the app's command threads end, and their answers land, within the test that started them. */
	@After
	public void settle() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getClass().getName().startsWith("tm.viking.hugo.")) {
				thread.join(5000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands the answer to a new command thread of the owner's (e.g. "LoginThread"), as its command does with the server's. */
	@SuppressWarnings("unchecked")
	protected static void deliver(Object owner, String thread, String answer) throws Exception {
		Constructor<?> made = Class.forName(owner.getClass().getName() + "$" + thread).getDeclaredConstructors()[0];
		Object[] args = new Object[made.getParameterCount()];
		args[0] = owner;
		made.setAccessible(true);
		((CommandResult<String>) made.newInstance(args)).onParsedResultReceived(answer, 200);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
