/*
 * Probes whether the map server can be reached and reports the result through
 * App.handleMessage(-1, null) and getState. run first opens a socket to the host of
 * RequestBuilder.baseUrl on port 7777. If that fails for a reason other than a missing connection
 * or a security refusal, it fetches /checkcon.dat over HTTP. State 1 means the socket opened, 0
 * that only HTTP answered 200, and 2 is both the start value and the other failures. App.finished
 * is shared by all loaders: the first to connect sets it, after which no loader reports a result.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.SocketConnection;

public final class SocketLoader implements Runnable
{
	private SocketConnection socket = null;
	private HttpConnection httpConnection = null;
	private App callback = null;
	private volatile int state;
	/**
	 * Raised by each constructor and lowered once as run leaves, on every exit path.
	 */
	public static int activeCount = 0;
	private boolean closed;

	public SocketLoader(App parent)
	{
		activeCount++;
		callback = parent;
		closed = false;
		state = 2;
	}

	public final synchronized int getState()
	{
		return state;
	}

	private void closeHttp()
	{
		try
		{
			if (httpConnection != null) httpConnection.close();
		}
		catch (IOException ex)
		{
		}
	}

	private void closeSocket()
	{
		try
		{
			if (socket != null) socket.close();
		}
		catch (IOException ex)
		{
		}
	}

	public final synchronized void cancel()
	{
		closed = true;
		closeHttp();
		closeSocket();
	}

	private synchronized void onFailure(boolean retry)
	{
		closeSocket();
		// Checked after closing, so a cancelled loader releases its socket but never calls back.
		if (closed) return;
		if (!App.finished)
		{
			if (retry) state = 0;
			else
				state = 2;
			callback.handleMessage(-1, null);
		}
	}

	private synchronized void failHttp()
	{
		closeHttp();
		if (closed) return;
		if (!App.finished)
		{
			state = 2;
			callback.handleMessage(-1, null);
		}
	}

	/**
	 * Setting App.finished here silences the report methods of every other loader.
	 */
	private synchronized void markConnected()
	{
		closeSocket();
		if (closed) return;
		if (!App.finished)
		{
			state = 1;
			App.finished = true;
			callback.handleMessage(-1, null);
		}
	}

	public final void run()
	{
		try
		{
			String url = RequestBuilder.baseUrl;
			if (url.startsWith("http://")) url = url.substring(7);
			// The probe goes to the server's host on its own port.
			if (url.indexOf(':') != -1) url = url.substring(0, url.indexOf(':'));
			socket = (SocketConnection)Connector.open("socket://" + url + ":" + "7777", Connector.READ, true);
			if (closed)
			{
				// Cancelled while opening: the socket came too late for cancel to close it
				closeSocket();
				activeCount--;
				return;
			}
			markConnected();
		}
		catch (ConnectionNotFoundException ex)
		{
			onFailure(false);
		}
		catch (SecurityException ex)
		{
			// A refused permission shows screen 106 and leaves the state at 2 without calling
			// back.
			App.instance.showScreen(106);
		}
		catch (Exception ex)
		{
			// The socket failed, so check whether plain HTTP gets through
			int responseCode;
			try
			{
				String url = RequestBuilder.baseUrl;
				if (!url.startsWith("http://")) url = "http://" + url;
				httpConnection = (HttpConnection)Connector.open(url + "/checkcon.dat");
				responseCode = httpConnection.getResponseCode();
			}
			catch (SecurityException ex2)
			{
				App.instance.showScreen(106);
				activeCount--;
				return;
			}
			catch (Exception ex2)
			{
				failHttp();
				activeCount--;
				return;
			}
			synchronized (this)
			{
				if ((httpConnection == null) || (responseCode != HttpConnection.HTTP_OK))
				{
					// failHttp has reported the failure; reporting again would claim HTTP works.
					failHttp();
					activeCount--;
					return;
				}
				closeHttp();
			}
			// HTTP answered 200, so the socket failure is reported with state 0.
			onFailure(true);
		}
		activeCount--;
	}
}
