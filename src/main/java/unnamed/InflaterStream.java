package unnamed;

import java.io.IOException;
import java.io.InputStream;

/**
 * Input stream that decompresses a GZIP (RFC 1952) stream holding deflate (RFC 1951) data
 */
public final class InflaterStream extends InputStream
{
	/** Order in which the code length code lengths are stored */
	private static final byte[] CODE_LENGTH_ORDER = {16, 17, 18, 0, 8, 7, 9, 6, 10, 5, 11, 4, 12, 3, 13, 2, 14, 1, 15};

	/** Size of the history window */
	private static final int WINDOW_MASK = 32767;

	/** Decoder state: expecting a block header */
	private static final int STATE_HEADER = 0;

	/** Decoder state: copying a stored block */
	private static final int STATE_STORED = 1;

	/** Decoder state: decoding a Huffman block */
	private static final int STATE_HUFFMAN = 2;

	/** Decoder state: stream fully read and checked */
	private static final int STATE_DONE = 3;

	/** Compressed input */
	private final InputStream input;

	/** Bit buffer (LSB first) and the number of bits in it */
	private final long[] bits = new long[2];

	/** History of the last 32 KB of output */
	private final byte[] window = new byte[WINDOW_MASK + 1];

	/** Next write position in the window */
	private int windowPos;

	/** True once the window has wrapped around */
	private boolean windowFull;

	/** Literal / length tree */
	private final short[] literalTree = new short[288 * 4];

	/** Distance tree */
	private final short[] distanceTree = new short[32 * 4];

	/** Code length tree */
	private final short[] lengthTree = new short[19 * 4];

	/** Literal / length code work table */
	private final int[] codes = new int[288];

	/** Distance code work table */
	private final int[] distanceCodes = new int[32];

	/** Code length code work table */
	private final int[] codeLengthCodes = new int[19];

	/** Symbol values for tree leaves */
	private final int[] values = new int[288];

	/** Literal / length code lengths */
	private final byte[] literalLengths = new byte[288];

	/** Distance code lengths */
	private final byte[] distanceLengths = new byte[32];

	/** Code length code lengths */
	private final byte[] codeLengths = new byte[19];

	/** CRC-32 table */
	private final int[] crcTable = new int[256];

	/** CRC-32 of the output so far */
	private int crc;

	/** Number of bytes output so far */
	private int size;

	/** Decoder state */
	private int state;

	/** True once the GZIP header is skipped */
	private boolean started;

	/** True if the current block is the last one */
	private boolean lastBlock;

	/** Bytes left in the current stored block */
	private int storedLeft;

	/** Bytes left to copy from the window */
	private int copyLength;

	/** Distance of the pending window copy */
	private int copyDistance;

	/** Create a new inflater reading from given input */
	public InflaterStream(InputStream input)
	{
		this.input = input;

		// Leaf values are the identity, so a tree leaf yields the symbol itself.
		for (int i = 0; i < this.values.length; ++i)
		{
			this.values[i] = i;
		}
	}

	/** Read a single decompressed byte */
	public final int read() throws IOException
	{
		byte[] one = new byte[1];

		// & 255 returns byte 0xFF as 255, kept apart from -1 at the end.
		return read(one, 0, 1) > 0 ? one[0] & 255 : -1;
	}

	/** Read decompressed bytes; returns -1 at the end of the stream, never 0 before it */
	public final int read(byte[] buffer, int offset, int length) throws IOException
	{
		if (this.state == STATE_DONE)
		{
			return -1;
		}

		// A zero-length read returns 0 without touching the input, even before the header.
		if (length <= 0)
		{
			return 0;
		}

		if (!this.started)
		{
			DeflateUtil.skipGzipHeader(this.input);
			this.started = true;
		}

		int count = 0;
		boolean finished = false;

		while (count < length)
		{
			int value;

			if (this.copyLength > 0)
			{
				// Copy from the window
				value = this.window[(this.windowPos - this.copyDistance) & WINDOW_MASK];
				--this.copyLength;
			}
			else if (this.state == STATE_HUFFMAN)
			{
				value = decode(this.literalTree);

				if (value == 256)
				{
					// End of block
					this.state = STATE_HEADER;
					continue;
				}

				if (value > 256)
				{
					startCopy(value);
					continue;
				}
			}
			else if (this.state == STATE_STORED)
			{
				if (this.storedLeft == 0)
				{
					this.state = STATE_HEADER;
					continue;
				}

				value = alignedByte();
				--this.storedLeft;
			}
			else if (this.lastBlock)
			{
				// Reached only between blocks, so every byte of the last block is out before the
				// trailer is read.
				finished = true;
				break;
			}
			else
			{
				readBlockHeader();
				continue;
			}

			// Output the byte and remember it
			this.window[this.windowPos] = (byte)value;

			// Parsed as (windowPos + 1) & WINDOW_MASK; 32767 wraps to 0, and from then on the
			// whole window is valid history.
			if ((this.windowPos = this.windowPos + 1 & WINDOW_MASK) == 0)
			{
				this.windowFull = true;
			}

			buffer[offset + count++] = (byte)value;
		}

		// CRC and size cover only the bytes actually delivered.
		this.crc = DeflateUtil.crc32(this.crcTable, this.crc, buffer, offset, count);
		this.size += count;

		if (finished)
		{
			readTrailer();
		}

		// Only a call that reached the end with nothing left returns -1.
		return count > 0 ? count : -1;
	}

