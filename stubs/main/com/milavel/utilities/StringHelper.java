// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.utilities;

public class StringHelper
{
	/**
	 * Replaces every occurrence of the literal text find.
	 */
	public static String replaceAll(String input, String find, String replacement)
	{
		return input.replace(find, replacement);
	}
}
