// Stub: stands in for the maker's com.milavel.aqueduct library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.aqueduct;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An output stream that can also copy a whole input stream into itself.
 */
public class StreamWriter extends FilterOutputStream
{
	public StreamWriter(OutputStream out)
	{
		super(out);
	}

	/**
	 * Copies the input to its end. The input is left open.
	 */
	public void write(InputStream in) throws IOException
	{
		byte[] buffer = new byte[8192];
		int count;
		while(-1 != (count = in.read(buffer)))
			out.write(buffer, 0, count);
	}

	public void write(byte[] bytes, int offset, int length) throws IOException
	{
		out.write(bytes, offset, length);
	}
}
