/*
 * Contract for a connection to a message broker: lifecycle calls, the current state, and the sink
 * that hears its events.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;

import org.jetbrains.annotations.NotNull;

public interface IRtmq {
	void start();

	boolean connect();

	boolean disconnect();

	void destroy();

	ConnectivityState getConnectivityState();

	@NotNull
	EventExecutor getEventExecutor();

	void setEventExecutor(@NotNull EventExecutor listener);
}
