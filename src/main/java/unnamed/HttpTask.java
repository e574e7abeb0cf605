/*
 * Opens throttled HTTP connections for a request task whose subclasses supply run. When method is
 * 1 the URL is opened read-write with timeout exceptions enabled; any other value sends a POST
 * with a multipart body built from paramNames and paramValues. Calls are spaced through
 * nextRequestTime, which a slow open pushes four seconds ahead. The byte count of every POST value
 * is added to RequestBuilder.revision. closeQuietly releases a stream and connection without
 * throwing.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public abstract class HttpTask implements Runnable {

	/**
	 * Request mode: 1 opens the connection without setting a method, every other value sends a
	 * POST.
	 */
	byte method;
	String[] paramNames;
	/**
	 * Values matched to paramNames by index; null means a POST with no body.
	 */
	byte[][] paramValues;
	volatile HttpConnection connection = null;
	InputStream inputStream = null;
	/**
	 * Earliest wall-clock time in milliseconds at which a connection may be opened; 0 means no
	 * wait.
	 */
	private long nextRequestTime = 0;
	int responseCode = -1;


	final HttpConnection openConnection(final String url) {
		HttpConnection httpConn = null;
		try {
			// The time is checked again after each sleep because an interrupt ends the sleep
			// early; interrupts are swallowed, so the wait always runs to the end.
			while (System.currentTimeMillis() < this.nextRequestTime) {
				try {
					Thread.sleep(this.nextRequestTime - System.currentTimeMillis());
				}
				catch (InterruptedException ignored) {}
			}

			// Timing starts after the wait, so only the open and the body write count toward the
			// 250 ms limit.
			final long currentTime = System.currentTimeMillis();
			OutputStream os = null;

			HttpConnection result;
			try {
				if (this.method == 1) {
					result = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
				} else {
					httpConn = (HttpConnection) Connector.open(url, Connector.READ_WRITE);
					httpConn.setRequestMethod("POST");

					final byte[] multipart;
					// Null when paramValues is null or building the body failed; then no headers
					// or body are sent.
					if ((multipart = buildMultipartBody(this.paramNames, this.paramValues)) != null) {
						httpConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=1BEF0A57BE110FD467A");
						httpConn.setRequestProperty("Content-Length", Integer.toString(multipart.length));
						(os = httpConn.openOutputStream()).write(multipart);
					}

					// A POST without values has no body and nothing to count.
					for (int i = 0; this.paramValues != null && i < this.paramValues.length; ++i) {
						// Only raw value bytes are counted, not the multipart framing: values of
						// 10 and 5 bytes add 15.
						RequestBuilder.revision += this.paramValues[i].length;
					}
					result = httpConn;
				}
			}
			catch (ClassCastException e) {
				// A scheme other than HTTP yields a connection that is not an HttpConnection, so
				// the cast fails.
				throw new IllegalArgumentException("Not an HTTP URL");
			}
			finally {
				// The output stream is closed before the connection is returned, whether or not
				// the write succeeded.
				if (os != null) {
					os.close();
				}
			}

			// A slow open delays the next request by 4 seconds
			if (System.currentTimeMillis() - currentTime > 250L) {
				// For example, an open taking 300 ms holds back the next call until 4000 ms after
				// it finished.
				this.nextRequestTime = System.currentTimeMillis() + 4000L;
			}
			return result;
		}
		catch (Throwable thrown) {
			// A connection opened before the failure is closed; every failure, checked or not,
			// reaches the caller unchanged.
			closeQuietly(httpConn, null);
			throw rethrow(thrown);
		}
	}

	/**
	 * Each part is the boundary, a form-data header with the name, a blank line, the raw value and
	 * CRLF, and a closing boundary ends the body. The boundary must match the Content-Type header.
	 * The loop runs over paramNames, so paramValues needs at least as many entries. Any exception
	 * is printed and null is returned.
	 */
	private static byte[] buildMultipartBody(final String[] paramNames, final byte[][] paramValues) {
		if (paramValues == null) {
			return null;
		}

		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] result = null;

		try {
			for (int i = 0; i < paramNames.length; ++i) {
				baos.write("--".getBytes("UTF-8"));
				baos.write("1BEF0A57BE110FD467A".getBytes("UTF-8"));
				baos.write("\r\nContent-Disposition: form-data; name=\"".getBytes("UTF-8"));
				baos.write(paramNames[i].getBytes("UTF-8"));
				baos.write("\"".getBytes("UTF-8"));
				baos.write("\r\n".getBytes("UTF-8"));
				baos.write("\r\n".getBytes("UTF-8"));
				baos.write(paramValues[i]);
				baos.write("\r\n".getBytes("UTF-8"));
			}
			baos.write("--".getBytes("UTF-8"));
			baos.write("1BEF0A57BE110FD467A".getBytes("UTF-8"));
			baos.write("--\r\n".getBytes("UTF-8"));
			result = baos.toByteArray();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	private static void closeStream(final InputStream is) throws IOException {
		if (is != null) {
			is.close();
		}
	}

	private static void closeConnection(final HttpConnection conn) throws IOException {
		if (conn != null) {
			conn.close();
		}
	}

	/**
	 * The stream is closed before the connection, and either may be null. A failed close is tried
	 * once more and a second failure is ignored, so the connection is still closed when the stream
	 * close throws.
	 */
	static void closeQuietly(final HttpConnection conn, final InputStream is) {
		try {
			closeStream(is);
		}
		catch (Exception e) {
			try {
				closeStream(is);
			}
			catch (Exception ignored) {}
		}

		try {
			closeConnection(conn);
		}
		catch (Exception e) {
			try {
				closeConnection(conn);
			}
			catch (Exception ignored) {}
		}
	}

	// Passes checked exceptions on without declaring them
	private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
		// The cast to T is erased, so the same object is thrown. The return type lets callers
		// write throw rethrow(x) and satisfy the compiler.
		throw (T) thrown;
	}
}
