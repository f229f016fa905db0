// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.utilities;

public interface CurrentTimeInterface
{
	public long getCurrentTime();
}
