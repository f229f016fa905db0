// Stub: stands in for the maker's com.milavel.utilities library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.utilities.xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Passes a stream on with each ampersand written as the entity &amp;amp;, so that entity
 * references in the text, even ones XML does not define, read as plain text.
 */
public class EntityEncodedInputStream extends FilterInputStream
{
	public EntityEncodedInputStream(InputStream in)
	{
		super(in);
	}

	public int read() throws IOException
	{
		if(pending < AMP.length)
			return AMP[pending++];
		int next = in.read();
		if('&' == next)
			pending = 1;
		return next;
	}

	public int read(byte[] bytes, int offset, int length) throws IOException
	{
		int count = 0;
		while(count < length)
		{
			int next = read();
			if(-1 == next)
				return (0 == count) ? -1 : count;
			bytes[offset + count++] = (byte)next;
		}
		return count;
	}

	private static final byte[] AMP = "&amp;".getBytes();
	private int pending = AMP.length;
}
