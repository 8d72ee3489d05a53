/*
 * Receives what RtmqConnector passes on: each broadcast and unicast message on its own, and the
 * inbox as one list.
 */
package com.evsara.unityinapppurchase.rtmq;

import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.util.List;

public interface RtmqListener {
	void onRtmqBroadcastEvent(RtmqMessage message);

	void onRtmqUnicastEvent(RtmqMessage message);

	void onRtmqGotInboxEvent(List<RtmqMessage> inbox);
}
