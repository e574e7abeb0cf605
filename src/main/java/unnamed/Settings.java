/*
 * Plain mutable holder of public fields, with no methods or checks.
 */
package unnamed;

public final class Settings
{
	public boolean visible;

	public String label;

	public int count;

	public int offsetX;

	public int offsetY;

	public int width;

	public int height;
}
