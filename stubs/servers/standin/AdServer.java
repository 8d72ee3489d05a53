package standin;

import android.content.Context;

import adplay.ir.api.AdStorage;
import adplay.ir.api.ConfigKey;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the ad server, which can't be had here; it is not that server. An HTTP server on
 * loopback that answers from the catalogue file stubs/ad-catalogue.json: the server-info post with
 * a country code, the content request with the tokens and notifications, the installation check
 * (confirmed for an installation offer it made), and the content files. writeConfig points the
 * SDK's config (its ipApi) at it.
 */
public class AdServer {
	private final JsonObject catalogue;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private HttpServer server;
	private String address;

	public AdServer(String cataloguePath) throws IOException {
		catalogue = new Gson().fromJson(new String(Files.readAllBytes(Paths.get(cataloguePath)), StandardCharsets.UTF_8), JsonObject.class);
	}

	public void start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		server.createContext("/", this::handle);
		server.start();
	}

	public String getAddress() {
		return address;
	}

	/** Each request's path and query, oldest first. */
	public List<String> getRequests() {
		return requests;
	}

	/** Writes the SDK's config with its defaults, and ipApi set to this server. */
	public void writeConfig(Context context) throws Exception {
		File file = new File(AdStorage.getStorageDir(context, "config"), "config");
		JSONObject config = AdStorage.loadConfigOrDefaults(context, new File(file.getPath() + ".none"));
		config.put(ConfigKey.ipApi.name(), address);
		try (OutputStream out = new FileOutputStream(file)) {
			out.write(config.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		requests.add(path + (query == null ? "" : "?" + query));
		String body;
		if (path.equals("/")) {
			JsonObject info = new JsonObject();
			info.addProperty("countryCode", catalogue.get("countryCode").getAsString());
			body = info.toString();
		} else if (path.equals("/content")) {
			JsonObject content = new JsonObject();
			content.add("tokens", catalogue.get("tokens"));
			content.add("notifications", catalogue.get("notifications"));
			body = content.toString().replace("{server}", address);
		} else if (path.equals("/verify")) {
			JsonObject result = new JsonObject();
			result.addProperty("result", isOffer(parameter(query, "tokenId")));
			body = result.toString();
		} else if (path.startsWith("/files/") && catalogue.getAsJsonObject("files").has(path.substring(7))) {
			body = catalogue.getAsJsonObject("files").get(path.substring(7)).getAsString();
		} else {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private boolean isOffer(String tokenId) {
		for (JsonElement token : catalogue.getAsJsonArray("tokens")) {
			JsonObject offer = token.getAsJsonObject();
			if (offer.get("tokenId").getAsString().equals(tokenId) && offer.get("contentType").getAsString().equals("installation")) {
				return true;
			}
		}
		return false;
	}

	static String parameter(String query, String name) {
		for (String pair : query.split("&")) {
			if (pair.startsWith(name + "=")) {
				return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
			}
		}
		return null;
	}

	public void stop() {
		server.stop(0);
	}
}
