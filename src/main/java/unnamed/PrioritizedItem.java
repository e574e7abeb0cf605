/*
 * Holds one item's payload fields and orders items for Scorer. score places priority 30 ahead of
 * 29 and otherwise compares order or priority. Every constructor first sets priority 29, mode 1
 * and a fixed default name, then overrides whatever it is given.
 */
package unnamed;

public final class PrioritizedItem implements Scorer {
	public int order;
	public String[] names;
	public int retries;
	public int errors;
	public long timestamp;
	public byte[][] blocks;
	public int offset;
	public int length;
	public byte priority;
	public int size;
	public byte mode;
	public String label;
	public String defaultName;
	public App parent;
	public byte flags;

	public PrioritizedItem() {
		this.priority = 29;
		this.mode = 1;
		this.defaultName = "Загрузка";
	}

	public PrioritizedItem(final App parent) {
		this.priority = 29;
		this.mode = 1;
		this.defaultName = "Загрузка";
		this.parent = parent;
	}

	public PrioritizedItem(final byte priority, final App parent, final String label) {
		this.priority = 29;
		this.mode = 1;
		this.defaultName = "Загрузка";
		this.priority = priority;
		this.parent = parent;
		this.label = label;
	}

	/**
	 * flags is narrowed to a byte, so 300 becomes 44.
	 */
	public PrioritizedItem(final byte priority, final App parent, final String label, final String defaultName, final int flags) {
		this.priority = 29;
		this.mode = 1;
		this.defaultName = "Загрузка";
		this.priority = priority;
		this.parent = parent;
		this.label = label;
		this.defaultName = defaultName;
		this.flags = (byte) flags;
	}

	// Priority 30 sorts before 29; within the same priority items sort by order.
	public final int score(final Object o) {
		final PrioritizedItem other = (PrioritizedItem) o;
		// When this side is 29 or 30 and the other is not the opposite one of the pair, items
		// compare by order alone, whatever the other's priority: order 3 against order 7 gives -1.
		if (this.priority == 29) {
			if (other.priority == 30) {
				return 1;
			}
			if (this.order > other.order) {
				return 1;
			}
			if (this.order < other.order) {
				return -1;
			}
			if (this.order == other.order) {
				return 0;
			}
		}
		if (this.priority == 30) {
			if (other.priority == 29) {
				return -1;
			}
			if (this.order > other.order) {
				return 1;
			}
			if (this.order < other.order) {
				return -1;
			}
			if (this.order == other.order) {
				return 0;
			}
		}
		// Priorities themselves are compared only when this priority is neither 29 nor 30, lower
		// first: 5 against 29 gives -1.
		if (this.priority > other.priority) {
			return 1;
		}
		if (this.priority < other.priority) {
			return -1;
		}
		if (this.priority == other.priority) {
			return 0;
		}
		return 1;
	}
}
