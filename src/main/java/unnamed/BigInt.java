package unnamed;

import java.math.BigInteger;

/**
 * A key number of the club sign-in. The host's java.math does the arithmetic.
 */
final class BigInt extends BigInteger {
	BigInt(String digits, int radix) {
		super(digits, radix);
	}
}
