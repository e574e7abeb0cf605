/*
 * Mutable record of one keyframe: an index, a time and a 3D position.
 */
package unnamed;

final class Keyframe {
	public int index;
	public double time;
	public double x;
	public double y;
	public double z;

	Keyframe(int index, double t, double x, double y, double z) {
		this.index = index;
		this.time = t;
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
