/*
 * Bank card record that can be created empty, read from a local database row or parsed from JSON.
 * Setters fill in the id, customer name, shop id and card name afterwards.
 */
package tm.viking.hugo.model;

import android.database.Cursor;

import org.json.JSONException;
import org.json.JSONObject;

import tm.viking.hugo.db.LocalDbAdapter;

public class BankCard {
	
	private long bankcardID;
	private String cardName;
	private String customerName;
	private String shopID;
	private boolean isRegistered;
	
	/**
	 * Starts with id -1, the same value the JSON constructor uses before setId assigns one.
	 */
	public BankCard() {
		bankcardID = -1;
		isRegistered = false;
	}

	public BankCard(Cursor cursor) {
		this.bankcardID = cursor.getLong(cursor.getColumnIndex(LocalDbAdapter.KEY_BANKCARD_ID));
		this.customerName = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_CUSTOMER_NAME));
		this.cardName = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_CARD_NAME));
		this.shopID = cursor.getString(cursor.getColumnIndex(LocalDbAdapter.KEY_SHOP_ID));
		// The stored short flag counts as registered only when it equals 1; any other value gives
		// false.
		this.isRegistered = cursor.getShort(cursor.getColumnIndex(LocalDbAdapter.KEY_IS_REGISTERED)) == 1 ? true : false;
	}

	/**
	 * Cards from JSON count as registered and get an empty customer name. If a key is missing, the
	 * exception is printed and fields not yet read stay null, so a missing shopId still keeps
	 * cardName.
	 */
	public BankCard(JSONObject jsonObject) {
		this.bankcardID = -1;
		this.customerName = "";
		try {
			cardName = jsonObject.getString("cardName");
			shopID = jsonObject.getString("shopId");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		this.isRegistered = true;
	}
	
	public long getId() {
		return bankcardID;
	}
	
	public void setId(long id) {
		bankcardID = id;
	}
	
	public String getCustomerName() {
		return customerName;
	}
	
	public void setCustomerName(String customerName) {
		this.customerName = customerName;
	}
	
	public String getShopID() {
		return shopID;
	}
	
	public void setShopId(String shopId) {
		shopID = shopId;
	}
	
	public boolean getIsRegistered() {
		return isRegistered;
	}
	
	public String getCardName() {
		return cardName;
	}
	
	public void setCardName(String cardName) {
		this.cardName = cardName;
	}
	
}
