/*
 * Finishes adPlayActivity when posted and run, closing the ad.
 */
package adplay.ir.api;

import ir.garnoRen.plugin.adPlayActivity;

final class DismissRunnable implements Runnable {
	@Override
	public void run() {
		adPlayActivity.me.finish();
	}
}
