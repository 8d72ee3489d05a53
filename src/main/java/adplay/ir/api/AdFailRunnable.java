/*
 * Notifies the shared listener that an ad failed; posted when the device has no network
 * connection.
 */
package adplay.ir.api;

final class AdFailRunnable implements Runnable {
    @Override
    public void run() {
        AdPlayState.listener.onAdFail();
    }
}
