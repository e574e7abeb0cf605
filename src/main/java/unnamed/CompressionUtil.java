/*
 * Turns a whole byte array into its inflated or deflated form in memory, feeding it through
 * InflaterStream or DeflaterStream over byte-array streams; compress hands its window and block
 * size to the deflater.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class CompressionUtil
{
    public static byte[] decompress(byte[] data) throws IOException
    {
        byte[] chunk = new byte[1024];

        InflaterStream inflater = new InflaterStream(new ByteArrayInputStream(data));

        ByteArrayOutputStream out = new ByteArrayOutputStream(chunk.length);

        int count;

        // Reading stops on the first result of 0 or less, so both end of stream (-1) and an empty
        // read end the loop.
        while ((count = inflater.read(chunk, 0, chunk.length)) > 0)
        {
            out.write(chunk, 0, count);
        }

        return out.toByteArray();
    }

    public static byte[] compress(byte[] data, int reserved, int window, int blockSize) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);

        DeflaterStream deflater;
        (deflater = new DeflaterStream(out, window, blockSize)).write(data);
        deflater.close();

        return out.toByteArray();
    }
}
