/*
 * Client facade: the public connect and disconnect calls put a command into a one-slot queue, and
 * a Looper on a single-thread executor, started by start, carries the commands out. The connection
 * state is a volatile field written through setConnectivityState under a one-permit semaphore, and
 * writing it also notifies the static monitors the Looper waits on. connectImpl fetches a
 * handshake response, passes the inbox messages to the event executor, and opens a broker
 * connection, which later reports CONNECTED. Commands offered before start remain queued until the
 * loop runs, and destroy ends the loop by interrupting it.
 */
package ir.quavilin.rtmq.connector;

import com.google.gson.Gson;

import ir.quavilin.rtmq.connector.model.ConnectivityState;
import ir.quavilin.rtmq.connector.model.RtmqCommand;
import ir.quavilin.rtmq.connector.model.request.connect.ConnectResponse;

import java.util.ArrayList;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.jetbrains.annotations.NotNull;

public class Rtmq implements IRtmq {
	public static Gson gsonInstance;
	/**
	 * These monitors are static, so they are shared by every instance, and a notifyAll wakes
	 * waiters of all instances; each waiter checks its own condition again.
	 */
	protected static final Object AWAITING_CONNECT = new Object();
	protected static final Object AWAITING_DISCONNECT = new Object();
	protected static final Object AWAITING_COMMAND = new Object();
	ExecutorService fixedBackgroundThread;
	/**
	 * Capacity one: while a command is still waiting to be taken, a further connect or disconnect
	 * offer fails and returns false.
	 */
	volatile BlockingQueue<RtmqCommand> commandQueue = new ArrayBlockingQueue<>(1);
	private RtmqBrokerConnection brokerConnection;
	private String apiToken;
	private String udkKey;
	/**
	 * One permit covers both the Looper's read-then-decide step and every state write;
	 * getConnectivityStateImpl returns with the permit held.
	 */
	private Semaphore connectivityStateSemaphore = new Semaphore(1);
	private volatile ConnectivityState connectivityState = ConnectivityState.DISCONNECTED;
	private EventExecutor eventExecutor;
	private boolean alreadyStarted = false;
	private volatile boolean destroyed;

	public Rtmq(String apiToken, String udk, EventExecutor eventExecutor) {
		this.eventExecutor = eventExecutor;
		this.apiToken = apiToken;
		this.udkKey = udk;
	}

	/**
	 * Creates a new single-thread pool on first use, or when the earlier one has been shut down,
	 * for example by destroy.
	 */
	ExecutorService getExecutor() {
		if (fixedBackgroundThread == null) {
			fixedBackgroundThread = Executors.newFixedThreadPool(1);
			return fixedBackgroundThread;
		} else {
			if (fixedBackgroundThread.isShutdown()) {
				fixedBackgroundThread = Executors.newFixedThreadPool(1);
			}
			return fixedBackgroundThread;
		}
	}

	public static Gson getGson() {
		if (gsonInstance == null)
			gsonInstance = new Gson();
		return gsonInstance;
	}

	BlockingQueue<RtmqCommand> getCommandQueue() {
		return commandQueue;
	}

	synchronized boolean isDestroyed() {
		return destroyed;
	}

	public String getApiToken() {
		return apiToken;
	}

	String getUdkKey() {
		return udkKey;
	}

	void disconnectImpl() {
		if (brokerConnection != null)
			brokerConnection.disconnect();
	}

