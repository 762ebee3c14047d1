/*
 * Holds one account parsed from JSON. Id, number, code and payoff type come from the top level,
 * while balance and currency come from the nested "balance" object.
 */
package tm.viking.hugo.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Account {

	private long id;
	private long accountNumber;
	private String accountCode;
	private String accountPayoffType;
	private long balance;
	private String currency;

	/**
	 * A null object leaves the numbers at 0 and the strings null. A missing key throws
	 * JSONException from the getters.
	 */
	public Account(JSONObject jsonObject) throws JSONException {
		if (jsonObject != null) {
			this.id = jsonObject.getLong("id");
			this.accountNumber = jsonObject.getLong("accountNumber");
			this.accountCode = jsonObject.getString("accountCode");
			this.accountPayoffType = jsonObject.getString("accountPayoffType");

			JSONObject jsonBalance = jsonObject.getJSONObject("balance");
			this.balance = jsonBalance.getLong("currentBalance");
			this.currency = jsonBalance.getString("currency");
		}
	}

	public long getId() {
		return id;
	}

	public long getAccountNumber() {
		return accountNumber;
	}

	public String getAccountCode() {
		return accountCode;
	}

	public String getAccountPayoffType() {
		return accountPayoffType;
	}

	public long getBalance() {
		return balance;
	}

	public String getCurrency() {
		return currency;
	}
}
