/*
 * Mutable holder of two long values, a start and an end.
 */
package unnamed;

public final class Range {
	public long start;
	public long end;
}
