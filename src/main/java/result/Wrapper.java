/*
 * Optionally wraps a string. Only instances built with a string print it in angle brackets; all
 * others use Object's default toString.
 */
package result;

public final class Wrapper
{
	public final int kind;

	public String text;

	public Wrapper()
	{
		kind = 0;
	}

	public Wrapper(String value)
	{
		kind = 1;
		text = value;
	}

	@Override
	public String toString()
	{
		switch( kind )
		{
			case 1:
				return "<" + text + ">";
		}
		return super.toString();
	}
}
