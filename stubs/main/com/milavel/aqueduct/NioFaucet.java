// Stub: stands in for the maker's com.milavel.aqueduct library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * An HTTP GET through java.net, so the JVM's proxy settings apply.
 */
public class NioFaucet implements Faucet
{
	public InputStream get(URL url) throws IOException
	{
		return url.openStream();
	}
}
