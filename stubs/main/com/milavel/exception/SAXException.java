// Stub: stands in for the maker's com.milavel.exception library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.exception;

/**
 * The SAX exception the handlers throw from DefaultHandler's methods.
 */
public class SAXException extends org.xml.sax.SAXException
{
	public SAXException(String message)
	{
		super(message);
	}

	/**
	 * Keeps the message of the exception it wraps.
	 */
	public SAXException(Exception cause)
	{
		super(cause.getMessage(), cause);
	}
}
