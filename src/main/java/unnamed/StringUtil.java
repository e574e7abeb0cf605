package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;

public final class StringUtil
{
	/** CRC32 lookup table */
	private static int[] crcTable;

	/**
	 * Loads data from a file stored in the application package into a String.
	 */
	public static String readResource(String resource)
	{
		InputStream in = new Object().getClass().getResourceAsStream(resource);
		DataInputStream din = new DataInputStream(in);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int read;

		try
		{
			while ((read = din.read(buf)) > 0)
			{
				out.write(buf, 0, read);
			}
			din.close();
		}
		catch (Throwable e)
		{
			// Read errors are ignored
		}

		return new String(out.toByteArray()).trim();
	}

	/**
	 * Format a byte count as readable string (units of 1024).
	 *
	 * @param size File size in bytes
	 */
	public static String formatSize(long size)
	{
		String[] suffixes = {"", "", "", ""};

		StringBuffer result = new StringBuffer();

		// Find the smallest unit the size fits in
		int maxSuffix = -1;

		while (++maxSuffix < suffixes.length + 1)
		{
			// Stop at the first unit the size fits in
			if (size < 1L << (maxSuffix + 1) * 10)
			{
				// Calculate unit and fractions
				long units;
				long fractions;
				units = size >> maxSuffix * 10;
				result.append(units);

				// Print fractional part of the readable size
				if (maxSuffix > 1 && (fractions = (size - (units << maxSuffix * 10)) * 100L >> maxSuffix * 10) != 0L)
				{
					result.append(",");

					// Drop a digit for three-digit values
					if (units >= 100L)
					{
						fractions /= 10L;
					}
					else if (fractions < 10L)
					{
						// Add extra zero to keep two significant digits
						result.append("0");
					}

					result.append(fractions);
				}

				// Add unit suffix
				result.append(suffixes[maxSuffix]);

				break;
			}
		}

		return result.toString();
	}

	/**
	 * Convert Latin and Cyrillic capital letters to lowercase
	 */
	public static String toLowerCase(String text)
	{
		StringBuffer buffer = new StringBuffer(text);
		int length = buffer.length();
		int i = 0;

		char c;

		for (; i < length; i++)
		{
			if ((c = buffer.charAt(i)) > 64 && c < 91)
			{
				c += 32;
			}

			if (c > 1039 && c < 1072)
			{
				c += 32;
			}

			buffer.setCharAt(i, c);
		}

		return buffer.toString();
	}

	/**
	 * Obfuscate or deobfuscate a string using a key
	 *
	 * @param string Source string to xor
	 * @param key Key to xor
	 */
	public static String xorStrings(String string, String key)
	{
		StringBuffer result = new StringBuffer();

		char[] stringData = string.toCharArray();
		char[] keyData = key.toCharArray();

		int pos = 0;
		int lenString = stringData.length;
		int lenKey = keyData.length;

		for (int i = 0; i < lenString; ++i)
		{
			result.append((char)(stringData[i] ^ keyData[pos]));

			if (pos == lenKey - 1)
			{
				pos = 0;
			}
			else
			{
				++pos;
			}
		}

		return result.toString();
	}

	/**
	 * Estimate heap size from available information
	 *
	 * 1. Use platform-specific system properties to detect heap
	 * 2. Use total memory of the runtime
	 */
	public static int detectHeapSize()
	{
		int deviceHeapSize = 0;
		String deviceHeapValue = null;

		// Detect memory based on phone information
		try
		{
			deviceHeapValue = System.getProperty("com.sonyericsson.java.platform");
			deviceHeapSize = 2097152;
		}
		catch (Exception e1)
		{
		}

		if (deviceHeapValue == null || deviceHeapValue.equals(""))
		{
			try
			{
				deviceHeapValue = System.getProperty("com.sonyericsson.imei");
				deviceHeapSize = 1572864;
			}
			catch (Exception e1)
			{
			}
		}

		if (deviceHeapValue == null || deviceHeapValue.equals(""))
		{
			// Detect memory using total memory
			deviceHeapSize = (int)Runtime.getRuntime().totalMemory();
		}

		return deviceHeapSize;
	}

	/** Convert byte array to a string of nibble characters */
	public static String toHex(byte[] array)
	{
		char[] digits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

		char[] chars = new char[array.length << 1];
		int pos = 0;

		for (int i = 0; i < array.length; ++i)
		{
			chars[pos++] = digits[array[i] >>> 4 & 15];
			chars[pos++] = digits[array[i] & 15];
		}

		return new String(chars);
	}

	/** Compute CRC32 checksum for given string */
	public static int computeCrc(String input)
	{
		crcTable = new int[256];

		for (int i = 0; i <= 255; i++)
		{
			int tmp = i;

			for (int j = 8; j > 0; j--)
			{
				if ((tmp & 1) == 1)
				{
					tmp = (tmp >>> 1) ^ 0xEDB88320;
				}
				else
				{
					tmp >>>= 1;
				}
			}

			crcTable[i] = tmp;
		}

		int crc = -1;
		int l = 0;
		byte[] inputBytes = input.getBytes();
		int i = inputBytes.length;

		do
		{
			if (i-- == 0)
			{
				break;
			}

			crc = (crc >>> 8) ^ crcTable[(crc ^ inputBytes[l++]) & 0xFF];
		}
		while (true);

		crcTable = null;

		return ~crc;
	}
}
