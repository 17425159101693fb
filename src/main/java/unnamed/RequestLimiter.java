/*
 * Keeps a class-wide count of active requests in one static counter. increment and decrement
 * adjust it, never letting it fall below zero, and isLimitReached reports true at five or more.
 * Instances only carry priority, label and source.
 */
package unnamed;

public final class RequestLimiter {

	private static int activeCount = 0;
	public int priority;
	public String label;
	public String source;

	public RequestLimiter(int priority, String label, String source) {
		this.priority = priority;
		this.label = label;
		this.source = source;
	}

	public static void increment() {
		activeCount++;
	}

	public static void decrement() {
		activeCount--;
		if (activeCount < 0) {
			activeCount = 0;
		}
	}

	public static boolean isLimitReached() {
		if (activeCount >= 5) {
			return true;
		}
		return false;
	}

	public static int getActiveCount() {
		return activeCount;
	}
}
