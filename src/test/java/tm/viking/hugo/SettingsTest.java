/*
 * Tests the settings screen. Turning the remember-password switch on makes LoginActivity fill in
 * the stored password. Choosing a language stores it, finishes settings and restarts MainActivity,
 * after which the app's data loads again in that language. The default locale is saved for each
 * test and restored afterwards, because the language change alters it.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.quatarex.hugo.R;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import tm.viking.hugo.adapters.CountryCodesAdapter;
import tm.viking.hugo.model.DataContext;

/** Job 7: the settings screen's remember-password switch and language list. */
public class SettingsTest extends AppTestSupport {

	/**
	 * The default locale is captured when the test instance is created, before the test can change
	 * it.
	 */
	private final Locale locale = Locale.getDefault();

	/** MainActivity sets the JVM's default locale to the chosen language. */
	@After
	public void restoreLocale() {
		Locale.setDefault(locale);
	}

	@Test
	public void rememberPasswordSwitchMakesTheLoginFormFillInThePassword() {
		signIn("kovacs", "Kovacs123", 2000001);
		startMain();
		// While the switch is off, the login form opens with an empty password.
		assertEquals("", password(start(LoginActivity.class)));

		SettingsActivity settings = start(SettingsActivity.class);
		Switch remember = settings.findViewById(R.id.settings_password_switch);
		assertFalse(remember.isChecked());
		remember.performClick();
		assertTrue(PrefManager.getInstance(app()).getBoolean("password_switch"));
		assertEquals("Kovacs123", password(start(LoginActivity.class)));
	}

	@Test
	public void languageChoiceRestartsTheMainScreenAndLaterRequestsCarryIt() {
		// The controller is kept so the restart intent can be delivered to the same MainActivity
		// instance.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = controller.get();
		// Settings are opened only after values and categories have loaded.
		waitFor(() -> DataContext.getInstance(main).getValues() != null && DataContext.getInstance(main).getCategories() != null);

		SettingsActivity settings = start(SettingsActivity.class);
		ListView languages = settings.findViewById(R.id.settings_language_list);
		CountryCodesAdapter adapter = (CountryCodesAdapter) languages.getAdapter();
		// English starts out selected, and Hungarian is the second entry.
		assertEquals("en", adapter.getItem(adapter.getSelected()).first);
		assertEquals("hu", adapter.getItem(1).first);
		clickItem(languages, 1);
		assertEquals("hu", PrefManager.getInstance(app()).getString("lang"));
		assertTrue(settings.isFinishing());
		Intent reload = shadowOf(settings).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), reload.getComponent().getClassName());

		// Delivering the reload intent and idling recreates the activity, so the restarted
		// instance differs from the first one.
		controller.newIntent(reload);
		shadowOf(Looper.getMainLooper()).idle();
		MainActivity restarted = controller.get();
		assertNotSame(main, restarted);
		assertEquals("hu", restarted.getString(R.string.language));
		DataContext dc = DataContext.getInstance(restarted);
		// Values and contents loaded after the restart have to be in Hungarian.
		waitFor(() -> dc.getValues() != null && "hu".equals(dc.getValues().getLanguage())
				&& dc.getContents() != null && "hu".equals(dc.getContents().getLanguage()));
	}

	private static String password(LoginActivity login) {
		return ((EditText) login.findViewById(R.id.login_password)).getText().toString();
	}
}
