package unnamed;

/**
 * How tiles are fetched and drawn. tileMode 0 draws transparent traffic tiles over the base tiles;
 * 1 asks the server for tiles with traffic already drawn in. displayMode 0 draws the accuracy ring
 * only; any other value also tints the tiles under it.
 */
final class Config {
	static int tileMode = 0;
	/**
	 * DisplayOptions reads this once at class initialisation; later changes do not reach
	 * maskTiles.
	 */
	static int displayMode = 0;
}
