/*
 * Notifies the shared listener that an ad failed; posted when no tokens are stored.
 */
package adplay.ir.api;

final class AdFailFallbackRunnable implements Runnable {
	@Override
	public void run() {
		AdPlayState.listener.onAdFail();
	}
}
