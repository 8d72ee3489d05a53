package ir.garnoRen.plugin;

/**
 * The game's callbacks from the ad SDK.
 */
public abstract class adPlayListener {
	public abstract void onVideoComplete();

	public abstract void onInstallationComplete();

	public abstract void onAdFail();

	public abstract void onAdAvailable();

	/**
	 * Progress of a content request, 0 to 100.
	 */
	public void onConnectionProgress(int percent) {
	}
}
