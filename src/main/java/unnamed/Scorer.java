package unnamed;

/**
 * Orders two elements for SortableItem.sort: negative keeps this one first, positive puts it after.
 */
interface Scorer {
	/**
	 * o is the other element of the pair being ordered.
	 */
	int score(Object o);
}
