package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;

public interface EventExecutor {
	void onRtmqConnectedEvent();

	void onRtmqConnectingFailedEvent(Exception exception);

	void onRtmqDisconnectEvent(Throwable cause);

	void onRtmqBroadcastEvent(RtmqMessage message);

	void onRtmqUnicastEvent(RtmqMessage message);

	/**
	 * Returns true to go on and connect to the broker.
	 */
	boolean onRtmqGotInboxEvent(List<RtmqMessage> inbox);
}
