package adplay.ir.api;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the ad server and reads its answers.
 */
public class ApiResponseParser {

	/**
	 * Returns the lists "tokens" and "notifications", or null when the request fails.
	 */
	public static Hashtable<String, ArrayList<JSONObject>> requestContent() {
		if (AdPlayState.ipInfo != null) {
			AdPlayState.countryCode = AdPlayState.ipInfo.optString("countryCode", AdPlayState.countryCode);
		}
		JSONObject response = ServerRequest.postToServer("content?" + query("country", AdPlayState.countryCode));
		if (response == null) {
			return null;
		}
		try {
			Hashtable<String, ArrayList<JSONObject>> result = new Hashtable<String, ArrayList<JSONObject>>();
			result.put("tokens", toList(response.getJSONArray("tokens")));
			result.put("notifications", toList(response.getJSONArray("notifications")));
			return result;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Asks whether the token's installation counts; the answer holds boolean "result". Returns null
	 * when the request fails.
	 */
	public static JSONObject verifyInstallation(JSONObject token) {
		JSONObject response = ServerRequest.postToServer("verify?" + query("tokenId", token.optString("tokenId"),
				"packageIdentifier", token.optString("packageIdentifier")));
		return response != null && response.has("result") ? response : null;
	}

	/**
	 * The app's identity and the test mode go with every request, then the given name and value
	 * pairs.
	 */
	private static String query(String... pairs) {
		try {
			StringBuilder query = new StringBuilder("appId=" + URLEncoder.encode(String.valueOf(AdPlayState.appId), "UTF-8")
					+ "&devId=" + URLEncoder.encode(String.valueOf(AdPlayState.devId), "UTF-8")
					+ "&test=" + AdPlayState.testMode
					+ "&platform=" + AdPlayState.platform);
			for (int i = 0; i < pairs.length; i += 2) {
				query.append('&').append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
			}
			return query.toString();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static ArrayList<JSONObject> toList(JSONArray array) throws JSONException {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}
}
