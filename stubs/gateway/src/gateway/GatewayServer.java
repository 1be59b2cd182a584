// Stands in for the venue's gateway server (gateway.php and the files, terms viewer and payment return
// URL around it), which can't be had here. State lives in memory, seeded from stubs/gateway/data.json.
// Card processing is a billing service: its stand-in answers unpaid; only markPaid() makes a payment paid.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class GatewayServer
{
	/** An answer with success false; extra keys (login_required, sync, result) go beside "error". */
	static class Fail extends RuntimeException
	{
		final JSONObject extra = new JSONObject();
		Fail(String message)
		{
			super(message);
		}
		Fail with(String key, Object value) throws JSONException
		{
			extra.put(key, value);
			return this;
		}
	}

	public final String base;
	public final JSONObject data;
	public final JSONObject owner, settings, venue;
	public final JSONArray areas, tables, categories, items, ingredients, deliveryOptions, paymentMethods, promoCodes, reviews, consumers, logins;
	public final JSONArray sessions = new JSONArray(), devices = new JSONArray(), orders = new JSONArray(), payments = new JSONArray();
	public final JSONArray notifications = new JSONArray(), loginSessions = new JSONArray(), contactMessages = new JSONArray();
	/** consumer uid -> {code, phone, expires (ms)} */
	public final Map<String, JSONObject> verificationCodes = new HashMap<>();
	public final List<String> log = Collections.synchronizedList(new ArrayList<>());
	/** When the last request came or was answered, so that a host can tell when the app has gone quiet. */
	public volatile long lastRequest;

	final Map<String, byte[]> files = new HashMap<>();
	final Set<String> placeholders = new HashSet<>();
	final Map<String, ByteArrayOutputStream> uploads = new HashMap<>();
	final Map<String, String> uploadNames = new HashMap<>();
	final Random random = new Random();
	final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	int counter = 1000;
	HttpServer server;
	ExecutorService executor;

	GatewayServer(int port, JSONObject data) throws JSONException
	{
		this.base = "http://127.0.0.1:" + port;
		this.data = data;
		dateFormat.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		owner = data.getJSONObject("owner");
		settings = data.getJSONObject("settings");
		venue = data.getJSONObject("venue");
		areas = data.getJSONArray("areas");
		tables = data.getJSONArray("tables");
		categories = data.getJSONArray("categories");
		items = data.getJSONArray("items");
		ingredients = data.getJSONArray("ingredients");
		deliveryOptions = data.getJSONArray("delivery_options");
		paymentMethods = data.getJSONArray("payment_methods");
		promoCodes = data.getJSONArray("promo_codes");
		reviews = data.getJSONArray("reviews");
		consumers = data.getJSONArray("consumers");
		logins = data.getJSONArray("logins");
		collectFiles(data);
		for (int i = 0; i < reviews.length(); i++)
			counter = Math.max(counter, Integer.parseInt(reviews.getJSONObject(i).getString("uid")));
	}

	public static GatewayServer start(int port, File dataFile) throws IOException, JSONException
	{
		GatewayServer gateway = new GatewayServer(port, new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
		gateway.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		gateway.server.createContext("/", gateway::handle);
		gateway.executor = Executors.newFixedThreadPool(4);
		gateway.server.setExecutor(gateway.executor);
		gateway.server.start();
		gateway.log("listening on " + gateway.base);
		return gateway;
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws IOException, JSONException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8093, new File(args.length > 1 ? args[1] : "stubs/gateway/data.json"));
	}

	/** Marks a payment paid, as the billing service would report it; returns false for an unknown or closed payment. */
	public synchronized boolean markPaid(String paymentId) throws JSONException
	{
		JSONObject payment = find(payments, "uid", paymentId);
		if (payment == null || !"open".equals(payment.getString("status")))
			return false;
		payment.put("status", "paid").put("paid_time", now());
		JSONObject order = find(orders, "uid", payment.getString("order_id"));
		order.put("paid", true);
		for (int i = 0; i < order.getJSONArray("items").length(); i++)
		{
			JSONObject line = order.getJSONArray("items").getJSONObject(i);
			line.put("quantity_paid", line.getInt("quantity"));
		}
		notify("order_payment_confirmed", order, new JSONObject().put("session_order_id", order.getString("uid"))
				.put("session_order_counter", order.getInt("counter")).put("uid", paymentId)
				.put("currency", venue.getString("currency")).put("amount", payment.getInt("amount")), "Payment received");
		log("payment " + paymentId + " paid for order " + order.getString("uid"));
		return true;
	}

	/** The venue's staff moves an order and its lines to a status (2 preparing, 3 done); the first such move confirms it; returns the notification pushed for it. */
	public synchronized JSONObject setOrderStatus(String orderId, int status, String type, String title) throws JSONException
	{
		JSONObject order = find(orders, "uid", orderId);
		order.put("status", status);
		if (status < 10 && !order.has("date_confirmed"))
			order.put("date_confirmed", now());
		for (JSONObject line : list(order.getJSONArray("items")))
			line.put("status", status);
		return notify(type, order, order, title);
	}

	void log(String line)
	{
		log.add(line);
		System.out.println("[gateway] " + line);
	}

	// ---------------------------------------------------------------- HTTP

	void handle(HttpExchange exchange) throws IOException
	{
		lastRequest = System.currentTimeMillis();
		try
		{
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = new LinkedHashMap<>();
			parseForm(exchange.getRequestURI().getRawQuery(), params);
			if (path.equals("/gateway.php") && "terms".equals(params.get("cmd")))
				send(exchange, 200, "text/plain; charset=utf-8", data.getString("terms").getBytes(StandardCharsets.UTF_8));
			else if (path.equals("/gateway.php"))
			{
				String cmd = params.get("cmd"), uuid = params.get("uuid");
				parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
				params.put("cmd", cmd);
				if (uuid != null)
					params.put("uuid", uuid);
				sendJson(exchange, params, () -> command(cmd, params));
			}
			else if (path.equals("/payment/stripe"))
				sendJson(exchange, params, () -> paymentReturn(params));
			else if (path.startsWith("/files/"))
			{
				byte[] body;
				synchronized (this)
				{
					body = files.get(path.substring(1));
					if (body == null && placeholders.contains(path.substring(1)))
						body = placeholderPng(path);
				}
				if (body == null)
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				else
					send(exchange, 200, path.endsWith(".jpg") || path.endsWith(".jpeg") ? "image/jpeg" : "image/png", body);
			}
			else if (path.equals("/pdfviewer/") || path.equals("/pdfviewer"))
				send(exchange, 200, "text/html; charset=utf-8", viewer(params).getBytes(StandardCharsets.UTF_8));
			else
				send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		}
		catch (JSONException | RuntimeException e)
		{
			e.printStackTrace();
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		lastRequest = System.currentTimeMillis();
	}

	interface Answer
	{
		Object get() throws JSONException;
	}

	void sendJson(HttpExchange exchange, Map<String, String> params, Answer answer) throws IOException
	{
		String body;
		synchronized (this)
		{
			try
			{
				JSONObject envelope;
				try
				{
					envelope = new JSONObject().put("success", true).put("result", orNull(answer.get()));
				}
				catch (Fail f)
				{
					envelope = new JSONObject(f.extra.toString()).put("success", false).put("error", f.getMessage());
				}
				body = absolute(new JSONObject(envelope.toString())).toString();
				log(params.get("cmd") + ": " + (envelope.getBoolean("success") ? "ok" : "error " + envelope.getString("error")));
			}
			catch (JSONException | RuntimeException e)
			{
				body = "{\"success\":false,\"error\":" + JSONObject.quote("Bad request: " + e.getMessage()) + "}";
				log(params.get("cmd") + ": " + body);
			}
		}
		send(exchange, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	static Object orNull(Object value)
	{
		return value == null ? JSONObject.NULL : value;
	}

	static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	static void parseForm(String text, Map<String, String> into)
	{
		if (text == null)
			return;
		for (String part : text.split("&"))
		{
			if (part.isEmpty())
				continue;
			int eq = part.indexOf('=');
			into.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), StandardCharsets.UTF_8),
					eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** Makes every relative *_url / url value absolute on this server. */
	Object absolute(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
		{
			JSONObject object = (JSONObject)value;
			for (String key : new ArrayList<>(object.keySet()))
			{
				Object child = object.get(key);
				if ((key.endsWith("_url") || key.equals("url")) && child instanceof String && !((String)child).isEmpty() && !((String)child).contains("://"))
					object.put(key, base + "/" + child);
				else
					absolute(child);
			}
		}
		else if (value instanceof JSONArray)
			for (int i = 0; i < ((JSONArray)value).length(); i++)
				absolute(((JSONArray)value).get(i));
		return value;
	}

	void collectFiles(Object value) throws JSONException
	{
		if (value instanceof JSONObject)
			for (String key : ((JSONObject)value).keySet())
			{
				Object child = ((JSONObject)value).get(key);
				if (key.endsWith("_url") && child instanceof String && ((String)child).startsWith("files/"))
					placeholders.add((String)child);
				else
					collectFiles(child);
			}
		else if (value instanceof JSONArray)
			for (int i = 0; i < ((JSONArray)value).length(); i++)
				collectFiles(((JSONArray)value).get(i));
	}

	/** A plain 32x32 PNG in one colour taken from the file name. */
	static byte[] placeholderPng(String name)
	{
		int size = 32, rgb = name.hashCode() & 0x7f7f7f | 0x404040;
		byte[] raw = new byte[size * (1 + size * 3)];
		for (int y = 0, p = 0; y < size; y++)
		{
			raw[p++] = 0;
			for (int x = 0; x < size; x++)
			{
				raw[p++] = (byte)(rgb >> 16);
				raw[p++] = (byte)(rgb >> 8);
				raw[p++] = (byte)rgb;
			}
		}
		Deflater deflater = new Deflater();
		deflater.setInput(raw);
		deflater.finish();
		byte[] buffer = new byte[raw.length + 64];
		int length = deflater.deflate(buffer);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] {(byte)0x89, 'P', 'N', 'G', 13, 10, 26, 10});
		pngChunk(out, "IHDR", new byte[] {0, 0, 0, (byte)size, 0, 0, 0, (byte)size, 8, 2, 0, 0, 0});
		pngChunk(out, "IDAT", java.util.Arrays.copyOf(buffer, length));
		pngChunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void pngChunk(ByteArrayOutputStream out, String type, byte[] body)
	{
		CRC32 crc = new CRC32();
		byte[] typeBytes = type.getBytes(StandardCharsets.US_ASCII);
		crc.update(typeBytes);
		crc.update(body);
		out.writeBytes(new byte[] {(byte)(body.length >> 24), (byte)(body.length >> 16), (byte)(body.length >> 8), (byte)body.length});
		out.writeBytes(typeBytes);
		out.writeBytes(body);
		long value = crc.getValue();
		out.writeBytes(new byte[] {(byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value});
	}

	/** The page TermsActivity shows: renders this server's terms document (the "file" parameter) as text. */
	String viewer(Map<String, String> params) throws JSONException
	{
		String file = params.get("file");
		String text = file == null || file.startsWith(base + "/gateway.php") && file.contains("cmd=terms") ? data.getString("terms") : null;
		int size = params.containsKey("size") ? (int)Double.parseDouble(params.get("size")) : 1000;
		int margin = params.containsKey("margin") ? (int)Double.parseDouble(params.get("margin")) : 16;
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>Document</title></head><body style=\"margin:0;font-family:sans-serif\"><pre style=\"white-space:pre-wrap;max-width:"
				+ size + "px;padding:" + margin + "px;margin:0\">"
				+ (text == null ? "This document is not available." : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
				+ "</pre></body></html>";
	}

	// ---------------------------------------------------------------- helpers

	String now()
	{
		return dateFormat.format(new Date());
	}

	String next()
	{
		return String.valueOf(++counter);
	}

	static JSONObject find(JSONArray array, String key, String value) throws JSONException
	{
		for (int i = 0; value != null && i < array.length(); i++)
			if (value.equals(array.getJSONObject(i).optString(key, null)))
				return array.getJSONObject(i);
		return null;
	}

	static List<JSONObject> list(JSONArray array) throws JSONException
	{
		List<JSONObject> result = new ArrayList<>();
		for (int i = 0; i < array.length(); i++)
			result.add(array.getJSONObject(i));
		return result;
	}

	static JSONObject copy(JSONObject object, String... without) throws JSONException
	{
		JSONObject result = new JSONObject(object.toString());
		for (String key : without)
			result.remove(key);
		return result;
	}

	static String need(Map<String, String> params, String key)
	{
		String value = params.get(key);
		if (value == null || value.isEmpty())
			throw new Fail("Missing parameter: " + key);
		return value;
	}

	static boolean empty(String value)
	{
		return value == null || value.isEmpty();
	}

	/** The consumer named by the id/password pair, null when none is given; a wrong pair fails with login_required. */
	JSONObject optConsumer(Map<String, String> params, String idKey, String passwordKey) throws JSONException
	{
		if (empty(params.get(idKey)))
			return null;
		JSONObject consumer = find(consumers, "uid", params.get(idKey));
		if (consumer == null || !consumer.getString("password").equals(params.get(passwordKey)))
			throw new Fail("Please log in again.").with("login_required", true);
		return consumer;
	}

	JSONObject consumer(Map<String, String> params, String idKey, String passwordKey) throws JSONException
	{
		JSONObject consumer = find(consumers, "uid", params.get(idKey));
		if (consumer == null || !consumer.getString("password").equals(params.get(passwordKey)))
			throw new Fail("Wrong user name or password.");
		return consumer;
	}

	JSONObject publicConsumer(JSONObject consumer) throws JSONException
	{
		JSONObject result = copy(consumer, "password", "addresses", "phone_verified", "email");
		JSONObject login = openLoginSession(consumer);
		if (login != null)
			result.put("user_login_session", loginRecord(login));
		return result;
	}

	void checkShop(Map<String, String> params) throws JSONException
	{
		if (!venue.getString("uid").equals(params.get("uuid")))
			throw new Fail("Unknown shop.");
	}

	JSONObject openLoginSession(JSONObject consumer) throws JSONException
	{
		for (JSONObject login : list(loginSessions))
			if (login.getString("consumer_id").equals(consumer.getString("uid")) && login.isNull("end_time"))
				return login;
		return null;
	}

	JSONObject loginRecord(JSONObject login) throws JSONException
	{
		return copy(login, "consumer_id", "end_time");
	}

	/** The open employee login session of the consumer, or null when the id is not given. */
	JSONObject employeeSession(Map<String, String> params, JSONObject consumer) throws JSONException
	{
		String id = params.get("user_login_session_id");
		if (empty(id))
			return null;
		JSONObject login = find(loginSessions, "uid", id);
		if (login == null || !login.isNull("end_time") || consumer == null || !login.getString("consumer_id").equals(consumer.getString("uid")))
			throw new Fail("The operation mode has ended.");
		return login;
	}

	JSONObject venueOut(JSONObject table, JSONObject consumer, boolean withPhrases) throws JSONException
	{
		JSONObject result = copy(venue);
		int sum = 0, count = 0;
		for (JSONObject review : list(reviews))
		{
			sum += review.getInt("rating");
			count++;
			if (consumer != null && consumer.getString("uid").equals(review.optString("consumer_id")))
				result.put("can_write_review", false);
		}
		result.put("rating", count == 0 ? 0 : Math.round(sum / (float)count)).put("rating_count", count);
		if (table != null)
		{
			JSONObject area = find(areas, "uid", table.getString("zone_id"));
			result.put("table_id", table.getString("uid")).put("table_name", table.getString("name"))
					.put("zone_cover_charge", area.getInt("cover_charge")).put("zone_cover_charge_hint", area.getString("cover_charge_hint"))
					.put("zone_cover_charge_label", area.getString("cover_charge_label")).put("zone_cover_charge_label_bl", area.getString("cover_charge_label_bl"))
					.put("zone_cover_charge_icon_url", area.getString("cover_charge_icon_url"));
		}
		else
			result.put("table_name", "");
		if (withPhrases)
			result.put("phrases", data.getJSONArray("phrases"));
		return result;
	}

	JSONObject menu() throws JSONException
	{
		return new JSONObject().put("category", categories).put("item", items).put("ingredient", ingredients)
				.put("quantity_unit", data.getJSONArray("quantity_units")).put("delivery_option", deliveryOptions)
				.put("payment_method", paymentMethods).put("document", data.getJSONArray("documents"))
				.put("contact_form", formsOut()).put("order_form", data.getJSONArray("order_forms"))
				.put("page_intro", data.getJSONObject("page_intro")).put("promotion", data.getJSONArray("promotions"));
	}

	JSONArray formsOut() throws JSONException
	{
		JSONArray result = new JSONArray();
		for (JSONObject form : list(data.getJSONArray("contact_forms")))
			result.put(copy(form, "reply"));
		return result;
	}

	List<JSONObject> sessionOrders(String sid) throws JSONException
	{
		List<JSONObject> result = new ArrayList<>();
		for (JSONObject order : list(orders))
			if (order.getString("sid").equals(sid))
				result.add(order);
		return result;
	}

	JSONObject notify(String type, JSONObject order, Object payload, String title) throws JSONException
	{
		JSONObject notification = new JSONObject().put("uid", next()).put("type", type).put("title", title)
				.put("user_uid", venue.getString("uid")).put("session_id", order.getString("sid")).put("device_id", order.optString("did"))
				.put("order_id", order.getString("uid")).put("consumer_id", order.optString("consumer_id"))
				.put("is_take_away", order.getBoolean("is_take_away")).put("is_delivery", order.getBoolean("is_delivery"))
				.put("bar_color_fg", venue.getString("color_fg")).put("bar_name", venue.getString("title"))
				.put("bar_logo_url", venue.getString("logo_url")).put("bar_last_modified", venue.getString("last_modified"))
				.put("created_time", now()).put("date_confirmed", order.opt("date_confirmed")).put("seen", false).put("data", payload);
		notifications.put(notification);
		return notification;
	}

	/** A flag sent as a boolean, a number or a string. */
	static boolean flag(JSONObject object, String key)
	{
		Object value = object.opt(key);
		return value instanceof Boolean ? (Boolean)value : value instanceof Number ? ((Number)value).intValue() != 0 : "true".equals(value) || "1".equals(value);
	}

	/** A payment method's costs on the order's other lines. */
	static int paymentCosts(JSONObject method, JSONArray lines) throws JSONException
	{
		return method.getInt("costs_abs") + (int)(method.getDouble("costs_rel") * sumLines(lines, "payment"));
	}

	static int sumLines(JSONArray lines, String... skipKinds) throws JSONException
	{
		int sum = 0;
		outer:
		for (int i = 0; i < lines.length(); i++)
		{
			for (String kind : skipKinds)
				if (kind.equals(lines.getJSONObject(i).getString("kind")))
					continue outer;
			sum += lines.getJSONObject(i).getInt("totals");
		}
		return sum;
	}

	// ---------------------------------------------------------------- commands

	Object command(String cmd, Map<String, String> p) throws JSONException
	{
		if (cmd == null)
			throw new Fail("Missing command.");
		switch (cmd)
		{
			case "user_modes": return userModes(p);
			case "order_checkin": return checkin(p, false);
			case "order_recover_session": return checkin(p, true);
			case "order_checkout": return checkout(p);
			case "order_menu": return orderMenu(p);
			case "order_promo_code": return promoCode(p);
			case "order_submit": return submit(p);
			case "order_cancel": return cancel(p);
			case "order_payment_create": return paymentCreate(p);
			case "consumer_sessions": return consumerSessions(p);
			case "consumer_session_orders": return consumerSessionOrders(p);
			case "consumer_login": return login(p);
			case "consumer_register": return register(p);
			case "consumer_logout": return logout(p);
			case "consumer_verification_code_request": return codeRequest(p);
			case "consumer_verification_code_submission": return codeSubmission(p);
			case "consumer_phone": return changePhone(p);
			case "consumer_name": return changeName(p);
			case "consumer_password": return changePassword(p);
			case "consumer_reset_password": return resetPassword(p);
			case "consumer_image": return image(p);
			case "consumer_image_upload": return imageUpload(p);
			case "consumer_addresses": return new JSONObject().put("consumer_address", consumer(p, "uid", "password").getJSONArray("addresses"));
			case "consumer_address": return saveAddress(p);
			case "consumer_address_delete": return deleteAddress(p);
			case "user_reviews": return userReviews(p);
			case "user_review": return postReview(p);
			case "user_contact_form": return contactForm(p);
			case "consumer_shops": return shops(p);
			case "consumer_logins": return consumerLogins(p);
			case "consumer_user_login_session_start": return loginSessionStart(p);
			case "consumer_user_login_session_end": return loginSessionEnd(p);
			case "consumer_user_login_checkin": return loginCheckin(p);
			case "consumer_user_login_session_table_update": return tableUpdate(p);
			case "notification_info": return notificationInfo(p);
			case "notification_seen": return notificationSeen(p);
			default: throw new Fail("Unknown command: " + cmd);
		}
	}

	Object userModes(Map<String, String> p) throws JSONException
	{
		if (!owner.getString("uuid").equals(p.get("uuid")))
			throw new Fail("Unknown app.");
		return new JSONObject().put("user", new JSONObject().put("option_codes", owner.getBoolean("option_codes"))
				.put("option_delivery", owner.getBoolean("option_delivery")).put("option_take_away", owner.getBoolean("option_take_away"))
				.put("qrid", "?" + venue.getString("qrid")));
	}

	Object checkin(Map<String, String> p, boolean recover) throws JSONException
	{
		String tid = need(p, "tid");
		JSONObject table = find(tables, "code", tid);
		if (table == null && !tid.equals(venue.getString("qrid")))
			throw new Fail("This code does not belong to any table.");
		JSONObject session, device;
		if (recover)
		{
			session = find(sessions, "sid", p.get("sid"));
			device = find(devices, "did", p.get("did"));
			if (session == null || !session.isNull("closed_time") || device == null || !device.getString("sid").equals(session.getString("sid"))
					|| !device.isNull("closed_time") || !tid.equals(session.getString("tid")))
				throw new Fail("Your session has ended. Please scan the code again.");
		}
		else
		{
			JSONObject consumer = optConsumer(p, "consumer_id", "consumer_password");
			session = null;
			if (table != null)
				for (JSONObject open : list(sessions))
					if (table.getString("uid").equals(open.optString("table_id")) && open.isNull("closed_time"))
						session = open;
			if (session == null)
			{
				session = new JSONObject().put("sid", "S" + next()).put("tid", tid).put("user_uid", venue.getString("uid"))
						.put("table_id", table == null ? "" : table.getString("uid")).put("table_name", table == null ? "" : table.getString("name"))
						.put("created_time", now()).put("closed_time", JSONObject.NULL);
				sessions.put(session);
			}
			device = new JSONObject().put("did", "D" + next()).put("sid", session.getString("sid")).put("device_id", p.getOrDefault("device_id", ""))
					.put("consumer_id", consumer == null ? "" : consumer.getString("uid"))
					.put("consumer_name", consumer == null ? p.getOrDefault("consumer_name", "") : consumer.getString("name"))
					.put("location", p.getOrDefault("location_latitude", "") + "," + p.getOrDefault("location_longitude", ""))
					.put("created_time", now()).put("closed_time", JSONObject.NULL);
			devices.put(device);
		}
		JSONObject consumer = find(consumers, "uid", device.getString("consumer_id"));
		JSONArray previous = new JSONArray();
		for (JSONObject order : sessionOrders(session.getString("sid")))
			previous.put(order);
		return new JSONObject().put("user", venueOut(table, consumer, true)).put("sid", session.getString("sid"))
				.put("did", device.getString("did")).put("order", previous);
	}

	Object checkout(Map<String, String> p) throws JSONException
	{
		checkShop(p);
		JSONObject session = find(sessions, "sid", p.get("sid")), device = find(devices, "did", p.get("did"));
		if (session == null || device == null || !device.getString("sid").equals(session.getString("sid")))
			throw new Fail("Unknown session.");
		device.put("closed_time", now());
		for (JSONObject other : list(devices))
			if (other.getString("sid").equals(session.getString("sid")) && other.isNull("closed_time"))
				return new JSONObject();
		session.put("closed_time", now());
		return new JSONObject();
	}

	Object orderMenu(Map<String, String> p) throws JSONException
	{
		checkShop(p);
		optConsumer(p, "consumer_id", "consumer_password");
		if (!empty(p.get("tid")) && find(tables, "uid", p.get("tid")) == null)
			throw new Fail("Unknown table.");
		return menu();
	}

	JSONObject checkPromo(String code, JSONObject consumer) throws JSONException
	{
		JSONObject promo = null;
		for (JSONObject candidate : list(promoCodes))
			if (candidate.getString("code").equalsIgnoreCase(code == null ? "" : code.trim()))
				promo = candidate;
		if (promo == null)
			throw new Fail("This promo code is not valid.");
		if (promo.getString("valid_until").compareTo(now()) < 0)
			throw new Fail("This promo code has expired.");
		if (promo.getInt("uses_left") <= 0)
			throw new Fail("This promo code has been used up.");
		if (promo.getBoolean("login_required") && consumer == null)
			throw new Fail("Please log in to use this promo code.").with("login_required", true);
		return promo;
	}

	JSONObject promoOut(JSONObject promo) throws JSONException
	{
		return copy(promo, "uses_left", "login_required", "valid_until");
	}

	Object promoCode(Map<String, String> p) throws JSONException
	{
		checkShop(p);
		return new JSONObject().put("promo_code", promoOut(checkPromo(p.get("code"), optConsumer(p, "consumer_id", "consumer_password"))));
	}

	/** Checks one submitted line against the menu and returns it as stored, with "kind" and the server's totals. */
	JSONObject checkLine(JSONObject line) throws JSONException
	{
		JSONObject item = line.getJSONObject("item");
		int quantity = line.getInt("quantity");
		JSONObject stored = new JSONObject().put("quantity", quantity).put("quantity_paid", 0).put("status", 0)
				.put("course", line.optInt("course", 0)).put("notes", line.optString("notes", "")).put("item", item);
		if (quantity <= 0)
			throw new Fail("Invalid quantity for " + item.optString("name"));
		if (!empty(item.optString("delivery_option_id")))
			return stored.put("kind", "delivery");
		if (!empty(item.optString("promo_code_id")))
			return stored.put("kind", "promo");
		if (!empty(item.optString("payment_method_id")))
			return stored.put("kind", "payment");
		if (flag(item, "is_cover_charge"))
			return stored.put("kind", "cover").put("totals", item.getInt("price") * quantity);
		JSONObject menuItem = find(items, "uid", item.optString("uid"));
		if (menuItem == null)
			throw new Fail(item.optString("name") + " is no longer on the menu.").with("sync", true);
		if (menuItem.getInt("price") != item.getInt("price"))
			throw new Fail("The price of " + menuItem.getString("name") + " has changed.").with("sync", true);
		int price = menuItem.getInt("price");
		JSONArray chosen = line.optJSONArray("ingredients");
		for (int i = 0; chosen != null && i < chosen.length(); i++)
		{
			JSONObject option = chosen.getJSONObject(i), menuOption = find(ingredients, "uid", option.optString("uid"));
			if (menuOption == null || menuOption.getInt("price") != option.optInt("price", 0))
				throw new Fail("The options of " + menuItem.getString("name") + " have changed.").with("sync", true);
			if (flag(option, "selected") && !flag(option, "base_ingredient"))
				price += menuOption.getInt("price");
		}
		double factor = menuItem.getBoolean("price_per_unit") ? menuItem.getDouble("increment") : 1.0;
		return stored.put("kind", "item").put("station_id", line.optString("station_id", "")).put("ingredients", chosen == null ? new JSONArray() : chosen)
				.put("totals", (int)(price * (quantity * factor)));
	}

	Object submit(Map<String, String> p) throws JSONException
	{
		checkShop(p);
		JSONObject consumer = optConsumer(p, "consumer_id", "consumer_password");
		JSONObject employee = employeeSession(p, consumer);
		JSONObject sent = new JSONObject(need(p, "data"));
		JSONObject address = sent.optJSONObject("address");
		JSONObject session = find(sessions, "sid", p.get("sid")), device = find(devices, "did", p.get("did"));
		JSONObject table;
		if (employee != null)
		{
			table = find(tables, "uid", need(p, "tid"));
			if (table == null)
				throw new Fail("Unknown table.");
			session = null;
			for (JSONObject open : list(sessions))
				if (table.getString("uid").equals(open.optString("table_id")) && open.isNull("closed_time"))
					session = open;
		}
		else if (session != null)
		{
			if (!session.isNull("closed_time") || device == null || !device.getString("sid").equals(session.getString("sid")) || !device.isNull("closed_time"))
				throw new Fail("Your session has ended. Please scan the code again.");
			table = find(tables, "uid", session.getString("table_id"));
		}
		else if (address != null ? venue.getBoolean("option_delivery") : venue.getBoolean("option_take_away"))
			table = null;
		else
			throw new Fail("Please scan the code at your table first.");
		if (address != null && consumer == null && settings.getBoolean("delivery_login_required"))
			throw new Fail("Please log in to order a delivery.").with("login_required", true);
		if (table == null && address == null && empty(sent.optString("date")) && session == null)
			throw new Fail("Please choose a time.");
		if (session == null)
		{
			session = new JSONObject().put("sid", "S" + next()).put("tid", table == null ? venue.getString("qrid") : table.getString("code"))
					.put("user_uid", venue.getString("uid")).put("table_id", table == null ? "" : table.getString("uid"))
					.put("table_name", table == null ? "" : table.getString("name")).put("created_time", now()).put("closed_time", JSONObject.NULL);
			sessions.put(session);
		}
		// lines: regular items first, then the synthetic lines computed from them
		JSONArray sentLines = sent.getJSONArray("items"), lines = new JSONArray();
		if (sentLines.length() == 0)
			throw new Fail("The order is empty.");
		for (int i = 0; i < sentLines.length(); i++)
			lines.put(checkLine(sentLines.getJSONObject(i)));
		int regular = sumLines(lines, "delivery", "promo", "payment");
		JSONObject promo = null, deliveryOption = null, method = null;
		for (JSONObject line : list(lines))
		{
			JSONObject item = line.getJSONObject("item");
			if (line.getString("kind").equals("cover"))
			{
				int cover = table == null ? 0 : find(areas, "uid", table.getString("zone_id")).getInt("cover_charge");
				if (item.getInt("price") != cover)
					throw new Fail("The cover charge has changed.").with("sync", true);
			}
			else if (line.getString("kind").equals("promo"))
			{
				promo = find(promoCodes, "uid", item.getString("promo_code_id"));
				checkPromo(promo == null ? null : promo.getString("code"), consumer);
				if (promo.getInt("min_totals") > regular)
					throw new Fail("The promo code needs an order of at least " + promo.getInt("min_totals") / 100.0 + " " + venue.getString("currency") + ".");
				int discount = promo.getInt("discount_abs") > 0 ? promo.getInt("discount_abs") : (int)Math.floor(promo.getDouble("discount_rel") * regular);
				if (item.getInt("price") != -discount)
					throw new Fail("The promo code discount has changed.").with("sync", true);
				line.put("totals", -discount);
			}
		}
		for (JSONObject line : list(lines))
			if (line.getString("kind").equals("delivery"))
			{
				deliveryOption = find(deliveryOptions, "uid", line.getJSONObject("item").getString("delivery_option_id"));
				if (deliveryOption == null || address == null)
					throw new Fail("This delivery option is not available.").with("sync", true);
				int base = sumLines(lines, "delivery", "payment");
				int price = deliveryOption.getInt("free_limit") > 0 && base >= deliveryOption.getInt("free_limit") ? 0 : deliveryOption.getInt("price");
				if (line.getJSONObject("item").getInt("price") != price)
					throw new Fail("The delivery costs have changed.").with("sync", true);
				if (deliveryOption.getInt("totals_min") > base || deliveryOption.getInt("totals_max") > 0 && deliveryOption.getInt("totals_max") < base)
					throw new Fail("The order total is outside the range for delivery.");
				boolean inArea = deliveryOption.getJSONArray("cap_filter").length() == 0;
				for (JSONObject range : list(deliveryOption.getJSONArray("cap_filter")))
					inArea |= address.optString("zip_code").compareTo(range.getString("from")) >= 0 && address.optString("zip_code").compareTo(range.getString("to")) <= 0;
				if (!inArea)
					throw new Fail("We do not deliver to this address.");
				line.put("totals", price);
			}
		if (address != null && deliveryOption == null)
			throw new Fail("Please choose a delivery option.");
		if (sent.optJSONObject("payment_method") != null)
		{
			method = find(paymentMethods, "uid", sent.getJSONObject("payment_method").optString("uid"));
			if (method == null)
				throw new Fail("This payment method is not available.").with("sync", true);
		}
		for (JSONObject line : list(lines))
			if (line.getString("kind").equals("payment"))
			{
				if (method == null || !method.getString("uid").equals(line.getJSONObject("item").getString("payment_method_id")))
					throw new Fail("The payment costs do not match the payment method.").with("sync", true);
				int costs = paymentCosts(method, lines);
				if (line.getJSONObject("item").getInt("price") != costs)
					throw new Fail("The payment costs have changed.").with("sync", true);
				line.put("totals", costs);
			}
		int totals = sumLines(lines);
		if (sent.has("totals") && sent.getLong("totals") != totals)
			throw new Fail("The order total has changed.").with("sync", true);
		if (promo != null)
			promo.put("uses_left", promo.getInt("uses_left") - 1);
		String sid = session.getString("sid");
		JSONObject order = new JSONObject().put("uid", next()).put("sid", sid).put("did", device == null ? "" : device.getString("did"))
				.put("user_uid", venue.getString("uid")).put("table_id", session.getString("table_id")).put("table_name", session.getString("table_name"))
				.put("consumer_id", consumer == null ? "" : consumer.getString("uid"))
				.put("consumer_name", consumer == null ? p.getOrDefault("consumer_name", "") : consumer.getString("name"))
				.put("user_login_session_id", employee == null ? "" : employee.getString("uid"))
				.put("counter", sessionOrders(sid).size() + 1).put("status", 0).put("paid", false).put("totals", totals)
				.put("created_time", now()).put("items", lines).put("is_delivery", address != null)
				.put("is_take_away", address == null && table == null);
		for (String key : new String[] {"date", "address", "order_form", "promo_code", "payment_method", "delivery_option"})
			if (sent.has(key) && !sent.isNull(key))
				order.put(key, sent.get(key));
		orders.put(order);
		JSONObject notification = notify("order_new", order, order, "Order " + order.getString("uid") + " received");
		log("order " + order.getString("uid") + " stored, totals " + totals + ", session " + sid);
		return new JSONObject().put("order", new JSONObject().put("uid", order.getString("uid")).put("status", 0).put("totals", totals))
				.put("notification", notification);
	}

	/** The order named by "uid" if the caller's device, consumer or operation mode owns it. */
	JSONObject ownOrder(Map<String, String> p, JSONObject consumer) throws JSONException
	{
		JSONObject order = find(orders, "uid", p.get("uid"));
		JSONObject employee = employeeSession(p, consumer);
		if (order == null || !order.getString("user_uid").equals(p.get("uuid")))
			throw new Fail("Unknown order.");
		if (!(employee != null || consumer != null && consumer.getString("uid").equals(order.getString("consumer_id"))
				|| !empty(p.get("did")) && p.get("did").equals(order.getString("did")) && order.getString("sid").equals(p.get("sid"))))
			throw new Fail("This order belongs to someone else.");
		return order;
	}

	Object cancel(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = optConsumer(p, "consumer_id", "consumer_password");
		JSONObject order = ownOrder(p, consumer);
		if (order.getInt("status") >= 2 || order.getBoolean("paid"))
			throw new Fail("This order can no longer be canceled.");
		for (JSONObject line : list(order.getJSONArray("items")))
			if (line.getInt("status") >= 2)
				throw new Fail("This order can no longer be canceled.");
		order.put("status", 11).put("totals", 0);
		for (JSONObject line : list(order.getJSONArray("items")))
			line.put("status", 11);
		return new JSONObject().put("notification", notify("order_confirm_update", order, order, "Order " + order.getString("uid") + " canceled"));
	}

	Object paymentCreate(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = optConsumer(p, "consumer_id", "consumer_password");
		JSONObject order = ownOrder(p, consumer);
		if (order.getInt("status") >= 10)
			throw new Fail("This order has been canceled.");
		if (order.getBoolean("paid") || order.getInt("totals") <= 0)
			return new JSONObject().put("order", order);
		String methodId = !empty(p.get("payment_method_id")) ? p.get("payment_method_id")
				: order.has("payment_method") ? order.getJSONObject("payment_method").optString("uid") : null;
		JSONObject method = find(paymentMethods, "uid", methodId);
		if (method == null || !method.getBoolean("in_app_payment"))
		{
			JSONObject card = null;
			for (JSONObject candidate : list(paymentMethods))
				if (candidate.getBoolean("in_app_payment"))
					card = candidate;
			if (card == null)
				throw new Fail("Payment in the app is not available.");
			throw new Fail("Pay with " + card.getString("name") + " instead?").with("result", new JSONObject()
					.put("order_payment", new JSONObject().put("uid", "").put("payment_method_id", card.getString("uid")).put("amount", order.getInt("totals"))
							.put("order_counter", order.getInt("counter")).put("order_id", order.getString("uid")).put("token", "").put("data", new JSONObject()))
					.put("payment_method", card));
		}
		for (JSONObject open : list(payments))
			if (open.getString("order_id").equals(order.getString("uid")) && "open".equals(open.getString("status")))
				open.put("status", "replaced");
		String uid = "P" + next();
		// Another method than the order's (the guest took the card offered above) charges its own costs in place of
		// the order's payment line, as the app shows them on the round.
		JSONArray items = order.getJSONArray("items");
		int amount = method.getString("uid").equals(order.has("payment_method") ? order.getJSONObject("payment_method").optString("uid") : "")
				? order.getInt("totals") : sumLines(items, "payment") + paymentCosts(method, items);
		JSONObject payment = new JSONObject().put("uid", uid).put("order_id", order.getString("uid")).put("payment_method_id", method.getString("uid"))
				.put("amount", amount).put("status", "open").put("payment_intent", "pi_" + uid).put("created_time", now());
		payments.put(payment);
		JSONObject config = new JSONObject()
				.put("payment", new JSONObject().put("uid", uid).put("amount", amount / 100.0)
						.put("description", "Order " + order.getString("uid") + " – " + venue.getString("title")))
				.put("stripe", new JSONObject().put("public_key", settings.getString("stripe_public_key")).put("session_id", uid)
						.put("payment_intent", payment.getString("payment_intent")).put("return_url", "payment/stripe"));
		log("payment " + uid + " created for order " + order.getString("uid") + ", amount " + amount);
		return new JSONObject().put("order_payment", new JSONObject().put("uid", uid).put("payment_method_id", method.getString("uid"))
				.put("amount", amount).put("order_counter", order.getInt("counter")).put("order_id", order.getString("uid"))
				.put("token", payment.getString("payment_intent")).put("data", config)).put("payment_method", method);
	}

	/** The return_url of a payment: the billing service is not to be had, so nothing is charged here. */
	Object paymentReturn(Map<String, String> p) throws JSONException
	{
		String session = p.getOrDefault("session_id", "");
		JSONObject payment = find(payments, "uid", session.contains("-") ? session.substring(0, session.indexOf('-')) : session);
		if (payment == null)
			throw new Fail("Unknown payment.");
		// The card screen asks for a customer key first; a stand-in key lets it open, and nothing is charged.
		if (p.containsKey("ephemeral_key_av"))
			return new JSONObject().put("client_secret", payment.getString("payment_intent") + "_secret_standin").put("ephemeral_key", new JSONObject()
					.put("id", "ephkey_" + payment.getString("uid")).put("object", "ephemeral_key").put("created", System.currentTimeMillis() / 1000)
					.put("expires", System.currentTimeMillis() / 1000 + 3600).put("livemode", false).put("secret", "ek_test_standin")
					.put("associated_objects", new JSONArray().put(new JSONObject().put("id", "cus_standin").put("type", "customer"))).toString());
		if (!"paid".equals(payment.getString("status")))
			throw new Fail("The payment has not been completed.");
		return new JSONObject().put("order", find(orders, "uid", payment.getString("order_id")));
	}

	JSONObject tab(String sid, JSONObject consumer) throws JSONException
	{
		JSONObject session = find(sessions, "sid", sid);
		List<JSONObject> own = new ArrayList<>();
		double totals = 0;
		boolean paid = true;
		for (JSONObject order : sessionOrders(sid))
			if (order.getString("consumer_id").equals(consumer.getString("uid")))
			{
				own.add(order);
				totals += order.getInt("totals") / 100.0;
				paid &= order.getBoolean("paid") || order.getInt("status") >= 10;
			}
		JSONObject last = own.get(own.size() - 1);
		JSONObject result = new JSONObject().put("uid", sid).put("sid", sid).put("did", last.getString("did"))
				.put("created_time", session.getString("created_time")).put("totals", totals).put("orders_no", own.size())
				.put("bar_id", venue.getString("uid")).put("bar_name", venue.getString("title")).put("bar_currency", venue.getString("currency"))
				.put("bar_image_url", venue.getString("logo_url")).put("bar_last_modified", venue.getString("last_modified"))
				.put("bar_color_fg", venue.getString("color_fg")).put("paid", paid).put("status", last.getInt("status"))
				.put("table_id", session.getString("table_id")).put("table_name", session.getString("table_name")).put("phrases", new JSONObject());
		if (last.has("address"))
			result.put("address", last.get("address"));
		if (last.has("date"))
			result.put("date", last.get("date"));
		return result;
	}

	Object consumerSessions(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		List<String> sids = new ArrayList<>();
		for (int i = orders.length() - 1; i >= 0; i--)
		{
			JSONObject order = orders.getJSONObject(i);
			if (order.getString("consumer_id").equals(consumer.getString("uid")) && !sids.contains(order.getString("sid")))
				sids.add(order.getString("sid"));
		}
		int offset = empty(p.get("offset")) ? 0 : Integer.parseInt(p.get("offset")), size = settings.getInt("page_size");
		JSONArray page = new JSONArray();
		for (int i = offset; i < sids.size() && i < offset + size; i++)
			page.put(tab(sids.get(i), consumer));
		return new JSONObject().put("session", page);
	}

	Object consumerSessionOrders(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		JSONArray result = new JSONArray();
		boolean unpaid = false, inApp = false;
		for (JSONObject order : sessionOrders(need(p, "session_id")))
			if (order.getString("consumer_id").equals(consumer.getString("uid")))
			{
				result.put(order);
				unpaid |= !order.getBoolean("paid") && order.getInt("status") < 10 && order.getInt("totals") > 0;
			}
		if (result.length() == 0)
			throw new Fail("Unknown session.");
		for (JSONObject method : list(paymentMethods))
			inApp |= method.getBoolean("in_app_payment");
		return new JSONObject().put("order", result).put("session", new JSONObject().put("uid", p.get("session_id")).put("in_app_payments", unpaid && inApp));
	}

	JSONObject byUsername(String username) throws JSONException
	{
		for (JSONObject consumer : list(consumers))
			if (username != null && (username.equals(consumer.getString("phone")) || username.equalsIgnoreCase(consumer.optString("email"))))
				return consumer;
		return null;
	}

	Object login(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = byUsername(p.get("username"));
		if (consumer == null || !consumer.getString("password").equals(p.get("password")))
			throw new Fail("Wrong user name or password.");
		JSONObject device = find(devices, "did", p.get("did"));
		if (device != null && device.getString("sid").equals(p.get("sid")))
			device.put("consumer_id", consumer.getString("uid")).put("consumer_name", consumer.getString("name"));
		return publicConsumer(consumer).put("phone_verification_required", !consumer.getBoolean("phone_verified"))
				.put("can_write_review", venueOut(null, consumer, false).getBoolean("can_write_review"));
	}

	Object register(Map<String, String> p) throws JSONException
	{
		String phone = need(p, "phone"), password = need(p, "password");
		if (!phone.matches("\\+[0-9]{6,15}"))
			throw new Fail("Please enter a valid phone number.");
		if (byUsername(phone) != null)
			throw new Fail("This phone number is already registered.");
		JSONObject consumer = new JSONObject().put("uid", "c-" + next()).put("name", p.getOrDefault("name", "")).put("phone", phone).put("email", "")
				.put("password", password).put("phone_verified", false).put("is_employed", false).put("last_modified", now()).put("addresses", new JSONArray());
		consumers.put(consumer);
		return new JSONObject().put("consumer", publicConsumer(consumer));
	}

	Object logout(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		JSONObject device = find(devices, "did", p.get("did"));
		if (device != null && device.getString("consumer_id").equals(consumer.getString("uid")))
			device.put("consumer_id", "");
		return new JSONObject();
	}

	Object codeRequest(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		String phone = need(p, "phone");
		if (!phone.equals(consumer.getString("phone")))
			throw new Fail("This is not the phone number of your account.");
		String code = String.format("%05d", random.nextInt(100000));
		int validity = settings.getInt("code_validity");
		verificationCodes.put(consumer.getString("uid"), new JSONObject().put("code", code).put("phone", phone)
				.put("expires", System.currentTimeMillis() + validity * 1000L));
		log("verification code for " + phone + ": " + code);
		return new JSONObject().put("code_validity", validity);
	}

	Object codeSubmission(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		JSONObject pending = verificationCodes.get(consumer.getString("uid"));
		if (pending == null || pending.getLong("expires") < System.currentTimeMillis())
			throw new Fail("The code has expired. Please ask for a new one.");
		if (!pending.getString("code").equals(p.get("code")) || !pending.getString("phone").equals(p.get("phone")))
			throw new Fail("Wrong verification code.");
		verificationCodes.remove(consumer.getString("uid"));
		consumer.put("phone_verified", true).put("last_modified", now());
		return new JSONObject().put("consumer", publicConsumer(consumer));
	}

	Object changePhone(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		String phone = need(p, "value");
		JSONObject other = byUsername(phone);
		if (!phone.matches("\\+[0-9]{6,15}"))
			throw new Fail("Please enter a valid phone number.");
		if (other != null && other != consumer)
			throw new Fail("This phone number is already registered.");
		consumer.put("phone", phone).put("phone_verified", false).put("last_modified", now());
		return new JSONObject();
	}

	Object changeName(Map<String, String> p) throws JSONException
	{
		consumer(p, "uid", "password").put("name", need(p, "name")).put("last_modified", now());
		return new JSONObject();
	}

	Object changePassword(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		if (!consumer.getString("password").equals(p.get("old_password")))
			throw new Fail("The current password is wrong.");
		consumer.put("password", need(p, "new_password"));
		return new JSONObject();
	}

	Object resetPassword(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = byUsername(need(p, "email"));
		if (consumer == null)
			throw new Fail("No account with this phone number or e-mail address.");
		String password = Long.toString(random.nextLong() & 0xffffffffffL, 36);
		consumer.put("password", password);
		log("new password for " + p.get("email") + ": " + password);
		return new JSONObject();
	}

	Object image(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		String uid = consumer.getString("uid");
		if (empty(p.get("filename")))
		{
			consumer.remove("image_url");
			consumer.put("last_modified", now());
			uploads.remove(uid);
		}
		else
		{
			uploads.put(uid, new ByteArrayOutputStream());
			uploadNames.put(uid, p.get("filename"));
		}
		return new JSONObject();
	}

	Object imageUpload(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		String uid = consumer.getString("uid");
		ByteArrayOutputStream upload = uploads.get(uid);
		long offset = Long.parseLong(need(p, "offset")), size = Long.parseLong(need(p, "size"));
		if (upload == null || offset != upload.size())
			throw new Fail("The upload is out of order. Please try again.");
		upload.writeBytes(Base64.getDecoder().decode(need(p, "data").replaceAll("\\s", "")));
		if (upload.size() < size)
			return true;
		uploads.remove(uid);
		String name = uploadNames.remove(uid).toLowerCase();
		String path = "files/avatars/" + uid + "-" + next() + (name.endsWith(".jpg") || name.endsWith(".jpeg") ? ".jpg" : ".png");
		files.put(path, upload.toByteArray());
		consumer.put("image_url", path).put("last_modified", now());
		return base + "/" + path;
	}

	Object saveAddress(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "uid", "password");
		JSONObject address = new JSONObject(need(p, "data"));
		JSONArray list = consumer.getJSONArray("addresses");
		if (empty(address.optString("address")) || empty(address.optString("city")) || empty(address.optString("zip_code")))
			throw new Fail("Please enter street, city and postal code.");
		if (empty(address.optString("uid")))
			list.put(address.put("uid", "a-" + next()));
		else
		{
			JSONObject known = find(list, "uid", address.getString("uid"));
			if (known == null)
				throw new Fail("Unknown address.");
			for (String key : address.keySet())
				known.put(key, address.get(key));
			address = known;
		}
		return new JSONObject().put("consumer_address", address);
	}

	Object deleteAddress(Map<String, String> p) throws JSONException
	{
		JSONArray list = consumer(p, "uid", "password").getJSONArray("addresses");
		for (int i = 0; i < list.length(); i++)
			if (list.getJSONObject(i).getString("uid").equals(p.get("aid")))
			{
				list.remove(i);
				return new JSONObject();
			}
		throw new Fail("Unknown address.");
	}

	Object userReviews(Map<String, String> p) throws JSONException
	{
		checkShop(p);
		List<JSONObject> sorted = list(reviews);
		boolean newer = "1".equals(p.get("newer"));
		long anchor = empty(p.get("uid")) ? (newer ? 0 : Long.MAX_VALUE) : Long.parseLong(p.get("uid"));
		JSONArray page = new JSONArray();
		sorted.sort((a, b) -> Long.compare(Long.parseLong(b.optString("uid")), Long.parseLong(a.optString("uid"))));
		if (newer)
			Collections.reverse(sorted);
		for (JSONObject review : sorted)
		{
			long uid = Long.parseLong(review.getString("uid"));
			if ((newer ? uid > anchor : uid < anchor) && page.length() < settings.getInt("page_size"))
				page.put(review);
		}
		return new JSONObject().put("review", page);
	}

	Object postReview(Map<String, String> p) throws JSONException
	{
		checkShop(p);
		JSONObject consumer = consumer(p, "uid", "password");
		double rating;
		try
		{
			rating = Double.parseDouble(need(p, "rating"));
		}
		catch (NumberFormatException e)
		{
			throw new Fail("Please choose a rating.");
		}
		if (rating < 0 || rating > 50)
			throw new Fail("Please choose a rating.");
		if (!venueOut(null, consumer, false).getBoolean("can_write_review"))
			throw new Fail("You have already written a review.");
		JSONObject review = new JSONObject().put("uid", next()).put("user_uid", venue.getString("uid")).put("consumer_id", consumer.getString("uid"))
				.put("consumer_name", consumer.getString("name")).put("title", p.getOrDefault("title", "")).put("text", p.getOrDefault("text", ""))
				.put("rating", (int)Math.round(rating)).put("created_time", now());
		reviews.put(review);
		JSONObject shop = venueOut(null, null, false);
		return new JSONObject().put("user", new JSONObject().put("rating", shop.getInt("rating")).put("rating_count", shop.getInt("rating_count")))
				.put("review", review);
	}

	Object contactForm(Map<String, String> p) throws JSONException
	{
		checkShop(p);
		JSONObject consumer = optConsumer(p, "consumer_id", "consumer_password");
		JSONObject form = find(data.getJSONArray("contact_forms"), "uid", p.get("uid"));
		JSONObject values = new JSONObject(need(p, "data"));
		if (form == null)
			throw new Fail("Unknown form.");
		for (JSONObject field : list(form.getJSONArray("fields")))
			if (field.getBoolean("mandatory") && !field.getString("type").startsWith("text") && values.optString(field.getString("name")).trim().isEmpty())
				throw new Fail("Please fill in: " + field.getString("name"));
		contactMessages.put(new JSONObject().put("form_id", form.getString("uid")).put("consumer_id", consumer == null ? "" : consumer.getString("uid"))
				.put("data", values).put("created_time", now()));
		return form.getString("reply");
	}

	Object shops(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = empty(p.get("uid")) ? null : consumer(p, "uid", "password");
		String filter = p.getOrDefault("filter", "").trim().toLowerCase();
		boolean match = (venue.getString("title") + " " + venue.getString("subtitle") + " " + venue.getString("address")).toLowerCase().contains(filter);
		JSONArray result = new JSONArray();
		if (consumer != null)
		{
			boolean visited = false;
			for (JSONObject order : list(orders))
				visited |= order.getString("consumer_id").equals(consumer.getString("uid"));
			match &= visited;
		}
		if (match && (empty(p.get("offset")) || Integer.parseInt(p.get("offset")) == 0))
			result.put(venueOut(null, consumer, false));
		return new JSONObject().put("user", result);
	}

	JSONObject employeeConsumer(Map<String, String> p, String idKey, String passwordKey) throws JSONException
	{
		JSONObject consumer = consumer(p, idKey, passwordKey);
		if (!consumer.getBoolean("is_employed"))
			throw new Fail("This account has no operation mode.");
		return consumer;
	}

	Object consumerLogins(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = employeeConsumer(p, "uid", "password");
		JSONArray result = new JSONArray();
		for (JSONObject login : list(logins))
			if (login.getString("consumer_id").equals(consumer.getString("uid")) && login.getString("user_uid").equals(venue.getString("uid")))
				result.put(venueOut(null, consumer, false));
		return new JSONObject().put("user", result);
	}

	Object loginSessionStart(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = employeeConsumer(p, "uid", "password"), grant = null;
		for (JSONObject login : list(logins))
			if (login.getString("consumer_id").equals(consumer.getString("uid")) && login.getString("user_uid").equals(p.get("user_id")))
				grant = login;
		if (grant == null)
			throw new Fail("You may not operate this shop.");
		JSONObject open = openLoginSession(consumer);
		if (open != null)
			open.put("end_time", now());
		JSONObject session = new JSONObject().put("uid", "L" + next()).put("created_time", now()).put("user_appname", venue.getString("title"))
				.put("user_uid", venue.getString("uid")).put("user_login_id", grant.getString("user_login_id"))
				.put("consumer_id", consumer.getString("uid")).put("end_time", JSONObject.NULL);
		loginSessions.put(session);
		return loginRecord(session);
	}

	Object loginSessionEnd(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = consumer(p, "consumer_id", "consumer_password");
		JSONObject session = find(loginSessions, "uid", p.get("uid"));
		if (session == null || !session.getString("consumer_id").equals(consumer.getString("uid")))
			throw new Fail("Unknown operation mode session.");
		if (session.isNull("end_time"))
			session.put("end_time", now());
		return new JSONObject();
	}

	JSONObject tableOut(JSONObject table) throws JSONException
	{
		JSONObject result = copy(table, "code");
		JSONArray sessionsOut = new JSONArray();
		int status = Integer.MAX_VALUE;
		for (JSONObject session : list(sessions))
			if (table.getString("uid").equals(session.optString("table_id")) && session.isNull("closed_time"))
			{
				JSONArray sessionOrders = new JSONArray();
				for (JSONObject order : sessionOrders(session.getString("sid")))
				{
					sessionOrders.put(order);
					if (order.getInt("status") < 10)
						status = Math.min(status, order.getInt("status"));
				}
				sessionsOut.put(new JSONObject().put("sid", session.getString("sid")).put("orders", sessionOrders));
			}
		if (status != Integer.MAX_VALUE)
			result.put("status", status);
		return result.put("sessions", sessionsOut);
	}

	Object loginCheckin(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = employeeConsumer(p, "consumer_id", "consumer_password");
		if (employeeSession(p, consumer) == null)
			throw new Fail("Please choose a shop to operate first.");
		JSONArray tablesOut = new JSONArray();
		for (JSONObject table : list(tables))
			tablesOut.put(tableOut(table));
		return menu().put("user", venueOut(null, consumer, true)).put("zone", areas).put("table", tablesOut)
				.put("table_update_interval", settings.getInt("table_update_interval"));
	}

	Object tableUpdate(Map<String, String> p) throws JSONException
	{
		JSONObject consumer = employeeConsumer(p, "consumer_id", "consumer_password");
		JSONObject session = find(loginSessions, "uid", p.get("uid"));
		JSONArray tablesOut = new JSONArray();
		if (session == null || !session.isNull("end_time") || !session.getString("consumer_id").equals(consumer.getString("uid")))
			throw new Fail("The operation mode has ended.");
		for (JSONObject table : list(tables))
			if (empty(p.get("zid")) || table.getString("zone_id").equals(p.get("zid")))
				tablesOut.put(tableOut(table));
		return new JSONObject().put("table", tablesOut);
	}

	Object notificationInfo(Map<String, String> p) throws JSONException
	{
		JSONObject notification = find(notifications, "uid", p.get("uid"));
		if (notification == null || !notification.getString("user_uid").equals(p.get("uuid")))
			throw new Fail("Unknown notification.");
		JSONObject consumer = find(consumers, "uid", notification.getString("consumer_id"));
		boolean own = notification.getString("device_id").equals(p.get("did"))
				|| consumer != null && consumer.getString("password").equals(p.get("password"));
		if (!own)
			throw new Fail("Unknown notification.");
		return notification;
	}

	Object notificationSeen(Map<String, String> p) throws JSONException
	{
		String did = need(p, "did");
		for (String nid : need(p, "nids").split(","))
		{
			JSONObject notification = find(notifications, "uid", nid.trim());
			if (notification != null && notification.getString("device_id").equals(did) && notification.getString("user_uid").equals(p.get("uuid")))
				notification.put("seen", true).put("seen_time", now());
		}
		return new JSONObject();
	}
}
