package result;

/**
 * Describes the response of an async API.
 * Contains two fields, the response code and the debug message
 */
public final class BillingResponse
{

	public int code;
	public String message;

	public final int kind;//0 - Builder, 1 - BillingResponse

	public BillingResponse(int value)
	{
		kind = value;
	}

	/**
	 * Kind 0 with code 0 and an empty message, so toString falls back to Object's form.
	 */
	public static BillingResponse createEmpty()
	{
		BillingResponse r = new BillingResponse( 0 );
		r.message = "";
		return r;
	}

	/**
	 * The copy is always kind 1, even from a kind 0 source, so its toString gives the formatted
	 * response.
	 */
	public BillingResponse copy()
	{
		BillingResponse r = new BillingResponse( 1 );
		r.code = code;
		r.message = message;
		return r;
	}

	/**
	 * Converts this result object into a human readable string.
	 * Useful for debugging purpose.
	 *
	 * @return string for debug representation
	 */
	@Override
	public String toString()
	{
		switch( kind )
		{
			case 1:
			{
				int code = this.code;
				int ignored = com.google.android.gms.internal.play_billing.o_2.a;
				com.google.android.gms.internal.play_billing.m_2 codes = com.google.android.gms.internal.play_billing.a.g;
				Integer key = code;
				// Codes missing from the table print as RESPONSE_CODE_UNSPECIFIED.
				return "Response Code: " + ( !codes.containsKey( key )
					? com.google.android.gms.internal.play_billing.a.RESPONSE_CODE_UNSPECIFIED
					: (com.google.android.gms.internal.play_billing.a) codes.get( key ) ).toString()
					+ ", Debug Message: " + message;
			}
		}
		return super.toString();
	}

}
