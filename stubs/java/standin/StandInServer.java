// Stands in for the road-toll server that the app's commands call: sign-in, accounts, vehicles,
// places, route prices, payments, top-ups and content pages, from stubs/data with its state in memory.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server stand-in. Its data is read once from the directory in the system property
 * {@code standin.data} (default {@code stubs/data}); balances, vehicles, sessions, transactions and
 * tickets then change in memory only. Card payments come out as {@link Billing} decides.
 */
public class StandInServer {

	/** A refusal: answered as {"error": message}. */
	private static class Refused extends Exception {
		Refused(String message) {
			super(message);
		}
	}

	/** A card payment, balance payment or top-up; a ticket purchase carries its ticket. */
	private static class Transaction {
		String id, purchaseId;
		long customer, amount;
		JSONObject account, ticket;
		LocalDate day = LocalDate.now();
		boolean topup, closed, paid;
	}

	private static final String SESSION = "Your session has ended. Please sign in again.";

	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final JSONArray users, stations;
	private final JSONObject values, contents, tariffs;
	private final Map<Long, Long> sessions = new HashMap<>();
	private final Map<String, Transaction> transactions = new LinkedHashMap<>();
	private final SecureRandom random = new SecureRandom();
	private long sequence = System.currentTimeMillis();
	private Billing billing = new UnpaidBilling();

	private StandInServer(int port, File dir) throws IOException, JSONException {
		users = read(dir, "users.json").getJSONArray("users");
		stations = read(dir, "stations.json").getJSONArray("stations");
		values = read(dir, "values.json");
		contents = read(dir, "contents.json");
		tariffs = read(dir, "tariffs.json");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	/** Starts the stand-in on the port (0 for a free one). */
	public static StandInServer start(int port) throws IOException {
		try {
			return new StandInServer(port, new File(System.getProperty("standin.data", "stubs/data")));
		} catch (JSONException e) {
			throw new IOException("Bad data file: " + e.getMessage(), e);
		}
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Replaces the billing service (tests only: stubs/ itself never pays). */
	public synchronized void setBilling(Billing billing) {
		this.billing = billing;
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getPort() + "/");
	}

	private static JSONObject read(File dir, String name) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}

