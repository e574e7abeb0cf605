package unnamed;

/**
 * Whether stored tile images are tinted under the accuracy circle.
 */
final class DisplayOptions {
	/**
	 * Fixed at class initialisation; later changes to Config.displayMode are not seen.
	 */
	static boolean maskTiles = Config.displayMode != 0;
}
