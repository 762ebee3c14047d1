/*
 * Shared constants: an accent colour, build flags, HTTP timeouts and authentication user names,
 * the server base URL, and the command paths the network commands build their requests from. It
 * also holds a small fade-in helper for views.
 */
package tm.viking.hugo;

import android.view.View;

public class GlobalConstants {

	
	/**
	 * ARGB value with full alpha.
	 */
	public static final int ORANGE = 0xfff39600;
	 
	public static final boolean	APP_DEBUG					= true;

	public static final boolean	APP_SERVICE_TEST			= false;

	public static final int		HTTP_CONNECTION_TIMEOUT		= 10000;

	/**
	 * Reuses the connection timeout value, so changing one changes both.
	 */
	public static final int		HTTP_READ_TIMEOUT			= HTTP_CONNECTION_TIMEOUT;

	public static final int		HTTP_READ_TIMEOUT_FILEUPLOAD	= 60000;

	public static final String	HTTP_AUTH_USERNAME			= "edteszt";
	public static final String	HTTP_AUTH_PASSWORD			= "<HTTP_AUTH_PASSWORD>";

	public static final String	HTTP_NMFR_AUTH_USERNAME			= "nmfr";

	/**
	 * Base of every command URL, ending in a slash. The system property hugo.server replaces it.
	 */
	public static final String	SERVER_URL					= System.getProperty("hugo.server", "https://hugomobilelight.hu-go.hu/");

	/**
	 * Most paths end with a language query parameter filled through %s; COMMAND_GEOCODE takes
	 * search, db and language in that order.
	 */
	public static final String	COMMAND_LOGIN				= "/customers/login?language=%s";
	public static final String	COMMAND_GET_VEHICLES		= "/customers/get_accountvehicles/?language=%s";
	public static final String	COMMAND_GET_VEHICLE			= "/customers/get_vehicle/?language=%s";
	public static final String	COMMAND_SAVE_VEHICLE		= "/customers/save_accountvehicle/?language=%s";
	public static final String	COMMAND_GET_ACCOUNTS		= "/customers/get_accounts?language=%s";
	public static final String	COMMAND_GET_ACCOUNT_DETAILS	= "/customers/get_account_details?language=%s";
	public static final String	COMMAND_GET_CARDS			= "/customers/get_cards?language=%s";
	public static final String	COMMAND_NMFR_TOPUP			= "/customers/save_adhoctopup?language=%s";
	public static final String	COMMAND_GEOCODE				= "/roadtolls/geocode?search=%s&db=%s&language=%s";
	public static final String	COMMAND_CALCULATE_ROUTE		= "/roadtolls/calculateRoute";
	public static final String	COMMAND_PAYMENT				= "/roadtolls/nmfr_vpospayment?language=%s";
	public static final String	COMMAND_BALANCE_PAYMENT		= "/roadtolls/balancePayment?language=%s";
	public static final String	COMMAND_GET_TWO_PHASE_TOPUP_TRANSACTION		= "ud_purchases/get_adhoc_topuppurchase?language=%s";
	public static final String	COMMAND_GET_TWO_PHASE_TRANSACTION		= "ud_purchases/get_adhoc_purchase?language=%s";
	public static final String	COMMAND_GET_TRANSACTION		= "/roadtolls/getNmfrTransaction?language=%s";
	/**
	 * %d must receive an integer argument, or String.format throws
	 * IllegalFormatConversionException.
	 */
	public static final String	COMMAND_GET_ARTICLE			= "/contents/getArticle/%d";
	public static final String	COMMAND_UPDATE_CONTENT		= "/contents/update/%s/%d";
	public static final String	COMMAND_GET_VALUES			= "/roadtolls/getValues/%d?language=%s";
	public static final String	COMMAND_GET_PURCHASES		= "/customers/get_purchases?language=%s";
	public static final String	COMMAND_GET_PURCHASE		= "/customers/get_purchase?language=%s";
	public static final String	COMMAND_MAP					= "/roadtolls/map";

	/**
	 * Fades the view from fully transparent to opaque over the given milliseconds;
	 * setListener(null) clears any listener left on the view's shared animator by an earlier
	 * animation, so its callbacks do not fire again.
	 */
	public static void show(View view, long duration) {
		view.setVisibility(View.VISIBLE);
		view.setAlpha(0);
		view.animate().alpha(1).setDuration(duration).setListener(null);
	}
}
