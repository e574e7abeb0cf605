/*
 * Holds four layers of map objects (layer 0 waypoint sprites cut from a sprite sheet, 1 a pin, 2 a
 * dot, 3 per-entry icons), works out each entry's on-screen draw position and visibility for the
 * current zoom and view origin, and draws single entries. updateAll clears the selection flag and
 * runs updateLayer over the four layers in order, and updateLayer also selects an entry whose hit
 * box covers the screen centre and shows it in a popup. The entries array is the lock for
 * replacing a layer's arrays and for reading entry coordinates, and drawEntry reads the positions
 * that updateLayer stored.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MapLayers
{
    Image dotImage;
    Image pinImage;
    /**
     * Holds one spriteSize-square sprite per row; drawEntry picks the row from a waypoint's
     * category.
     */
    Image spriteSheet;
    int dotOffsetX;
    int pinOffsetX;
    int spriteSize;
    Image[] icons;
    int[] iconOffsets;
    public MapObject selectedEntry;
    int selectedIndex;
    /**
     * Indexed by layer; clearLayer swaps a whole row for a new array rather than editing it, and
     * this outer array is the lock for such swaps.
     */
    final MapObject[][] entries;
    final boolean[][] visible;
    /**
     * Top-left draw position of each entry relative to the view origin, written by updateLayer and
     * read by drawEntry.
     */
    final int[][] screenX;
    final int[][] screenY;
    private final int screenWidth;
    private final int screenHeight;
    private final int halfWidth;
    private final int halfHeight;
    /**
     * Position of the selected entry's anchor relative to the view origin.
     */
    public static int touchOffsetX;
    public static int touchOffsetY;
    /**
     * Set once an entry is selected during the current updateAll pass, so misses in later entries
     * and layers no longer hide the popup.
     */
    boolean anySelected = false;
    /**
     * Hit-box extents per layer, indexed by an entry's iconIndex; each measures from the entry's
     * anchor out to one side.
     */
    final int[][] hitRight;
    final int[][] hitLeft;
    final int[][] hitBottom;
    final int[][] hitTop;

    MapLayers()
    {
        screenWidth = App.screenWidth;
        screenHeight = App.screenHeight;
        halfWidth = App.screenWidth >>> 1;
        halfHeight = App.screenHeight >>> 1;

        screenX = new int[4][];
        screenY = new int[4][];
        visible = new boolean[4][];
        entries = new MapObject[4][];

        // Every layer starts empty, so updateLayer returns at once until a layer holds entries.
        for (byte layer = 0; layer < 4; layer++)
        {
            entries[layer] = new MapObject[0];
            visible[layer] = new boolean[0];
            screenX[layer] = new int[0];
            screenY[layer] = new int[0];
        }

        hitRight = new int[4][];
        hitLeft = new int[4][];
        hitBottom = new int[4][];
        hitTop = new int[4][];
    }

    final void clearLayer(byte layer)
    {
        synchronized (entries)
        {
            entries[layer] = new MapObject[0];
            visible[layer] = new boolean[0];
            screenX[layer] = new int[0];
            screenY[layer] = new int[0];

            // Only a selection taken from this layer is dropped; an object's kind names the layer
            // it belongs to.
            if (selectedEntry != null && selectedEntry.kind == layer)
            {
                selectedEntry = null;
            }
        }
    }

    public final void resetLayer(byte layer)
    {
        clearLayer(layer);

        // Besides its entries, each layer releases the one image it draws with.
        switch (layer)
        {
            case 0:
                spriteSheet = null;
                break;
            case 1:
                pinImage = null;
                break;
            case 2:
                dotImage = null;
                break;
            case 3:
                icons = null;
        }
    }

    final void updateLayer(byte layer)
    {
        MapObject[] layerEntries;
        boolean[] layerVisible;
        int[] layerX;
        int[] layerY;
        Image pin;
        Image dot;
        Image[] layerIcons;

        // The layer's arrays and images are taken once, under the lock that guards their
        // replacement, so a layer that another thread clears or replaces meanwhile is finished
        // on the old ones.
        synchronized (entries)
        {
            layerEntries = entries[layer];
            layerVisible = visible[layer];
            layerX = screenX[layer];
            layerY = screenY[layer];
            pin = pinImage;
            dot = dotImage;
            layerIcons = icons;
        }

        // An empty layer needs no view data, so zoom and origin are not fetched for it.
        if (layerVisible.length == 0)
        {
            return;
        }
        int zoom = App.mapCanvas.getZoom();

        Range origin = App.mapCanvas.getViewOrigin();

        // The origin range carries the view's x in start and its y in end.
        int originX = (int)origin.start;
        int originY = (int)origin.end;

        int centerX = originX + halfWidth;
        int centerY = originY + halfHeight;

        for (int index = 0; index < layerVisible.length; index++)
        {
            final int iconIndex = layerEntries[index].iconIndex;
            int entryX = 0;
            int entryY = 0;

            synchronized (entries)
            {
                // Map coordinates are scaled down by 2 to the power of the zoom; at zoom 2 a
                // screenX of 1000 becomes 250.
                entryX = layerEntries[index].screenX >> zoom;
                entryY = layerEntries[index].screenY >> zoom;
            }

            switch (layer)
            {
                // Each case turns the anchor into a top-left corner: layer 0 centres the sprite,
                // layer 1 subtracts pinOffsetX and centres the pin vertically, layer 2 puts the
                // dot's bottom on the anchor, layer 3 uses the icon's own x offset and centres it
                // vertically. Example for layer 0 with spriteSize 24, anchor x 250 and origin x
                // 200: 250 - 200 - 12 = 38.
                case 0:
                    int half = spriteSize >> 1;
                    layerX[index] = entryX - originX - half;
                    layerY[index] = entryY - originY - half;
                    break;
                case 1:
                    layerX[index] = entryX - originX - pinOffsetX;
                    layerY[index] = entryY - originY - (pin.getHeight() >> 1);
                    break;
                case 2:
                    layerX[index] = entryX - originX - dotOffsetX;
                    layerY[index] = entryY - originY - dot.getHeight();
                    break;
                case 3:
                    layerX[index] = entryX - originX - iconOffsets[iconIndex];
                    layerY[index] = entryY - originY - (layerIcons[iconIndex].getHeight() >> 1);
            }

            // In state 111 positions are still updated, but selection and visibility are left as
            // they were.
            if (App.state != 111)
            {
                // an entry whose hit box covers the screen centre becomes the selection
                if (entryX >= centerX - hitLeft[layer][iconIndex] && entryX <= centerX + hitRight[layer][iconIndex] && entryY >= centerY - hitTop[layer][iconIndex] && entryY <= centerY + hitBottom[layer][iconIndex])
                {
                    // Example: origin x 200 and halfWidth 120 give a centre of 320; with hitLeft
                    // and hitRight of 10, anchors from 310 to 330 pass the x test.
                    layerVisible[index] = true;
                    touchOffsetX = entryX - originX;
                    touchOffsetY = entryY - originY;

                    synchronized (entries)
                    {
                        // A copy is made under the lock, so later changes to the layer's entry do
                        // not alter the selection handed to the popup.
                        selectedEntry = new MapObject(layerEntries[index]);
                    }

                    PopupManager.showPopup(selectedEntry);
                    selectedIndex = index;
                    anySelected = true;
                }
                else
                {
                    // Off the centre, an entry counts as visible while its anchor x lies between
                    // originX - hitLeft and originX + screenWidth + hitRight, and its y likewise
                    // between originY - hitTop and originY + screenHeight + hitBottom.
                    layerVisible[index] =
                        entryX + hitLeft[layer][iconIndex] > originX &&
                        entryX - hitRight[layer][iconIndex] < originX + screenWidth &&
                        entryY + hitTop[layer][iconIndex] > originY &&
                        entryY - hitBottom[layer][iconIndex] < originY + screenHeight;

                    // Until some entry is selected in this pass, each miss hides the popup and
                    // clears the selection; after that, misses leave it alone.
                    if (!anySelected)
                    {
                        PopupManager.hidePopup();
                        selectedEntry = null;
                    }
                }
            }
        }
    }

    public final void updateAll()
    {
        // Cleared before the pass, so a selection from an earlier pass cannot stop misses from
        // hiding the popup.
        anySelected = false;

        for (byte layer = 0; layer < 4; layer++)
        {
            updateLayer(layer);
        }
    }

    final void drawEntry(Graphics graphics, byte layer, int index)
    {
        // Uses the positions that the last updateLayer stored for this layer.
        int x = screenX[layer][index];
        int y = screenY[layer][index];

        switch (layer)
        {
            case 0:
                PoiManager poi;

                if ((poi = PoiManager.getInstance()).waypoints != null && poi.categories != null)
                {
                    int waypointIndex;
                    synchronized (entries)
                    {
                        // In layer 0 an entry's width field holds the index of its waypoint.
                        waypointIndex = entries[layer][index].width;
                    }

                    if (waypointIndex < poi.waypoints.length)
                    {
                        try
                        {
                            // The waypoint's category gives the sprite row; any failure while
                            // looking it up or drawing simply leaves the entry undrawn.
                            int srcY = poi.categoryOf(poi.waypoints[waypointIndex].categoryIndex).iconRow * spriteSize;
                            graphics.drawRegion(spriteSheet, 0, srcY, spriteSize, spriteSize, 0, x, y, 0);
                        }
                        catch (Exception ex)
                        {
                        }
                    }
                }
                break;
            case 1:
                graphics.drawImage(pinImage, x, y, 0);
                break;
            case 2:
                graphics.drawImage(dotImage, x + 3, y + 2, 0);
                break;
            case 3:
                graphics.drawImage(icons[entries[layer][index].iconIndex], x, y, 0);
        }
    }
}
