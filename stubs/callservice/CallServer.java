/*
 * Replacement of the calling service's server (DataController.SERVER_URL), which can't be had.
 * It listens on 127.0.0.1 and answers the app's form POSTs "Method=...&..." the way the app reads
 * them, keeping customers, balances, bonuses, favourites and access numbers while it runs. Rates
 * come from rates.csv beside it, the terms and FAQ pages from terms.html and faq.html. Add Credit
 * is billing, which is not rebuilt: its page answers that nothing was paid. No geo-IP database can
 * be had either: GEO, a small table keyed by the caller's address, stands in for one.
 */
package callservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CallServer {

	/** Stands in for a geo-IP database: caller's address to {ISO code, area code}. */
	static final Map<String, String[]> GEO = Map.of(
			"127.0.0.1", new String[] {"US", "212"},
			"0:0:0:0:0:0:0:1", new String[] {"US", "212"});

	/** The access numbers that calls are placed through. */
	static final String[] ACCESS_NUMBERS = {"12125550140", "12125550141", "12125550142", "12125550143", "12125550144"};

	/** Bonus names as the Bonus class holds them, with their amounts in cents. */
	static final Map<String, Integer> BONUSES = new LinkedHashMap<>();
	static {
		BONUSES.put("AppRating", 100);
		BONUSES.put("Facebook", 50);
		BONUSES.put("FriendReferral", 25);
		BONUSES.put("GooglePlus", 50);
		BONUSES.put("InviteAll", 100);
		BONUSES.put("Twitter", 50);
		BONUSES.put("VerifyEmail", 50);
	}

	/** SubmitBonus types. */
	static final Map<String, String> BONUS_TYPES = Map.of("24", "Twitter", "25", "GooglePlus", "26", "Facebook",
			"27", "FriendReferral", "28", "AppRating");

	static class Customer {
		String id, ani, name, email, deviceId, token;
		long cents;
		Set<String> bonuses = new HashSet<>();
		Set<String> referred = new HashSet<>();
		List<String> favorites = new ArrayList<>();
		Map<String, String> access = new HashMap<>();
	}

	/** Thrown by a request handler that refuses: its code and message go back in the envelope. */
	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	private final HttpServer http;
	private final List<String[]> rates = new ArrayList<>();
	private final Map<String, Customer> customers = new HashMap<>();
	private int nextId = 1001;

	private CallServer() throws IOException {
		for (String line : resource("rates.csv").split("\n")) {
			if (!line.startsWith("#") && !line.isBlank()) {
				rates.add(line.trim().split(","));
			}
		}
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts a server on a free loopback port. */
	public static CallServer start() throws IOException {
		return new CallServer();
	}

	/** The URL to set as DataController.SERVER_URL. */
	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort() + "/Services/MobileHandler.ashx";
	}

	public void stop() {
		http.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(pair.substring(0, eq), decode(pair.substring(eq + 1)));
			}
		}
		String answer;
		synchronized (this) {
			try {
				answer = answer(form, exchange.getRemoteAddress().getAddress().getHostAddress());
			} catch (Refusal r) {
				answer = envelope(r.code, r.getMessage(), null, null);
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.startsWith("{") ? "application/json" : "text/html");
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** Form decoding as a web server does it: a '+' is a space. */
	private static String decode(String value) {
		try {
			return URLDecoder.decode(value, "UTF-8");
		} catch (IllegalArgumentException | IOException e) {
			return value;
		}
	}

	private String answer(Map<String, String> form, String caller) throws Refusal, IOException {
		String method = form.getOrDefault("Method", "");
		switch (method) {
		case "SubmitCustomer":
			return submitCustomer(form);
		case "GetGeoInfo":
			String[] geo = GEO.get(caller);
			if (geo == null) {
				throw new Refusal(404, "Your location is unknown");
			}
			JsonObject where = new JsonObject();
			where.addProperty("Code", geo[0]);
			where.addProperty("AreaCode", geo[1]);
			return ok(where.toString(), null);
		case "GetTerms":
			return resource("terms.html");
		case "GetFAQ":
			return resource("faq.html");
		case "GetRates":
			return getRates(form.getOrDefault("CountryCodeA2", ""));
		case "GetDestinationRate":
			return getDestinationRate(form.getOrDefault("DestinationNumbers", ""));
		default:
			break;
		}
		Customer c = customers.get(form.get("CustomerID"));
		if (c == null) {
			throw new Refusal(404, "Unknown customer");
		}
		switch (method) {
		case "EditCustomerProfile":
			c.email = form.get("CustomerEmail");
			c.deviceId = form.get("CustomerDeviceID");
			c.token = form.get("CustomerDeviceToken");
			return ok("", c.id);
		case "GetCredit":
			return ok(money(c.cents), c.id);
		case "SubmitDestination":
			return submitDestination(c, form);
		case "GetBonusInfo":
			JsonObject info = new JsonObject();
			for (Map.Entry<String, Integer> bonus : BONUSES.entrySet()) {
				info.addProperty(bonus.getKey(), c.bonuses.contains(bonus.getKey()));
				info.addProperty(bonus.getKey() + "Bonus", BigDecimal.valueOf(bonus.getValue(), 2));
			}
			return ok(info.toString(), c.id);
		case "SubmitBonus":
			return submitBonus(c, form);
		case "InviteContacts":
			JsonArray contacts;
			try {
				contacts = JsonParser.parseString(form.getOrDefault("Contacts", "[]")).getAsJsonArray();
			} catch (RuntimeException e) {
				throw new Refusal(400, "The contact list could not be read");
			}
			if (contacts.size() == 0) {
				throw new Refusal(400, "There are no contacts to invite");
			}
			once(c, "InviteAll");
			return credit(c, "InviteAll", 1, "for inviting your contacts");
		case "AddCredit":
			return resource("add-credit.html").replace("{balance}", money(c.cents));
		default:
			throw new Refusal(400, "Unknown method " + method);
		}
	}

	private String submitCustomer(Map<String, String> form) throws Refusal {
		String ani = form.getOrDefault("CustomerANI", "");
		if (!ani.matches("\\+\\d{8,15}")) {
			throw new Refusal(400, "Wrong phone number");
		}
		Customer c = null;
		for (Customer known : customers.values()) {
			if (known.ani.equals(ani)) {
				c = known;
			}
		}
		if (c == null) {
			c = new Customer();
			c.id = String.valueOf(nextId++);
			c.ani = ani;
			customers.put(c.id, c);
		}
		c.deviceId = form.get("CustomerDeviceID");
		c.email = form.get("CustomerEmail");
		c.name = form.get("CustomerName");
		c.token = form.get("CustomerDeviceToken");
		return ok(money(c.cents), c.id);
	}

	private String getRates(String iso) {
		JsonArray list = new JsonArray();
		for (String[] rate : rates) {
			if (rate[0].equalsIgnoreCase(iso)) {
				JsonObject row = new JsonObject();
				row.addProperty("DestinationName", rate[2]);
				row.addProperty("RateAmount", rate[3]);
				list.add(row);
			}
		}
		return ok(list.toString(), null);
	}

	private String getDestinationRate(String numbers) {
		JsonArray list = new JsonArray();
		for (String number : numbers.split(",")) {
			String digits = digits(number);
			String[] rate = rateOf(digits);
			JsonObject row = new JsonObject();
			row.addProperty("DestinationE164", "+" + digits);
			row.addProperty("RateAmount", rate == null ? "" : rate[3]);
			list.add(row);
		}
		return ok(list.toString(), null);
	}

	private String submitDestination(Customer c, Map<String, String> form) throws Refusal {
		String destination = digits(form.getOrDefault("DestinationE164", ""));
		if (c.cents <= 0) {
			throw new Refusal(402, "Your credit is too low, please add credit");
		}
		if (rateOf(destination) == null) {
			throw new Refusal(404, "This destination can't be called");
		}
		String favorites = form.getOrDefault("FavoriteNumbers", "");
		c.favorites = favorites.isEmpty() ? new ArrayList<>() : List.of(favorites.split(","));
		String number = c.access.get(destination);
		if (number == null) {
			number = ACCESS_NUMBERS[c.access.size() % ACCESS_NUMBERS.length];
			c.access.put(destination, number);
		}
		return ok(number, c.id);
	}

	private String submitBonus(Customer c, Map<String, String> form) throws Refusal {
		String bonus = BONUS_TYPES.get(form.get("BonusType"));
		if (bonus == null) {
			throw new Refusal(400, "Unknown bonus");
		}
		if (!bonus.equals("FriendReferral")) {
			once(c, bonus);
			return credit(c, bonus, 1, "for " + bonus);
		}
		Set<String> fresh = new HashSet<>();
		for (String number : form.getOrDefault("ReferralNumbers", "").split(",")) {
			String digits = digits(number);
			if (digits.length() > 0 && !c.referred.contains(digits)) {
				fresh.add(digits);
			}
		}
		if (fresh.isEmpty()) {
			throw new Refusal(409, "These friends have been invited before");
		}
		c.referred.addAll(fresh);
		return credit(c, bonus, fresh.size(), "for inviting " + fresh.size() + " friends");
	}

	private static void once(Customer c, String bonus) throws Refusal {
		if (c.bonuses.contains(bonus)) {
			throw new Refusal(409, "You have had the " + bonus + " bonus already");
		}
	}

	/** Adds a bonus the given number of times and answers the new balance. */
	private String credit(Customer c, String bonus, int times, String reason) {
		long added = (long) BONUSES.get(bonus) * times;
		c.bonuses.add(bonus);
		c.cents += added;
		JsonObject sms = new JsonObject();
		sms.addProperty("Balance", money(c.cents));
		sms.addProperty("Message", money(added) + " added " + reason);
		return ok(sms.toString(), c.id);
	}

	/** The longest prefix of the rate table that the number starts with. */
	private String[] rateOf(String digits) {
		String[] best = null;
		for (String[] rate : rates) {
			if (digits.startsWith(rate[1]) && (best == null || rate[1].length() > best[1].length())) {
				best = rate;
			}
		}
		return best;
	}

	private static String digits(String number) {
		String digits = number.replaceAll("\\D", "");
		return digits.startsWith("00") ? digits.substring(2) : digits;
	}

	private static String money(long cents) {
		return String.format("$%d.%02d", cents / 100, cents % 100);
	}

	private String ok(String data, String customerId) {
		return envelope(200, "", data, customerId);
	}

	private String envelope(int code, String message, String data, String customerId) {
		JsonObject response = new JsonObject();
		response.addProperty("Code", code);
		response.addProperty("Message", message);
		JsonObject envelope = new JsonObject();
		envelope.add("ServerResponse", response);
		if (data != null) {
			JsonObject result = new JsonObject();
			result.addProperty("Data", data);
			result.addProperty("CustomerID", customerId);
			envelope.add("ServerResult", result);
		}
		return envelope.toString();
	}

	private static String resource(String name) throws IOException {
		try (InputStream in = CallServer.class.getResourceAsStream(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
