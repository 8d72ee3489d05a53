/*
 * Wraps a Paho asynchronous MQTT client built from the handshake's buri and cid, and serves both
 * as its message callback and as the listener for connect and disconnect tokens. The two context
 * objects tell those tokens apart by identity. Connect attempts run on one static scheduled thread
 * shared by all instances. Each result goes back to the owner through setConnectivityState and
 * event executor calls. The instance registers itself with the owner only after a confirmed
 * connect, so the owner's disconnect reaches it only from then on.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqMessage;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectResponse;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;

public final class RtmqBrokerConnection implements MqttCallback, IMqttActionListener {
	/**
	 * Passed as the token user context and compared by reference in onSuccess and onFailure.
	 */
	public static final Object CONNECT_CONTEXT = new Object();
	public static final Object DISCONNECT_CONTEXT = new Object();
	static ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1);
	MqttAsyncClient client;
	MqttConnectOptions options;
	Rtmq rtmq;
	private boolean valid;
	private Runnable connectRunnable = new Runnable() {
		@Override
		public void run() {
			// client is null when the constructor failed to create it.
			if (client != null) {
				try {
					client.connect(getOptions(), CONNECT_CONTEXT, RtmqBrokerConnection.this);
				} catch (MqttException e) {
					// A synchronous exception means no token callback will follow, so the state is
					// reset and waiters are woken here.
					rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
					rtmq.getEventExecutor().onRtmqConnectingFailedEvent(new Exception(e));
					synchronized (Rtmq.AWAITING_CONNECT) {
						Rtmq.AWAITING_CONNECT.notifyAll();
					}
				}
			}
		}
	};

	public RtmqBrokerConnection(ConnectResponse connectResponse, Rtmq rtmq) {
		// The options are built before the client; valid is false if client creation throws, and
		// connectImpl checks it before connecting.
		createClientOptions(connectResponse);
		this.rtmq = rtmq;
		try {
			client = new MqttAsyncClient(connectResponse.buri, connectResponse.cid, null);
			client.setCallback(this);
			valid = true;
		} catch (MqttException e) {
			valid = false;
		}
	}

	private MqttConnectOptions getOptions() {
		return options;
	}

	private void createClientOptions(ConnectResponse response) {
		options = new MqttConnectOptions();
		options.setUserName("public");
		options.setPassword("public".toCharArray());
		options.setKeepAliveInterval(30);
		options.setConnectionTimeout(30);
		// With cleanSession false the broker keeps this client's session between connections; the
		// will message is published with QoS 1, not retained, if the client drops without a clean
		// disconnect.
		options.setCleanSession(false);
		String topic = "rtmq/lastwill";
		String lwMsg = response.lwMessage;
		int qos = 1;
		options.setWill(topic, lwMsg.getBytes(), qos, false);
	}

	protected void connect() {
		// Zero delay: the call returns at once and the connect runs on the shared scheduler
		// thread.
		executorService.schedule(connectRunnable, 0L, TimeUnit.SECONDS);
	}

	@Override
	public void connectionLost(Throwable cause) {
		rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
		rtmq.getEventExecutor().onRtmqDisconnectEvent(cause);
	}

	@Override
	public void messageArrived(String topic, MqttMessage message) throws Exception {
		// The number of underscore-separated parts picks the event, checked after the message id:
		// one to three parts are broadcast, four are unicast, and any other count is ignored. For
		// example "a_b_c_d" splits into four parts and is delivered as unicast.
		String[] topics = topic.split("_");
		try {
			RtmqMessage rtmqMessage = Rtmq.getGson().fromJson(message.toString(), RtmqMessage.class);
			// A message id of Long.MIN_VALUE forces a disconnect through the owner's blocking
			// command path, whatever the topic.
			if (rtmqMessage.getMessageId() == Long.MIN_VALUE) {
				rtmq.forceDisconnect();
			} else if (topics.length == 1) {
				rtmq.getEventExecutor().onRtmqBroadcastEvent(rtmqMessage);
			} else if (topics.length == 2) {
				rtmq.getEventExecutor().onRtmqBroadcastEvent(rtmqMessage);
			} else if (topics.length == 3) {
				rtmq.getEventExecutor().onRtmqBroadcastEvent(rtmqMessage);
			} else if (topics.length == 4) {
				rtmq.getEventExecutor().onRtmqUnicastEvent(rtmqMessage);
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void deliveryComplete(IMqttDeliveryToken token) {
	}

	@Override
	public void onSuccess(IMqttToken asyncActionToken) {
		// Besides the context, the client must report itself connected before it registers with
		// the owner and sets CONNECTED.
		if (asyncActionToken.getUserContext() == CONNECT_CONTEXT && client != null && client.isConnected()) {
			rtmq.setBrokerConnection(this);
			rtmq.setConnectivityState(ConnectivityState.CONNECTED);
			rtmq.getEventExecutor().onRtmqConnectedEvent();
		} else if (asyncActionToken.getUserContext() == DISCONNECT_CONTEXT) {
			rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
			rtmq.getEventExecutor().onRtmqDisconnectEvent(new Exception("Successfully disconnected."));
		}
	}

	@Override
	public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
		if (asyncActionToken.getUserContext() == CONNECT_CONTEXT) {
			rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
			rtmq.getEventExecutor().onRtmqConnectingFailedEvent(new Exception(exception));
			synchronized (Rtmq.AWAITING_CONNECT) {
				Rtmq.AWAITING_CONNECT.notifyAll();
			}
		} else if (asyncActionToken.getUserContext() == DISCONNECT_CONTEXT) {
			rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
			rtmq.getEventExecutor().onRtmqDisconnectEvent(exception);
		}
		// After any failure, a client that is still connected is disconnected synchronously, and
		// errors from that are ignored.
		if (client != null && client.isConnected())
			try {
				client.disconnect();
			} catch (Exception e) {
			}
	}

	public void disconnect() {
		if (client != null)
			try {
				// The disconnect is asynchronous: DISCONNECTING is set once the request is
				// accepted, and DISCONNECTED comes later from onSuccess or onFailure; if the
				// request throws, the state goes straight to DISCONNECTED.
				client.disconnect(DISCONNECT_CONTEXT, this);
				rtmq.setConnectivityState(ConnectivityState.DISCONNECTING);
			} catch (MqttException ignored) {
				rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
			}
	}

	public boolean isValid() {
		return valid;
	}
}
