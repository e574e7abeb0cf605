package unnamed;

/**
 * The clubs known to the user; valid while they belong to the current token.
 */
final class ClubList {
	/**
	 * Null until a club list is stored.
	 */
	MenuItem[] clubs;
	boolean valid;
}
