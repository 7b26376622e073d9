/*
 * Copies the builder's fields f and g into the typed, final account and name fields.
 */
package result;

public final class AccountRecord
{
	public final String name;
	public final AccountDetails account;

	public AccountRecord(com.google.android.gms.internal.auth.o_2 builder)
	{
		account = (AccountDetails) builder.f;
		name = (String) builder.g;
	}
}
