/*
 * Performs the handshake that comes before the broker connection: it opens a TCP socket to a fixed
 * host and port, sends the API token and udk as one JSON line, and parses the one-line reply into
 * a ConnectResponse. The state is set to CONNECTING first. On any failure the state is set to
 * DISCONNECTED, the failure goes to onRtmqConnectingFailedEvent, and null is returned, so a caller
 * treats null as already handled.
 */
package ir.quavilin.rtmq.connector;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectRequest;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectResponse;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;

public class RtmqSystemConnection {
	public static final int RTMQ_RECEIVER_PORT = 7867;
	public static final String RTMQ_RECEIVER_ADDRESS = "push.example";

	public static ConnectResponse getConnectResponse(Rtmq rtmq) {
		Socket socket = null;
		BufferedReader systemSocketBReader = null;
		String line;
		ConnectResponse connectResponse;
		try {
			rtmq.setConnectivityState(ConnectivityState.CONNECTING);
			socket = new Socket(RTMQ_RECEIVER_ADDRESS, RTMQ_RECEIVER_PORT);
			ConnectRequest connectRequest = new ConnectRequest(rtmq.getApiToken(), rtmq.getUdkKey());
			systemSocketBReader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			socket.getOutputStream().write(connectRequest.toJsonLine().getBytes());
			socket.getOutputStream().flush();
			// The one-second timeout is set after sending and applies to readLine; a timeout is an
			// IOException and goes to the outer catch.
			socket.setSoTimeout(1000);
			line = systemSocketBReader.readLine();
			try {
				connectResponse = Rtmq.getGson().fromJson(line, ConnectResponse.class);
				// readLine returns null at end of stream, and Gson returns null for null input, so
				// a closed connection surfaces here as no response.
				if (connectResponse == null)
					throw new EOFException("No response.");
			} catch (Exception e) {
				// Parse failures are reported but not rethrown, so control still reaches the
				// socket cleanup below.
				rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
				rtmq.getEventExecutor().onRtmqConnectingFailedEvent(e);
				connectResponse = null;
			}
		} catch (IOException e) {
			try {
				if (systemSocketBReader != null)
					systemSocketBReader.close();
				if (socket != null)
					socket.close();
			} catch (IOException ignored) {
			}
			rtmq.setConnectivityState(ConnectivityState.DISCONNECTED);
			rtmq.getEventExecutor().onRtmqConnectingFailedEvent(e);
			return null;
		}
		try {
			// Reached only when no IOException occurred, so both reader and socket are non-null
			// here.
			systemSocketBReader.close();
			socket.close();
		} catch (IOException ignored) {
		}
		return connectResponse;
	}

}
