package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Queue of non-tile requests. A WorkerThread runs them one by one; each reply body goes as it
 * came to item.parent.handleMessage with the item's type, and a failed request hands on null.
 */
public final class NetworkClient extends HttpTask {
	private static NetworkClient instance;
	private final Vector queue = new Vector();
	WorkerThread worker;
	private boolean paused;

	/**
	 * Creates the single instance once and also stores it in App.network; later calls change
	 * nothing.
	 */
	public static void init() {
		if (instance == null) {
			App.network = instance = new NetworkClient();
		}
	}

	public static NetworkClient getInstance() {
		return instance;
	}

	/**
	 * Always returns true. The worker is started under the queue lock, so two senders cannot both
	 * see worker as null and start two threads.
	 */
	public final boolean send(PrioritizedItem item) {
		synchronized (queue) {
			queue.addElement(item);
			startWorker();
		}
		return true;
	}

	private void startWorker() {
		// At most one worker exists at a time. While paused, queued items wait until resume starts
		// one.
		if (worker == null && !paused) {
			worker = new WorkerThread();
			worker.start();
		}
	}

	/**
	 * What a WorkerThread does.
	 */
	public final void run() {
		runPending();
		finishPending();
	}

	public final void pause() {
		synchronized (queue) {
			paused = true;
		}
	}

	public final void resume() {
		synchronized (queue) {
			paused = false;
			if (!queue.isEmpty()) {
				startWorker();
			}
		}
	}

	/**
	 * Drops the requests still waiting; the one running finishes.
	 */
	public final void cancelRequests() {
		synchronized (queue) {
			queue.removeAllElements();
		}
	}

	final void runPending() {
		while (true) {
			PrioritizedItem item;
			synchronized (queue) {
				// A pause takes effect between items: the item already taken still runs and is
				// delivered.
				if (queue.isEmpty() || paused) {
					return;
				}
				item = (PrioritizedItem) queue.elementAt(0);
				// The item is removed under the lock and fetched outside it, so send never waits
				// on the network.
				queue.removeElementAt(0);
			}
			byte[] body = fetch(item);
			if (item.parent != null) {
				item.parent.handleMessage(item.priority, body);
			}
		}
	}

	/**
	 * A request queued after runPending saw the queue empty gets a new worker here.
	 */
	final void finishPending() {
		synchronized (queue) {
			worker = null;
			if (!queue.isEmpty()) {
				startWorker();
			}
		}
	}

	private byte[] fetch(PrioritizedItem item) {
		if (item.defaultName != null && !item.defaultName.equals("")) {
			StatusPanel.getInstance().showStatus(item.defaultName, item.flags);
		}
		method = item.mode;
		paramNames = item.names;
		paramValues = item.blocks;
		byte[] body = null;
		try {
			connection = openConnection(item.label);
			responseCode = connection.getResponseCode();
			// Sent traffic is counted as the length of the request address in characters.
			RequestBuilder.revision += item.label.length();
			if (responseCode == 200) {
				inputStream = connection.openInputStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				for (int read = inputStream.read(buffer); read != -1; read = inputStream.read(buffer)) {
					out.write(buffer, 0, read);
					RequestBuilder.counter += read;
				}
				body = out.toByteArray();
			}
		} catch (Throwable e) {
			body = null;
		} finally {
			closeQuietly(connection, inputStream);
			connection = null;
			inputStream = null;
		}
		// Reflects only the latest request.
		App.networkError = body == null;
		StatusPanel.getInstance().resetIfPriority(item.flags);
		if (body == null) {
			// The status line turns to the network error.
			StatusPanel.getInstance().showStatus(item.defaultName, item.flags);
		}
		return body;
	}
}
