package unnamed;

/**
 * Timeouts and the retry delay are in milliseconds: two minutes, five minutes, five seconds.
 */
final class NetworkConfig {
	int connectTimeoutMs = 120000;
	int readTimeoutMs = 300000;
	int retryDelayMs = 5000;
	MapMarker[] entries;
}