	private void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		String answer;
		try {
			// Read from the request line as sent: java.net.URI takes "//customers" for a host.
			String uri = exchange.getRequestURI().toString();
			int mark = uri.indexOf('?');
			String path = (mark < 0 ? uri : uri.substring(0, mark)).replaceAll("/+", "/").replaceAll("(.)/$", "$1");
			String[] p = (path.substring(1) + "/ ").split("/");
			Map<String, String> query = new HashMap<>();
			for (String pair : mark < 0 ? new String[0] : uri.substring(mark + 1).split("&")) {
				int i = pair.indexOf('=');
				query.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
			}
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
			JSONObject in = body.isEmpty() ? new JSONObject() : new JSONObject(body);
			String host = exchange.getRequestHeaders().getFirst("Host");
			String base = "http://" + (host != null ? host : InetAddress.getLoopbackAddress().getHostAddress() + ":" + getPort()) + "/";
			if (p[0].equals("otp")) {
				Transaction t;
				synchronized (this) {
					t = transactions.get(p[1]);
					if (t != null && p[2].equals("confirm")) {
						close(t);
						exchange.getResponseHeaders().set("Location", "otphugo://payment?TrnId=" + t.id);
						exchange.sendResponseHeaders(302, -1);
						exchange.close();
						return;
					}
				}
				type = "text/html; charset=utf-8";
				status = t == null ? 404 : 200;
				answer = t == null ? "<html><body><p>Unknown payment.</p></body></html>"
						: "<html><body><h2>Card payment</h2><p>Amount: " + t.amount + " HUF</p><p><a href=\"/otp/" + t.id + "/confirm\">Pay</a></p></body></html>";
			} else {
				Object out;
				synchronized (this) {
					out = answer(p[0] + "/" + p[1], p, query, in, base);
				}
				status = out == null ? 404 : 200;
				answer = out == null ? "{\"error\":" + JSONObject.quote("Unknown request: " + path) + "}" : out.toString();
			}
		} catch (Refused e) {
			answer = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
		} catch (Exception e) {
			status = 400;
			answer = "{\"error\":" + JSONObject.quote("Bad request: " + e) + "}";
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private Object answer(String endpoint, String[] p, Map<String, String> query, JSONObject in, String base) throws Exception {
		String language = query.containsKey("language") ? query.get("language") : "en";
		switch (endpoint) {
		case "contents/update":
			return contents(p[2], Long.parseLong(p[3]), base);
		case "contents/getArticle":
			return article(Long.parseLong(p[2]), base);
		case "roadtolls/getValues":
			return values(Long.parseLong(p[2]), language);
		case "customers/login":
			return login(in);
		case "customers/get_accounts": {
			JSONArray list = new JSONArray();
			JSONArray accounts = user(in).getJSONArray("accounts");
			for (int i = 0; i < accounts.length(); i++) {
				list.put(account(accounts.getJSONObject(i)));
			}
			return new JSONObject().put("accounts", list);
		}
		case "customers/get_account_details":
			return new JSONObject().put("account", account(account(user(in), in)));
		case "customers/get_accountvehicles":
		case "customers/get_vehicle":
		case "customers/save_accountvehicle":
			try {
				return vehicles(endpoint, in);
			} catch (Refused e) {
				return new JSONObject().put("error", e.getMessage()).put("msg", new JSONArray().put(e.getMessage()));
			}
		case "customers/get_purchases":
		case "customers/get_purchase":
			return purchases(endpoint, in);
		case "roadtolls/geocode":
			return geocode(query.get("search"), query.get("db"));
		case "roadtolls/calculateRoute":
			return calculateRoute(in);
		case "roadtolls/nmfr_vpospayment":
			return startPayment(in, base);
		case "roadtolls/balancePayment":
			return balancePayment(in);
		case "customers/save_adhoctopup":
			return deposit(in, base);
		case "ud_purchases/get_adhoc_purchase":
		case "ud_purchases/get_adhoc_topuppurchase":
			return transaction(endpoint.endsWith("topuppurchase"), in.optString("id"));
		default:
			return null;
		}
	}

	private JSONObject contents(String language, long version, String base) throws JSONException {
		JSONObject data = new JSONObject();
		if (version != contents.getLong("version")) {
			JSONArray articles = new JSONArray(contents.getJSONArray("articles").toString());
			for (int i = 0; i < articles.length(); i++) {
				articles.getJSONObject(i).remove("fullText");
			}
			data.put("categories", contents.getJSONArray("categories")).put("articles", articles);
		}
		return new JSONObject().put("version", contents.getLong("version")).put("media_root", base).put("language", language).put("data", data);
	}

	private JSONObject article(long id, String base) throws Exception {
		JSONArray articles = contents.getJSONArray("articles");
		for (int i = 0; i < articles.length(); i++) {
			JSONObject a = new JSONObject(articles.getJSONObject(i).toString());
			if (a.getLong("id") == id) {
				if (!a.has("text")) {
					a.put("text", a.remove("fullText"));
				}
				return new JSONObject().put("media_root", base).put("data", new JSONObject().put("articles", a));
			}
		}
		throw new Refused("Unknown article: " + id);
	}

	private JSONObject values(long version, String language) throws JSONException {
		if (version == values.getLong("version")) {
			return new JSONObject();
		}
		JSONObject out = new JSONObject(values.toString()).put("language", language);
		encodeHtml(out);
		return out;
	}

	private static void encodeHtml(JSONObject o) throws JSONException {
		for (Iterator<String> keys = o.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = o.get(key);
			if (value instanceof JSONObject) {
				encodeHtml((JSONObject) value);
			} else if (key.equals("htmlString")) {
				o.put(key, Base64.getEncoder().encodeToString(value.toString().getBytes(StandardCharsets.UTF_8)));
			}
		}
	}

	private JSONObject login(JSONObject in) throws Exception {
		String name = in.optString("username");
		for (int i = 0; i < users.length(); i++) {
			JSONObject u = users.getJSONObject(i);
			if ((name.equals(u.getString("username")) || name.equals(u.getString("customerNumber"))) && in.optString("password").equals(u.getString("password"))) {
				long session;
				do {
					session = 100000000000L + (random.nextLong() & Long.MAX_VALUE) % 900000000000L;
				} while (sessions.containsKey(session));
				sessions.put(session, u.getLong("customerNumber"));
				return new JSONObject().put("User", new JSONObject().put("session_id", session).put("customerNumber", u.getLong("customerNumber"))
						.put("customerName", u.getString("customerName")).put("defaultBillingAddress", u.getString("defaultBillingAddress"))
						.put("validated", u.getBoolean("validated")).put("corporation", u.getBoolean("corporation")));
			}
		}
		throw new Refused("Wrong user name or password.");
	}

	/** The signed-in customer whose customer number and session the request carries. */
	private JSONObject user(JSONObject in) throws Exception {
		Long customer = sessions.get(in.optLong("session_id", -1));
		for (int i = 0; customer != null && i < users.length(); i++) {
			if (customer.toString().equals(in.optString("username")) && users.getJSONObject(i).getLong("customerNumber") == customer) {
				return users.getJSONObject(i);
			}
		}
		throw new Refused(SESSION);
	}

	/** The user's account named by account_id, its id or its account number. */
	private static JSONObject account(JSONObject user, JSONObject in) throws Exception {
		String key = in.optString("account_id");
		JSONArray accounts = user.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			if (key.equals(a.getString("id")) || key.equals(a.getString("accountNumber"))) {
				return a;
			}
		}
		throw new Refused("Unknown account: " + key);
	}

