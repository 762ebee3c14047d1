/*
 * Holds one vehicle's registration, classification codes and dimensions, which can be filled from
 * a database cursor row, from either of two JSON shapes, or through setters, and written back out
 * as flat JSON. The country, category and euro fields store raw codes. getCountry, getCategory and
 * getEuro turn a code into a display value by searching DataContext lists, then cache the match.
 * Each code setter clears its cache, so the next read searches again.
 */
package tm.viking.hugo.model;

import android.database.Cursor;
import android.util.Pair;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import tm.viking.hugo.db.LocalDbAdapter;

public class Vehicle {

	private long      vehicleId;

	private String    registeredId;
	private String    licensePlateNumber;
	private String    countryCode;
	private String    vehicleCategory;
	/**
	 * Cached display values for countryCode, vehicleCategory and euroCategory; null means not yet
	 * resolved, and no constructor fills them.
	 */
	private String    country;
	private String    category;
	private String    euroCategory;
	private String    euro;
	private double    totalWeight;
	private double    axleWeight;
	private double    length;
	private double    height;
	private double    width;

	public Vehicle() {

		vehicleId = -1;
	}

	public Vehicle(Cursor c) {

		// Only the id column is checked for presence, so a query without it yields -1, while every
		// other column is read unconditionally.
		if (c.getColumnIndex(LocalDbAdapter.KEY_VEHICLE_ID) != -1) {

			vehicleId = c.getLong(c.getColumnIndex(LocalDbAdapter.KEY_VEHICLE_ID));
		} else {

			vehicleId = -1;
		}
		registeredId = c.getString(c.getColumnIndex(LocalDbAdapter.KEY_REGISTERED_ID));
		licensePlateNumber = c.getString(c.getColumnIndex(LocalDbAdapter.KEY_LICENSE_PLATE_NUMBER));
		countryCode = c.getString(c.getColumnIndex(LocalDbAdapter.KEY_COUNTRY_CODE));
		vehicleCategory = c.getString(c.getColumnIndex(LocalDbAdapter.KEY_VEHICLE_CATEGORY));
		euroCategory = c.getString(c.getColumnIndex(LocalDbAdapter.KEY_EURO_CATEGORY));
		totalWeight = c.getDouble(c.getColumnIndex(LocalDbAdapter.KEY_TOTAL_WEIGHT));
		axleWeight = c.getDouble(c.getColumnIndex(LocalDbAdapter.KEY_AXLE_WEIGHT));
		length = c.getDouble(c.getColumnIndex(LocalDbAdapter.KEY_LENGTH));
		height = c.getDouble(c.getColumnIndex(LocalDbAdapter.KEY_HEIGHT));
		width = c.getDouble(c.getColumnIndex(LocalDbAdapter.KEY_WIDTH));
	}

	public Vehicle( JSONObject vehicle ) {

		vehicleId = -1;
		JSONObject veh;
		try {
			// Two shapes are accepted: a nested one, with identity in vehicleBasic and dimensions
			// plus category in vehicleParams, and a flat one like the output of getVehicle.
			if( vehicle.has("vehicleBasic")) {
				veh = vehicle.getJSONObject("vehicleBasic");
				registeredId        = veh.getString( "" );
				licensePlateNumber  = veh.getString( "licensePlateNumber" );
				countryCode         = veh.getString( "country" );
				euroCategory        = veh.getString( "euroCode" );

				// In the nested shape vehicleParams and all its keys are required; a missing one
				// throws and stops parsing there.
				veh = vehicle.getJSONObject("vehicleParams");
				length        = veh.getDouble(    "length" );
				width         = veh.getDouble(    "width" );
				totalWeight   = veh.getDouble(    "weight" );
				height        = veh.getDouble(    "height" );
				axleWeight    = veh.getDouble(    "axleWeight" );
				vehicleCategory = veh.getString(  "category" );

			} else {
				if (vehicle.has("")) {
					registeredId        = vehicle.getString( "" );
				}
				licensePlateNumber  = vehicle.getString( "licensePlateNumber" );
				countryCode         = vehicle.getString( "country" );
				if (vehicle.has( "category" )) {
					vehicleCategory     = vehicle.getString( "category" );
				}
				// Read after category, so vehicleCategory wins when a flat object carries both
				// keys.
				if (vehicle.has( "vehicleCategory" )) {
					vehicleCategory     = vehicle.getString( "vehicleCategory" );
				}
				if (vehicle.has( "euroCode" )) {
					euroCategory        = vehicle.getString( "euroCode" );
				}
				// length gates the whole dimension group: once it is present, width, weight,
				// height and axleWeight must exist too, or the exception ends parsing.
				if (vehicle.has("length")) {
					length        = vehicle.getDouble( "length" );
					width         = vehicle.getDouble( "width" );
					totalWeight   = vehicle.getDouble( "weight" );
					height        = vehicle.getDouble( "height" );
					axleWeight    = vehicle.getDouble( "axleWeight" );
				}
			}
		} catch (JSONException e) {
			// Errors are only logged; fields set before the failing key keep their values, unread
			// dimensions stay 0 and unread strings stay null.
			e.printStackTrace();
		}
	}

