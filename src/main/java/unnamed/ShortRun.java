/*
 * Linked node holding a fixed index, short data and minZoom.
 */
package unnamed;

public final class ShortRun {

	public final int index;
	public short[] data;
	public ShortRun next;
	public short minZoom;

	public ShortRun(final int index, final short[] data) {
		this.index = index;
		this.data = data;
	}
}
