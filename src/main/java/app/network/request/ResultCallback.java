/*
 * Called with the request and its parsed handler, or with null when cancelled.
 */
package app.network.request;

public interface ResultCallback {
	public void onResult(ApiRequest request, ResponseHandler handler);
}
