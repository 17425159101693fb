/*
 * Shared parser settings and state: depth and count limits, a 1024-byte output buffer, an impl
 * factory and a location. require and check return their condition and throw ParserException with
 * the message when it is false.
 */
package unnamed;

public final class ParserContext
{

	private boolean warned = false;
	private boolean failed = false;
	public boolean enabled = true;
	public int maxDepth = 100;
	public int maxCount = 100;
	public ByteBuilder buffer = new ByteBuilder(1024);
	public ImplFactory factory;
	public Position location = new Position(0, 0);

	public final boolean require(boolean shouldBeEnable, String message) {
		if (!shouldBeEnable) {
			this.report(false, message);
		}
		return shouldBeEnable;
	}

	public final boolean check(boolean data, String message) {
		if (!data) {
			this.report(false, message);
		}
		return data;
	}

	private static void report(boolean data, String message)
	{
		if (!data) {
			throw new ParserException(message);
		}
		System.err.println(message);
	}

}
