/*
 * Mutable holder of three int values, with no behavior.
 */
package unnamed;

final class Triple {
	int first;
	int second;
	int third;
}