	public JSONObject getVehicle() {

		JSONObject vehicle = new JSONObject();
		try {
			// Writes the flat keys the JSON constructor reads back, without registeredId or the
			// row id; a null string makes put drop the key.
			vehicle.put( "licensePlateNumber", licensePlateNumber );
			vehicle.put( "country", countryCode );
			vehicle.put( "category", vehicleCategory );
			vehicle.put( "euroCode", euroCategory );
			vehicle.put( "weight", totalWeight );
			// org.json rejects NaN, so axleWeight and length fall back to 0; a NaN weight, height
			// or width still throws and the method returns null.
			vehicle.put( "axleWeight", Double.isNaN(axleWeight)?0:axleWeight );
			vehicle.put( "length", !Double.isNaN(length)?length:0 );
			vehicle.put( "height", height );
			vehicle.put( "width", width );
		} catch (JSONException e) {
			return null;
		}
		return vehicle;
	}

	public long getId() {

		return vehicleId;
	}

	public void setId(long id) {

		vehicleId = id;
	}

	public String getRegisteredId() {

		return registeredId;
	}

	public String getLicensePlateNumber() {

		return licensePlateNumber;
	}

	public void setLicensePlateNumber(String licensePlateNumber) {

		this.licensePlateNumber = licensePlateNumber;
	}

	public String getCountryCode() {

		return countryCode;
	}

	public void setCountryCode(String countryCode) {

		this.countryCode = countryCode;
		// Clears the cached name so getCountry resolves the new code; the category and euro
		// setters do the same for their caches.
		country = null;
	}

	public String getVehicleCategory() {

		return vehicleCategory;
	}

	public void setVehicleCategory(String vehicleCategory) {

		this.vehicleCategory = vehicleCategory;
		category = null;
	}

	public String getEuroCategory() {

		return euroCategory;
	}

	public void setEuroCategory(String euroCategory) {

		this.euroCategory = euroCategory;
		euro = null;
	}

	public double getTotalWeight() {

		return totalWeight;
	}

	public void setTotalWeight(double totalWeight) {

		this.totalWeight = totalWeight;
	}

	public double getAxleWeight() {

		return axleWeight;
	}

	public void setAxleWeight(double axleWeight) {

		this.axleWeight = axleWeight;
	}

	public double getLength() {

		return length;
	}

	public void setLength(double length) {

		this.length = length;
	}

	public double getHeight() {

		return height;
	}

	public void setHeight(double height) {

		this.height = height;
	}

	public double getWidth() {

		return width;
	}

	public void setWidth(double width) {

		this.width = width;
	}

	public String getCountry() {

		if (country != null) {
			return country;
		}
		if (countryCode == null) {
			return null;
		}
		// Linear, case-sensitive match on each pair's first element; a code stored in another case
		// finds nothing.
		ArrayList<Pair<String, String>> countries = DataContext.getInstance(null).getValues()
				.getCountryCodes();
		for (int i = 0; i < countries.size(); i++) {
			if (countries.get(i).first.contentEquals(countryCode)) {
				country = countries.get(i).second;
				return country;
			}
		}
		// A miss is not cached, so each later call searches the list again.
		return null;
	}

	public String getEuro() {

		if (euro != null) {
			return euro;
		}
		if (euroCategory == null) {
			return null;
		}
		// Same cache-then-search scheme as getCountry, over the euro category pairs.
		ArrayList<Pair<String, String>> euroCategories = DataContext.getInstance(null).getValues()
				.getVehicleEuroCategories();
		for (int i = 0; i < euroCategories.size(); i++) {
			if (euroCategories.get(i).first.contentEquals(euroCategory)) {
				euro = euroCategories.get(i).second;
				return euro;
			}
		}
		return null;
	}

	public String getCategory() {

		if (category != null) {
			return category;
		}
		if (vehicleCategory == null) {
			return null;
		}
		ArrayList<Pair<String, String>> vehicleCategories = DataContext.getInstance(null).getValues()
				.getVehicleCategories();
		for (int i = 0; i < vehicleCategories.size(); i++) {
			if (vehicleCategories.get(i).first.contentEquals(vehicleCategory)) {
				category = vehicleCategories.get(i).second;
				return category;
			}
		}
		return null;
	}
}
