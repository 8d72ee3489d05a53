package adplay.ir.api;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerRequest {
	
	/**
	 * Posts to the configured address with no suffix.
	 */
	public static JSONObject fetchServerInfo() {
		return postToServer("");
	}

	/**
	 * Posts to the configured ipApi address with the given suffix appended and parses the reply as JSON.
	 *
	 * @param endPoint Text appended to the configured address
	 * @return The parsed reply, or null if the request or parsing failed
	 */
	public static JSONObject postToServer(String endPoint) {
		HttpPost httppost = null;
		HttpResponse response = null;
		HttpClient httpClient = new DefaultHttpClient();
		JSONObject responseObject = null;

		try {
			httppost = new HttpPost(
					AdPlayState.config.getString(ConfigKey.ipApi.name())
							+ endPoint);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Any network or parse failure is swallowed, so callers only see a null result.
		try {
			response = httpClient.execute(httppost);

			HttpEntity resEntity = response.getEntity();

			responseObject = new JSONObject(EntityUtils.toString(resEntity));
		} catch (IOException e) {

		} catch (JSONException e) {

		}
		httpClient.getConnectionManager().shutdown();
		return responseObject;
	}
}
