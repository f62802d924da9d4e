/*
 * Measures wall-clock time since construction or the last reset against a limit given in seconds.
 */
package viewer;

/**
 * Tells when the given number of seconds has passed since the last reset.
 */
public class TimeoutTimer {
	private long timeoutMillis;
	private long startMillis;

	public TimeoutTimer(int seconds) {
		// The long literal keeps the product from overflowing int for large second counts.
		timeoutMillis = seconds * 1000L;
		reset();
	}

	public void reset() {
		startMillis = System.currentTimeMillis();
	}

	public boolean isTimedOut() {
		// Example: with 5 seconds it turns true once 5000 ms have passed.
		return System.currentTimeMillis() - startMillis >= timeoutMillis;
	}
}
