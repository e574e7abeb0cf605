/*
 * Checks CompressionUtil against the JDK's gzip classes. A generated log-like payload, an empty
 * array and one short line must each come back unchanged after compress and decompress. Output
 * from GZIPOutputStream must be readable by CompressionUtil, and CompressionUtil output must be
 * readable by GZIPInputStream. A header cut short must throw. actionLog builds its payload from a
 * fixed seed, so each run sees the same bytes; compress fixes the settings the round trips use,
 * and gunzip is the JDK-side reader.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

public class CompressionUtilTest
{
	/** An action log like payload of about 40 KB (more than one 32 KB block), mixed UTF-8 and cp1251 text */
	private static byte[] actionLog() throws IOException
	{
		String[] words = {"MapView", "zoom", "Москва", "Тверская ул., 12", "route", "search", "пробки", "layer=2",
				"SearchManager;query=Тверская ул., 12, Москва, Россия;results=", "RouteNavigator;Москва;маршрут построен, поворот направо через "};
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int seed = 7;

		// Stops once the buffer passes 40000 bytes. The last line can overshoot, but since the
		// generator is deterministic the final length is the same on every run.
		for (int i = 0; out.size() < 40000; ++i)
		{
			// Linear congruential step in int arithmetic: overflow wraps silently, and starting
			// from 7 it yields the same sequence every time.
			seed = seed * 1103515245 + 12345;
			// seed >>> 16 is never negative even after the seed wraps below zero, so the modulo
			// always gives a valid word index.
			String line = (1241170000 + i * 17) + ";" + words[(seed >>> 16) % words.length] + ";" + (seed >>> 20) + "\n";

			if (i % 100 == 99)
			{
				// Session separator: long runs and long repeats
				line += new String(new char[300 + i % 7]).replace('\0', '=') + "\n";
			}
			// Every third line is encoded as windows-1251 and the rest as UTF-8, so the Cyrillic
			// words appear in both byte forms.
			out.write(line.getBytes(i % 3 == 0 ? "windows-1251" : "UTF-8"));
		}

		return out.toByteArray();
	}

	/** Compress as SendThread does: window and block size are the data length, capped at 32768 */
	private static byte[] compress(byte[] data) throws IOException
	{
		// Example: the 40 KB log gets 32768 for both window and block size, the short line gets
		// its own length, and the empty input gets 0.
		int size = data.length > 32768 ? 32768 : data.length;

		return CompressionUtil.compress(data, 1, size, size);
	}

	private static byte[] gunzip(byte[] data) throws IOException
	{
		GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(data));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int count;

		// GZIPInputStream.read returns -1 at the end of the stream, which ends the copy.
		while ((count = in.read(chunk)) > 0)
		{
			out.write(chunk, 0, count);
		}

		return out.toByteArray();
	}

	@Test
	public void compressThenDecompressGivesInputBack() throws IOException
	{
		// The empty array drives compress with a size of 0, the edge case of the cap.
		byte[][] inputs = {actionLog(), new byte[0], "1;MapView;start\n".getBytes("UTF-8")};

		for (int i = 0; i < inputs.length; ++i)
		{
			assertArrayEquals(inputs[i], CompressionUtil.decompress(compress(inputs[i])));
		}
	}

	@Test
	public void interoperatesWithJdkGzip() throws IOException
	{
		byte[] log = actionLog();

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		GZIPOutputStream gzip = new GZIPOutputStream(bytes);
		gzip.write(log);
		gzip.close();

		assertArrayEquals(log, CompressionUtil.decompress(bytes.toByteArray()));
		assertArrayEquals(log, gunzip(compress(log)));
	}

	@Test(timeout = 5000)
	public void streamCutInsideTheFileNameFails() throws IOException
	{
		// Header with the file name flag, cut before the name's terminating zero
		byte[] cut = {31, (byte)139, 8, 8, 0, 0, 0, 0, 0, (byte)255, 'l', 'o', 'g'};

		try
		{
			CompressionUtil.decompress(cut);
			// Reached only if decompress returns on a header whose name has no terminating zero.
			// The 5 second timeout also fails the test if decompress waits for that zero forever.
			fail();
		}
		catch (IOException expected)
		{
		}
	}
}
