/*
 * The states a connection can be in, including the two in-between ones.
 */
package ir.quavilin.rtmq.connector.model;

public enum ConnectivityState {
	CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING
}
