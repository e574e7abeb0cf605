package unnamed;

/**
 * The encoded bytes of one tile, handed with its image to TileGrid.
 */
final class TileInfo {
	byte[] data;
}
