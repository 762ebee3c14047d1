package tm.viking.hugo.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Signed-in customer. DataContext restores it from the "User" object in user.json.
 */
public class User
{
// ------------------------------------------------------------------------------------------------
// Fields

	/**
	 * Session id пользователя.
	 */
	private long sessionId;

	/**
	 * Номер клиента.
	 */
	private long customerNumber;

	/**
	 * ФИО пользователя.
	 */
	private String customerName;

	/**
	 * Текст поля "Адрес выставления счета".
	 */
	private String defaultBillingAddress;

	/**
	 * Признак, валидирован ли клиент как плательщик.
	 */
	private boolean validated;

	/**
	 * Признак, является ли клиент юр. лицом.
	 */
	private boolean corporation;

// ------------------------------------------------------------------------------------------------
// Constructors

	/**
	 * Конструктор.
	 *
	 * @param json разобранные данные по пользователю.
	 */
	public User(JSONObject json) throws JSONException
	{
		// With null json, both numbers stay 0, both texts stay null and both flags stay false.
		if (json != null)
		{
			// Every key except defaultBillingAddress is required. A missing one throws
			// JSONException, and no user is built.
			sessionId = json.getLong("session_id");
			customerNumber = json.getLong("customerNumber");
			customerName = json.getString("customerName");
			defaultBillingAddress = json.has("defaultBillingAddress") ? json.getString("defaultBillingAddress") : null;
			validated = json.getBoolean("validated");
			corporation = json.getBoolean("corporation");
		}
	}

// ------------------------------------------------------------------------------------------------
// Public methods

	/**
	 * Возвращает session_id пользователя.
	 *
	 * @return session_id пользователя.
	 */
	public long getSessionId()
	{
		return sessionId;
	}

	/**
	 * Возвращает номер клиента.
	 *
	 * @return номер клиента.
	 */
	public long getCustomerNumber()
	{
		return customerNumber;
	}

	/**
	 * Возвращает имя пользователя.
	 *
	 * @return имя пользователя.
	 */
	public String getCustomerName()
	{
		return customerName;
	}

	/**
	 * Возвращает признак, валидирован ли клиент как плательщик.
	 *
	 * @return признак, валидирован ли клиент как плательщик.
	 */
	public boolean getValidated()
	{
		return validated;
	}

	/**
	 * Возвращает признак, является ли клиент юр. лицом.
	 *
	 * @return признак, является ли клиент юр. лицом.
	 */
	public boolean getCorporation()
	{
		return corporation;
	}

	/**
	 * Возвращает текст поля "Адрес выставления счета".
	 *
	 * @return текст поля "Адрес выставления счета".
	 */
	public String getDefaultBillingAddress()
	{
		return defaultBillingAddress;
	}
}
