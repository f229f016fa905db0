// Stub: stands in for the maker's com.milavel.aqueduct library, which no registry serves.
// Only the members Tugboat calls.
package com.milavel.aqueduct.pipedream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * An unbounded in-memory pipe. What is written to the output side is read from the input side; a
 * read waits for more bytes until the output side is closed.
 */
public class FatPipe
{
	/**
	 * The name only tells the pipes apart to a reader of the code.
	 */
	public FatPipe(String name)
	{
		reopen();
	}

	/**
	 * Starts a new, empty pipe with new streams.
	 */
	public void reopen()
	{
		buffer = new Buffer();
	}

	public OutputStream getOutputStream() { return buffer.out; }

	public InputStream getInputStream() { return buffer.in; }

	private static class Buffer
	{
		synchronized void write(byte[] bytes, int offset, int length) throws IOException
		{
			if(writeClosed)
				throw new IOException("closed for writing");
			if(size + length > data.length)
				data = Arrays.copyOf(data, Math.max(2 * data.length, size + length));
			System.arraycopy(bytes, offset, data, size, length);
			size += length;
			notifyAll();
		}

		synchronized int read(byte[] bytes, int offset, int length) throws IOException
		{
			while(!readClosed && position == size && !writeClosed)
			{
				try { wait(); } catch(InterruptedException e) { throw new IOException(e); }
			}
			if(readClosed)
				throw new IOException("closed for reading");
			if(position == size)
				return -1;
			int count = Math.min(length, size - position);
			System.arraycopy(data, position, bytes, offset, count);
			position += count;
			return count;
		}

		synchronized void closeWrite() { writeClosed = true; notifyAll(); }

		synchronized void closeRead() { readClosed = true; notifyAll(); }

		final OutputStream out = new OutputStream() {
			public void write(int b) throws IOException { write(new byte[] {(byte)b}, 0, 1); }
			public void write(byte[] bytes, int offset, int length) throws IOException { Buffer.this.write(bytes, offset, length); }
			public void close() { closeWrite(); }
		};

		final InputStream in = new InputStream() {
			public int read() throws IOException
			{
				byte[] one = new byte[1];
				return (-1 == read(one, 0, 1)) ? -1 : (one[0] & 0xff);
			}
			public int read(byte[] bytes, int offset, int length) throws IOException
			{
				return (0 == length) ? 0 : Buffer.this.read(bytes, offset, length);
			}
			public void close() { closeRead(); }
		};

		private byte[] data = new byte[1024];
		private int size = 0;
		private int position = 0;
		private boolean writeClosed = false;
		private boolean readClosed = false;
	}

	private Buffer buffer;
}
