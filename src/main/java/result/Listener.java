package result;

/**
 * Callbacks for the outcome of an asynchronous request.
 */
public interface Listener
{

	/**
	 * Called with the result of the request.
	 */
	public void onResult(BillingResponse response);

	/**
	 * Called when the request is finished.
	 */
	public void onDone();
}
