// Stub: stands in for the maker's com.milavel.aqueduct library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.aqueduct;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the body found at a URL.
 */
public interface Faucet
{
	public InputStream get(URL url) throws IOException;
}
