// Stub: stands in for the maker's com.milavel.aqueduct library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.aqueduct;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class StreamHelper
{
	/**
	 * Reads the stream to its end in the platform charset, then closes it.
	 */
	public static String toString(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try
		{
			new StreamWriter(out).write(in);
		}
		finally
		{
			in.close();
		}
		return out.toString();
	}
}
