package tm.viking.hugo.model;

import android.database.Cursor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import tm.viking.hugo.db.LocalDbAdapter;

/**
 * Bought ticket, built from a purchase response, from a bare road toll ticket object, or from a
 * database row.
 */
public class Ticket
{
// ------------------------------------------------------------------------------------------------
// Fields

	/**
	 * Ид билета в БД.
	 */
	private long ticketId;

	/**
	 * Id покупки билета от производителя.
	 */
	private String nmfrPurchaseId;

	/**
	 * Id транзакции на сервере Хьюго.
	 */
	private String transactionId;

	/**
	 * Id транзакции на сервере Толл.
	 */
	private String roadTollId;

	/**
	 * Дата покупки билета пользователем.
	 */
	private Date purchaseDate;

	/**
	 * Начало действия билета.
	 */
	private Date validityStart;

	/**
	 * Конец действия билета.
	 */
	private Date validityEnd;

	/**
	 * Станция прибытия.
	 */
	private String routeTo;

	/**
	 * Станция отправления.
	 */
	private String routeFrom;

	/**
	 * Стоимость билета.
	 */
	private int ticketPrice;

	/**
	 * Номерной знак транспортного средства, для которого куплен билет.
	 */
	private String licensePlateNumber;

	/**
	 * Текущий статус билета.
	 */
	private String state;

	/**
	 * Информация о получении билета (JSON).
	 */
	private String routeInfo;

	/**
	 * Данные по транспортному средству для которого куплен билет.
	 */
	private Vehicle vehicle;

	/**
	 * Ид карты оплаты через которую был куплен билет.
	 */
	private long bankCardId;

	/**
	 * URL страницы OTP.
	 */
	private String urlOTP;

// ------------------------------------------------------------------------------------------------
// Constructors

	/**
	 * Конструктор.
	 */
	public Ticket()
	{
		// -1 marks a ticket not yet stored in the database.
		ticketId = -1L;
	}

