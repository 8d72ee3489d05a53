/*
 * Posted by AdLauncher.launchContent to mark the opened content completed, fire the installation
 * or video callback, and then finish adPlayActivity.
 */
package adplay.ir.api;

import ir.garnoRen.plugin.adPlayActivity;

import org.json.JSONObject;

final class CompletionRunnable implements Runnable {
	final String contentType;
	final JSONObject contentObject;

	CompletionRunnable(String contentType, JSONObject contentObject) {
		this.contentType = contentType;
		this.contentObject = contentObject;
	}

	@Override
	public void run() {
		// Any contentType other than installation counts as a video.
		if (contentType.equals("installation")) {
			AdPlayState.markCompleted(contentObject);
			AdPlayState.listener.onInstallationComplete();
		} else {
			AdPlayState.markCompleted(contentObject);
			AdPlayState.listener.onVideoComplete();
		}
		adPlayActivity.me.finish();
	}
}
