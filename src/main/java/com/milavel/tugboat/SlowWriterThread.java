/*
 * Copies an input stream to an output stream in chunks of up to 10 bytes, sleeping 10 ms before
 * each write and flushing after it, so 1000 bytes take at least 100 writes and about a second. On
 * failure the stack trace is written into the output itself; the input is then closed, and the
 * output only when closeWhenDone is set.
 */
package com.milavel.tugboat;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;

class SlowWriterThread implements Runnable {
	private OutputStream out;
	private InputStream in;
	private boolean closeWhenDone;

	public SlowWriterThread(
		InputStream in,
		OutputStream out,
		boolean closeWhenDone) {
		this.in = in;
		this.out = out;
		this.closeWhenDone = closeWhenDone;
	}

	public void run() {
		try {
			byte[] buffer = new byte[10];
			int bytesRead = 0;
			while ((bytesRead = in.read(buffer)) != -1) {
				// throttle output in small chunks
				Thread.sleep(10);
				out.write(buffer, 0, bytesRead);
				out.flush();
			}
		} catch (Exception e) {
			try {
				e.printStackTrace(new PrintWriter(out, true));
				out.flush();
			} catch (Exception ignore) {
			}
		} finally {
			if (null != in) {
				try {
					in.close();
				} catch (IOException ignore) {
				}
			}
			if (null != out) {
				try {
					if (closeWhenDone) {
						out.close();
					}
				} catch (IOException ignore) {
				}
			}
		}
	}
}
