// Stand-in for the old LINE SDK's pending login (the LINE SDK jar is not on Maven Central): the result goes to
// the callback set on it, even if the callback is set after the result came.
package unnamed;

public final class LineLoginFuture {
    private LineAuthCallback callback;
    private LineAuthResult result;

    public synchronized LineLoginFuture setCallback(LineAuthCallback callback) {
        this.callback = callback;
        if (result != null && callback != null) {
            callback.onResult(result);
        }
        return this;
    }

    synchronized void complete(LineAuthResult result) {
        this.result = result;
        if (callback != null) {
            callback.onResult(result);
        }
    }
}