	private static JSONObject account(JSONObject a) throws JSONException {
		return new JSONObject().put("id", a.getLong("id")).put("accountNumber", a.getLong("accountNumber")).put("accountCode", a.getString("accountCode"))
				.put("accountPayoffType", a.getString("accountPayoffType"))
				.put("balance", new JSONObject().put("currentBalance", a.getLong("balance")).put("currency", a.getString("currency")));
	}

	private static JSONObject vehicle(JSONObject v) throws JSONException {
		return new JSONObject()
				.put("vehicleBasic", new JSONObject().put("", v.getString("")).put("licensePlateNumber", v.getString("licensePlateNumber"))
						.put("country", v.getString("country")).put("euroCode", v.getString("euroCode")))
				.put("vehicleParams", new JSONObject().put("length", v.getDouble("length")).put("width", v.getDouble("width")).put("weight", v.getDouble("weight"))
						.put("height", v.getDouble("height")).put("axleWeight", v.getDouble("axleWeight")).put("category", v.getString("category")));
	}

	private JSONObject vehicles(String endpoint, JSONObject in) throws Exception {
		JSONObject user = user(in);
		if (endpoint.endsWith("get_accountvehicles")) {
			JSONObject account = account(user, in);
			JSONArray list = new JSONArray(), vehicles = account.getJSONArray("vehicles");
			for (int i = 0; i < vehicles.length(); i++) {
				list.put(new JSONObject().put("accountVehicle", new JSONObject().put("accountNumber", account.getLong("accountNumber")))
						.put("vehicle", vehicle(vehicles.getJSONObject(i))));
			}
			return new JSONObject().put("vehicles", new JSONObject().put("accountVehicle", list));
		}
		JSONObject vehicle = null;
		JSONArray accounts = user.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONArray vehicles = accounts.getJSONObject(i).getJSONArray("vehicles");
			for (int j = 0; j < vehicles.length(); j++) {
				if (vehicles.getJSONObject(j).getString("").equals(in.optString("vehicle_id"))) {
					vehicle = vehicles.getJSONObject(j);
				}
			}
		}
		if (vehicle == null) {
			throw new Refused("Unknown vehicle: " + in.optString("vehicle_id"));
		}
		if (endpoint.endsWith("save_accountvehicle")) {
			JSONObject saved = new JSONObject(vehicle.toString());
			for (String key : new String[] { "category", "euroCode" }) {
				saved.put(key, in.optString(key, vehicle.getString(key)));
			}
			if (!values.getJSONObject("vehicleCategories").has(saved.getString("category"))
					|| !values.getJSONObject("vehicleEuroCategories").has(saved.getString("euroCode"))) {
				throw new Refused("Unknown vehicle category or euro category.");
			}
			for (String key : new String[] { "length", "width", "weight", "height", "axleWeight" }) {
				double value = in.optDouble(key, vehicle.getDouble(key));
				if (!(value >= 0)) {
					throw new Refused("Invalid " + key + ": " + in.opt(key));
				}
				saved.put(key, value);
			}
			for (Iterator<String> keys = saved.keys(); keys.hasNext();) {
				String key = keys.next();
				vehicle.put(key, saved.get(key));
			}
		}
		return new JSONObject().put("vehicle", vehicle(vehicle));
	}

	private JSONObject purchases(String endpoint, JSONObject in) throws Exception {
		JSONObject user = user(in);
		boolean one = endpoint.endsWith("get_purchase");
		JSONObject account = one ? null : account(user, in);
		LocalDate from = one ? null : date(in.optString("from")), to = one ? null : date(in.optString("to"));
		JSONArray list = new JSONArray();
		for (Transaction t : transactions.values()) {
			if (t.ticket == null || !t.paid || t.customer != user.getLong("customerNumber")) {
				continue;
			}
			if (one && t.ticket.getString("roadTollTrnNumber").equals(in.optString("roadTollTrnNumber"))) {
				return new JSONObject().put("result", new JSONObject().put("roadTollTicket", t.ticket));
			}
			if (!one && (t.account == null || t.account == account) && !t.day.isBefore(from) && !t.day.isAfter(to)) {
				list.put(t.ticket);
			}
		}
		if (one) {
			throw new Refused("Unknown ticket: " + in.optString("roadTollTrnNumber"));
		}
		return new JSONObject().put("result", new JSONObject().put("roadTollTicket", list));
	}

	private static LocalDate date(String text) throws Refused {
		try {
			return LocalDate.parse(text);
		} catch (DateTimeParseException e) {
			throw new Refused("Invalid date: " + text);
		}
	}

	private static String fold(String text) {
		return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
	}

	private JSONArray geocode(String search, String db) throws JSONException {
		JSONArray found = new JSONArray();
		for (int i = 0; i < stations.length(); i++) {
			JSONObject s = stations.getJSONObject(i);
			if (fold(s.getString("address")).contains(fold(search == null ? "" : search.trim()))
					&& (db == null || db.equals("all") || db.equals(s.getString("type")))) {
				found.put(s);
			}
		}
		return found;
	}

	/** The name of the known place around these coordinates, else the coordinates. */
	private String place(double lat, double lon) throws JSONException {
		String name = String.format(Locale.ROOT, "%.5f, %.5f", lat, lon);
		double best = Double.MAX_VALUE;
		for (int i = 0; i < stations.length(); i++) {
			JSONObject s = stations.getJSONObject(i);
			double dLat = Math.abs(lat - s.getDouble("lat")), dLon = Math.abs(lon - s.getDouble("long"));
			if (dLat <= s.getDouble("rlat") && dLon <= s.getDouble("rlong") && dLat + dLon < best) {
				best = dLat + dLon;
				name = s.getString("address");
			}
		}
		return name;
	}

	private JSONObject calculateRoute(JSONObject in) throws JSONException {
		JSONArray route = in.optJSONArray("stations");
		JSONObject vehicle = in.optJSONObject("vehicledata");
		String category = vehicle == null ? "" : vehicle.optString("vehicle");
		JSONObject rates = tariffs.getJSONObject("ratePerKm");
		if (route == null || route.length() < 2) {
			return new JSONObject().put("error", "ROUTE").put("msg", "A route needs at least two places.");
		}
		if (!rates.has(category)) {
			return new JSONObject().put("error", "CATEGORY").put("msg", "No toll rate for the vehicle category \"" + category + "\".");
		}
		JSONObject mode = tariffs.getJSONObject("1".equals(in.optString("motorway")) ? "motorway" : "noMotorway");
		JSONArray names = new JSONArray();
		double km = 0;
		for (int i = 0; i < route.length(); i++) {
			JSONObject s = route.getJSONObject(i);
			names.put(place(s.getDouble("lat"), s.getDouble("long")));
			if (i > 0) {
				JSONObject r = route.getJSONObject(i - 1);
				double lat1 = Math.toRadians(r.getDouble("lat")), lat2 = Math.toRadians(s.getDouble("lat"));
				double dLat = lat2 - lat1, dLon = Math.toRadians(s.getDouble("long") - r.getDouble("long"));
				double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLon / 2), 2);
				km += 2 * 6371.0088 * Math.asin(Math.sqrt(h));
			}
		}
		km *= mode.getDouble("roadFactor") * ("1".equals(in.optString("ferry")) ? tariffs.getDouble("ferryFactor") : 1);
		long length = Math.round(km * 1000);
		long motorway = Math.round(length * mode.getDouble("motorwayShare")), highway = Math.round(length * mode.getDouble("highwayShare"));
		return new JSONObject().put("price", Math.round(rates.getDouble(category) * (motorway + highway) / 1000))
				.put("length", length).put("time", Math.round(length / (mode.getDouble("speedKmh") / 3.6)))
				.put("payed_hway_len", highway).put("payed_mway_len", motorway).put("itiniaryStr", names);
	}

	/** The ticket for the request's route (as calculateRoute answered it) and vehicle data. */
	private JSONObject ticket(JSONObject in, String date) throws Exception {
		JSONObject route = in.optJSONObject("route"), v = in.optJSONObject("vehicledata");
		JSONArray names = route == null ? null : route.optJSONArray("itiniaryStr");
		if (names == null || names.length() < 2 || !route.has("price") || v == null) {
			throw new Refused("The route or the vehicle is missing.");
		}
		LocalDate start = date == null ? LocalDate.now() : date(date);
		if (start.isBefore(LocalDate.now())) {
			throw new Refused("A ticket cannot start in the past.");
		}
		JSONArray itiner = new JSONArray().put(new JSONObject().put("location", names.getString(0)))
				.put(new JSONObject().put("location", names.getString(names.length() - 1)));
		JSONObject vehicle = new JSONObject().put("licensePlateNumber", v.optString("numberplate")).put("country", v.optString("country"))
				.put("category", v.optString("vehicle")).put("euroCode", v.optString("eurocat")).put("weight", v.optDouble("weight", 0))
				.put("axleWeight", v.optDouble("weight_axle", 0)).put("length", v.optDouble("length", 0)).put("height", v.optDouble("height", 0))
				.put("width", v.optDouble("width", 0));
		return new JSONObject().put("roadTollTrnNumber", String.valueOf(++sequence)).put("validityStart", start.toString())
				.put("validityEnd", start.plusDays(tariffs.getLong("validityDays")).toString()).put("itiner", itiner.toString())
				.put("costBr", route.getInt("price")).put("vehicle", vehicle).put("itiniaryStr", names);
	}

	private Transaction transaction(long customer, JSONObject account, long amount) {
		Transaction t = new Transaction();
		do {
			t.id = String.format("%016X", random.nextLong());
		} while (transactions.containsKey(t.id));
		t.purchaseId = String.valueOf(++sequence);
		t.customer = customer;
		t.account = account;
		t.amount = amount;
		transactions.put(t.id, t);
		return t;
	}

	/** Whether the card block asks for the payment page: no card, or a card not registered yet. */
	private static boolean needsPage(JSONObject card) throws Refused {
		if (card != null && (card.optString("shopId").isEmpty() || card.optString("pin").isEmpty())) {
			throw new Refused("The card or its PIN is missing.");
		}
		return card == null || card.has("cardName");
	}

	private void close(Transaction t) throws JSONException {
		if (!t.closed) {
			t.closed = true;
			t.paid = billing.pays(t.id);
			if (t.paid && t.topup) {
				t.account.put("balance", t.account.getLong("balance") + t.amount);
			}
		}
	}

	private JSONObject startPayment(JSONObject in, String base) throws Exception {
		long customer = in.has("username") ? user(in).getLong("customerNumber") : 0;
		boolean page = needsPage(in.optJSONObject("registeredcard"));
		JSONObject ticket = ticket(in, null);
		Transaction t = transaction(customer, null, ticket.getLong("costBr"));
		t.ticket = ticket;
		JSONObject out = new JSONObject();
		if (page) {
			out.put("OTPURL", base + "otp/" + t.id);
		} else {
			close(t);
		}
		return out.put("TrnId", t.id).put("nmfrPurchaseId", t.purchaseId).put("roadTollTicket", ticket);
	}

	private JSONObject balancePayment(JSONObject in) throws Exception {
		JSONObject user = user(in), account = account(user, in);
		JSONObject ticket = ticket(in, in.has("date") ? in.getString("date") : null);
		long price = ticket.getLong("costBr"), balance = account.getLong("balance");
		if (balance < price) {
			throw new Refused("The balance (" + balance + " " + account.getString("currency") + ") does not cover the price (" + price + " " + account.getString("currency") + ").");
		}
		account.put("balance", balance - price);
		Transaction t = transaction(user.getLong("customerNumber"), account, price);
		t.ticket = ticket;
		t.closed = t.paid = true;
		return new JSONObject().put("TrnId", t.id).put("roadTollTicket", ticket);
	}

	private JSONObject deposit(JSONObject in, String base) throws Exception {
		JSONObject user = user(in), account = account(user, in), amounts = tariffs.getJSONObject("topups");
		if (!amounts.has(in.optString("topupType"))) {
			throw new Refused("Unknown top-up: " + in.optString("topupType"));
		}
		boolean page = needsPage(in.optJSONObject("registeredcard"));
		Transaction t = transaction(user.getLong("customerNumber"), account, amounts.getLong(in.getString("topupType")));
		t.topup = true;
		JSONObject out = new JSONObject().put("TrnId", t.id).put("id", t.purchaseId);
		if (page) {
			out.put("otpurl", base + "otp/" + t.id);
		} else {
			close(t);
		}
		return out;
	}

	private JSONObject transaction(boolean topup, String id) throws Exception {
		for (Transaction t : transactions.values()) {
			if (t.id.equals(id) || t.purchaseId.equals(id)) {
				String phase = t.closed ? "F" : "P";
				Object result = !t.closed ? JSONObject.NULL : t.paid ? "S" : "E";
				Object message = !t.closed ? JSONObject.NULL : t.paid ? "The payment was successful." : "The card payment was not completed.";
				JSONObject out = new JSONObject().put("phase", phase).put("result", result).put("resultMessage", message);
				return topup ? out : out.put("status", phase).put("resultCode", !t.closed ? JSONObject.NULL : t.paid ? "SIKER" : "SIKERTELEN");
			}
		}
		throw new Refused("Unknown transaction: " + id);
	}
}