	/**
	 * getConnectResponse has already set CONNECTING, and on a null result it has also set
	 * DISCONNECTED and reported the failure, so null needs nothing here. brokerConnection.connect
	 * is asynchronous, and CONNECTED is set later by the broker's onSuccess.
	 */
	void connectImpl() {
		ConnectResponse connectResponse = RtmqSystemConnection.getConnectResponse(this);
		if (connectResponse != null) {
			if (connectResponse.success) {
				if (connectResponse.messages == null)
					connectResponse.messages = new ArrayList<>();
				// A false return from the inbox handler ends the attempt as a normal disconnect
				// before any broker connection is made.
				if (getEventExecutor().onRtmqGotInboxEvent(connectResponse.messages)) {
					RtmqBrokerConnection brokerConnection = new RtmqBrokerConnection(connectResponse, this);
					if (brokerConnection.isValid()) {
						brokerConnection.connect();
					} else {
						setConnectivityState(ConnectivityState.DISCONNECTED);
						getEventExecutor().onRtmqConnectingFailedEvent(new Exception("Internal Error. Please Try again later."));
					}
				} else {
					setConnectivityState(ConnectivityState.DISCONNECTED);
					getEventExecutor().onRtmqDisconnectEvent(new Exception("Normal Disconnect"));
				}
			} else {
				setConnectivityState(ConnectivityState.DISCONNECTED);
				getEventExecutor().onRtmqConnectingFailedEvent(new Exception(connectResponse.description));
			}
		}
	}

	final void setBrokerConnection(RtmqBrokerConnection brokerConnection) {
		this.brokerConnection = brokerConnection;
	}

	final ConnectivityState getConnectivityStateImpl() throws InterruptedException {
		connectivityStateSemaphore.acquire();
		return connectivityState;
	}

	final void releaseConnectivityStateLock() {
		connectivityStateSemaphore.release();
	}

	@Override
	public void destroy() {
		// Set before shutdownNow so the interrupted Looper sees the flag and leaves its loop.
		destroyed = true;
		if (brokerConnection != null)
			brokerConnection.disconnect();
		getExecutor().shutdownNow();
	}

	@Override
	public final boolean connect() {
		// offer never blocks. Notifying under the monitor is required for notifyAll, and because
		// the Looper checks the queue under the same monitor, the wakeup cannot slip in between
		// its check and its wait.
		if (commandQueue.offer(RtmqCommand.getConnectCommand())) {
			synchronized (AWAITING_COMMAND) {
				AWAITING_COMMAND.notifyAll();
				return true;
			}
		} else {
			return false;
		}
	}

	@Override
	public final boolean disconnect() {
		if (commandQueue.offer(RtmqCommand.getDisconnectCommand())) {
			synchronized (AWAITING_COMMAND) {
				AWAITING_COMMAND.notifyAll();
				return true;
			}
		} else {
			return false;
		}
	}

	protected final void forceDisconnect() {
		try {
			// put blocks until the slot is free, so a forced disconnect waits behind a pending
			// command instead of being dropped; an interrupt abandons it.
			commandQueue.put(RtmqCommand.getDisconnectCommand());
			synchronized (AWAITING_COMMAND) {
				AWAITING_COMMAND.notifyAll();
			}
		} catch (InterruptedException ignored) {
		}
	}

	@Override
	public final ConnectivityState getConnectivityState() {
		return connectivityState;
	}

	final void setConnectivityState(ConnectivityState state) {
		try {
			connectivityStateSemaphore.acquire();
			connectivityState = state;
			// Only the settled states notify: CONNECTED wakes awaitConnect and DISCONNECTED wakes
			// awaitDisconnect, while CONNECTING and DISCONNECTING wake nobody.
			if (state == ConnectivityState.CONNECTED) {
				synchronized (AWAITING_CONNECT) {
					AWAITING_CONNECT.notifyAll();
				}
			} else if (state == ConnectivityState.DISCONNECTED) {
				synchronized (AWAITING_DISCONNECT) {
					AWAITING_DISCONNECT.notifyAll();
				}
			}
			connectivityStateSemaphore.release();
		} catch (InterruptedException e) {
			// If the thread is interrupted while acquiring, the state stays unchanged and the
			// interrupt flag is restored.
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public final void start() {
		// The flag is never cleared, so a second call throws even after destroy.
		if (!alreadyStarted) {
			alreadyStarted = true;
			getExecutor().execute(new Looper(this));
		} else {
			throw new IllegalStateException("RTMQ API is already started.");
		}
	}

	@NotNull
	@Override
	public EventExecutor getEventExecutor() {
		return eventExecutor;
	}

	@Override
	public final void setEventExecutor(@NotNull EventExecutor listener) {
		this.eventExecutor = listener;
	}

}
