package unnamed;

import java.math.BigInteger;

/**
 * Public-key encryption of the sign-in credentials with the key the server sends: secondKey is
 * the modulus and firstKey the exponent. The UTF-8 text is cut into chunks two bytes shorter than
 * the modulus; each chunk gets a leading 1 byte, is raised to the exponent and written as a block
 * of the modulus length.
 */
final class ChunkedEncoder {
	BigInteger firstKey;
	BigInteger secondKey;

	byte[] encode(String text) throws Exception {
		byte[] plain = text.getBytes("UTF-8");
		int blockLength = (secondKey.bitLength() + 7) >> 3;
		// Two bytes short of the block, so the chunk plus its leading 1 stays below the modulus; a
		// 1024-bit modulus gives 128-byte blocks and 126-byte chunks.
		int chunkLength = blockLength - 2;
		int chunks = (plain.length + chunkLength - 1) / chunkLength;
		byte[] result = new byte[chunks * blockLength];
		for (int i = 0; i < chunks; i++) {
			int length = Math.min(chunkLength, plain.length - i * chunkLength);
			byte[] chunk = new byte[length + 1];
			// The leading 1 keeps leading zero bytes of the chunk from vanishing in the number.
			chunk[0] = 1;
			System.arraycopy(plain, i * chunkLength, chunk, 1, length);
			byte[] block = new BigInteger(1, chunk).modPow(firstKey, secondKey).toByteArray();
			// toByteArray may add a sign byte or be shorter than the block; align it to the right.
			int copy = Math.min(block.length, blockLength);
			System.arraycopy(block, block.length - copy, result, (i + 1) * blockLength - copy, copy);
		}
		return result;
	}
}
