/*
 * Caches map tiles in a fixed columns-by-rows grid addressed by tile coordinates taken modulo the
 * grid size, so tiles a whole grid apart share one slot. In tile storage mode 0 each slot keeps
 * encoded bytes and getTile decodes a fresh Image on every call; in other modes it keeps the
 * Image, masked when the display option asks for it. The loaded flags record which slots setTile
 * has filled.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class TileGrid
{
    public final int columns;
    public final int rows;
    private Image[][] images = null;
    public byte[][][] data = null;
    public boolean[][] loaded = null;

    public TileGrid(int columns, int rows)
    {
        this.columns = columns;
        this.rows = rows;

        // storage mode 0 keeps encoded tile bytes and decodes them on demand
        if (DeviceProfile.tileStorage == 0)
        {
            data = new byte[columns][rows][0];

            for (int col = 0; col < columns; col++)
            {
                data[col] = new byte[rows][0];
            }
        }
        images = new Image[columns][rows];
        loaded = new boolean[columns][rows];
    }

    public final void clear()
    {
        for (int col = 0; col < columns; col++)
        {
            for (int row = 0; row < rows; row++)
            {
                if (DeviceProfile.tileStorage == 0)
                {
                    data[col][row] = null;
                }
                images[col][row] = null;
                loaded[col][row] = false;
            }
        }
    }

    public final void setTile(int col, int row, Image image, TileInfo tile, boolean applyMask)
    {
        // Example: with 4 columns, column 9 goes to slot 1, the same slot as column 5.
        int colIndex = col % columns;
        int rowIndex = row % rows;

        Image masked;
        // The mask applies only in image mode, only when asked, never to the shared empty tile,
        // and only if maskTile returns an image.
        if (DisplayOptions.maskTiles && DeviceProfile.tileStorage != 0 && applyMask && image != MapView.emptyTile && (masked = App.mapCanvas.maskTile(image, col, row)) != null)
        {
            image = masked;
        }

        // In mode 0 the image argument is ignored and the tile's encoded bytes are kept instead.
        if (DeviceProfile.tileStorage == 0)
        {
            data[colIndex][rowIndex] = tile.data;
        }
        else
        {
            images[colIndex][rowIndex] = image;
        }
        loaded[colIndex][rowIndex] = true;
    }

    public final Image getTile(int col, int row)
    {
        int colIndex = col % columns;
        int rowIndex = row % rows;

        if (DeviceProfile.tileStorage == 0)
        {
            // Null or empty bytes, or a decode that throws, give the shared empty tile.
            Image result = MapView.emptyTile;

            try
            {
                byte[] bytes;
                if ((bytes = data[colIndex][rowIndex]) != null && bytes.length != 0)
                {
                    result = ImageDecoder.createImage(bytes);
                }
            }
            catch (Exception ex) {}

            return result;
        }

        if (images[colIndex][rowIndex] != null)
        {
            return images[colIndex][rowIndex];
        }

        return MapView.emptyTile;
    }

    public final boolean isLoaded(int col, int row)
    {
        return loaded[col % columns][row % rows];
    }
}
