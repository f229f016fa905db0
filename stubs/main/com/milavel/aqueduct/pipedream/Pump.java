// Stub: stands in for the maker's com.milavel.aqueduct library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.aqueduct.pipedream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An input stream whose bytes are what run(in, out) writes. After setInputStream, start() runs it
 * on its own thread. A failure in run reaches the reader as an IOException once the bytes written
 * before it have been read.
 */
public abstract class Pump extends InputStream
{
	public abstract void run(InputStream in, OutputStream out) throws IOException;

	public void setInputStream(InputStream in)
	{
		this.in = in;
	}

	public void start()
	{
		Thread thread = new Thread(getClass().getName()) {
			public void run()
			{
				try
				{
					Pump.this.run(in, pipe.getOutputStream());
				}
				catch(Throwable throwable)
				{
					failure = throwable;
				}
				finally
				{
					try { in.close(); } catch(IOException ignore) {}
					try { pipe.getOutputStream().close(); } catch(IOException ignore) {}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	public int read() throws IOException
	{
		return check(pipe.getInputStream().read());
	}

	public int read(byte[] bytes, int offset, int length) throws IOException
	{
		return check(pipe.getInputStream().read(bytes, offset, length));
	}

	public void close() throws IOException
	{
		pipe.getInputStream().close();
	}

	private int check(int result) throws IOException
	{
		if(-1 == result && null != failure)
			throw new IOException(failure);
		return result;
	}

	private InputStream in = null;
	private volatile Throwable failure = null;
	private final FatPipe pipe = new FatPipe("pump");
}
