package unnamed;

/**
 * The club members from the last users reply, and its intervals in milliseconds: until the next
 * update, until the members expire, and before a retry (two minutes, five minutes, five seconds
 * until a reply says otherwise).
 */
final class ClubUsers {
	/**
	 * 120000 ms is two minutes, 300000 five minutes, 5000 five seconds.
	 */
	int nextUpdateMs = 120000;
	int usersExpireMs = 300000;
	int retryDelayMs = 5000;
	MapMarker[] members;
}
