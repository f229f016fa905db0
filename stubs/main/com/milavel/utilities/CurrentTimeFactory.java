// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.utilities;

import java.util.HashMap;

/**
 * Hands out the clock bound under a name, or the real clock when none is bound.
 */
public class CurrentTimeFactory
{
	public static CurrentTimeInterface getDelegate(String name)
	{
		CurrentTimeInterface delegate = (CurrentTimeInterface)bindings.get(name);
		if(null == delegate)
			delegate = SYSTEM_CLOCK;
		return delegate;
	}

	public static void rebind(String name, CurrentTimeInterface delegate)
	{
		bindings.put(name, delegate);
	}

	private static final CurrentTimeInterface SYSTEM_CLOCK = new CurrentTimeInterface() {
		public long getCurrentTime() { return System.currentTimeMillis(); }
	};
	private static HashMap bindings = new HashMap();
}
