/*
 * Logs in by sending the username and password as a JSON string with a GET request to the login
 * URL for the given language. The server's reply text and status code, or the failure reason, are
 * passed to the command's result listener.
 */
package tm.viking.hugo.commands;

import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.GlobalConstants;
import tm.viking.hugo.net.Command;
import tm.viking.hugo.net.HTTPRequest;
import tm.viking.hugo.net.ResponseListener;

public class LoginCommand extends Command<String> {
	private JSONObject	params;

	public LoginCommand(String username, String password, String language) {
		mRequest = new HTTPRequest(GlobalConstants.SERVER_URL + String.format(GlobalConstants.COMMAND_LOGIN, language));
		params = new JSONObject();
		// A failed put only prints a stack trace, and execute still sends whatever params holds.
		try {
			params.put("username", username);
			params.put("password", password);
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
