package adplay.ir.api;

import ir.garnoRen.plugin.adPlayActivity;

import org.json.JSONObject;

/**
 * Opens the token's content in adPlayActivity's page; without a token the activity finishes.
 */
final class ShowContentRunnable implements Runnable {
	final JSONObject token;

	ShowContentRunnable(JSONObject token) {
		this.token = token;
	}

	@Override
	public void run() {
		if (token == null) {
			adPlayActivity.me.finish();
			return;
		}
		adPlayActivity.me.webView.loadUrl(token.optString("contentUrl"));
	}
}
