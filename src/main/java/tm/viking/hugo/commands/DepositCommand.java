/*
 * Sends a top-up request for one account. The constructor fixes the URL by putting the language
 * into the COMMAND_NMFR_TOPUP pattern. It also fills a JSON object with the session fields, the
 * account and, when a card is given, a nested card object. execute then issues a GET carrying that
 * JSON text and passes the answer or the failure reason straight to the registered result
 * receiver.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.User;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class DepositCommand extends Command<String> {
	private JSONObject	params;

	/**
	 * The card block is built as StartPaymentCommand builds it.
	 */
	public DepositCommand(User user, long account, String topupType, BankCard card, String pin, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_NMFR_TOPUP, language));
		params = new JSONObject();
		try {
			params.put("username", user.getCustomerNumber());
			params.put("session_id", user.getSessionId());
			params.put("account_id", String.valueOf(account));
			params.put("topupType", topupType);
			// Without a card, no "registeredcard" key is sent at all.
			if (card != null) {
				JSONObject c = new JSONObject();
				c.put("shopId", card.getShopID());
				c.put("pin", pin);
				// The name fields go only with a card that is not yet registered.
				if (!card.getIsRegistered()) {
					c.put("cardName", card.getCardName());
					c.put("customerName", card.getCustomerName());
				}
				params.put("registeredcard", c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void execute() throws IOException {
		super.execute();
		mRequest.request("GET", new ResponseListener() {

			@Override
			public void onResponseReceived(int responseCode, String content) {
				mCommandResult.onParsedResultReceived(content, responseCode);
			}

			@Override
			public void onResponseFailed(String reason) {
				mCommandResult.onParsedResultFailed(reason);
			}
		}, params.toString());
	}
}
