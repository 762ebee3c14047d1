/*
 * Lets the user choose between using the app without an account and logging in. The ad hoc choice
 * stores -1 under "account" in PrefManager and replaces this screen with MainActivity. The
 * registered choice opens LoginActivity for a result, and only an OK result closes this screen and
 * passes OK back to its own caller.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.quatarex.hugo.R;

public class AccountOptionsActivity extends Activity {

    /**
     * Request code for LoginActivity, matched in onActivityResult.
     */
    protected static final int ACTION_NEXT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_options);

        findViewById(R.id.account_adhoc).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PrefManager prefManager = PrefManager.getInstance(AccountOptionsActivity.this);
                // Ad hoc use is recorded as account -1 before MainActivity starts.
                prefManager.setLong("account", -1);

                Intent intent = new Intent(AccountOptionsActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });

        findViewById(R.id.account_registered).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AccountOptionsActivity.this, LoginActivity.class);
                startActivityForResult(intent, ACTION_NEXT);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_NEXT:
                // A cancelled or other result leaves this screen open so the user can choose
                // again.
                if (resultCode == Activity.RESULT_OK) {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }
}
