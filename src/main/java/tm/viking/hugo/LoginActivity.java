/*
 * Collects a user name and password, keeps the login button enabled only while both fields hold
 * text, and on a tap runs a login command on a background thread. That thread is also the
 * command's result receiver: a JSON reply with an "error" key shows a dialog, while any other
 * reply builds a User from its "User" object, saves the raw reply to user.json, stores the user in
 * DataContext and the name in preferences, and then opens SelectAccountActivity for a result. Each
 * callback changes views only through runOnUiThread and hides the progress view. When account
 * selection returns RESULT_OK, this screen also finishes with RESULT_OK.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.quatarex.hugo.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

import tm.viking.hugo.commands.LoginCommand;
import tm.viking.hugo.model.DataContext;
import tm.viking.hugo.model.User;
import tm.viking.hugo.net.CommandResult;

public class LoginActivity extends Activity {
	private EditText userName;
	private EditText password;
	private View progress;
	private View buttonNext;

	/**
	 * Request code for the SelectAccountActivity launch; onActivityResult reacts only to this
	 * value.
	 */
	protected static final int ACTION_NEXT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		userName = (EditText)findViewById(R.id.login_username);
		buttonNext = findViewById(R.id.login_login);
		buttonNext.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Recomputes the enabled state before checking it, so a tap starts a login only
				// when both fields are non-empty.
				setNextEnabled();
				if (buttonNext.isEnabled()) {
					progress.setVisibility(View.VISIBLE);
					// Runs the network call off the UI thread; the outcome arrives through
					// LoginThread's callbacks.
					new LoginThread().start();
				}
			}
		});
		
		userName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				setNextEnabled();
			}
		});

		findViewById(R.id.login_username_row).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				userName.requestFocus();
			}
		});
		password = (EditText)findViewById(R.id.login_password);
		password.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			
			@Override
			public void afterTextChanged(Editable s) {
				setNextEnabled();
			}
		});

		// A name saved by an earlier successful login is filled in, and focus moves straight to
		// the password field.
		String username = PrefManager.getInstance(this).getString("username");
		if (username != null) {
			userName.setText(username);
			password.requestFocus();
		} else {
			userName.requestFocus();
			
		}

		String p = PrefManager.getInstance(this).getString("password");
		// The saved password is restored only when the password_switch preference is true, which
		// defaults to false.
		if (PrefManager.getInstance(this).getBoolean("password_switch", false) && p != null) {
			password.setText(p);
		}

		findViewById(R.id.login_password_row).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				password.requestFocus();
			}
		});

		findViewById(R.id.login_exit).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(RESULT_OK);
				finish();
			}
		});

		// Assigned at the end of onCreate; no click can reach the listener before onCreate
		// returns, so the listener always sees this set.
		progress = findViewById(R.id.login_progress);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only ACTION_NEXT is handled; RESULT_OK from account selection closes this screen too and
		// passes the result up, while any other result leaves the login form showing.
		switch (requestCode) {
		case ACTION_NEXT:
			if (resultCode == RESULT_OK) {
				setResult(RESULT_OK);
				finish();
			}
			break;
		}
	}

	public void setNextEnabled() {
		// Whitespace counts as text, so a single space in each field enables the button.
		boolean enabled = (userName.getText().toString().length() > 0) && (password.getText().toString().length() > 0);
		buttonNext.setEnabled(enabled);
	}

	/**
	 * Acts as both the worker thread and the command's result receiver; its callbacks reach views
	 * only via runOnUiThread, since they are not assumed to run on the UI thread.
	 */
	private class LoginThread extends Thread implements CommandResult<String> {

		@Override
		public void run() {
			// The field text is read from this background thread; the language code comes from a
			// string resource.
			LoginCommand loginc = new LoginCommand(userName.getText().toString(), password.getText().toString(), getString(R.string.language));
			loginc.registerCommandResultReceiver(this);
			try {
				loginc.execute();
			} catch (Exception e) {
				// An exception thrown by execute goes through the same failure path as a failed
				// command.
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultReceived(String result, int responseCode){
			Log.e("LoginCommand Received", result);
			try {
				// A reply that is not a JSON object, or that lacks "User", throws here and ends in
				// onParsedResultFailed.
				JSONObject root = new JSONObject(result);
				if (root.has("error")) {
					final String message = root.getString("error");
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
							builder.setMessage(message);
							builder.setPositiveButton(R.string.station_error_ok, null);
							builder.show();
						}});
				} else {
					User u = new User(root.getJSONObject("User"));
					// The whole raw reply is written, not just the User object, replacing any
					// earlier file.
					File file = new File(getFilesDir(), "user.json");
					try {
						FileOutputStream os = new FileOutputStream(file);
						try {
							os.write(result.getBytes("UTF-8"));
							os.flush();
						} finally {
							os.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
					// The user is stored before the next screen is started, so
					// SelectAccountActivity can read it.
					DataContext.getInstance(LoginActivity.this).setUser(u);
					PrefManager.getInstance(LoginActivity.this).setString("username", userName.getText().toString());
					PrefManager.getInstance(LoginActivity.this).setString("password", password.getText().toString());
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							progress.setVisibility(View.GONE);
							Intent i = new Intent(LoginActivity.this, SelectAccountActivity.class);
							startActivityForResult(i, ACTION_NEXT);
						}});
				}
			} catch (Exception e) {
				onParsedResultFailed(e.toString());
			}
		}

		@Override
		public void onParsedResultFailed(String result){
			// Failures only log and hide the progress view; no message is shown to the user.
			Log.e("LoginCommand Failed", result);
			runOnUiThread(new Runnable(){

				@Override
				public void run() {
					progress.setVisibility(View.GONE);
				}});
		}
	}
}
