package tm.viking.hugo.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import tm.viking.hugo.db.LocalDbAdapter;

/**
 * Station built from JSON or from a local database row. Only the cursor form carries a database
 * id.
 */
public class Station
{
// ------------------------------------------------------------------------------------------------
// Fields

	/**
	 * ИД станции.
	 */
	private long stationId;

	/**
	 * Адрес станции.
	 */
	private String text;

	/**
	 * Тип станции.
	 */
	private String type;

	/**
	 * Широта станции.
	 */
	private double latitude;

	/**
	 * Долгота станции.
	 */
	private double longitude;

	/**
	 * Радиус станции.
	 */
	private double rLat;

	/**
	 * Радиус станции.
	 */
	private double rLong;

	/**
	 * Радиус станции в секундах.
	 */
	private double rLatSec;

	/**
	 * Радиус станции в секундах.
	 */
	private double rLongSec;

// ------------------------------------------------------------------------------------------------
// Constructors

	/**
	 * Конструктор.
	 */
	public Station()
	{
		// -1 marks a station not yet stored in the database.
		stationId = -1L;
	}

	/**
	 * Конструктор.
	 *
	 * @param json разобранные данные по станции.
	 */
	public Station(JSONObject json) throws JSONException
	{
		// With null json every field keeps its Java default, so the id is 0 here and not -1.
		if (json != null)
		{
			stationId = -1L;

			// Every key is required. A missing one throws JSONException, and no station is
			// returned.
			text = json.getString("address");
			type = json.getString("type");
			latitude = json.getDouble("lat");
			longitude = json.getDouble("long");
			rLat = json.getDouble("rlat");
			rLong = json.getDouble("rlong");
			rLatSec = json.getDouble("rlatsec");
			rLongSec = json.getDouble("rlongsec");
		}
	}

// ------------------------------------------------------------------------------------------------
// Public methods

	/**
	 * Возвращает ИД станции в БД.
	 *
	 * @return ИД станции в БД.
	 */
	public long getId()
	{
		return stationId;
	}

	/**
	 * Устанавливает ИД станции в БД.
	 *
	 * @param stationId ИД станции в БД.
	 */
	public void setId(long stationId)
	{
		this.stationId = stationId;
	}

	/**
	 * Возвращает адрес станции.
	 *
	 * @return адрес станции.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Возвращает тип станции.
	 *
	 * @return код типа станции.
	 */
	public String getType()
	{
		return type;
	}

	/**
	 * Возвращает широту станции.
	 *
	 * @return широта станции.
	 */
	public double getLatitude()
	{
		return latitude;
	}

	/**
	 * Возвращает долготу станции.
	 *
	 * @return долгота станции.
	 */
	public double getLongitude()
	{
		return longitude;
	}

	/**
	 * Возвращает радиус станции.
	 *
	 * @return радиус станции.
	 */
	public double getRLat()
	{
		return rLat;
	}

	/**
	 * Возвращает радиус станции.
	 *
	 * @return радиус станции.
	 */
	public double getRLong()
	{
		return rLong;
	}

	/**
	 * Возвращает радиус станции в секундах.
	 *
	 * @return радиус станции.
	 */
	public double getRLatSec()
	{
		return rLatSec;
	}

	/**
	 * Возвращает радиус станции в секундах.
	 *
	 * @return радиус станции.
	 */
	public double getRLongSec()
	{
		return rLongSec;
	}

	/**
	 * Конструктор.
	 *
	 * @param cursor Ридер с полями станции.
	 */
	public Station(Cursor cursor)
	{
		// Each column must be present in the cursor. getColumnIndex returns -1 for a missing
		// column, and the read then fails.
		stationId = cursor.getLong(cursor.getColumnIndex(LocalDbAdapter.KEY_STATION_ID));
		text = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_TEXT));
		type = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_TYPE));
		latitude = cursor.getDouble(cursor.getColumnIndex(LocalDbAdapter.KEY_LAT));
		longitude = cursor.getDouble(cursor.getColumnIndex(LocalDbAdapter.KEY_LONG));
		rLat = cursor.getDouble(cursor.getColumnIndex(LocalDbAdapter.KEY_RLAT));
		rLong = cursor.getDouble(cursor.getColumnIndex(LocalDbAdapter.KEY_RLONG));
		rLatSec = cursor.getDouble(cursor.getColumnIndex(LocalDbAdapter.KEY_RLATSEC));
		rLongSec = cursor.getDouble(cursor.getColumnIndex(LocalDbAdapter.KEY_RLONGSEC));
	}
}
