/*
 * Drives the vehicle list and vehicle form of a signed-in haulier account against the server. The
 * tests cover opening a vehicle, saving a changed weight, refusing values that fail the form's
 * checks, losing the connection and receiving empty answers. openSecondVehicle brings every test
 * to a loaded form for the account's second vehicle. type and stored are the input and read-back
 * halves: stored reopens the form from the same intent, so the value it shows comes from the
 * server rather than from the edited screen.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quatarex.hugo.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 15: an account user edits one of the account's vehicles, and the server keeps the values. */
public class VehicleHandlingTest extends AppTestSupport {

	/** Signs in as the haulier, opens vehicle handling from the right menu and opens its second vehicle. */
	private static ManageVehicleActivity openSecondVehicle() {
		// Account 2000003 is expected to list exactly two vehicles, the second of them W-12345
		// registered in Austria.
		signIn("nagytrans", "Nagy2024", 2000003);
		MainActivity main = startMain();
		click(main, R.id.main_profile);
		clickItem(main.findViewById(R.id.rightmenu_list), 2);
		ManageVehiclesActivity vehicles = next(main, ManageVehiclesActivity.class);
		ListView list = vehicles.findViewById(R.id.manage_vehicles_list);
		// The list fills only after the server answers, so the count is awaited before any row is
		// read.
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Row 1 is built directly from the adapter, so its texts can be checked before it is
		// clicked.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("W-12345", ((TextView) row.findViewById(R.id.vehicle_title)).getText().toString());
		assertEquals("Austria", ((TextView) row.findViewById(R.id.vehicle_country)).getText().toString());
		clickItem(list, 1);
		ManageVehicleActivity form = next(vehicles, ManageVehicleActivity.class);
		// A non-empty total weight is the sign that the vehicle's details have arrived and been
		// shown.
		waitFor(() -> text(form, R.id.vehicle_total_weight).length() > 0);
		return form;
	}

	/** Types into a field as a user does: focus first, so that Save's focus change reads it. */
	private static void type(ManageVehicleActivity form, int id, String value) {
		EditText field = form.findViewById(id);
		field.requestFocus();
		field.setText(value);
	}

	/** Reopens the form of the same vehicle and reads a field as the server now fills it. */
	private static double stored(ManageVehicleActivity form, int id) {
		ManageVehicleActivity again = start(ManageVehicleActivity.class, form.getIntent());
		// Same readiness sign as when opening: fields are read only once the total weight is
		// filled.
		waitFor(() -> text(again, R.id.vehicle_total_weight).length() > 0);
		// The field must hold a plain number, since it is parsed with Double.parseDouble.
		return Double.parseDouble(text(again, id));
	}

	@Test
	public void savedVehicleValuesAreKeptByTheServer() {
		ManageVehicleActivity form = openSecondVehicle();
		// The clicked row passes vehicle id V3005 to the form, and stored reopens the form with
		// this same intent.
		assertEquals("V3005", form.getIntent().getStringExtra("vehicle"));
		assertEquals("(Austria)", text(form, R.id.vehicle_country_code_long));
		assertEquals("J3 - three axles", text(form, R.id.vehicle_vehicle_category));
		double weight = Double.parseDouble(text(form, R.id.vehicle_total_weight));

		// The new weight is the integer part plus one; for example, 40.0 or 40.5 becomes "41".
		type(form, R.id.vehicle_total_weight, String.valueOf((int) weight + 1));
		click(form, R.id.manage_vehicle_save);
		// A successful save closes the form, so the test waits for it to finish before reading the
		// value back.
		waitFor(form::isFinishing);

		assertEquals((int) weight + 1, stored(form, R.id.vehicle_total_weight), 0);
	}

	@Test
	public void aFailingCheckKeepsSaveFromSending() {
		ManageVehicleActivity form = openSecondVehicle();
		String weight = text(form, R.id.vehicle_total_weight), axle = text(form, R.id.vehicle_axle_weight);

		// 70 t is above the 60 t maximum, so Save fails the check, shows a toast and disables the
		// button.
		type(form, R.id.vehicle_total_weight, "70");
		click(form, R.id.manage_vehicle_save);
		assertEquals("Total weight can be at most 60.0 t.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.findViewById(R.id.manage_vehicle_save).isEnabled());

		type(form, R.id.vehicle_total_weight, weight);
		// With a valid total weight back, the axle weight is set 1 t above it, which fails the
		// axle-against-total rule instead.
		type(form, R.id.vehicle_axle_weight, String.valueOf(Double.parseDouble(weight) + 1));
		click(form, R.id.manage_vehicle_save);
		assertEquals("The axle weight cannot be more than the total weight.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.findViewById(R.id.manage_vehicle_save).isEnabled());
		assertFalse(form.isFinishing());

		// Both values read back unchanged show that neither failing Save sent anything; each
		// stored call opens its own fresh form.
		assertEquals(Double.parseDouble(weight), stored(form, R.id.vehicle_total_weight), 0);
		assertEquals(Double.parseDouble(axle), stored(form, R.id.vehicle_axle_weight), 0);
	}

	@Test
	public void aDroppedConnectionLeavesTheFormUsable() throws Exception {
		ManageVehicleActivity form = openSecondVehicle();
		View spinner = form.findViewById(R.id.manage_vehicle_progress);
		// The block runs without a connection, so both the save and the reload inside it fail.
		offline(() -> {
			click(form, R.id.manage_vehicle_save);
			// The hidden spinner shows that the failed save has been handled; the form stays open,
			// as checked after the block.
			waitFor(() -> spinner.getVisibility() == View.GONE);
			// A second form for the same vehicle cannot load it, so its fields stay empty once its
			// spinner hides.
			ManageVehicleActivity blank = start(ManageVehicleActivity.class, form.getIntent());
			waitFor(() -> blank.findViewById(R.id.manage_vehicle_progress).getVisibility() == View.GONE);
			// Focusing the category field opens a choice dialog, and its first item is picked.
			blank.findViewById(R.id.vehicle_vehicle_category).requestFocus();
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
			type(blank, R.id.vehicle_width, "2.5");
			// Only the category and width are filled, so the other fields the checks require are
			// still empty and Save ends up disabled.
			click(blank, R.id.manage_vehicle_save);
			assertFalse(blank.findViewById(R.id.manage_vehicle_save).isEnabled());
		});
		assertFalse(form.isFinishing());
	}

	@Test
	public void unreadableAnswersHideTheSpinners() throws Exception {
		ManageVehicleActivity form = openSecondVehicle();
		View spinner = form.findViewById(R.id.manage_vehicle_progress);
		// Each of the form's two worker threads is fed an empty JSON answer in turn, and each must
		// hide the spinner even though nothing can be read from it.
		for (String thread : new String[] { "GetVehicleThread", "SaveVehicleThread" }) {
			// The spinner is shown by hand before each delivery, so the assertion proves that the
			// answer hid it.
			spinner.setVisibility(View.VISIBLE);
			deliver(form, thread, "{}");
			assertEquals(View.GONE, spinner.getVisibility());
		}
		ManageVehiclesActivity list = start(ManageVehiclesActivity.class);
		View listSpinner = list.findViewById(R.id.manage_vehicles_progress);
		// The list's own load is allowed to finish first, so a late real answer cannot be what
		// hides the spinner.
		waitFor(() -> listSpinner.getVisibility() == View.GONE);
		listSpinner.setVisibility(View.VISIBLE);
		deliver(list, "GetVehiclesThread", "{}");
		assertEquals(View.GONE, listSpinner.getVisibility());
	}
}
