/*
 * Runs one background loop that takes connect and disconnect commands from the owner's one-slot
 * queue and drives the connection state machine. For each command it reads the current state while
 * holding the owner's semaphore, releases it, and then does nothing, acts at once, or first blocks
 * until an opposite transition still in progress has finished. Waits use the owner's static
 * monitors, which are woken by notifyAll from the methods that post commands and set the state.
 * The loop stops once the owner is destroyed, and interrupts are swallowed so the destroyed flag
 * gets checked again.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqCommand;

public class Looper implements Runnable {
	private final Rtmq rtmq;

	public Looper(Rtmq rtmq) {
		this.rtmq = rtmq;
	}

	@Override
	public void run() {
		// The flag is only checked between commands, so an interrupt, such as the one from
		// shutdownNow in destroy, is what breaks a blocked wait and reaches this check.
		while (!rtmq.isDestroyed()) {
			try {
				while (rtmq.getCommandQueue().peek() == null) {
					awaitCommand();
				}
				// In the shown code only this loop takes from the queue, so after a non-null peek
				// remove cannot fail.
				RtmqCommand command = rtmq.getCommandQueue().remove();
				if (command.isConnect()) {
					handleConnect();
				} else if (command.isDisconnect()) {
					handleDisconnect();
				}
			} catch (InterruptedException ignored) {
			}
		}
	}

	private void handleDisconnect() throws InterruptedException {
		final ConnectivityState connectivityState = rtmq.getConnectivityStateImpl();
		// Every branch releases the permit before blocking, because the state change being awaited
		// goes through setConnectivityState, which needs the same permit.
		if (connectivityState == ConnectivityState.DISCONNECTED || connectivityState == ConnectivityState.DISCONNECTING) {
			rtmq.releaseConnectivityStateLock();
		} else if (connectivityState == ConnectivityState.CONNECTED) {
			rtmq.releaseConnectivityStateLock();
			rtmq.disconnectImpl();
		} else {
			// CONNECTING case: wait until that attempt leaves CONNECTING, then disconnect whatever
			// it produced.
			rtmq.releaseConnectivityStateLock();
			awaitConnect();
			rtmq.disconnectImpl();
		}
	}

	private void handleConnect() throws InterruptedException {
		final ConnectivityState connectivityState = rtmq.getConnectivityStateImpl();
		if (connectivityState == ConnectivityState.CONNECTED || connectivityState == ConnectivityState.CONNECTING) {
			rtmq.releaseConnectivityStateLock();
		} else if (connectivityState == ConnectivityState.DISCONNECTED) {
			rtmq.releaseConnectivityStateLock();
			rtmq.connectImpl();
		} else {
			// DISCONNECTING case: wait for it to reach DISCONNECTED before starting a new connect.
			rtmq.releaseConnectivityStateLock();
			awaitDisconnect();
			rtmq.connectImpl();
		}
	}

	private void awaitDisconnect() throws InterruptedException {
		synchronized (Rtmq.AWAITING_DISCONNECT) {
			// The condition is checked again after each wakeup because notifyAll also fires for
			// unrelated changes and for other instances.
			while (rtmq.getConnectivityState() == ConnectivityState.DISCONNECTING)
				Rtmq.AWAITING_DISCONNECT.wait();
		}
	}

	private void awaitConnect() throws InterruptedException {
		synchronized (Rtmq.AWAITING_CONNECT) {
			while (rtmq.getConnectivityState() == ConnectivityState.CONNECTING)
				Rtmq.AWAITING_CONNECT.wait();
		}
	}

	private void awaitCommand() throws InterruptedException {
		synchronized (Rtmq.AWAITING_COMMAND) {
			while (rtmq.getCommandQueue().peek() == null)
				Rtmq.AWAITING_COMMAND.wait();
		}
	}
}
