/*
 * A connect or disconnect order held as one boolean. The constructor is private and only two
 * instances exist, so commands can be compared by identity or through isConnect and isDisconnect.
 */
package ir.quavilin.rtmq.connector.model;

public final class RtmqCommand {
	private static final RtmqCommand CONNECT = new RtmqCommand(true);
	private static final RtmqCommand DISCONNECT = new RtmqCommand(false);
	private final boolean connect;

	private RtmqCommand(boolean connect) {
		this.connect = connect;
	}

	public static RtmqCommand getConnectCommand() {
		return CONNECT;
	}

	public static RtmqCommand getDisconnectCommand() {
		return DISCONNECT;
	}

	public boolean isConnect() {
		return connect;
	}

	public boolean isDisconnect() {
		return !connect;
	}
}
