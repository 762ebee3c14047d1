/*
 * Checks the vehicle limits in two ways. Directly, it calls the Values check methods on values
 * built from the server's getValues answer. Through the vehicle form, it types into fields and
 * reads the toast and the state of the Next button. Each check returns null when the value passes;
 * otherwise it returns a message built from the given field name and the bound, and an empty
 * number is passed as NaN.
 */
package tm.viking.hugo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tm.viking.hugo.BuyFlowTest.adhocVehicle;
import static tm.viking.hugo.BuyFlowTest.type;

import android.content.Intent;
import android.widget.EditText;

import com.quatarex.hugo.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import tm.viking.hugo.commands.GetValuesCommand;
import tm.viking.hugo.model.Values;

/** The vehicle form's checks: Values against the stand-in's criteria, and how the form applies them. */
public class VehicleRulesTest extends AppTestSupport {

	@Test
	public void plateIsCheckedForPresenceLengthAndALetterInThatOrder() throws Exception {
		Values values = serverValues();
		// Presence is checked first: null and the empty string give the same required message.
		assertEquals("Plate is required.", values.checkLicensePlateNumberCriterias(null, "Plate", app()));
		assertEquals("Plate is required.", values.checkLicensePlateNumberCriterias("", "Plate", app()));
		// Length is checked before the letter rule: "1" has no letter either, yet the length
		// message is given.
		assertEquals("Plate must have at least 2 characters.", values.checkLicensePlateNumberCriterias("1", "Plate", app()));
		// "ABCDEF-123" is exactly 10 characters, the upper limit, and passes; one more character
		// fails.
		assertNull(values.checkLicensePlateNumberCriterias("ABCDEF-123", "Plate", app()));
		assertEquals("Plate can have at most 10 characters.", values.checkLicensePlateNumberCriterias("ABCDEF-1234", "Plate", app()));
		// "12" meets both length limits but has no letter, so it gets the app's own plate error
		// text.
		assertEquals(app().getString(R.string.vehicle_license_plate_error), values.checkLicensePlateNumberCriterias("12", "Plate", app()));
		// "A1" is the shortest accepted plate: two characters, one of them a letter.
		assertNull(values.checkLicensePlateNumberCriterias("A1", "Plate", app()));
	}

	@Test
	public void dimensionsAreCheckedAgainstInclusiveBoundsAndEmptyOnlyFailsRequiredOnes() throws Exception {
		Values values = serverValues();
		// NaN stands for an empty field: total weight, width and height are required, while axle
		// weight and length accept it.
		assertEquals("Weight is required.", values.checkTotalWeightCriterias(Double.NaN, "Weight"));
		// Both bounds are inclusive: 3.5 and 60 pass, while 3.49 and 60.01 fail.
		assertEquals("Weight must be at least 3.5 t.", values.checkTotalWeightCriterias(3.49, "Weight"));
		assertNull(values.checkTotalWeightCriterias(3.5, "Weight"));
		assertNull(values.checkTotalWeightCriterias(60, "Weight"));
		assertEquals("Weight can be at most 60.0 t.", values.checkTotalWeightCriterias(60.01, "Weight"));
		assertEquals("Width is required.", values.checkWidthCriterias(Double.NaN, "Width"));
		assertEquals("Width must be at least 1 m.", values.checkWidthCriterias(0.99, "Width"));
		assertNull(values.checkWidthCriterias(3, "Width"));
		assertEquals("Width can be at most 3 m.", values.checkWidthCriterias(3.01, "Width"));
		assertEquals("Height is required.", values.checkHeightCriterias(Double.NaN, "Height"));
		assertNull(values.checkHeightCriterias(1, "Height"));
		assertEquals("Height can be at most 5 m.", values.checkHeightCriterias(5.01, "Height"));
		// Axle weight is optional, so NaN passes, but a given value must still lie within 1 to 12
		// t.
		assertNull(values.checkAxleWeightCriterias(Double.NaN, "Axle"));
		assertEquals("Axle must be at least 1 t.", values.checkAxleWeightCriterias(0.5, "Axle"));
		assertNull(values.checkAxleWeightCriterias(12, "Axle"));
		assertEquals("Axle can be at most 12 t.", values.checkAxleWeightCriterias(12.5, "Axle"));
		assertNull(values.checkLengthCriterias(Double.NaN, "Length"));
		assertEquals("Length can be at most 25 m.", values.checkLengthCriterias(25.5, "Length"));
	}

	@Test
	public void formRefusesAnAxleAboveTheTotalWeightAndAnEmptyWidth() throws Exception {
		startMain();
		VehicleActivity form = start(VehicleActivity.class, new Intent(app(), VehicleActivity.class).putExtra("vehicle", adhocVehicle("RUL-001")));
		// The ad hoc vehicle passes every check, so Next starts enabled.
		assertTrue(form.findViewById(R.id.vehicle_next).isEnabled());
		// 9 t is within the 1 to 12 t axle bound, so the refusal comes from the comparison with
		// the vehicle's total weight; the 7.5 t below passes it and re-enables Next.
		type(form.findViewById(R.id.vehicle_axle_weight), "9");
		assertEquals(form.getString(R.string.vehicle_axle_weight_error), ShadowToast.getTextOfLatestToast());
		assertFalse(form.findViewById(R.id.vehicle_next).isEnabled());
		type(form.findViewById(R.id.vehicle_axle_weight), "7.5");
		assertTrue(form.findViewById(R.id.vehicle_next).isEnabled());
		EditText width = form.findViewById(R.id.vehicle_width);
		// Emptying the width fails as required, with the same message checkWidthCriterias gives
		// for NaN.
		type(width, "");
		assertEquals("Width is required.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.findViewById(R.id.vehicle_next).isEnabled());
	}

	/** The Values the app builds from the stand-in's getValues answer. */
	private static Values serverValues() throws Exception {
		// Version 0 asks for the whole set; the server answers with an empty object only when the
		// version given equals its own.
		return new Values(new JSONObject(call(new GetValuesCommand(0, "en"))));
	}
}
