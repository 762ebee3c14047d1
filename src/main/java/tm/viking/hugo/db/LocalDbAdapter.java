/*
 * Local SQLite storage for vehicles, tickets, stations, bank cards and routes, built on DbAdapter,
 * which supplies the db handle and calls the create, drop and upgrade hooks below. Each model type
 * has read, save and delete methods, and each save method checks whether the object's id is -1 to
 * choose between insert and update, then writes the new row id back into the object. Routes are
 * not stored as rows of their own: a route is the set of routes_stations rows sharing a routeId,
 * ordered by sortOrder, each pointing at a stations row. All public data methods are synchronized
 * on the adapter, so calls from different threads run one at a time.
 */
package tm.viking.hugo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import tm.viking.hugo.model.BankCard;
import tm.viking.hugo.model.Route;
import tm.viking.hugo.model.Station;
import tm.viking.hugo.model.Ticket;
import tm.viking.hugo.model.Vehicle;

/**
 * Tickets copy the vehicle columns instead of referencing a vehicles row, so a ticket keeps the
 * vehicle data it was bought with even if that vehicle is later edited or deleted.
 */
public class LocalDbAdapter extends DbAdapter {
	private static final String TABLE_VEHICLES = "vehicles";
	
	public static String KEY_VEHICLE_ID = "vehicleId";	
	public static String KEY_REGISTERED_ID = "registeredId";
	public static String KEY_LICENSE_PLATE_NUMBER = "licensePlateNumber";	
	public static String KEY_COUNTRY_CODE = "countryCode";	
	public static String KEY_VEHICLE_CATEGORY = "vehicleCategory";
	public static String KEY_EURO_CATEGORY = "euroCategory";
	public static String KEY_TOTAL_WEIGHT = "totalWeight";
	public static String KEY_AXLE_WEIGHT = "axleWeight";
	public static String KEY_LENGTH = "length";
	public static String KEY_HEIGHT = "height";
	public static String KEY_WIDTH = "width";
	
	/**
	 * vehicleId is an INTEGER PRIMARY KEY, so SQLite assigns it on insert when the column is left
	 * out, which is what addVehicle relies on.
	 */
	private static String CREATE_VEHICLES =
			"CREATE TABLE if not exists " + TABLE_VEHICLES + "(" +
					KEY_VEHICLE_ID + " INTEGER PRIMARY KEY," +
					KEY_REGISTERED_ID + " VARCHAR," +
					KEY_LICENSE_PLATE_NUMBER + " VARCHAR," +
					KEY_COUNTRY_CODE + " VARCHAR," +
					KEY_VEHICLE_CATEGORY + " VARCHAR," +
					KEY_EURO_CATEGORY + " VARCHAR," +
					KEY_TOTAL_WEIGHT + " DOUBLE," +
					KEY_AXLE_WEIGHT + " DOUBLE," +
					KEY_LENGTH + " DOUBLE," +
					KEY_HEIGHT + " DOUBLE," +
					KEY_WIDTH + " DOUBLE" +
					");";
	
	
	private static final String TABLE_TICKETS = "tickets";
	
	public static String KEY_TICKET_ID = "ticketId";
	public static String KEY_NMFR_PURCHASE_ID = "nmfrPurchaseId";
	public static String KEY_TRANSACTION_ID = "transactionId";	
	public static String KEY_ROAD_TOLL_ID = "roadTollId";
	public static String KEY_PURCHASE_DATE = "purchaseDate";
	public static String KEY_VALIDITY_START = "validityStart";
	public static String KEY_VALIDITY_END = "validityEnd";
	public static String KEY_ROUTE_FROM = "routeFrom";
	public static String KEY_ROUTE_TO = "routeTo";
	public static String KEY_TICKET_PRICE = "ticketPrice";	
	public static String KEY_STATE = "state";
	public static String KEY_ROUTEINFO = "routeInfo";
	public static String KEY_BANKCARD_ID = "bankcardId";
	
