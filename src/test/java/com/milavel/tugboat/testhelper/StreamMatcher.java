/*
 * EasyMock argument matcher that compares InputStream arguments by content rather than by
 * identity. Reading consumes a stream, and the same stream can be converted again later, so each
 * stream's text is cached in strings keyed by the stream object. Other arguments go to the
 * inherited comparison.
 */
package com.milavel.tugboat.testhelper;

import com.milavel.aqueduct.StreamHelper;

import java.io.InputStream;
import java.util.HashMap;

import org.easymock.AbstractMatcher;

public class StreamMatcher extends AbstractMatcher
{
	protected boolean argumentMatches(Object expected, Object actual)
	{
		if(expected instanceof InputStream)
		{
			expected = argumentToString(expected);
		}
		
		if(actual instanceof InputStream)
		{
			actual = argumentToString(actual);
		}
		
		return super.argumentMatches(expected, actual);
	}
	
	protected String argumentToString(Object object)
	{
		String objectAsString = null;
		
		if(object instanceof InputStream)
		{
			try
			{
				InputStream objectAsStream = (InputStream)object;
				
				int character = -1;
				
				byte[] byteBuffer = new byte[1];
								
				try
				{
					// Reading one byte tells a fresh stream from an exhausted one. A stream that
					// reports "closed for reading" is treated as exhausted rather than as a
					// failure.
					character = objectAsStream.read(byteBuffer);
				}
				catch(Exception e)
				{
					if(!"closed for reading".equals(e.getMessage()))
					{
						throw e;
					}
				}
				
				// For "Hello World!", 'H' is read here and the rest is appended, giving the full
				// text. An exhausted stream falls back to its cached text, or to "" if it was
				// never read.
				if(character > 0)
				{
					objectAsString = new StringBuffer().append(new String(byteBuffer)).append(StreamHelper.toString((InputStream)object)).toString();
					strings.put(object, objectAsString);
				}
				else
				{
					objectAsString = (String)strings.get(object);
				}

				if(null == objectAsString)
				{
					objectAsString = new String();
				}
			}
			catch(Exception e)
			{
				throw new RuntimeException(e);
			}
		}
		else
		{
			objectAsString = super.argumentToString(object);
		}
		
		return objectAsString;
	}
	
	private HashMap strings = new HashMap();
}