	/** Read a block header and prepare decoding of the block */
	private void readBlockHeader() throws IOException
	{
		this.lastBlock = bits(1) == 1;

		switch (bits(2))
		{
			case 0:
				// Stored block: length and its complement, byte aligned
				align();
				// LEN is read low byte first.
				this.storedLeft = alignedByte() | alignedByte() << 8;

				// NLEN must be the complement: a length of 5 needs 65530.
				if ((alignedByte() | alignedByte() << 8) != (~this.storedLeft & 65535))
				{
					throw new IOException("stored length");
				}

				this.state = STATE_STORED;
				break;

			case 1:
				// Fixed Huffman codes (symbols 286, 287 and distances 30, 31 stay invalid when decoded)
				clear(this.literalLengths);
				DeflateUtil.fixedTables(this.codes, this.literalLengths, this.distanceCodes, this.distanceLengths);
				DeflateUtil.buildTree(this.codes, this.literalLengths, this.values, this.literalTree);
				DeflateUtil.buildTree(this.distanceCodes, this.distanceLengths, this.values, this.distanceTree);
				this.state = STATE_HUFFMAN;
				break;

			case 2:
				readDynamicTables();
				this.state = STATE_HUFFMAN;
				break;

			default:
				throw new IOException("block type");
		}
	}

	/** Read the code lengths of a dynamic block and build its trees */
	private void readDynamicTables() throws IOException
	{
		int literals = bits(5) + 257;
		int distances = bits(5) + 1;
		int lengthCodes = bits(4) + 4;

		// The 5-bit fields allow 288 and 32, beyond the codes deflate defines.
		if (literals > 286 || distances > 30)
		{
			throw new IOException("table size");
		}

		// [1]: Code length code lengths
		int i;
		clear(this.codeLengths);

		for (i = 0; i < lengthCodes; ++i)
		{
			this.codeLengths[CODE_LENGTH_ORDER[i]] = (byte)bits(3);
		}

		// The code length code must be complete, with no single-code exception.
		makeTree(this.codeLengthCodes, this.codeLengths, this.lengthTree, false);

		// [2]: Literal / length and distance code lengths, run-length coded as one sequence
		byte[] lengths = new byte[literals + distances];
		i = 0;

		while (i < lengths.length)
		{
			int symbol = decode(this.lengthTree);

			if (symbol < 16)
			{
				lengths[i++] = (byte)symbol;
				continue;
			}

			byte value = 0;
			int repeat;

			if (symbol == 16)
			{
				// 16 repeats the previous length, so it cannot come first.
				if (i == 0)
				{
					throw new IOException("repeat");
				}

				value = lengths[i - 1];
				repeat = 3 + bits(2);
			}
			else if (symbol == 17)
			{
				// 17 gives 3 to 10 zeros, 18 gives 11 to 138.
				repeat = 3 + bits(3);
			}
			else
			{
				repeat = 11 + bits(7);
			}

			// One run may cross from literal to distance lengths, but not past the end.
			if (i + repeat > lengths.length)
			{
				throw new IOException("repeat");
			}

			while (repeat-- > 0)
			{
				lengths[i++] = value;
			}
		}

		// Without a code for 256 the block could never end.
		if (lengths[256] == 0)
		{
			throw new IOException("no end code");
		}

		// [3]: Build the trees
		clear(this.literalLengths);
		clear(this.distanceLengths);
		System.arraycopy(lengths, 0, this.literalLengths, 0, literals);
		System.arraycopy(lengths, literals, this.distanceLengths, 0, distances);

		makeTree(this.codes, this.literalLengths, this.literalTree, true);
		makeTree(this.distanceCodes, this.distanceLengths, this.distanceTree, true);
	}

