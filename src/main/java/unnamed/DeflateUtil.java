package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Deflate compression utility methods
 */
public final class DeflateUtil
{
	/** RFC 1951 length codes 257..285 as (extra bits, base length) pairs */
	public static final int[] lengthCodes =
	{
		0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9, 0, 10,
		1, 11, 1, 13, 1, 15, 1, 17, 2, 19, 2, 23, 2, 27, 2, 31,
		3, 35, 3, 43, 3, 51, 3, 59, 4, 67, 4, 83, 4, 99, 4, 115,
		5, 131, 5, 163, 5, 195, 5, 227, 0, 258
	};

	/** RFC 1951 distance codes 0..29 as (extra bits, base distance) pairs */
	public static final int[] distanceCodes =
	{
		0, 1, 0, 2, 0, 3, 0, 4, 1, 5, 1, 7, 2, 9, 2, 13,
		3, 17, 3, 25, 4, 33, 4, 49, 5, 65, 5, 97, 6, 129, 6, 193,
		7, 257, 7, 385, 8, 513, 8, 769, 9, 1025, 9, 1537, 10, 2049, 10, 3073,
		11, 4097, 11, 6145, 12, 8193, 12, 12289, 13, 16385, 13, 24577
	};

	/** Find the index of the last pair whose start value (odd slot) is not above the given value */
	public static final int searchIndex(int[] table, int value)
	{
		int i;

		for (i = 0; i < table.length >> 1 && 
				value >= table[(i << 1) + 1]; ++i) {};

		return i - 1;
	}

	/** Assign canonical Huffman codes from code lengths */
	public static final void buildCodes(int[] codes, byte[] lengths)
	{
		// Maximum bit length, then number of length slots
		int lengthSlots = 0;

		int i;

		// Find max length value
		for (i = 0; i < lengths.length; ++i)
		{
			lengthSlots = lengthSlots > lengths[i] ? lengthSlots : lengths[i];
		}

		++lengthSlots;

		// # of codes for each bit-lengths
		short[] counts = new short[lengthSlots];

		// Count # of codes for each bit-lengths
		for (i = 0; i < lengths.length; ++i)
		{
			++counts[lengths[i]];
		}

		// [1]: Find smallest code for each bit length
		int code = 0;
		int[] nextCode = new int[lengthSlots];			// Next smallest code for each bit-length
		counts[0] = 0;

		for (i = 1; i < lengthSlots; ++i)
		{
			nextCode[i] = code = code + counts[i - 1] << 1;
		}

		// [2]: Calculate the code
		for (i = 0; i < codes.length; ++i)
		{
			byte length;

			if ((length = lengths[i]) != 0)
			{
				codes[i] = nextCode[length];
				++nextCode[length];
			}
		}
	}

	/** Reverse the bits of each code within its bit length */
	public static final void reverseBits(int[] data, byte[] bits)
	{
		int i;

		for (i = 0; i < data.length; ++i)
		{
			int code = data[i];
			int reversed = 0;

			for (int bit = 0; bit < bits[i]; ++bit)
			{
				reversed |= code >>> bit & 1;
				reversed <<= 1;
			}

			data[i] = reversed >>> 1;
		}
	}

	/** Get fixed Huffman trees for literal / distance codes */
	public static final void fixedTables(int[] literalCodes, byte[] literalLengths, int[] distanceCodes, byte[] distanceLengths)
	{
		int i;

		// [1]: Create literal code lengths
		for (i = 0; i <= 143; ++i)
		{
			literalCodes[i] = i + 48;
			literalLengths[i] = 8;
		}

		for (i = 144; i <= 255; ++i)
		{
			literalCodes[i] = i + 400 - 144;
			literalLengths[i] = 9;
		}

		for (i = 256; i <= 279; ++i)
		{
			literalCodes[i] = i - 256;
			literalLengths[i] = 7;
		}

		for (i = 280; i < 280 + 6; ++i)
		{
			literalCodes[i] = i + 192 - 280;
			literalLengths[i] = 8;
		}

		// [2]: Reverse codes
		reverseBits(literalCodes, literalLengths);

		// [3]: Create distance code values and code lengths
		for (i = 0; i < distanceCodes.length; ++i)
		{
			distanceCodes[i] = i;
			distanceLengths[i] = 5;
		}

		// [4]: Reverse codes
		reverseBits(distanceCodes, distanceLengths);
	}

