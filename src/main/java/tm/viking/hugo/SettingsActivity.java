/*
 * The password switch is set from the "password_switch" preference and writes back on every
 * toggle. The language list marks the row whose code matches the stored "lang", or the resource
 * language when none is stored. A click stores the new code, then starts MainActivity with the
 * "reload" flag and closes this screen.
 */
package tm.viking.hugo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;

import com.quatarex.hugo.R;

import java.util.ArrayList;

import tm.viking.hugo.adapters.CountryCodesAdapter;
import tm.viking.hugo.model.DataContext;

/**
 * The remember-password switch and the language list. Picking a language stores it under "lang"
 * and has MainActivity recreate itself in that language.
 */
public class SettingsActivity extends Activity {

	private CountryCodesAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		final PrefManager prefs = PrefManager.getInstance(this);

		Switch passwordSwitch = (Switch)findViewById(R.id.settings_password_switch);
		// Defaults to off when the preference was never written.
		passwordSwitch.setChecked(prefs.getBoolean("password_switch", false));
		passwordSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				prefs.setBoolean("password_switch", isChecked);
			}
		});

		ArrayList<Pair<String, String>> codes = DataContext.getInstance(this).getValues().getLanguageCodes();
		adapter = new CountryCodesAdapter(this, codes);

		String current = prefs.getString("lang");
		if (current == null) {
			// With no stored choice, the language of the current resources marks the row.
			current = getString(R.string.language);
		}
		// Only the first matching code is marked. If no code matches, no row is selected.
		for (int i = 0; i < codes.size(); i++) {
			if (codes.get(i).first.contentEquals(current)) {
				adapter.setSelected(i);
				break;
			}
		}

		ListView listView = (ListView)findViewById(R.id.settings_language_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				// Stored before MainActivity starts, so that screen reads the new code.
				prefs.setString("lang", adapter.getItem(pos).first);

				Intent intent = new Intent(SettingsActivity.this, MainActivity.class);
				// Marks this start of MainActivity as a language change.
				intent.putExtra("reload", true);
				startActivity(intent);
				finish();
			}
		});

		findViewById(R.id.settings_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
}
