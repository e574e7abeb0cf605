package unnamed;

/**
 * A saved setting kept as one int.
 */
final class ValueHolder {
	private int value;

	int getValue() {
		return value;
	}

	void setValue(int value) {
		this.value = value;
	}
}
