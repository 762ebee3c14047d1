/*
 * Keeps one shared DataContext that holds the server-supplied contents and values, the local
 * database adapter and the saved user. getInstance creates it on the first call and runs init,
 * which opens the database and restores contents.json and values.json from the cache directory and
 * user.json from the files directory. refresh drops data whose language no longer matches
 * R.string.language, then starts two background threads that fetch newer data by version, write
 * good responses back to the cache and notify their listeners. The static context is used by all
 * of these steps and is cleared by destroy.
 */
package tm.viking.hugo.model;

import android.content.Context;
import android.util.Log;

import com.quatarex.hugo.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONObject;

import tm.viking.hugo.commands.GetValuesCommand;
import tm.viking.hugo.commands.UpdateContentsCommand;
import tm.viking.hugo.db.LocalDbAdapter;
import tm.viking.hugo.net.CommandResult;

public class DataContext
{
// ------------------------------------------------------------------------------------------------
// Interfaces

	public interface InitListener
	{
		/**
		 * result is -1 when data became usable, from the cache or the server, and 0 when a fetch
		 * failed while nothing had been loaded yet.
		 */
		void onInitComplete(int result);
	}

// ------------------------------------------------------------------------------------------------
// Internal classes

	private class UpdateContentsThread extends Thread implements CommandResult<String>
	{
		@Override
		public void run()
		{
			// The current contents version is sent, 0 when none is loaded, so the server can reply
			// with anything newer.
			final UpdateContentsCommand command = new UpdateContentsCommand(context.getString(R.string.language), getContentsVersion());

			command.registerCommandResultReceiver(this);

			try
			{
				command.execute();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Failure is reported only while no contents exist; once data is loaded, a failed
				// update silently keeps it.
				if (!isContentsInited && contentsListener != null)
					contentsListener.onInitComplete(0);
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode)
		{
			Log.e("UpdateContents Received", result);

			try
			{
				final JSONObject json = new JSONObject(result);
				final Contents contents = new Contents(json);

				// An empty response keeps the current contents and fires no listener, not even
				// with 0.
				if (!contents.isDataEmpty() && context != null)
				{
					// The new data is swapped in before the cache write, so a failed write still
					// leaves it in memory.
					DataContext.this.contents = contents;

					// сохраним новые контэнты в кэш
					final File file = new File(context.getCacheDir(), "contents.json");

					try
					{
						final FileOutputStream fileOutput = new FileOutputStream(file);

						try
						{
							// The raw response text is cached, so init can parse it back the same
							// way.
							fileOutput.write(result.getBytes("UTF-8"));

							fileOutput.flush();
						}
						finally
						{
							fileOutput.close();
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

					isContentsInited = true;

					// сообщим слушателю об успешной загрузке контэнтов
					if (contentsListener != null)
						contentsListener.onInitComplete(-1);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// Parse errors take the same path as fetch failures.
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(String error)
		{
			Log.e("UpdateContents Failed", error);
			if (!isContentsInited && contentsListener != null)
				contentsListener.onInitComplete(0);
		}
	}

	private class GetValuesThread extends Thread implements CommandResult<String>
	{
		@Override
		public void run()
		{
			final GetValuesCommand command = new GetValuesCommand(getValuesVersion(), context.getString(R.string.language));

			command.registerCommandResultReceiver(this);

			try
			{
				command.execute();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				if (!isValuesInited && valuesListener != null)
					valuesListener.onInitComplete(0);
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode)
		{
			Log.e("GetValues Received", result);

			try
			{
				final JSONObject json = new JSONObject(result);
				final Values values = new Values(json);

				if (context != null)
					if (result.length() > 2)
					{
						DataContext.this.values = values;

						// сохраним новые значения в кэш
						final File file = new File(context.getCacheDir(), "values.json");

						try
						{
							final FileOutputStream fileOutput = new FileOutputStream(file);

							try
							{
								fileOutput.write(result.getBytes("UTF-8"));

								fileOutput.flush();
							}
							finally
							{
								fileOutput.close();
							}
						}
						catch (IOException e)
						{
							e.printStackTrace();
						}

						isValuesInited = true;

						// сообщим слушателю об успешной загрузке значений
						if (valuesListener != null)
							valuesListener.onInitComplete(-1);
					}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(String error)
		{
			if (!isValuesInited && valuesListener != null)
				valuesListener.onInitComplete(0);
		}
	}

// ------------------------------------------------------------------------------------------------
// Static fields

	private static DataContext instance;

	/**
	 * The field is shared by every instance method and both threads, and it is nulled by destroy,
	 * which is why the response handlers check it before writing the cache.
	 */
	private static Context context;

// ------------------------------------------------------------------------------------------------
// Fields

	private LocalDbAdapter db;

	private Contents contents;

	/**
	 * getInstance runs init before any listener can be set, so a listener set afterwards learns
	 * about cached data only by checking getContents.
	 */
	private InitListener contentsListener;

	/**
	 * This is true once usable contents were loaded, and it suppresses the 0 failure callback from
	 * then on.
	 */
	private boolean isContentsInited = false;

	private Values values;

	private InitListener valuesListener;

	private boolean isValuesInited = false;

	private User user;

// ------------------------------------------------------------------------------------------------
// Static methods

	public static void setActivity(Context context)
	{
		DataContext.context = context;
	}

	public static DataContext getInstance(Context context)
	{
		// Later calls reuse the instance and fill in the context only if it was cleared, so the
		// first context is kept.
		if (instance == null)
		{
			DataContext.context = context;

			instance = new DataContext();
			instance.init();
		}

		if (DataContext.context == null)
			DataContext.context = context;

		return instance;
	}

	public static void destroy(Context context)
	{
		// Only the context the instance currently holds can tear it down, and the next getInstance
		// then builds and initialises a new instance.
		if (context == DataContext.context)
		{
			instance = null;
			DataContext.context = null;
		}
	}

// ------------------------------------------------------------------------------------------------
// Public methods

	public Contents getContents()
	{
		return contents;
	}

	public Values getValues()
	{
		return values;
	}

	public LocalDbAdapter getDb()
	{
		return db;
	}

	public User getUser()
	{
		return user;
	}

	public void setUser(User user)
	{
		this.user = user;
	}

	public void setValuesListener(InitListener valuesListener)
	{
		this.valuesListener = valuesListener;
	}

	public void setContentsListener(InitListener contentsListener)
	{
		this.contentsListener = contentsListener;
	}

	public void init()
	{
		db = new LocalDbAdapter(context);
		db.open();

		// загрузим контэнты из кэша
		File file = new File(context.getCacheDir(), "contents.json");

		try
		{
			FileInputStream fileInput = new FileInputStream(file);

			// The buffer is sized by available(), and the loop stops when read returns 0 or -1 at
			// end of file.
			int size = fileInput.available();
			byte[] buffer = new byte[size];
			while (fileInput.read(buffer) > 0) ;
			fileInput.close();

			String cache = convertDataToString(buffer);
			JSONObject json = new JSONObject(cache);

			contents = new Contents(json);
			// A cache in another language is discarded, e.g. cached "en" while the resource says
			// "de", so the version becomes 0 and the next refresh asks for full contents.
			if (!contents.getLanguage().contentEquals(context.getString(R.string.language)))
				contents = null;
		}
		catch (Exception e)
		{
		}
		// A parsed cache with version 0 still counts as not loaded, which matches
		// getContentsVersion returning 0 for no contents.
		if (contents != null && contents.getVersion() != 0)
		{
			isContentsInited = true;
			if (contentsListener != null)
				contentsListener.onInitComplete(-1);
		}
		else
			isContentsInited = false;

		// загрузим значения из кэша
		file = new File(context.getCacheDir(), "values.json");

		try
		{
			FileInputStream fileInput = new FileInputStream(file);

			int size = fileInput.available();
			byte[] buffer = new byte[size];
			while (fileInput.read(buffer) > 0) ;
			fileInput.close();

			String cache = convertDataToString(buffer);
			JSONObject json = new JSONObject(cache);

			values = new Values(json);
			if (!values.getLanguage().contentEquals(context.getString(R.string.language)))
				values = null;
		}
		catch (Exception e)
		{
		}
		if (values != null && values.getVersion() != 0)
		{
			isValuesInited = true;
			if (valuesListener != null)
				valuesListener.onInitComplete(-1);
		}
		else
			isValuesInited = false;

		// загрузим юзера из сохранённого файла
		file = new File(context.getFilesDir(), "user.json");

		try
		{
			FileInputStream fileInput = new FileInputStream(file);

			int size = fileInput.available();
			byte[] buffer = new byte[size];
			while (fileInput.read(buffer) > 0) ;
			fileInput.close();

			String cache = convertDataToString(buffer);
			JSONObject json = new JSONObject(cache);

			// The saved file wraps the fields in a "User" object, and any failure leaves user
			// unchanged.
			user = new User(json.getJSONObject("User"));
		}
		catch (Exception e)
		{
		}
	}

	public void refresh()
	{
		if (contents != null && !contents.getLanguage().contentEquals(context.getString(R.string.language)))
			contents = null;

		// Unlike contents, values are also dropped when their language is null.
		if (values != null && (values.getLanguage() == null || !values.getLanguage().contentEquals(context.getString(R.string.language))))
			values = null;

		// The two threads run independently and each notifies only its own listener, so there is
		// no fixed order of completion.
		new UpdateContentsThread().start();
		new GetValuesThread().start();
	}

	public ArrayList<Category> getCategories()
	{
		// This returns null rather than an empty list when no contents are loaded.
		return contents == null ? null : contents.getCategories();
	}

	public ArrayList<Article> getArticles(long categoryId)
	{
		return contents == null ? null : contents.getArticles(categoryId);
	}

	public long getContentsVersion()
	{
		// A return of 0 means nothing is loaded, and it is sent to the server as the starting
		// version.
		return contents == null ? 0 : contents.getVersion();
	}

	public long getValuesVersion()
	{
		return values == null ? 0 : values.getVersion();
	}

// ------------------------------------------------------------------------------------------------
// Helper methods

	// Декодирует UTF-8, пропуская BOM, если он есть
	public static String convertDataToString(byte[] data)
	{
		String string = null;

		try
		{
			if (data != null)
			{
				// The three UTF-8 byte-order-mark bytes are skipped, so EF BB BF 7B 7D decodes to
				// "{}". Null input or a decoding error returns null.
				if (data.length >= 3 && data[0] == (byte) 0xEF && data[1] == (byte) 0xBB && data[2] == (byte) 0xBF)
					string = new String(data, 3, data.length - 3, "UTF-8");
				else
					string = new String(data, "UTF-8");
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return string;
	}
}
