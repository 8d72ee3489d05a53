package adplay.ir.api;

import org.json.JSONObject;

/**
 * The token adPlayActivity shows.
 */
public class CurrentContent {
	public static JSONObject content;
}
