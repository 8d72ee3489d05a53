package adplay.ir.api;

/**
 * Posted when an ad is ready.
 */
final class ShowPopupRunnable implements Runnable {
	@Override
	public void run() {
		AdPlayState.listener.onAdAvailable();
	}
}