	/**
	 * The three date columns hold the long values from getTime() and the vehicle columns repeat
	 * the names used in the vehicles table, so the same KEY_ constants serve both tables.
	 */
	private static String CREATE_TICKETS =
			"CREATE TABLE if not exists " + TABLE_TICKETS + " (" +
					KEY_TICKET_ID + " INTEGER PRIMARY KEY," +
					KEY_NMFR_PURCHASE_ID + " VARCHAR," +
					KEY_TRANSACTION_ID + " VARCHAR," +					
					KEY_ROAD_TOLL_ID + " VARCHAR," +
					KEY_PURCHASE_DATE + " INTEGER," +
					KEY_VALIDITY_START + " INTEGER," +
					KEY_VALIDITY_END + " INTEGER," +
					KEY_ROUTE_FROM + " VARCHAR," +
					KEY_ROUTE_TO + " VARCHAR," +
					KEY_TICKET_PRICE + " INTEGER," +
					KEY_REGISTERED_ID + " VARCHAR," +
					KEY_LICENSE_PLATE_NUMBER + " VARCHAR," +
					KEY_COUNTRY_CODE + " VARCHAR," +
					KEY_VEHICLE_CATEGORY + " VARCHAR," +
					KEY_EURO_CATEGORY + " VARCHAR," +
					KEY_TOTAL_WEIGHT + " DOUBLE," +
					KEY_AXLE_WEIGHT + " DOUBLE," +
					KEY_LENGTH + " DOUBLE," +
					KEY_HEIGHT + " DOUBLE," +
					KEY_WIDTH + " DOUBLE," +
					KEY_STATE + " VARCHAR," +
					KEY_ROUTEINFO + " VARCHAR," +
					KEY_BANKCARD_ID + " INTEGER" +
					");";
	
	private static final String TABLE_STATIONS = "stations";
	
	public static String KEY_STATION_ID = "stationId";
	public static String KEY_TEXT = "text";	
	public static String KEY_TYPE = "type";
	public static String KEY_LAT = "lat";
	public static String KEY_LONG = "long";
	public static String KEY_RLAT = "rlat";
	public static String KEY_RLONG = "rlong";
	public static String KEY_RLATSEC = "rlatsec";
	public static String KEY_RLONGSEC = "rlongsec";
	
	private static String CREATE_STATIONS =
			"CREATE TABLE if not exists " + TABLE_STATIONS + "(" +					
					KEY_STATION_ID + " INTEGER PRIMARY KEY," +
					KEY_TEXT + " VARCHAR," +
					KEY_TYPE + " VARCHAR," +
					KEY_LAT + " DOUBLE," +
					KEY_LONG + " DOUBLE," +
					KEY_RLAT + " DOUBLE," +
					KEY_RLONG + " DOUBLE," +
					KEY_RLATSEC + " DOUBLE," +
					KEY_RLONGSEC + " DOUBLE" +
					");";
	
	
	private static final String TABLE_BANKCARDS = "bankcards";
	
	public static String KEY_CUSTOMER_NAME = "customerName";
	public static String KEY_CARD_NAME = "cardName";
	public static String KEY_SHOP_ID = "shopId";
	public static String KEY_IS_REGISTERED = "registered";
	
	private static String CREATE_BANKCARDS =
			"CREATE TABLE if not exists " + TABLE_BANKCARDS + "(" +
					KEY_BANKCARD_ID + " INTEGER PRIMARY KEY," +
					KEY_CUSTOMER_NAME + " VARCHAR," +
					KEY_CARD_NAME + " VARCHAR," +
					KEY_SHOP_ID + " VARCHAR," +
					KEY_IS_REGISTERED + " INTEGER" +
					");";
	
	
	private static final String TABLE_ROUTES_STATIONS = "routes_stations";
	
	private static String KEY_ROUTE_ID = "routeId";
	private static String KEY_SORT_ORDER = "sortOrder";
	
