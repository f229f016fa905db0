// Stub: stands in for the maker's com.milavel.exception library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.exception;

/**
 * An unchecked exception. A message given is kept as given.
 */
public class HotPotato extends RuntimeException
{
	public HotPotato(String message)
	{
		super(message);
	}

	public HotPotato(Throwable cause)
	{
		super(cause);
	}

	public HotPotato(String message, Exception cause)
	{
		super(message, cause);
	}
}