	public Ticket(JSONObject jDatum, String routeInfo) throws JSONException
	{
		ticketId = -1L;

		// These three keys are optional. A missing one leaves its field null.
		if (jDatum.has("OTPURL"))
			urlOTP = jDatum.getString("OTPURL");

		if (jDatum.has("TrnId"))
			transactionId = jDatum.getString("TrnId");

		if (jDatum.has("nmfrPurchaseId"))
			nmfrPurchaseId = jDatum.getString("nmfrPurchaseId");

		JSONObject jTicket = null;
		// roadTollTicket may be a single object or an array, and only the array's first element is
		// used. Any other value returns early, so only the optional ids above are set and
		// everything else stays null or 0.
		Object object = jDatum.get("roadTollTicket");
		if (object instanceof JSONObject)
			jTicket = (JSONObject) object;
		else if (object instanceof JSONArray)
			jTicket = ((JSONArray) object).getJSONObject(0);
		else
			return;

		roadTollId = jTicket.getString("roadTollTrnNumber");
		// The purchase date is the moment of construction, not a value from the response.
		purchaseDate = new Date();

		// If the start date fails to parse, both validity fields stay null. If only the end fails,
		// the start is kept. The ticket is built either way.
		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			validityStart = dateFormat.parse(jTicket.getString("validityStart"));
			validityEnd = dateFormat.parse(jTicket.getString("validityEnd"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Если итинерарий передан строкой с сериализованным JSON-массивом
		object = jTicket.get("itiner");
		// itiner holds a JSON array of points as text. The first point's location is the departure
		// and the last point's location is the arrival. With fewer than two points both stay null.
		if (object instanceof String)
		{
			String itinerJSON = jTicket.getString("itiner");

			JSONArray points = new JSONArray(itinerJSON);
			if (points.length() >= 2)
			{
				JSONObject location = points.getJSONObject(0);

				routeFrom = location.getString("location");

				location = points.getJSONObject(points.length() - 1);

				routeTo = location.getString("location");
			}
		}

		ticketPrice = jTicket.getInt("costBr");

		JSONObject jVehicle = jTicket.getJSONObject("vehicle");
		licensePlateNumber = jVehicle.getString("licensePlateNumber");

		this.routeInfo = routeInfo;

		vehicle = new Vehicle(jVehicle);

		// 0 means no payment card is linked yet. setBankCardId fills it in later.
		bankCardId = 0;
	}

	/**
	 * Конструктор.
	 *
	 * @param json разобранные данные по билету.
	 */
	public Ticket(JSONObject json) throws JSONException
	{
		ticketId = -1L;

		transactionId = null;

		roadTollId = json.getString("roadTollTrnNumber");
		purchaseDate = new Date();

		try
		{
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

			validityStart = dateFormat.parse(json.getString("validityStart"));
			validityEnd = dateFormat.parse(json.getString("validityEnd"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// Если итинерарий передан строкой с сериализованным JSON-массивом
		String itinerJSON = json.getString("itiner");
		// getString runs before the type check, so a missing itiner key throws. A JSON null comes
		// back as the text "null" and is skipped here.
		if (json.get("itiner") instanceof String && itinerJSON != null && !itinerJSON.contentEquals("null"))
		{
			JSONArray points = new JSONArray(itinerJSON);
			if (points.length() >= 2)
			{
				JSONObject location = points.getJSONObject(0);

				routeFrom = location.getString("location");

				location = points.getJSONObject(points.length() - 1);

				routeTo = location.getString("location");
			}
		}

		ticketPrice = json.getInt("costBr");

		JSONObject jVehicle = json.getJSONObject("vehicle");
		licensePlateNumber = jVehicle.getString("licensePlateNumber");

		vehicle = new Vehicle(jVehicle);

		bankCardId = 0;

		// Unlike the other JSON constructor, this one builds routeInfo itself. For example, price
		// 1500 with no itiniaryStr gives {"price":1500}.
		JSONObject result = new JSONObject();
		result.put("price", ticketPrice);

		if (json.has("itiniaryStr"))
			result.put("itiniaryStr", json.get("itiniaryStr"));

		routeInfo = result.toString();
	}

// ------------------------------------------------------------------------------------------------
// Public methods

	/**
	 * Возвращает ИД билета в БД.
	 *
	 * @return ИД билета в БД.
	 */
	public long getId()
	{
		return ticketId;
	}

	/**
	 * Устанавливает ИД билета в БД.
	 *
	 * @param ticketId ИД билета в БД.
	 */
	public void setId(long ticketId)
	{
		this.ticketId = ticketId;
	}

	public String getOTPUrl()
	{
		return urlOTP;
	}

	/**
	 * Возвращает Id транзакции на сервере Хьюго.
	 *
	 * @return Id транзакции на сервере Хьюго.
	 */
	public String getTransactionId()
	{
		return transactionId;
	}

	/**
	 * Возвращает Id покупки билета от производителя.
	 *
	 * @return Id покупки билета от производителя.
	 */
	public String getNmfrPurchaseId()
	{
		return nmfrPurchaseId;
	}

	/**
	 * Возвращает Id транзакции на сервере Хьюго, отформатированный для отображения на экране.
	 *
	 * @return Id транзакции на сервере Хьюго, отформатированный для отображения на экране.
	 */
	public String getFormattedTransactionId()
	{
		// Splits the id into groups of four characters, each followed by a space. A remainder
		// shorter than four is left out: "ABCDEFGHIJ" gives "ABCD EFGH ".
		String transId = "";

		final int length = transactionId.length();
		for (int i = 0; i < length / 4; i++)
			transId += transactionId.substring(i * 4, (i * 4) + 4) + " ";

		return transId;
	}

	/**
	 * Возвращает Id транзакции на сервере Толл.
	 *
	 * @return Id транзакции на сервере Толл.
	 */
	public String getRoadTollId()
	{
		return roadTollId;
	}

	/**
	 * Возвращает дату покупки билета пользователем.
	 *
	 * @return дата покупки билета пользователем.
	 */
	public Date getPurchaseDate()
	{
		return purchaseDate;
	}

	/**
	 * Возвращает начало действия билета.
	 *
	 * @return начало действия билета.
	 */
	public Date getValidityStart()
	{
		return validityStart;
	}

	/**
	 * Возвращает конец действия билета.
	 *
	 * @return конец действия билета.
	 */
	public Date getValidityEnd()
	{
		return validityEnd;
	}

	/**
	 * Возвращает станцию прибытия.
	 *
	 * @return станция прибытия.
	 */
	public String getRouteTo()
	{
		return routeTo;
	}

	/**
	 * Возвращает станцию отправления.
	 *
	 * @return станция отправления.
	 */
	public String getRouteFrom()
	{
		return routeFrom;
	}

	/**
	 * Возвращает стоимость билета.
	 *
	 * @return стоимость билета.
	 */
	public int getTicketPrice()
	{
		return ticketPrice;
	}

	/**
	 * Возвращает номерной знак транспортного средства, для которого куплен билет.
	 *
	 * @return номерной знак транспортного средства, для которого куплен билет.
	 */
	public String getLicensePlateNumber()
	{
		return licensePlateNumber;
	}

	/**
	 * Возвращает текущий статус билета.
	 *
	 * @return текущий статус билета.
	 */
	public String getState()
	{
		return state;
	}

	/**
	 * Возвращает информацию о получении билета.
	 *
	 * @return информация о получении билета.
	 */
	public String getRouteInfo()
	{
		return routeInfo;
	}


	/**
	 * Конструктор.
	 *
	 * @param cursor Ридер с полями билета.
	 */
	public Ticket(Cursor cursor)
	{
		ticketId = cursor.getLong(cursor.getColumnIndex(LocalDbAdapter.KEY_TICKET_ID));
		nmfrPurchaseId = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_NMFR_PURCHASE_ID));
		transactionId = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_TRANSACTION_ID));
		roadTollId = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_ROAD_TOLL_ID));
		// Dates are stored as epoch milliseconds.
		purchaseDate = new Date(cursor.getLong(cursor.getColumnIndex(LocalDbAdapter.KEY_PURCHASE_DATE)));
		validityStart = new Date(cursor.getLong(cursor.getColumnIndex(LocalDbAdapter.KEY_VALIDITY_START)));
		validityEnd = new Date(cursor.getLong(cursor.getColumnIndex(LocalDbAdapter.KEY_VALIDITY_END)));
		routeTo = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_ROUTE_TO));
		routeFrom = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_ROUTE_FROM));
		ticketPrice = cursor.getInt(cursor.getColumnIndex(LocalDbAdapter.KEY_TICKET_PRICE));
		licensePlateNumber = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_LICENSE_PLATE_NUMBER));
		state = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_STATE));
		routeInfo = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_ROUTEINFO));
		bankCardId = cursor.getLong(cursor.getColumnIndex(LocalDbAdapter.KEY_BANKCARD_ID));
		// Vehicle fields are read from the same cursor row, so that row must carry the vehicle
		// columns too.
		vehicle = new Vehicle(cursor);
	}

	/**
	 * Возвращает данные по транспортному средству для которого куплен билет.
	 *
	 * @return данные по транспортному средству для которого куплен билет.
	 */
	public Vehicle getVehicle()
	{
		return vehicle;
	}

	/**
	 * Возвращает Ид карты оплаты через которую был куплен билет.
	 *
	 * @return Ид карты оплаты через которую был куплен билет.
	 */
	public long getBankCardId()
	{
		return bankCardId;
	}

	/**
	 * Устанавливает Ид карты оплаты через которую был куплен билет.
	 *
	 * @param bankCardId Ид карты оплаты через которую был куплен билет.
	 */
	public void setBankCardId(long bankCardId)
	{
		this.bankCardId = bankCardId;
	}
}
