/*
 * Starts MainActivity under Robolectric and checks how DataContext's downloaded values and
 * contents fill the main list. It also checks how they are cached in files and read back when a
 * later instance starts. joinDataThreads waits for DataContext's download threads, so their
 * answers are applied and cached before the instance is destroyed. The cache is tied to the
 * language: a Hungarian context finds nothing, and an English one finds the earlier data again.
 * The last tests check that an empty cache file does not block startup and what numbers the
 * listeners hear for unreadable answers.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.quatarex.hugo.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

import tm.viking.hugo.model.Contents;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.Values;

/** Jobs 3 and 4: the main screen's values, contents and cards; DataContext's cache. */
public class MainScreenTest extends AppTestSupport {

	@Test
	public void valuesAndContentsLoadAndALaterStartShowsTheCachedOnes() throws Exception {
		MainActivity first = startMain();
		ListView list = first.findViewById(R.id.main_list);
		assertEquals("How it works", title(list, 0));
		assertEquals("Buy a route ticket", title(list, 1));
		// The downloads must finish and be written to the cache before destroy, or the later start
		// would have nothing to read.
		joinDataThreads();

		// Dropping the instance makes the next start build a new DataContext that has to read the
		// cached files.
		DataContext.destroy(first);
		MainActivity later = start(MainActivity.class);
		ListView cached = later.findViewById(R.id.main_list);
		// The two cards come from the cache, and the progress view is hidden, as checked at the
		// end.
		assertEquals(2, cached.getAdapter().getCount());
		assertEquals("How it works", title(cached, 0));
		assertEquals(5, DataContext.getInstance(later).getContentsVersion());
		assertEquals(View.GONE, later.findViewById(R.id.main_progress).getVisibility());
	}

	@Test
	public void infoAndNoNetworkCardsOpenTheirPages() {
		MainActivity main = startMain();
		ListView list = main.findViewById(R.id.main_list);
		clickItem(list, 0);
		ArticleActivity info = next(main, ArticleActivity.class);
		assertEquals("How it works", ((TextView) info.findViewById(R.id.article_title)).getText().toString());
		assertTrue(page(info).contains("Pick a vehicle, plan the route"));

		// With no active network, the adapter builds row 1 as the no-internet card the next time
		// it renders that row.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		assertEquals("No internet connection", title(list, 1));
		clickItem(list, 1);
		ArticleActivity noNet = next(main, ArticleActivity.class);
		assertTrue(page(noNet).contains("Tickets can be bought once the phone is online again"));
	}

	@Test
	public void cacheOutlivesEmptyAnswersAndIsNotUsedInAnotherLanguage() throws Exception {
		MainActivity main = startMain();
		joinDataThreads();
		DataContext dc = DataContext.getInstance(main);
		Values values = dc.getValues();
		Contents contents = dc.getContents();
		// After this refresh has run, the same Values and Contents instances are still held.
		dc.refresh();
		joinDataThreads();
		assertSame(values, dc.getValues());
		assertSame(contents, dc.getContents());

		// Builds a context with the same configuration but a Hungarian locale, so getInstance
		// after destroy builds an instance for that language.
		Configuration hu = new Configuration(app().getResources().getConfiguration());
		hu.setLocale(new Locale("hu"));
		Context huContext = app().createConfigurationContext(hu);
		DataContext.destroy(main);
		DataContext fromHu = DataContext.getInstance(huContext);
		// Nothing is read from the English cache for a Hungarian instance.
		assertNull(fromHu.getValues());
		assertNull(fromHu.getCategories());

		DataContext.destroy(huContext);
		DataContext fromEn = DataContext.getInstance(app());
		// The English cache is still there after the Hungarian instance, with version 3 and three
		// categories.
		assertEquals(3, fromEn.getValues().getVersion());
		assertEquals(3, fromEn.getCategories().size());
	}

	@Test
	public void anEmptyCacheFileIsSkipped() throws Exception {
		// A zero-length contents.json is placed in the cache directory before any instance is
		// built.
		new File(app().getCacheDir(), "contents.json").createNewFile();
		// Initialisation runs on a daemon thread, so a hang fails the test after 5 s and does not
		// keep the run alive.
		Thread init = new Thread(() -> DataContext.getInstance(app()));
		init.setDaemon(true);
		init.start();
		init.join(5000);
		assertFalse("init hangs", init.isAlive());
	}

	@Test
	public void answersThatCantBeReadAreReportedAsFailedAndAnEmptyListReadsEmpty() throws Exception {
		DataContext dc = DataContext.getInstance(app());
		List<Integer> heard = new ArrayList<>();
		dc.setContentsListener(heard::add);
		dc.setValuesListener(heard::add);
		// An answer that cannot be read as JSON makes each listener hear 0.
		deliver(dc, "UpdateContentsThread", "not json");
		deliver(dc, "GetValuesThread", "not json");
		assertEquals(Arrays.asList(0, 0), heard);
		// A readable values answer with an empty countryCodes object makes the listener hear -1
		// and leaves an empty country-code map.
		deliver(dc, "GetValuesThread", "{version:4,language:'en',countryCodes:{}}");
		assertEquals(Arrays.asList(0, 0, -1), heard);
		assertEquals(0, dc.getValues().getCountryCodes().size());
	}

	private static String title(ListView list, int position) {
		// Renders the row with no view to reuse and reads its title.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.ticket_title)).getText().toString();
	}

	private static String page(ArticleActivity article) {
		// The page is the HTML last passed to loadDataWithBaseURL.
		return shadowOf((WebView) article.findViewById(R.id.article_web)).getLastLoadDataWithBaseURL().data;
	}

	/** Waits for DataContext's download threads, so their answers are applied and cached. */
	private static void joinDataThreads() throws InterruptedException {
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			// Matches every thread whose class is nested in DataContext, anonymous classes
			// included, and waits up to 10 s for each one; a thread still running after that is
			// left as it is.
			if (thread.getClass().getName().startsWith(DataContext.class.getName() + "$")) {
				thread.join(10000);
			}
		}
	}
}
