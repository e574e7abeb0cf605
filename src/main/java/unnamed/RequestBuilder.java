package unnamed;

/**
 * Server addresses, traffic counters and request helpers. baseUrl is the server setting (the
 * MIDlet property Server-URL); trafficBaseUrl is the server of the current map.
 */
public final class RequestBuilder {
	public static String baseUrl = "";
	public static String trafficBaseUrl = "";
	/** Bytes sent. */
	public static int revision;
	/** Bytes received. */
	public static int counter;
	/** Most tile requests kept waiting at once. */
	public static int defaultType = 40;

	/**
	 * Returns a followed by the first n bytes of b.
	 */
	public static byte[] concatBytes(byte[] a, byte[] b, int n) {
		// n must lie between 0 and b.length or arraycopy throws. For example, a of 3 bytes and n =
		// 2 give 5 bytes.
		byte[] result = new byte[a.length + n];
		System.arraycopy(a, 0, result, 0, a.length);
		System.arraycopy(b, 0, result, a.length, n);
		return result;
	}

	/**
	 * The traffic so far, sent and received, for the status line.
	 */
	public static String getKey() {
		// The sum is taken as a long so that two large int counters do not overflow when added.
		return StringUtil.formatSize((long) counter + revision);
	}

	/**
	 * Asks the map's server for the traffic jam statistics of a map; the reply comes back as
	 * request type 3.
	 */
	public static PrioritizedItem trafficRequest(int mapId, App app) {
		return new PrioritizedItem((byte) 3, app, new StringBuffer().append(trafficBaseUrl).append("/jams_stat/?map=").append(mapId).append("&uuid=").append(App.uuid).toString());
	}
}