	/** Check code lengths and build a decoding tree; an incomplete code is allowed only for a single 1-bit code */
	private void makeTree(int[] codeTable, byte[] lengths, short[] tree, boolean allowSingle) throws IOException
	{
		int[] counts = new int[16];
		int longest = 0;
		int i;

		for (i = 0; i < lengths.length; ++i)
		{
			++counts[lengths[i]];
			longest = longest > lengths[i] ? longest : lengths[i];
		}

		// Kraft check: free codes double at each length; three 1-bit codes leave 2 - 3 = -1 and
		// are rejected.
		int left = 1;

		for (i = 1; i < 16; ++i)
		{
			left = (left << 1) - counts[i];

			if (left < 0)
			{
				throw new IOException("over-subscribed");
			}
		}

		// An all-zero code always passes; a single 1-bit code passes only for the literal and
		// distance trees.
		if (left > 0 && longest > 0 && (!allowSingle || longest != 1))
		{
			throw new IOException("incomplete");
		}

		DeflateUtil.buildCodes(codeTable, lengths);
		DeflateUtil.reverseBits(codeTable, lengths);
		DeflateUtil.buildTree(codeTable, lengths, this.values, tree);
	}

	/** Set up a window copy for the given length symbol and the distance that follows */
	private void startCopy(int symbol) throws IOException
	{
		symbol -= 257;

		// Symbols 286 and 287 exist in the fixed tree but name no length.
		if (symbol >= 29)
		{
			throw new IOException("length code");
		}

		int[] table = DeflateUtil.lengthCodes;
		int length = table[(symbol << 1) + 1] + bits(table[symbol << 1]);

		symbol = decode(this.distanceTree);

		if (symbol >= 30)
		{
			throw new IOException("distance code");
		}

		table = DeflateUtil.distanceCodes;
		int distance = table[(symbol << 1) + 1] + bits(table[symbol << 1]);

		// Before the window wraps, only windowPos bytes exist to copy from.
		if (!this.windowFull && distance > this.windowPos)
		{
			throw new IOException("distance too far");
		}

		this.copyLength = length;
		this.copyDistance = distance;
	}

	/** Decode one symbol with the given tree */
	private int decode(short[] tree) throws IOException
	{
		// Keep enough bits for the longest code; running out is only an error if they are used
		while (this.bits[1] < 16)
		{
			int next = this.input.read();

			if (next < 0)
			{
				break;
			}

			this.bits[0] |= (long)next << (int)this.bits[1];
			this.bits[1] += 8;
		}

		int symbol = DeflateUtil.decodeSymbol(this.bits, tree);

		// A negative count means the symbol used bits beyond the end of input.
		if (this.bits[1] < 0)
		{
			throw new IOException("unexpected end");
		}

		return symbol;
	}

	/** Read the given number of bits, LSB first */
	private int bits(int count) throws IOException
	{
		while (this.bits[1] < count)
		{
			int next = this.input.read();

			if (next < 0)
			{
				throw new IOException("unexpected end");
			}

			this.bits[0] |= (long)next << (int)this.bits[1];
			this.bits[1] += 8;
		}

		int value = (int)this.bits[0] & (1 << count) - 1;
		this.bits[0] >>>= count;
		this.bits[1] -= count;

		return value;
	}

	/** Drop the bits up to the next byte boundary */
	private void align()
	{
		int drop = (int)this.bits[1] & 7;
		this.bits[0] >>>= drop;
		this.bits[1] -= drop;
	}

	/** Read a byte after the input was aligned */
	private int alignedByte() throws IOException
	{
		// After align, whole bytes still in the bit buffer come before the input.
		if (this.bits[1] >= 8)
		{
			return bits(8);
		}

		int next = this.input.read();

		if (next < 0)
		{
			throw new IOException("unexpected end");
		}

		return next;
	}

	/** Read the GZIP trailer and check CRC-32 and length */
	private void readTrailer() throws IOException
	{
		// Set first, so later reads return -1 even if the check throws.
		this.state = STATE_DONE;
		align();

		// GZIP stores both little-endian.
		int storedCrc = alignedByte() | alignedByte() << 8 | alignedByte() << 16 | alignedByte() << 24;
		int storedSize = alignedByte() | alignedByte() << 8 | alignedByte() << 16 | alignedByte() << 24;

		// size wraps like the stored 32-bit length, so streams over 4 GB still compare.
		if (storedCrc != this.crc || storedSize != this.size)
		{
			throw new IOException("checksum");
		}
	}

	/** Zero the given array */
	private static void clear(byte[] array)
	{
		for (int i = 0; i < array.length; ++i)
		{
			array[i] = 0;
		}
	}
}