	/** Calculate Huffman tree code lengths */
	public static final void buildLengths(int[] codes, byte[] lengths, int bitScanMax)
	{
		// Weight and group table
		int[] weights = new int[codes.length];
		int[] groups = new int[codes.length];

		short i;

		// Initialize weight and group table for ever code
		for (i = 0; i < codes.length; ++i)
		{
			if (codes[i] != 0)
			{
				// 1) Store weight equal to code
				weights[i] = codes[i];
			}
			else
			{
				// 1) Unused symbols get the highest weight
				weights[i] = Integer.MAX_VALUE;
			}

			// 2) Initialize group value
			groups[i] = i;
		}

		// [1]: Calculate "lengths": merge the two lightest groups until one is left
		while (true)
		{
			int first;
			int second;
			int index;

			// [1]: Find minimum and second minimum options
			if (weights[0] < weights[1])
			{
				first = 0;
				second = 1;
			}
			else
			{
				first = 1;
				second = 0;
			}

			for (index = 2; index < codes.length; ++index)
			{
				if (weights[index] < weights[first])
				{
					second = first;
					first = index;
				}
				else if (weights[index] < weights[second])
				{
					second = index;
				}
			}

			// [2]: Stop when no second group is left
			if (weights[second] == Integer.MAX_VALUE)
			{
				break;
			}

			// [3]: Merge the second group into the first
			weights[first] += weights[second];
			index = groups[second];
			weights[second] = Integer.MAX_VALUE;

			for (int j = 0; j < codes.length; ++j)
			{
				if (groups[j] == index)
				{
					groups[j] = groups[first];
					// Increase bit length
					++lengths[j];
				}
				else if (groups[j] == groups[first])
				{
					// Increase bit length
					++lengths[j];
				}
			}
		}

		int tooLong = 0;

		for (i = 0; i < lengths.length; ++i)
		{
			if (lengths[i] > bitScanMax)
			{
				++tooLong;
			}
		}

		if (tooLong == 0)
		{
			return;
		}

		// [2]: Adjust bit lengths that are larger than maximum
		short[] indexes = new short[tooLong];
		int remaining = 0;

		// [3]: Find indexes that the length is larger than it is allowed
		for (i = 0; i < lengths.length; ++i)
		{
			if (lengths[i] > bitScanMax)
			{
				indexes[remaining++] = i;
			}
		}

		// [4]: Find the shortest non-zero length
		int shortest = 0;

		for (int j = 0; j < lengths.length; ++j)
		{
			if (lengths[j] != 0 && lengths[shortest] > lengths[j])
			{
				shortest = j;
			}
		}

		// [5]: Adjust bit lengths larger than allowed
		while (remaining != 0)
		{
			// [1]: Find potential index to assign
			int target = shortest;

			for (int j = 0; j < lengths.length; ++j)
			{
				if (lengths[j] < bitScanMax && lengths[target] < lengths[j])
				{
					target = j;
				}
			}

			// [2]: Find maximum index to fit the space
			short longest = 0;
			short other = 0;

			for (int k = 0; k < indexes.length; ++k)
			{
				if (lengths[indexes[k]] > lengths[longest])
				{
					longest = indexes[k];
				}
				else if (lengths[indexes[k]] == lengths[longest])
				{
					other = indexes[k];
				}
			}

			// [3]: Assign maximum to potential
			++lengths[target];
			lengths[longest] = lengths[target];
			--lengths[other];

			// [4]: Update position for next search
			--remaining;

			if (lengths[other] == bitScanMax)
			{
				--remaining;
			}
		}
	}

	/** Map bit values to Huffman codes and store end result to given tree */
	public static final void buildTree(int[] codes, byte[] lengths, int[] values, short[] tree)
	{
		for (int j = 0; j < tree.length; ++j)
		{
			tree[j] = 0;
		}

		short nextNode = 1;

		for (short symbol = 0; symbol < codes.length; ++symbol)
		{
			if (lengths[symbol] != 0)
			{
				short node = 0;

				for (short bit = 0; bit < lengths[symbol]; ++bit)
				{
					// Allocate both children of a node that has none yet
					if (tree[node << 1] == 0)
					{
						short right = (short)(nextNode + 1);
						tree[node << 1] = nextNode;
						nextNode = (short)(right + 1);
						tree[(node << 1) + 1] = right;
					}

					node = tree[(node << 1) + (codes[symbol] >>> bit & 1)];
				}

				// Leaf: marker followed by the symbol value
				tree[node << 1] = -1;
				tree[(node << 1) + 1] = (short)values[symbol];
			}
		}
	}

	/** Decode symbol from given input w/ given symbols */
	public static final int decodeSymbol(long[] buffer, short[] symbols) throws IOException
	{
		short node = 0;

		while (symbols[node << 1] != -1)
		{
			node = symbols[(node << 1) + (int)(buffer[0] & 1L)];
			buffer[0] >>>= 1;
			--buffer[1];

			if (node == 0)
			{
				// Invalid code
				throw new IOException("5");
			}
		}

		return symbols[(node << 1) + 1];
	}

	/** Skip GZIP header from input stream */
	public static final void skipGzipHeader(InputStream input) throws IOException
	{
		// Check GZIP magic 0x1f 0x8b and deflate method 0x08
		if (input.read() != 31 || input.read() != 139 || input.read() != 8)
		{
			throw new IOException("0");
		}

		// Read flags, skip time, extra flags and OS
		int flags = input.read();
		input.skip(6L);

		// Skip extra field
		if ((flags & 4) == 4)
		{
			input.skip(input.read() | input.read() << 8);
		}

		// Skip zero-terminated file name; the end of the stream also ends it
		if ((flags & 8) == 8)
		{
			while (input.read() > 0)
			{
			}
		}

		// Skip zero-terminated comment
		if ((flags & 16) == 16)
		{
			while (input.read() > 0)
			{
			}
		}

		// Skip header CRC
		if ((flags & 2) == 2)
		{
			input.skip(2L);
		}
	}

	/** Calculate CRC32 checksum over given buffer from given offset using input */
	public static final int crc32(int[] crc32Table, int crc, byte[] buffer, int offset, int length)
	{
		// Fill the table if it is still empty (index 2 is zero)
		if (crc32Table[2] == 0)
		{
			int n = 0;
			int value = n;

			while (n < 256)
			{
				value = n;
				int bit = 0;
				int current = value;

				while (bit < 8)
				{
					int next = (current & 1) == 1 ? -306674912 ^ current >>> 1 : current >>> 1;
					++bit;
					value = next;
					current = next;
				}

				crc32Table[n] = value;
				++n;
			}
		}

		int result = ~crc;
		int i = 0;

		while (i < length)
		{
			// Update CRC with next byte
			result = crc32Table[(result ^ buffer[i + offset]) & 255] ^ result >>> 8;
			++i;
		}

		return result ^ -1;
	}
}
