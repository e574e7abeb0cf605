package unnamed;

/**
 * One font glyph: its advance, first and last ink pixel index, and packed 1-bit pixels.
 */
final class GlyphMetrics {
	/**
	 * Static: one line height shared by every glyph.
	 */
	static byte lineHeight;
	byte advance;
	short left;
	short right;
	byte[] bitmap;
}
