package unnamed;

import java.util.Vector;

/**
 * The usage log that the start-up reply turns on (state 0 waits for the reply, 1 starts the log,
 * 2 runs it). Entries gather in pending; once uploadSize bytes are waiting a SendThread compresses
 * and uploads them, and entries made meanwhile wait in queued.
 */
final class ActionLogState {
	static byte state;
	private static final int uploadSize = 128;
	final Vector pending = new Vector();
	final Vector queued = new Vector();
	boolean sending;
	int sentBytes;
	int pendingBytes;

	static ActionLogState create() {
		return new ActionLogState();
	}

	/**
	 * Logs a UI action, such as 7 with the title of a screen shown.
	 */
	void post(byte type, String text) {
		record(new StringBuffer().append(type).append(':').append(text).toString());
	}

	/**
	 * While a SendThread runs, new entries go to queued and add nothing to pendingBytes. The
	 * sending flag keeps a second thread from starting before the first is done.
	 */
	synchronized void record(String entry) {
		if (sending) {
			queued.addElement(entry);
			return;
		}
		pending.addElement(entry);
		// The 1 is for the newline that takeBytes adds. length() counts chars, so an entry with
		// non-ASCII text takes more UTF-8 bytes than counted here.
		pendingBytes += entry.length() + 1;
		if (pendingBytes >= uploadSize) {
			sending = true;
			new SendThread(this).start();
		}
	}

	/**
	 * The pending entries as UTF-8 lines.
	 */
	synchronized byte[] takeBytes() throws Exception {
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < pending.size(); i++) {
			text.append(pending.elementAt(i)).append('\n');
		}
		return text.toString().getBytes("UTF-8");
	}

	/**
	 * A multipart POST of the compressed log; the reply comes back as request type 4.
	 */
	static PrioritizedItem buildRequest(String session, byte[] compressed) {
		PrioritizedItem item = new PrioritizedItem((byte) 4, App.instance, RequestBuilder.baseUrl + "/actionlog/");
		item.mode = 2;
		item.names = new String[] {"uuid", "log"};
		item.blocks = new byte[][] {session.getBytes(), compressed};
		item.defaultName = "";
		return item;
	}
}
