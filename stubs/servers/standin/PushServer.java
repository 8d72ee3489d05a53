package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import ir.quavilin.rtmq.connector.RtmqSystemConnection;
import ir.quavilin.rtmq.connector.model.RtmqMessage;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Replacement for the push server, which can't be had here; it is not that server. On loopback
 * port 7867 it reads one client_connect line and answers one line: for a token it was given, a new
 * client id, the address of the broker (an embedded Moquette on loopback), a last-will message and
 * the device's stored inbox; for any other token success_status false and a description. The
 * client never subscribes, so for each client id it hands out it prepares a persistent broker
 * session subscribed to the broadcast and unicast topics. It publishes broadcasts to the clients.
 */
public class PushServer implements Runnable {
	public static final String BROADCAST_TOPIC = "rtmqbroadcast";

	private final Set<String> tokens;
	private final Map<String, List<RtmqMessage>> inboxes = new HashMap<>();
	private final Gson gson = new Gson();
	private Server broker;
	private String brokerAddress;
	private ServerSocket serverSocket;
	private int clients;

	public PushServer(Set<String> tokens) {
		this.tokens = tokens;
	}

	/** Stores a message for the device, handed over at its next connect. */
	public synchronized void storeInbox(String deviceKey, RtmqMessage message) {
		inboxes.computeIfAbsent(deviceKey, k -> new ArrayList<>()).add(message);
	}

	public void start() throws IOException {
		// A free port is picked here: with port 0 the broker records its port on a Netty thread in a
		// plain HashMap, and polling it meanwhile can lose that write and wait forever.
		int brokerPort;
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			brokerPort = probe.getLocalPort();
		}
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(brokerPort));
		props.setProperty("allow_anonymous", "true");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("telemetry_enabled", "false");
		broker = new Server();
		broker.startServer(new MemoryConfig(props));
		brokerAddress = "tcp://127.0.0.1:" + brokerPort;
		serverSocket = new ServerSocket();
		serverSocket.setReuseAddress(true);
		serverSocket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), RtmqSystemConnection.RTMQ_RECEIVER_PORT));
		Thread thread = new Thread(this, "push-server");
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	public void run() {
		while (!serverSocket.isClosed()) {
			try (Socket socket = serverSocket.accept()) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
				String answer = answer(reader.readLine());
				OutputStream out = socket.getOutputStream();
				out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
				out.flush();
			} catch (IOException | MqttException e) {
				if (!serverSocket.isClosed()) {
					e.printStackTrace();
				}
			}
		}
	}

	private String answer(String line) throws MqttException {
		JsonObject request = gson.fromJson(line, JsonObject.class);
		JsonObject params = gson.fromJson(request.get("params").getAsString(), JsonObject.class);
		JsonObject response = new JsonObject();
		String token = params.has("api_token") ? params.get("api_token").getAsString() : null;
		if (!"client_connect".equals(request.get("request").getAsString()) || !tokens.contains(token)) {
			response.addProperty("success_status", false);
			response.addProperty("operation_description", "Unknown api token.");
			return response.toString();
		}
		String deviceKey = params.get("di").getAsString();
		String clientId;
		synchronized (this) {
			clientId = "rtmq-" + (++clients) + "-" + Math.abs(deviceKey.hashCode());
		}
		prepareSession(clientId, token, deviceKey);
		List<RtmqMessage> inbox;
		synchronized (this) {
			inbox = inboxes.remove(deviceKey);
		}
		response.addProperty("success_status", true);
		response.addProperty("operation_description", "Connected.");
		response.addProperty("broker_address", brokerAddress);
		response.addProperty("client_id", clientId);
		response.addProperty("lw_message", "{\"cid\":\"" + clientId + "\",\"status\":\"gone\"}");
		response.add("inbox", gson.toJsonTree(inbox == null ? new ArrayList<RtmqMessage>() : inbox));
		return response.toString();
	}

	/** A persistent session for the client id, subscribed at QoS 1, that the client then takes over. */
	private void prepareSession(String clientId, String token, String deviceKey) throws MqttException {
		MqttClient session = new MqttClient(brokerAddress, clientId, new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setCleanSession(false);
		session.connect(options);
		session.subscribe(new String[] {BROADCAST_TOPIC, "unicast_" + token + "_" + deviceKey + "_" + clientId}, new int[] {1, 1});
		session.disconnect();
		session.close();
	}

	public void publishBroadcast(RtmqMessage message) throws MqttException {
		MqttClient publisher = new MqttClient(brokerAddress, "rtmq-publisher", new MemoryPersistence());
		publisher.connect();
		publisher.publish(BROADCAST_TOPIC, gson.toJson(message).getBytes(StandardCharsets.UTF_8), 1, false);
		publisher.disconnect();
		publisher.close();
	}

	public void stop() throws IOException {
		serverSocket.close();
		broker.stopServer();
	}
}
