package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Output stream that writes data as a GZIP (RFC 1952) stream of deflate (RFC 1951) blocks
 */
public final class DeflaterStream extends OutputStream
{
	/** Order in which the code length code lengths are stored */
	private static final byte[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	/** Number of hash chain heads */
	private static final int HASH_SIZE = 4096;

	/** Maximum number of chain entries tried per match */
	private static final int MAX_CHAIN = 64;

	/** Compressed output */
	private final OutputStream output;

	/** Maximum match distance */
	private final int window;

	/** Number of input bytes per block */
	private final int blockSize;

	/** Kept history (first "history" bytes) followed by the current block */
	private final byte[] buffer;

	/** Number of history bytes at the start of the buffer */
	private int history;

	/** Number of block bytes after the history */
	private int fill;

	/** Last position for each hash value */
	private final int[] head = new int[HASH_SIZE];

	/** Distance from a position to the previous one with the same hash (0 = none), indexed modulo its size */
	private final char[] previous;

	/** Block symbols: a literal byte, or length - 3 and distance - 1 (low, high) */
	private final byte[] symbols;

	/** One bit per block symbol, set for a match */
	private final byte[] matchFlags;

	/** Number of symbols in the block */
	private int symbolCount;

	/** Number of bytes used in the symbol buffer */
	private int symbolBytes;

	/** Literal / length symbol frequencies */
	private final int[] literalFreqs = new int[286];

	/** Distance symbol frequencies */
	private final int[] distanceFreqs = new int[30];

	/** Literal / length codes (bit reversed) */
	private final int[] literalCodes = new int[286];

	/** Literal / length code lengths */
	private final byte[] literalLengths = new byte[286];

	/** Distance codes (bit reversed) */
	private final int[] distanceCodes = new int[30];

	/** Distance code lengths */
	private final byte[] distanceLengths = new byte[30];

	/** Pending output bits (LSB first) */
	private int bitBuffer;

	/** Number of pending output bits */
	private int bitCount;

	/** Output byte buffer */
	private final byte[] outBuffer = new byte[512];

	/** Number of bytes in the output byte buffer */
	private int outCount;

	/** CRC-32 table */
	private final int[] crcTable = new int[256];

	/** CRC-32 of the input so far */
	private int crc;

	/** Number of input bytes so far */
	private int size;

	/** True once the stream is closed */
	private boolean closed;

	/** Create a deflater with the given window (maximum match distance) and block size, each 1..32768 */
	public DeflaterStream(OutputStream output, int window, int blockSize)
	{
		this.output = output;
		// Deflate distances stop at 32768 and stored block lengths are 16-bit, so both sizes are
		// clamped; the chain deltas must also fit a char.
		this.window = window < 1 ? 1 : window > 32768 ? 32768 : window;
		this.blockSize = blockSize < 1 ? 1 : blockSize > 32768 ? 32768 : blockSize;

		// History of up to window bytes, then one block: a window of 4096 and blocks of 1024 need
		// 5120 bytes.
		this.buffer = new byte[this.window + this.blockSize];
		// A match takes three symbol bytes but covers at least three input bytes, so symbol bytes
		// never exceed blockSize.
		this.symbols = new byte[this.blockSize];
		// Every symbol consumes at least one input byte, so a block holds at most blockSize
		// symbols.
		this.matchFlags = new byte[(this.blockSize + 7) >> 3];

		int previousSize = 1;

		// Rounded up to a power of two so positions can be masked; a window of 5000 gives 8192
		// slots, never fewer than window.
		while (previousSize < this.window)
		{
			previousSize <<= 1;
		}

		this.previous = new char[previousSize];

		// GZIP header: magic, deflate, no flags, no time, no extra flags, unknown OS
		byte[] header = {31, (byte)139, 8, 0, 0, 0, 0, 0, 0, (byte)255};
		System.arraycopy(header, 0, this.outBuffer, 0, header.length);
		this.outCount = header.length;
	}

	/** Write a single byte */
	public final void write(int value) throws IOException
	{
		byte[] one = {(byte)value};
		write(one, 0, 1);
	}

	/** Write the given bytes */
	public final void write(byte[] data, int offset, int length) throws IOException
	{
		if (this.closed)
		{
			throw new IOException("closed");
		}

		// Checksum and length cover every byte as given; size wraps at 2^32, as the GZIP trailer's
		// length field expects.
		this.crc = DeflateUtil.crc32(this.crcTable, this.crc, data, offset, length);
		this.size += length;

		while (length > 0)
		{
			// A full block is compressed only when more data follows, so the last block is written by close
			if (this.fill == this.blockSize)
			{
				compressBlock(false);
			}

			int count = this.blockSize - this.fill < length ? this.blockSize - this.fill : length;
			System.arraycopy(data, offset, this.buffer, this.history + this.fill, count);
			this.fill += count;
			offset += count;
			length -= count;
		}
	}

	/** Write the last block and the GZIP trailer, then close the output */
	public final void close() throws IOException
	{
		if (this.closed)
		{
			return;
		}

		// Set before writing, so a second close returns at once even if this one threw.
		this.closed = true;
		// With no input this still writes a final block holding only the end-of-block code.
		compressBlock(true);

		// Pad to a byte boundary
		if (this.bitCount > 0)
		{
			putBits(0, 8 - this.bitCount);
		}

		putInt(this.crc);
		putInt(this.size);
		this.output.write(this.outBuffer, 0, this.outCount);
		this.outCount = 0;
		this.output.close();
	}

	/** Find matches in the current block and write it as a deflate block */
	private void compressBlock(boolean last) throws IOException
	{
		int end = this.history + this.fill;
		int i;

		// [1]: Reset the hash chains and index the history
		for (i = 0; i < HASH_SIZE; ++i)
		{
			this.head[i] = -1;
		}

		// The history was moved to the buffer start, so chain positions from the last block are
		// stale and are rebuilt here.
		for (i = 0; i < this.history; ++i)
		{
			insert(i, end);
		}

		// [2]: Greedy LZ77 parse into the symbol buffer
		for (i = 0; i < this.matchFlags.length; ++i)
		{
			this.matchFlags[i] = 0;
		}

		for (i = 0; i < 286; ++i)
		{
			this.literalFreqs[i] = 0;
		}

		for (i = 0; i < 30; ++i)
		{
			this.distanceFreqs[i] = 0;
		}

		this.symbolCount = 0;
		this.symbolBytes = 0;

		int position = this.history;

		while (position < end)
		{
			int bestLength = 0;
			int bestDistance = 0;

			// A match needs at least three bytes, so the last one or two bytes are always
			// literals.
			if (end - position >= 3)
			{
				// Deflate match lengths stop at 258.
				int limit = end - position < 258 ? end - position : 258;
				int candidate = this.head[hash(position)];
				int chain = MAX_CHAIN;

				while (candidate >= 0 && position - candidate <= this.window && chain-- > 0)
				{
					// A candidate can only win if it also matches at bestLength, so that byte is
					// compared before a full scan.
					if (this.buffer[candidate + bestLength] == this.buffer[position + bestLength])
					{
						int length = 0;

						// The match may run past position; an overlapping match such as distance
						// 1, length 10 is valid deflate.
						while (length < limit && this.buffer[candidate + length] == this.buffer[position + length])
						{
							++length;
						}

						if (length > bestLength)
						{
							bestLength = length;
							bestDistance = position - candidate;

							if (length == limit)
							{
								break;
							}
						}
					}

					// Slots reach back at least window positions, so a slot within the window
					// distance still holds its own delta.
					int delta = this.previous[candidate & this.previous.length - 1];

					if (delta == 0)
					{
						break;
					}

					candidate -= delta;
				}

				// Inserted only after the search, so the position never matches itself.
				insert(position, end);
			}

			if (bestLength >= 3)
			{
				// Match: flag it, store length and distance, count both codes
				this.matchFlags[this.symbolCount >> 3] |= (byte)(1 << (this.symbolCount & 7));
				// Length - 3 fits a byte as lengths stop at 258; distance - 1 fits two bytes as
				// distances stop at 32768.
				this.symbols[this.symbolBytes++] = (byte)(bestLength - 3);
				this.symbols[this.symbolBytes++] = (byte)(bestDistance - 1);
				this.symbols[this.symbolBytes++] = (byte)(bestDistance - 1 >> 8);
				// Length codes are counted as symbols 257 and up of the literal/length alphabet.
				++this.literalFreqs[257 + DeflateUtil.searchIndex(DeflateUtil.lengthCodes, bestLength)];
				++this.distanceFreqs[DeflateUtil.searchIndex(DeflateUtil.distanceCodes, bestDistance)];

				// Positions inside the match are indexed so later matches can start there.
				for (i = 1; i < bestLength; ++i)
				{
					insert(position + i, end);
				}

				position += bestLength;
			}
			else
			{
				this.symbols[this.symbolBytes++] = this.buffer[position];
				++this.literalFreqs[this.buffer[position] & 255];
				++position;
			}

			++this.symbolCount;
		}

		// One end-of-block code per block; counting it gives it a code in the dynamic tree.
		this.literalFreqs[256] = 1;

		// [3]: Write the block in its cheapest form
		writeBlock(last);

		// [4]: Keep the end of the data as history for the next block
		int keep = end < this.window ? end : this.window;
		// At most window bytes stay, so history plus a full block always fits the buffer; an end
		// of 5120 with window 4096 keeps 4096.
		System.arraycopy(this.buffer, end - keep, this.buffer, 0, keep);
		this.history = keep;
		this.fill = 0;
	}

	/** Hash of the three bytes at the given position */
	private int hash(int position)
	{
		return ((this.buffer[position] & 255) << 8 ^ (this.buffer[position + 1] & 255) << 4 ^ this.buffer[position + 2] & 255) & HASH_SIZE - 1;
	}

	/** Add the given position to its hash chain if three bytes are available there */
	private void insert(int position, int end)
	{
		if (position + 2 < end)
		{
			int h = hash(position);
			int last = this.head[h];
			// 0 marks a chain end; a real delta is never 0, as each position is inserted once per
			// block.
			this.previous[position & this.previous.length - 1] = (char)(last >= 0 ? position - last : 0);
			this.head[h] = position;
		}
	}

	/** Choose stored, fixed or dynamic coding for the buffered symbols and write the block */
	private void writeBlock(boolean last) throws IOException
	{
		int i;

		// [1]: Extra bits are the same for fixed and dynamic codes
		int extraBits = 0;

		// lengthCodes and distanceCodes hold pairs of extra-bit count and base value, as
		// writeSymbols reads them.
		for (i = 0; i < 29; ++i)
		{
			extraBits += this.literalFreqs[257 + i] * DeflateUtil.lengthCodes[i << 1];
		}

		for (i = 0; i < 30; ++i)
		{
			extraBits += this.distanceFreqs[i] * DeflateUtil.distanceCodes[i << 1];
		}

		// [2]: Dynamic code lengths and their run-length coded form
		byte[] dynamicLiteralLengths = new byte[286];
		byte[] dynamicDistanceLengths = new byte[30];
		huffmanLengths(this.literalFreqs, dynamicLiteralLengths, 15);
		huffmanLengths(this.distanceFreqs, dynamicDistanceLengths, 15);

		int literals = 286;

		// The block header cannot describe fewer than 257 literal/length or 1 distance codes, so
		// trimming stops there.
		while (literals > 257 && dynamicLiteralLengths[literals - 1] == 0)
		{
			--literals;
		}

		int distances = 30;

		while (distances > 1 && dynamicDistanceLengths[distances - 1] == 0)
		{
			--distances;
		}

		byte[] all = new byte[literals + distances];
		System.arraycopy(dynamicLiteralLengths, 0, all, 0, literals);
		System.arraycopy(dynamicDistanceLengths, 0, all, literals, distances);

		// Run symbols (0..18) and their extra values
		byte[] runSymbols = new byte[all.length];
		// Each entry covers at least one length and a pair covers at least four, so all.length
		// entries always suffice.
		byte[] runExtras = new byte[all.length];
		int runs = 0;
		int[] codeLengthFreqs = new int[19];
		i = 0;

		while (i < all.length)
		{
			int value = all[i];
			int run = 1;

			while (i + run < all.length && all[i + run] == value)
			{
				++run;
			}

			// Zero runs use 17 for 3 to 10 and 18 for 11 to 138; 20 zeros become symbol 18 with
			// extra 9.
			if (value == 0 && run >= 3)
			{
				run = run > 138 ? 138 : run;
				runSymbols[runs] = (byte)(run >= 11 ? 18 : 17);
				runExtras[runs++] = (byte)(run >= 11 ? run - 11 : run - 3);
				i += run;
			}
			else if (value != 0 && run >= 4)
			{
				// A length is sent once, then 16 repeats it 3 to 6 times; eight 5s give 5, 16 with
				// extra 3, then one more 5.
				run = run > 7 ? 7 : run;
				runSymbols[runs] = (byte)value;
				runExtras[runs++] = 0;
				runSymbols[runs] = 16;
				runExtras[runs++] = (byte)(run - 4);
				i += run;
			}
			else
			{
				runSymbols[runs] = (byte)value;
				runExtras[runs++] = 0;
				++i;
			}
		}

		for (i = 0; i < runs; ++i)
		{
			++codeLengthFreqs[runSymbols[i]];
		}

		byte[] codeLengthLengths = new byte[19];
		// Code length code lengths are sent in 3-bit fields, so they are limited to 7 bits.
		huffmanLengths(codeLengthFreqs, codeLengthLengths, 7);

		int codeLengthCount = 19;

		// Trimmed in transmission order; the header needs at least 4 entries.
		while (codeLengthCount > 4 && codeLengthLengths[CODE_LENGTH_ORDER[codeLengthCount - 1]] == 0)
		{
			--codeLengthCount;
		}

		// [3]: Sizes in bits of the three forms
		int fixedBits = 3 + extraBits;
		// 3 block header bits, 5 + 5 + 4 for the three counts, then 3 bits per code length code
		// length.
		int dynamicBits = 3 + 14 + 3 * codeLengthCount + extraBits;

		for (i = 0; i < 286; ++i)
		{
			// Fixed code lengths: 8 bits for 0-143, 9 for 144-255, 7 for 256-279, 8 for 280-287.
			fixedBits += this.literalFreqs[i] * (i < 144 ? 8 : i < 256 ? 9 : i < 280 ? 7 : 8);
			dynamicBits += this.literalFreqs[i] * dynamicLiteralLengths[i];
		}

		for (i = 0; i < 30; ++i)
		{
			fixedBits += this.distanceFreqs[i] * 5;
			dynamicBits += this.distanceFreqs[i] * dynamicDistanceLengths[i];
		}

		for (i = 0; i < runs; ++i)
		{
			int symbol = runSymbols[i];
			dynamicBits += codeLengthLengths[symbol] + (symbol == 16 ? 2 : symbol == 17 ? 3 : symbol == 18 ? 7 : 0);
		}

		// 3 header bits padded to a byte, then 32 bits of length and complement; with bitCount 6
		// the first part is 16 - 6 = 10 bits.
		int storedBits = (this.bitCount + 3 + 7 & ~7) - this.bitCount + 32 + (this.fill << 3);

		// [4]: Write the cheapest
		if (storedBits < fixedBits && storedBits < dynamicBits)
		{
			putBits(last ? 1 : 0, 3);
			// Parsed as (8 - bitCount) & 7: pads to the byte boundary, 0 bits when already
			// aligned.
			putBits(0, 8 - this.bitCount & 7);
			putBits(this.fill & 255, 8);
			putBits(this.fill >> 8, 8);
			// The complement lets the reader check the length.
			putBits(~this.fill & 255, 8);
			putBits(~this.fill >> 8 & 255, 8);

			for (i = 0; i < this.fill; ++i)
			{
				putByte(this.buffer[this.history + i]);
			}

			return;
		}

		// Ties go to fixed codes, which need no tables in the header.
		if (fixedBits <= dynamicBits)
		{
			putBits(last ? 3 : 2, 3);
			DeflateUtil.fixedTables(this.literalCodes, this.literalLengths, this.distanceCodes, this.distanceLengths);
		}
		else
		{
			putBits(last ? 5 : 4, 3);
			putBits(literals - 257, 5);
			putBits(distances - 1, 5);
			putBits(codeLengthCount - 4, 4);

			for (i = 0; i < codeLengthCount; ++i)
			{
				putBits(codeLengthLengths[CODE_LENGTH_ORDER[i]], 3);
			}

			int[] codeLengthCodes = new int[19];
			DeflateUtil.buildCodes(codeLengthCodes, codeLengthLengths);
			// Deflate sends Huffman codes top bit first while putBits writes LSB first, so codes
			// are kept bit reversed.
			DeflateUtil.reverseBits(codeLengthCodes, codeLengthLengths);

			for (i = 0; i < runs; ++i)
			{
				int symbol = runSymbols[i];
				putBits(codeLengthCodes[symbol], codeLengthLengths[symbol]);

				if (symbol >= 16)
				{
					putBits(runExtras[i], symbol == 16 ? 2 : symbol == 17 ? 3 : 7);
				}
			}

			// writeSymbols reads the codes from these fields, which the fixed path fills through
			// fixedTables.
			System.arraycopy(dynamicLiteralLengths, 0, this.literalLengths, 0, 286);
			System.arraycopy(dynamicDistanceLengths, 0, this.distanceLengths, 0, 30);
			DeflateUtil.buildCodes(this.literalCodes, this.literalLengths);
			DeflateUtil.reverseBits(this.literalCodes, this.literalLengths);
			DeflateUtil.buildCodes(this.distanceCodes, this.distanceLengths);
			DeflateUtil.reverseBits(this.distanceCodes, this.distanceLengths);
		}

		writeSymbols();
	}

	/** Write the buffered symbols and the end of block code with the current codes */
	private void writeSymbols() throws IOException
	{
		int read = 0;

		for (int i = 0; i < this.symbolCount; ++i)
		{
			if ((this.matchFlags[i >> 3] >> (i & 7) & 1) == 0)
			{
				int literal = this.symbols[read++] & 255;
				putBits(this.literalCodes[literal], this.literalLengths[literal]);
				continue;
			}

			int length = (this.symbols[read] & 255) + 3;
			int distance = (this.symbols[read + 1] & 255 | (this.symbols[read + 2] & 255) << 8) + 1;
			read += 3;

			int code = DeflateUtil.searchIndex(DeflateUtil.lengthCodes, length);
			putBits(this.literalCodes[257 + code], this.literalLengths[257 + code]);
			putBits(length - DeflateUtil.lengthCodes[(code << 1) + 1], DeflateUtil.lengthCodes[code << 1]);

			code = DeflateUtil.searchIndex(DeflateUtil.distanceCodes, distance);
			putBits(this.distanceCodes[code], this.distanceLengths[code]);
			putBits(distance - DeflateUtil.distanceCodes[(code << 1) + 1], DeflateUtil.distanceCodes[code << 1]);
		}

		putBits(this.literalCodes[256], this.literalLengths[256]);
	}

	/** Length-limited Huffman code lengths; at least two symbols get a code so the code is complete */
	private static void huffmanLengths(int[] freqs, byte[] lengths, int maxBits)
	{
		int[] weights = new int[freqs.length];
		int used = 0;
		int i;

		for (i = 0; i < freqs.length; ++i)
		{
			weights[i] = freqs[i];

			if (freqs[i] != 0)
			{
				++used;
			}
		}

		// The first zero-frequency symbols get weight 1 until two are used; a block with no
		// matches gets two dummy distance codes.
		for (i = 0; used < 2; ++i)
		{
			if (weights[i] == 0)
			{
				weights[i] = 1;
				++used;
			}
		}

		DeflateUtil.buildLengths(weights, lengths, maxBits);
	}

	/** Append bits to the output, LSB first */
	private void putBits(int value, int count) throws IOException
	{
		// value is not masked, so it must fit in count bits; bitCount is below 8 between calls, so
		// 16-bit values fit the int.
		this.bitBuffer |= value << this.bitCount;
		this.bitCount += count;

		while (this.bitCount >= 8)
		{
			putByte(this.bitBuffer);
			// Unsigned shift, so a set top bit does not leak into later output.
			this.bitBuffer >>>= 8;
			this.bitCount -= 8;
		}
	}

	/** Append a little-endian 32-bit value to the output */
	private void putInt(int value) throws IOException
	{
		for (int i = 0; i < 32; i += 8)
		{
			// GZIP stores CRC and length little-endian.
			putByte(value >>> i);
		}
	}

	/** Append a byte to the output */
	private void putByte(int value) throws IOException
	{
		// Output reaches the stream only when this buffer is full, and in close.
		if (this.outCount == this.outBuffer.length)
		{
			this.output.write(this.outBuffer, 0, this.outCount);
			this.outCount = 0;
		}

		this.outBuffer[this.outCount++] = (byte)value;
	}
}