	/**
	 * The key is (routeId, sortOrder), not (routeId, stationId), so one station may appear at
	 * several positions of the same route but each position holds one station.
	 */
	private static String CREATE_ROUTES_STATIONS =
			"CREATE TABLE if not exists " + TABLE_ROUTES_STATIONS + "(" +			
					KEY_ROUTE_ID + " INTEGER," +
					KEY_STATION_ID + " INTEGER," +
					KEY_SORT_ORDER + " INTEGER," +					
					"PRIMARY KEY (" + KEY_ROUTE_ID + "," + KEY_SORT_ORDER + ")" +
					");";

	public LocalDbAdapter(Context context) {
		super(context);
	}

	@Override
	protected void CreateDatabase(SQLiteDatabase db) {
		super.CreateDatabase(db);
		
		db.execSQL(CREATE_VEHICLES);
		db.execSQL(CREATE_TICKETS);
		db.execSQL(CREATE_STATIONS);
		db.execSQL(CREATE_ROUTES_STATIONS);
		db.execSQL(CREATE_BANKCARDS);
	}

	@Override
	protected void DropDatabase(SQLiteDatabase db) {
		super.DropDatabase(db);
		
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_VEHICLES);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_TICKETS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_STATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_ROUTES_STATIONS);
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_BANKCARDS);
	}

	/**
	 * Only the move to version 12 is handled: it adds the nmfrPurchaseId column to an existing
	 * tickets table. Any other version pair, for example 12 to 13, leaves the schema unchanged.
	 */
	@Override
	protected void UpgradeDatabase(SQLiteDatabase db, int oldVersion,
			int newVersion) {
		
		if (oldVersion < 12 && newVersion == 12){
			String alterColumnsScript;
			
			// database 12
			alterColumnsScript = "ALTER TABLE " + TABLE_TICKETS + " ADD COLUMN " + KEY_NMFR_PURCHASE_ID + " VARCHAR;";			
			db.execSQL(alterColumnsScript);
		}
	}
	
	/**
	 * Vehicles with no registeredId are the ones kept only on this device; the result array has
	 * one entry per matching row, is empty when none match and is null only if the query returns
	 * no cursor.
	 */
	public synchronized Vehicle[] getAdhocVehicles()
	{		
		Cursor c = db.query(true, TABLE_VEHICLES, null, KEY_REGISTERED_ID + " IS NULL", null, null, null, null, null);
		
		Vehicle[] vehicles = null;
		if (c != null){
			vehicles = new Vehicle[c.getCount()];
			c.moveToFirst();
			for(int i = 0; i < c.getCount(); i++)
			{
				vehicles[i] = new Vehicle(c);
				c.moveToNext();
			}
			c.close();
		}	
		
		return vehicles; 
	}
	
	/**
	 * Selects vehicles whose registeredId has at least one character, the counterpart of
	 * getAdhocVehicles; the array is filled in cursor order by the same loop.
	 */
	public synchronized Vehicle[] getAccountVehicles()
	{		
		Cursor c = db.query(true, TABLE_VEHICLES, null, "length(" + KEY_REGISTERED_ID + ") > 0", null, null, null, null, null);
		
		Vehicle[] vehicles = null;
		if (c != null){			
			vehicles = new Vehicle[c.getCount()];
			c.moveToFirst();
			for(int i = 0; i < c.getCount(); i++)
			{
				vehicles[i] = new Vehicle(c);
				c.moveToNext();
			}
			c.close();
		}	
		
		return vehicles; 
	}
		
	/**
	 * Returns null when no row has this id; only the first matching row is read.
	 */
	public synchronized Vehicle getVehicle(long id)
	{		
		Cursor c = db.query(true, TABLE_VEHICLES, null, KEY_VEHICLE_ID + " = '" + id + "'", null, null, null, null, null);
		
		Vehicle vehicle = null;
		if (c != null){
			if (c.moveToFirst())
				vehicle = new Vehicle(c);
			c.close();
		}	
		
		return vehicle; 
	}
	
	/**
	 * An id of -1 marks an object never saved: it is inserted and gets the row id SQLite returns,
	 * while any other id updates the row with that id. Any exception while saving is swallowed, so
	 * the caller gets no sign of failure and the id stays as it was.
	 */
	public synchronized void addVehicle(Vehicle vehicle)
	{		
	   	ContentValues cv = new ContentValues();
	   	try{	   		
	   		cv.put(KEY_REGISTERED_ID, vehicle.getRegisteredId());
	   		cv.put(KEY_LICENSE_PLATE_NUMBER, vehicle.getLicensePlateNumber());
	   		cv.put(KEY_COUNTRY_CODE, vehicle.getCountryCode());
	   		cv.put(KEY_VEHICLE_CATEGORY, vehicle.getVehicleCategory());
	   		cv.put(KEY_EURO_CATEGORY, vehicle.getEuroCategory());
	   		cv.put(KEY_TOTAL_WEIGHT, vehicle.getTotalWeight());
	   		cv.put(KEY_AXLE_WEIGHT, vehicle.getAxleWeight());
	   		cv.put(KEY_LENGTH, vehicle.getLength());
	   		cv.put(KEY_HEIGHT, vehicle.getHeight());
	   		cv.put(KEY_WIDTH, vehicle.getWidth());	   		
		   		
		   	if (vehicle.getId() != -1){
		   		// if we already have ordinal key, that means vehicle exists and we should update it
		   		db.update(TABLE_VEHICLES, cv, KEY_VEHICLE_ID + "=?", new String[] { String.valueOf(vehicle.getId())});
		   	}else{
		   		// we don't have ordinal key, that means we should add new vehicle				
		   		long id = db.insert(TABLE_VEHICLES, null, cv);			
		   		// SQLiteDatabase.insert returns -1 when the insert fails, so a failed insert
		   		// leaves the vehicle still marked as unsaved.
		   		vehicle.setId(id);
			}							
	   	}catch(Exception e){}		   					   					   				
	}
	
	public synchronized void deleteVehicle(long id)
	{		
		// Deleting an id that does not exist changes nothing; tickets already bought for this
		// vehicle keep their own copy of its data.
		db.delete(TABLE_VEHICLES, KEY_VEHICLE_ID + " = '" + id + "'", null);		
	}
	
	public synchronized void clearVehicles()
	{		
	   	db.delete(TABLE_VEHICLES, null, null);		
	}
	
	/**
	 * Removes only vehicles with a non-empty registeredId, leaving those from getAdhocVehicles in
	 * place.
	 */
	public synchronized void removeAccountVehicles()
	{
		db.delete(TABLE_VEHICLES, "length(" + KEY_REGISTERED_ID + ") > 0", null);	
	}
	
	
	
	/**
	 * Only cards whose registered flag is 1 are returned, so cards saved with the flag at 0 stay
	 * in the table but are hidden here.
	 */
	public synchronized BankCard[] getBankCards()
	{		
		Cursor c = db.query(true, TABLE_BANKCARDS, null, KEY_IS_REGISTERED + " = 1", null, null, null, null, null);
		
		BankCard[] bankCards = null;
		if (c != null){
			bankCards = new BankCard[c.getCount()];
			c.moveToFirst();
			for(int i = 0; i < c.getCount(); i++)
			{
				bankCards[i] = new BankCard(c);
				c.moveToNext();
			}
			c.close();
		}	
		
		return bankCards; 
	}
	
	public synchronized BankCard getBankCard(long id)
	{		
		Cursor c = db.query(true, TABLE_BANKCARDS, null, KEY_BANKCARD_ID + " = '" + id + "'", null, null, null, null, null);
		
		BankCard bankCard = null;
		if (c != null){
			if (c.moveToFirst())
				bankCard = new BankCard(c);			
			c.close();
		}	
		
		return bankCard; 
	}
	
	/**
	 * Uses the same -1 rule as addVehicle; the boolean flag is stored as 1 or 0 because the column
	 * is an INTEGER.
	 */
	public synchronized void addBankCard(BankCard bankCard)
	{		
	   	ContentValues cv = new ContentValues();
	   	try{	   		
	   		cv.put(KEY_CUSTOMER_NAME, bankCard.getCustomerName());
	   		cv.put(KEY_CARD_NAME, bankCard.getCardName());
	   		cv.put(KEY_SHOP_ID, bankCard.getShopID());
	   		cv.put(KEY_IS_REGISTERED, bankCard.getIsRegistered()? 1 : 0);	   		
		   		
		   	if (bankCard.getId() != -1){
		   		// if we already have ordinal key, that means bank card exists and we should update it
		   		db.update(TABLE_BANKCARDS, cv, KEY_BANKCARD_ID + "=?", new String[] { String.valueOf(bankCard.getId())});
		   	}else{
		   		// we don't have ordinal key, that means we should add new bank card				
		   		long id = db.insert(TABLE_BANKCARDS, null, cv);			
		   		bankCard.setId(id);
			}							
	   	}catch(Exception e){}		   					   					   				
	}
	
	public synchronized void deleteBankCard(long id)
	{		
		db.delete(TABLE_BANKCARDS, KEY_BANKCARD_ID + " = '" + id + "'", null);		
	}
	
	/**
	 * Changes only the registered flag of one card and leaves its other columns as they are; a
	 * card id with no row updates nothing.
	 */
	public synchronized void setBankCardRegistered(long bankCardId, boolean isRegistered)
	{
	   	ContentValues cv = new ContentValues();
	   	try{	   		
	   		cv.put(KEY_IS_REGISTERED, isRegistered? 1 : 0);
	   		db.update(TABLE_BANKCARDS, cv, KEY_BANKCARD_ID + "=?", new String[] { String.valueOf(bankCardId)});
	   	}catch(Exception e){ e.printStackTrace(); }
	}
	
	
	

	/**
	 * Saves the ticket together with a snapshot of its vehicle's fields, with the -1 id rule
	 * choosing insert or update. A null date or vehicle throws inside the try and is swallowed, so
	 * nothing is written.
	 */
	public synchronized void addTicket(Ticket ticket){
		
	   	ContentValues cv = new ContentValues();
	   	try{	   		
	   		cv.put(KEY_NMFR_PURCHASE_ID, ticket.getNmfrPurchaseId());	   		
	   		cv.put(KEY_TRANSACTION_ID, ticket.getTransactionId());
	   		cv.put(KEY_ROAD_TOLL_ID, ticket.getRoadTollId());
	   		cv.put(KEY_PURCHASE_DATE, ticket.getPurchaseDate().getTime());
	   		cv.put(KEY_VALIDITY_START, ticket.getValidityStart().getTime());
	   		cv.put(KEY_VALIDITY_END, ticket.getValidityEnd().getTime());
	   		cv.put(KEY_ROUTE_FROM, ticket.getRouteFrom());
	   		cv.put(KEY_ROUTE_TO, ticket.getRouteTo());
	   		cv.put(KEY_TICKET_PRICE, ticket.getTicketPrice());
	   		
	   		cv.put(KEY_REGISTERED_ID, ticket.getVehicle().getRegisteredId());
	   		// The licence plate comes from the ticket itself, while every other vehicle column
	   		// comes from ticket.getVehicle().
	   		cv.put(KEY_LICENSE_PLATE_NUMBER, ticket.getLicensePlateNumber());
	   		cv.put(KEY_COUNTRY_CODE, ticket.getVehicle().getCountryCode());
	   		cv.put(KEY_VEHICLE_CATEGORY, ticket.getVehicle().getVehicleCategory());
	   		cv.put(KEY_EURO_CATEGORY, ticket.getVehicle().getEuroCategory());
	   		cv.put(KEY_TOTAL_WEIGHT, ticket.getVehicle().getTotalWeight());
	   		cv.put(KEY_AXLE_WEIGHT, ticket.getVehicle().getAxleWeight());
	   		cv.put(KEY_LENGTH, ticket.getVehicle().getLength());
	   		cv.put(KEY_HEIGHT, ticket.getVehicle().getHeight());
	   		cv.put(KEY_WIDTH, ticket.getVehicle().getWidth());
	   		
	   		cv.put(KEY_STATE, ticket.getState());
	   		cv.put(KEY_ROUTEINFO, ticket.getRouteInfo());
	   		cv.put(KEY_BANKCARD_ID, ticket.getBankCardId());
	   		
		   	if (ticket.getId() != -1){
		   		// if we already have ordinal key, that means ticket exists and we should update it
		   		db.update(TABLE_TICKETS, cv, KEY_TICKET_ID + "=?", new String[] { String.valueOf(ticket.getId())});		   		
		   	}else{
		   		// we don't have ordinal key, that means we should add new ticket				
		   		long id = db.insert(TABLE_TICKETS, null, cv);			
		   		ticket.setId(id);
			}							
	   	}catch(Exception e){}		   					   					   		  		
	}
	
	/**
	 * Updates every ticket row with this transactionId, so more than one row can change if a
	 * transaction id was stored twice.
	 */
	public synchronized void setTicketState(String transactionId, String state)
	{
		ContentValues cv = new ContentValues();
		try
		{	
		 	cv.put(KEY_STATE, state);
		 	db.update(TABLE_TICKETS, cv, KEY_TRANSACTION_ID + "=?", new String[] { transactionId});		    
		}catch(Exception e){ e.printStackTrace(); }
	}
	
	/**
	 * Same as the overload above but matches on the local ticket id, which can match at most one
	 * row.
	 */
	public synchronized void setTicketState(long ticketId, String state)
	{
		ContentValues cv = new ContentValues();
		try
		{	
		 	cv.put(KEY_STATE, state);
		 	db.update(TABLE_TICKETS, cv, KEY_TICKET_ID + "=?", new String[] { String.valueOf(ticketId)});		    
		}catch(Exception e){ e.printStackTrace(); }
	}	
	
	/**
	 * Tickets are returned newest first by ticketId, and rows whose state is null are left out.
	 * The list is empty, never null, when nothing matches.
	 */
	public synchronized ArrayList<Ticket> getLastTickets(){
		
		ArrayList<Ticket> tickets = new ArrayList<Ticket>();
		Cursor c = db.query(true, TABLE_TICKETS, null, KEY_STATE + " IS NOT NULL", null, null, null, KEY_TICKET_ID + " DESC", null);
		if (c != null){			
			c.moveToFirst();
			while(!c.isAfterLast())
			{
				tickets.add(new Ticket(c));
				c.moveToNext();
			}
			
			c.close();
		}
		
		return tickets; 
	}
	
	
	/**
	 * Keeps only rows whose state is INPROGRESS, newest first; the finally block closes the cursor
	 * even if building a Ticket throws.
	 */
	public synchronized ArrayList<Ticket> getTicketsInProgress(){
		
		ArrayList<Ticket> tickets = new ArrayList<Ticket>();
		Cursor c = db.query(true, TABLE_TICKETS, null, KEY_STATE + " = \"INPROGRESS\"" , null, null, null, KEY_TICKET_ID + " DESC", null);
		if (c != null){
			try {
				c.moveToFirst();
				while(!c.isAfterLast())
				{
					tickets.add(new Ticket(c));
					c.moveToNext();
				}
			} finally
			{
				c.close();
			}
		}

		return tickets;
	}
	
	public synchronized Ticket getTicket(long id){
		
		Ticket ticket = null;
		Cursor c = db.query(true, TABLE_TICKETS, null, KEY_TICKET_ID + " = '" + id + "'", null, null, null, null, null);
		if (c != null){
			if (c.moveToFirst())
				ticket = new Ticket(c);
			c.close();
		}	

		return ticket; 
	}
	
	/**
	 * Looks the ticket up by transactionId through a bound argument and returns the first match or
	 * null.
	 */
	public synchronized Ticket getTicket(String transactionId){
		
		Ticket ticket = null;
		Cursor c = db.query(true, TABLE_TICKETS, null, KEY_TRANSACTION_ID + " = ?", new String[] { String.valueOf(transactionId) }, null, null, null, null);
		if (c != null){
			if (c.moveToFirst())
				ticket = new Ticket(c);
			c.close();
		}	

		return ticket; 
	}
	
	
	public synchronized void deleteTicket(long id){
				
		db.delete(TABLE_TICKETS, KEY_TICKET_ID + " = '" + id + "'", null);
	}

	
	/**
	 * Station rows are saved with the same -1 rule; addRoute calls this for each new station so
	 * that the station has a real id before it is linked.
	 */
	public synchronized void addStation(Station station){
		
	   	ContentValues cv = new ContentValues();
	   	try{	   		
	   		cv.put(KEY_TEXT, station.getText());
	   		cv.put(KEY_TYPE, station.getType());
	   		cv.put(KEY_LAT, station.getLatitude());
	   		cv.put(KEY_LONG, station.getLongitude());
	   		cv.put(KEY_RLAT, station.getRLat());
	   		cv.put(KEY_RLONG, station.getRLong());
	   		cv.put(KEY_RLATSEC, station.getRLatSec());
	   		cv.put(KEY_RLONGSEC, station.getRLongSec());
	   		
		   	if (station.getId() != -1){
		   		// if we already have ordinal key, that means station exists and we should update it
		   		db.update(TABLE_STATIONS, cv, KEY_STATION_ID + "=?", new String[] { String.valueOf(station.getId())});		   		
		   	}else{
		   		// we don't have ordinal key, that means we should add new station				
		   		long id = db.insert(TABLE_STATIONS, null, cv);			
		   		station.setId(id);
			}							
	   	}catch(Exception e){}		   					   					   		  		
	}
	
	/**
	 * Reads one station by its primary key and returns null when it does not exist.
	 */
	public synchronized Station getStation(long id){
	
	Station station = null;
	Cursor c = db.query(false, 
            TABLE_STATIONS, 
            null,            
            KEY_STATION_ID + "=?", 
            new String[] {String.valueOf(id)}, 
            null, 
            null, 
            null, 
            null);	
		
		if ((c!=null) && (c.moveToFirst())){
			station = new Station(c);
		}
		
		c.close();
		return station;
	}

	/**
	 * Loads up to ten routes, highest routeId first. Since addRoute gives each new route the
	 * highest id plus one, these are the most recently created ones: with route ids 1 to 12
	 * stored, it returns routes 12 down to 3.
	 */
	public synchronized ArrayList<Route> getLastRoutes(){
		
		ArrayList<Route> routes = new ArrayList<Route>();
		
		// distinct is true and only routeId is selected, so each route appears once even though it
		// has one row per station.
		Cursor cRoute = db.query(true, TABLE_ROUTES_STATIONS, new String[]{KEY_ROUTE_ID}, null, null, null, null, KEY_ROUTE_ID + " DESC", "10");
		if (cRoute != null){			
			cRoute.moveToFirst();
			while(!cRoute.isAfterLast())
			{
				long routeId = cRoute.getLong(0);				
				
				// Second query for this route's link rows, sorted by sortOrder so stations come
				// back in the order addRoute stored them.
				Cursor cStation = db.query(false, TABLE_ROUTES_STATIONS, null,            		
		   			 	KEY_ROUTE_ID + "=?", 
		   			 	new String[] {String.valueOf(routeId)}, 
		   			 	null, 
		   			 	null, 
		   			 	KEY_SORT_ORDER, 
		   			 	null);
				
				Route route = new Route(routeId);
				cStation.moveToFirst();
			    while(!cStation.isAfterLast())
		    	{
			    	// Each link row costs one more query through getStation; the call is allowed
			    	// here because synchronized locks are reentrant for the thread that already
			    	// holds them.
			    	route.addStation(getStation(cStation.getLong(cStation.getColumnIndex(KEY_STATION_ID))));
			    	cStation.moveToNext();
		    	}
			    cStation.close();
			    
			    routes.add(route);
				
				cRoute.moveToNext();
			}
			
			cRoute.close();
		}	
		
		return routes; 		
	}
	
	/**
	 * Unlike getRoute's name suggests, the result is a Route object whenever the query returns a
	 * cursor, even when no rows have this id; such a route simply has no stations.
	 */
	public synchronized Route getRoute(long id){
		
		Route route = null;		
		Cursor cStation = db.query(false, 
	   			TABLE_ROUTES_STATIONS, 
	   			null,            		
	   			KEY_ROUTE_ID + "=?", 
	   			new String[] {String.valueOf(id)}, 
	   			null, 
	   			null, 
	   			KEY_SORT_ORDER, 
	   			null);	
		
		if (cStation!=null){
			route = new Route(id);
	    	cStation.moveToFirst();
		    while(!cStation.isAfterLast())
		    {
		    	route.addStation(getStation(cStation.getLong(cStation.getColumnIndex(KEY_STATION_ID))));
		    	cStation.moveToNext();		    	
		    }
		}
		cStation.close();
		

		return route;
	}
	
	/**
	 * Saves a route as rows of routes_stations. A new route (id -1) gets the highest existing
	 * routeId plus one, and an existing route first loses all its rows, so the stations are always
	 * rewritten from scratch in the list's current order.
	 */
	public synchronized void addRoute(Route route){
		
		if (route.getId() == -1){
			// add new route
			Cursor c =  db.query(true, TABLE_ROUTES_STATIONS, new String[]{KEY_ROUTE_ID}, null, null, null, null, KEY_ROUTE_ID + " DESC", "1");
			long lastId = 0;
			if (c != null){
				if (c.moveToFirst())
					lastId = c.getLong(0);
				c.close();
			}	
			route.setId(lastId+1);
		}else{
			// remove existing stations from route
			db.delete(TABLE_ROUTES_STATIONS, KEY_ROUTE_ID + "=?", new String[]{ String.valueOf(route.getId()) });			
		}
		
		// add new stations to route
		ArrayList<Station> stations = route.getStations();		
		// The list index becomes sortOrder, so positions are 0, 1, 2 and so on and match the order
		// getRoute later returns.
		for(int i=0; i<stations.size(); i++){
			// The station must be inserted before the link row is built, because the link needs
			// the station id that addStation writes back.
			if (stations.get(i).getId() == -1){
				// station is new, add it to table and get id
				addStation(stations.get(i));
			}
				
		   	ContentValues cv = new ContentValues();
		   	// A failed link insert is printed and skipped, and the loop continues with the
		   	// remaining stations.
		   	try{
		   		cv.put(KEY_ROUTE_ID, route.getId());
		   		cv.put(KEY_STATION_ID, stations.get(i).getId());
		   		cv.put(KEY_SORT_ORDER, i);
		   		
		   		db.insert(TABLE_ROUTES_STATIONS, null, cv);		   		
		   	}
		   	catch(Exception e)
		   	{
		   		e.printStackTrace();
		   	}		   		
		}		
	}
	
	/**
	 * Removes only the route's link rows; the stations themselves stay in the stations table and
	 * may still be used by other routes.
	 */
	public synchronized void deleteRoute(long id){
				
		db.delete(TABLE_ROUTES_STATIONS, KEY_ROUTE_ID + "=?", new String[]{String.valueOf(id)});
	}	
    
		
	
	/**
	 * Removes every position of this station in the given route, leaving the station row in place.
	 * The remaining rows keep their sortOrder values, so the order of the rest is unchanged but
	 * the numbers have a gap, for example 0, 2, 3 after removing position 1.
	 */
	public synchronized void deleteStation(long route_id, long station_id){
				
		db.delete(TABLE_ROUTES_STATIONS, KEY_ROUTE_ID + "=? AND " + KEY_STATION_ID + "=?",
				  new String[]{String.valueOf(route_id), String.valueOf(station_id)});		
	}	

}
