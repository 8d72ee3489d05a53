/*
 * Captures System.out from construction until close, where the game's messages appear as lines of
 * the form "UnitySendMessage object.method argument". Each await idles the main looper, then scans
 * the lines not yet read and returns the argument of the first matching one. Polls run up to 1000
 * times ten milliseconds, about ten seconds, before failing. close must run to give System.out
 * back.
 */
package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/**
 * Reads what reaches the game: the UnityPlayer stand-in's lines on System.out.
 */
public class Game implements AutoCloseable {
	private final PrintStream original = System.out;
	private final ByteArrayOutputStream lines = new ByteArrayOutputStream();
	private int read;

	public Game() {
		// With autoflush on, each printed line reaches the buffer at once.
		System.setOut(new PrintStream(lines, true));
	}

	/**
	 * Waits, running the main looper, for the next message to gameObject.method, and returns its
	 * argument.
	 */
	public String await(String gameObject, String method) throws InterruptedException {
		String prefix = "UnitySendMessage " + gameObject + "." + method + " ";
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			String[] all;
			synchronized (lines) {
				all = lines.toString().split("\n");
			}
			for (int j = read; j < all.length; j++) {
				if (all[j].startsWith(prefix)) {
					// The read position moves past the match, so each message is returned once,
					// and any unmatched lines before it are skipped for later awaits as well.
					read = j + 1;
					return all[j].substring(prefix.length());
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("the game got no " + method + "; it got: " + lines);
	}

	public static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each pass and once more after the loop, so it fails only
		// if it is still false after about ten seconds.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	@Override
	public void close() {
		System.setOut(original);
	}
}
