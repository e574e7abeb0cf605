/*
 * Keeps the viewport of a tiled map: the list of maps, the selected map and its zoom levels, the
 * scroll position and the on-screen grid of 128-pixel tiles. Maps are read from an RMS store, a
 * bundled maps.xml or downloaded data, and saveMaps writes the layout that loadMaps reads. Key
 * input is collected by onKeyDown, onKeyUp and setPendingAction and applied in update(), and each
 * move ends in clampViewport, updateTileRange and updateVisibleTiles, which request missing tiles.
 * Downloads come back through setTileImage and setTileData, and paint draws tiles, the located
 * point, the route, overlay layers and the zoom box.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MapView {

    /**
     * Map kind used when a wanted map is not in the list, and by loadMapsFromResource when no map
     * is selected.
     */
    public static int defaultMapId = 2000;
    public MapLayers overlay;
    // Current viewport position in pixels
    private int viewX = 0;
    private int viewY = 0;
    /**
     * Index into tileSlots and currentMap.items of the level on screen; not the zoom shift itself,
     * which getZoom reads from the slot.
     */
    private int currentIndex = 0;
    private NavState currentMap;
    private App controller;
    /**
     * Top scroll speed for computeScrollDelta, one twentieth of the screen width (a 240-pixel
     * screen gives 12); it is fixed at construction and updateLayout does not change it.
     */
    private final int scrollStep = App.screenWidth / 20;
    public static Image emptyTile = null;
    /**
     * Raw bytes of the bundled white tile; setTileData and paint compare incoming tile data with
     * this array by reference, not by content.
     */
    public static byte[] whiteImageBytes = null;
    public int viewWidth;
    private int centerX;
    public int viewHeight;
    private int centerY;
    /**
     * One entry per level of the current map, in the order of currentMap.items after sorting;
     * rebuilt by setCurrentMap.
     */
    private ZoomLevel[] tileSlots = null;
    /**
     * Largest allowed viewX and viewY at the current level, set by computeOffsetBounds and
     * setMapAt; clampViewport keeps the view within 0 to these values.
     */
    private int maxOffsetX;
    private int maxOffsetY;
    /**
     * Inclusive tile columns and rows that cover the view, set by updateTileRange.
     */
    private int tileMinX;
    private int tileMaxX;
    private int tileMinY;
    private int tileMaxY;
    /**
     * Tile range handled by the last updateVisibleTiles call. -1 means none, so every cell is
     * treated as new. setTileImage and setTileData reject downloads that fall outside this range.
     */
    private int drawnMinX;
    private int drawnMaxX;
    private int drawnMinY;
    private int drawnMaxY;
    private final Vector maps = new Vector();
    private static MapView instance = null;
    /**
     * Base map tiles for the visible cells; dirtyGrid holds the overlay tiles that are drawn over
     * them when Config.tileMode is 0.
     */
    private TileGrid tileGrid = null;
    private TileGrid dirtyGrid = null;
    private boolean overlayEnabled = true;
    public int layerMask = 0;
    /**
     * True while a zoom box is shown; update() then moves the box instead of the map.
     */
    private boolean scrolling = false;
    /**
     * Number of levels the zoom box is ahead of currentIndex; finishZoomGesture applies it.
     */
    private int pendingZoom;
    private int zoomBoxWidth;
    private int zoomBoxHeight;
    private int zoomBoxX;
    private int zoomBoxY;
    private boolean ready = false;
    /**
     * Counters for loadPercent: tiles still expected and tiles received since the last
     * updateVisibleTiles call.
     */
    private int pendingTiles;
    private int loadedTiles;
    public static int loadPercent;
    /**
     * Direction bits are 1 left, 2 right, 4 up and 8 down. heldKeys and releasedKeys are written
     * by the key handlers under keyLock; activeKeys and activeReleased are the snapshot that
     * update() takes of them.
     */
    private int heldKeys;
    private int releasedKeys;
    private int activeKeys;
    private int activeReleased;
    /**
     * End time of a released press; see onKeyUp for why it can be up to 333 ms in the future.
     */
    private long releaseTime;
    private long lastPressTime = 0L;
    private long releaseStamp;
    private long frameBase = 0L;
    private final Object keyLock = new Object();
    /**
     * Pixels already scrolled since the current press began; each step returns only the difference
     * from the total that the elapsed time calls for.
     */
    private int keyAccumulator;
    private int lastStep;
    /**
     * Full-resolution point to pan to, or -1 when unset; in that case updateFollowing pans to gpsX
     * and gpsY.
     */
    private long targetX = -1L;
    private long targetY = -1L;
    /**
     * Located point in full-resolution map coordinates, -1 when there is none. prevGpsX and
     * prevGpsY hold the last point so that clearTargetPoint can refresh the tiles under it.
     */
    private long gpsX = -1L;
    private long gpsY = -1L;
    private long prevGpsX = -1L;
    private long prevGpsY = -1L;
    /**
     * Copy of the last located point read by isGpsVisible; resetPosition does not clear it.
     */
    private long lastX = -1L;
    private long lastY = -1L;
    /**
     * Radius of the located point's circle in current-level pixels. A value of 1 marks a point
     * given without an edge, and updateScale leaves that value unchanged.
     */
    private static int pointRadius = 0;
    private static String scaleText = "";
    public static Image scaleBar = null;
    /**
     * Set only by flushMapCache; requestMapTile sends nothing while it is false.
     */
    private boolean needsReload = false;
    private Image logoImage;
    public MapProjection projection;
    private int scaleTextX;
    private static int scaleY;
    private int scaleTextWidth;
    private boolean skipCache = false;
    /**
     * Call count for applyMapData, -1 when idle.
     */
    public static byte retryCounter = (byte) -1;
    /**
     * When false, updateVisibleTiles and the target-point refreshes request no downloads and leave
     * missing cells as emptyTile.
     */
    public static boolean fetchOnDemand;
    /**
     * Full-resolution point on the circle's edge; its distance to gpsX and gpsY gives pointRadius.
     */
    private long edgeX;
    private long edgeY;
    /**
     * Last coordinates given to setTargetCoords, set to -1 by resetPosition. updateFollowing uses
     * startLat and startLon to look for a map that contains the point.
     */
    private double startLat = 0.0D;
    private double startLon = 0.0D;
    private double endLat = 0.0D;
    private double endLon = 0.0D;
    /**
     * Panning state for updateFollowing: the active flag, the start center in full-resolution
     * coordinates, a first-tick flag and the start time. A start time of 0 means the next tick
     * records the start.
     */
    private static boolean autoFollow;
    private static long followStartX;
    private static long followStartY;
    private static boolean followInitialized;
    private static long followStartTime;
    /**
     * Action code stored by setPendingAction and consumed on the next update() call.
     */
    private int pendingAction;

    /**
     * The singleton is set before NetworkClient and TileDownloader start, so getInstance() already
     * returns this object while they start. Failures to load images are ignored and leave those
     * fields null. updateLayout(false) builds the tile grids without selecting a map.
     */
    public MapView() {
        fetchOnDemand = false;
        autoFollow = false;
        try {
            logoImage = Image.createImage("/lbs.png");
            logoImage.getHeight();
        } catch (Exception e) {
        }
        instance = this;
        try {
            scaleBar = Image.createImage("/scale.png");
            emptyTile = Image.createImage("/emptyimg2.png");
            InputStream in;
            // The array is sized from available() plus one and filled by a single read call; other
            // arrays are only ever compared with it by reference.
            whiteImageBytes = new byte[(in = this.getClass().getResourceAsStream("/emptyimg2_white.png")).available() + 1];
            in.read(whiteImageBytes);
            in.close();
        } catch (IOException e) {
        }

        NetworkClient.init();
        TileDownloader.start(this);
        controller = App.getInstance();
        this.updateScaleBarPosition();
        this.updateLayout(false);
    }

    /**
     * Resizes the view to the screen and rebuilds both tile grids after resetting the tile cache.
     * With keepPosition set and a map selected, the same level and center point are restored.
     */
    public final void updateLayout(boolean keepPosition) {
        synchronized (this) {
            TileDownloader.getInstance().tileCache.reset();
            viewWidth = App.screenWidth;
            centerX = App.screenWidth >>> 1;
            viewHeight = App.screenHeight;
            centerY = viewHeight >>> 1;
            // A partial tile at the edge takes one more column or row.
            int extraColumn = viewWidth % 128 > 0 ? 1 : 0;
            int extraRow = viewHeight % 128 > 0 ? 1 : 0;
            // Grid size is the number of tiles a screen spans plus one, because the view is rarely
            // aligned to tiles. Example: width 240 gives 1 + 1 + 1 = 3 columns, and with viewX 100
            // the visible columns run from 0 to 340 >>> 7 = 2, which is three columns.
            tileGrid = new TileGrid((viewWidth >>> 7) + extraColumn + 1, (viewHeight >>> 7) + extraRow + 1);
            dirtyGrid = new TileGrid((viewWidth >>> 7) + extraColumn + 1, (viewHeight >>> 7) + extraRow + 1);
            if (keepPosition && currentMap != null) {
                // The center is taken in full-resolution coordinates before anything changes, so
                // the rebuilt view can be centered on the same map point.
                Range center = this.getCenterPoint();
                int index = currentIndex;
                // setCurrentMap returns early when kind and retries match currentMap, so passing
                // the same map rebuilds nothing there; setMapAt then applies the saved zoom and
                // center and asks again for every cell of the new, empty grids.
                this.setCurrentMap(currentMap);
                this.setMapAt(tileSlots[index].zoom, center.start, center.end, true);
            }
        }

        App.needsRepaint = true;
    }

    /**
     * Stores a full-resolution point to pan to and starts the follow timer; updateFollowing
     * prefers this target over the located point.
     */
    public final void setPendingTarget(int x, int y) {
        targetX = (long) x;
        targetY = (long) y;
        this.startFollowTimer();
    }

    public static MapView getInstance() {
        return instance;
    }

    /**
     * Each of these accessors returns the NavState field of the current map that its body reads,
     * or 0 before a map is selected; go by that field rather than the method name.
     */
    public final int getMapMinZoom() {
        return currentMap == null ? 0 : currentMap.streetZoomId;
    }

    public final int getMapMaxZoom() {
        return currentMap == null ? 0 : currentMap.houseZoomId;
    }

    public final int getMapMinTileX() {
        return currentMap == null ? 0 : currentMap.localityZoomId;
    }

    public final int getMapMinTileY() {
        return currentMap == null ? 0 : currentMap.bridgeZoomId;
    }

    public final int getMapMaxTileX() {
        return currentMap == null ? 0 : currentMap.metroZoomId;
    }

    public final int getMapMaxTileY() {
        return currentMap == null ? 0 : currentMap.unknownZoomId;
    }

    public final int getMapTileCount() {
        return currentMap == null ? 0 : currentMap.railwayZoomId;
    }

    public final int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * Returns the shift between the current level and full resolution, not the level index;
     * returns -1 before a map is selected.
     */
    public final int getZoom() {
        return currentMap == null ? -1 : tileSlots[currentIndex].zoom;
    }

    /**
     * Returns the sortKey of the last level after sorting.
     */
    public final int getMaxZoomLevel() {
        return currentMap == null ? -1 : ((SortableItem) currentMap.items.lastElement()).sortKey;
    }

    public final int getZoomAt(int index) {
        return currentMap == null ? -1 : tileSlots[index].zoom;
    }

    /**
     * Searches the level list in order for a sortKey equal to zoom and returns the first matching
     * index. Returns -1 when nothing matches or no map is selected.
     */
    public final int indexOfZoom(int zoom) {
        if (currentMap == null) {
            return -1;
        } else {
            int size = currentMap.items.size();

            for (int index = 0; index < size; ++index) {
                if (((SortableItem) currentMap.items.elementAt(index)).sortKey == zoom) {
                    return index;
                }
            }

            return -1;
        }
    }

    public final int getCurrentMapId() {
        return currentMap == null ? -1 : currentMap.kind;
    }

    public final NavState getCurrentMap() {
        return currentMap;
    }

    /**
     * Reads the stored version of the map list. Each record's leading long overwrites the previous
     * one, so the last record enumerated wins. Returns -1 when the store is empty or reading
     * fails.
     */
    public static long readVersion() {
        RecordStore store = null;
        long version = -1L;

        try {
            RecordEnumeration records = (store = RecordStore.openRecordStore("rmsCsh_2001Version", true)).enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                byte[] record = records.nextRecord();
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                version = (new DataInputStream(bytes)).readLong();
            }
        } catch (Exception e) {
            return version;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }

        return version;
    }

    /**
     * Loads the map list bundled as /maps.xml, after first resetting the saved map id, zoom and
     * position. Returns false when the resource is missing, unreadable or cannot be parsed, and
     * true only when at least one map was added.
     */
    private boolean loadMapsFromResource() {
        App.currentMapId = 0;
        App.savedZoom = 0;
        App.savedX = 0L;
        App.savedY = 0L;
        boolean loaded = false;
        InputStream in;
        if ((in = this.getClass().getResourceAsStream("/maps.xml")) == null) {
            return false;
        }
        byte[] data = new byte[0];
        byte[] buffer = new byte[1024];

        try {
            // Bytes are gathered 1024 at a time; on each pass only the count actually read is
            // appended.
            for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                data = RequestBuilder.concatBytes(data, buffer, read);
            }

            in.close();
        } catch (Exception e) {
            return false;
        }

        Vector loadedMaps;
        if ((loadedMaps = ResponseParser.parseMaps(data)) == null) {
            return false;
        }
        // The list is replaced under the view's lock, so any reader synchronized on this object
        // sees either the old list or the new one.
        synchronized (this) {
            maps.removeAllElements();
            Enumeration elements = loadedMaps.elements();

            while (elements.hasMoreElements()) {
                maps.addElement(elements.nextElement());
                loaded = true;
            }
        }

        // Keeps the current map's kind when a map is selected; otherwise falls back to
        // defaultMapId.
        if ((App.currentMapId = this.getCurrentMapId()) == -1) {
            App.currentMapId = defaultMapId;
        }

        return loaded;
    }

    /**
     * Rebuilds the map list from the record store that saveMaps writes, one map per record,
     * reading fields in the same order. If a read fails, the maps already read are kept and true
     * is returned; if none were read, the bundled list is loaded instead.
     */
    public final boolean loadMaps() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rmsCsh_2001", true);
            boolean appendRest = false;
            RecordEnumeration records = store.enumerateRecords(null, null, false);

            while (records.hasNextElement()) {
                byte[] record = records.nextRecord();
                NavState map = new NavState();
                ByteArrayInputStream bytes = new ByteArrayInputStream(record);
                DataInputStream in = new DataInputStream(bytes);
                map.kind = in.readInt();
                // A kind of -1 marks a record to skip; nothing else in it is read.
                if (map.kind == -1) {
                    continue;
                }
                map.version = in.readInt();
                map.layerMask = in.readInt();
                // A layer id is present only for each bit set in the mask, in the order 1, 2, 4,
                // 8, matching saveMaps.
                if ((map.layerMask & 1) != 0) {
                    map.mapLayerId = in.readInt();
                }

                if ((map.layerMask & 2) != 0) {
                    map.satelliteLayerId = in.readInt();
                }

                if ((map.layerMask & 4) != 0) {
                    map.hybridLayerId = in.readInt();
                }

                if ((map.layerMask & 8) != 0) {
                    map.trafficLayerId = in.readInt();
                }

                map.server = in.readUTF();
                // saveMaps writes the literal "null" for a missing server, so it is turned back
                // into null here.
                if (map.server.equals("null")) {
                    map.server = null;
                }

                // saveMaps always writes this byte as 0; it is read and dropped to keep the fields
                // aligned.
                in.readByte();
                map.openZoom = in.readInt();
                map.openX = in.readLong();
                map.openY = in.readLong();
                map.streetZoomId = in.readInt();
                map.houseZoomId = in.readInt();
                map.localityZoomId = in.readInt();
                map.bridgeZoomId = in.readInt();
                map.metroZoomId = in.readInt();
                map.unknownZoomId = in.readInt();
                map.railwayZoomId = in.readInt();
                map.trafficX = in.readInt();
                map.trafficY = in.readInt();
                map.trafficWidth = in.readInt();
                map.trafficHeight = in.readInt();
                map.sizeX = in.readLong();
                map.sizeY = in.readLong();
                map.startX = in.readLong();
                map.startY = in.readLong();
                map.x1 = in.readLong();
                map.lat1 = in.readDouble();
                map.y1 = in.readLong();
                map.lon1 = in.readDouble();
                map.x2 = in.readLong();
                map.lat2 = in.readDouble();
                map.y2 = in.readLong();
                map.lon2 = in.readDouble();
                map.x3 = in.readLong();
                map.lat3 = in.readDouble();
                map.y3 = in.readLong();
                map.lon3 = in.readDouble();
                int levelCount = in.readInt();

                for (int i = 0; i < levelCount; ++i) {
                    SortableItem level;
                    (level = new SortableItem()).sortKey = in.readInt();
                    // Each level's pixel extent is the full-resolution extent shifted by its
                    // sortKey. Example: sizeX 65536 at key 3 gives width 8192.
                    level.width = (int) (map.sizeX >> level.sortKey);
                    level.height = (int) (map.sizeY >> level.sortKey);
                    map.items.addElement(level);
                }

                // Levels are sorted with SortableItem.sort, and tileSlots, currentIndex and
                // indexOfZoom all follow this sorted order.
                SortableItem.sort(map.items, 0);
                // Entries in this block are read and discarded, an int and four longs each;
                // saveMaps always writes a count of zero.
                int skippedCount = in.readInt();

                for (int i = 0; i < skippedCount; ++i) {
                    in.readInt();
                    in.readLong();
                    in.readLong();
                    in.readLong();
                    in.readLong();
                }

                int titleLength;
                // The title is stored as a char count followed by that many chars, as writeChars
                // produced them.
                char[] title = new char[titleLength = in.readInt()];
                for (int i = 0; i < titleLength; ++i) {
                    title[i] = in.readChar();
                }

                map.title = new String(title);
                // Index the map had when it was saved, or -1 if it could not be read.
                int order = -1;
                try {
                    order = in.readInt();
                } catch (Exception e) {
                }
                map.routing = in.readBoolean();

                // Rebuilds the saved order. saveMaps writes index size-1 first and 0 last, so in
                // that enumeration order each map is inserted at the front: records C(2), B(1),
                // A(0) give [C], then [B,C], then [A,B,C]. If the first record read has order 0,
                // appendRest turns on and every later map is appended instead.
                if (order != -1 && !appendRest) {
                    if (maps.size() == 0) {
                        appendRest = order == 0;
                    }

                    if (appendRest) {
                        this.maps.addElement(map);
                    } else {
                        this.maps.insertElementAt(map, 0);
                    }
                } else {
                    this.maps.addElement(map);
                }
            }
        } catch (Exception e) {
            if (maps.size() == 0) {
                return loadMapsFromResource();
            }
            return true;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (RecordStoreException e) {
            }
        }
        return true;
    }

    /**
     * Runs refresh with skipCache set, so updateVisibleTiles visits every cell again but leaves
     * the overlay grid's loaded flags alone.
     */
    public final void redrawWithoutCache() {
        synchronized (this) {
            if (currentMap == null) return;
            skipCache = true;
            this.refresh();
            skipCache = false;
        }
        App.needsRepaint = true;
    }

    /**
     * Writes the whole list to a fresh record store, one record per map, in the layout loadMaps
     * reads. Maps are written from last to first with their index as the order value, which
     * loadMaps uses to rebuild the sequence. Any failure is swallowed and can leave a partial
     * store.
     */
    private void saveMaps() {
        try {
            try {
                // Deleting the store first keeps old records from being enumerated along with the
                // new ones.
                RecordStore.deleteRecordStore("rmsCsh_2001");
            } catch (RecordStoreException e) {
            }

            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("rmsCsh_2001", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                int size = maps.size();
                for (int order = size - 1; order >= 0; --order) {
                    NavState map = (NavState) maps.elementAt(order);
                    out.writeInt(map.kind);
                    out.writeInt(map.version);
                    out.writeInt(map.layerMask);
                    if ((map.layerMask & 1) != 0) {
                        out.writeInt(map.mapLayerId);
                    }
                    if ((map.layerMask & 2) != 0) {
                        out.writeInt(map.satelliteLayerId);
                    }
                    if ((map.layerMask & 4) != 0) {
                        out.writeInt(map.hybridLayerId);
                    }
                    if ((map.layerMask & 8) != 0) {
                        out.writeInt(map.trafficLayerId);
                    }

                    out.writeUTF(map.server != null ? map.server : "null");
                    out.writeByte(0);
                    out.writeInt(map.openZoom);
                    out.writeLong(map.openX);
                    out.writeLong(map.openY);
                    out.writeInt(map.streetZoomId);
                    out.writeInt(map.houseZoomId);
                    out.writeInt(map.localityZoomId);
                    out.writeInt(map.bridgeZoomId);
                    out.writeInt(map.metroZoomId);
                    out.writeInt(map.unknownZoomId);
                    out.writeInt(map.railwayZoomId);
                    out.writeInt(map.trafficX);
                    out.writeInt(map.trafficY);
                    out.writeInt(map.trafficWidth);
                    out.writeInt(map.trafficHeight);
                    out.writeLong(map.sizeX);
                    out.writeLong(map.sizeY);
                    out.writeLong(map.startX);
                    out.writeLong(map.startY);
                    out.writeLong(map.x1);
                    out.writeDouble(map.lat1);
                    out.writeLong(map.y1);
                    out.writeDouble(map.lon1);
                    out.writeLong(map.x2);
                    out.writeDouble(map.lat2);
                    out.writeLong(map.y2);
                    out.writeDouble(map.lon2);
                    out.writeLong(map.x3);
                    out.writeDouble(map.lat3);
                    out.writeLong(map.y3);
                    out.writeDouble(map.lon3);
                    // Only the sortKey of each level is stored; loadMaps derives width and height
                    // from sizeX and sizeY.
                    out.writeInt(map.items.size());
                    Enumeration items = map.items.elements();

                    while (items.hasMoreElements()) {
                        out.writeInt(((SortableItem) items.nextElement()).sortKey);
                    }

                    // Count for the block that loadMaps skips; it is always empty here.
                    out.writeInt(0);
                    out.writeInt(map.title.length());
                    out.writeChars(map.title);
                    out.writeInt(order);
                    out.writeBoolean(map.routing);
                    // One buffer is reused for every map, so it is reset after each record is
                    // added.
                    store.addRecord(bytes.toByteArray(), 0, bytes.size());
                    bytes.reset();
                }
            } catch (Exception e) {
            } finally {
                try {
                    store.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Handles a downloaded map list. It returns true when the caller should try again and false
     * once maps are replaced and stored. retryCounter starts at -1 and goes back to it after a
     * success, so only the first call decompresses. A third call resets it and shows the message
     * instead of parsing.
     */
    public final boolean applyMapData(byte[] data) {
        if (++retryCounter == 0) {
            try {
                data = CompressionUtil.decompress(data);
            } catch (OutOfMemoryError e) {
                // After running out of memory, a garbage collection is requested and the thread
                // waits half a second before telling the caller to retry.
                System.gc();
                try {
                    Thread.sleep(500L);
                } catch (Exception ignored) {
                }
                return true;
            } catch (Throwable e) {
                return true;
            }
        }

        if (retryCounter == 2) {
            retryCounter = (byte) -1;
            controller.showMessage(141);
            return true;
        }
        Vector parsed;
        if ((parsed = ResponseParser.parseMaps(data)) == null) {
            return true;
        }
        // Parsed maps replace the list before anything is stored, so a failed save still leaves
        // the new list in memory.
        synchronized (this) {
            maps.removeAllElements();
            Enumeration elements = parsed.elements();

            while (elements.hasMoreElements()) {
                maps.addElement(elements.nextElement());
            }
        }

        // The version held in App.mapsVersion is written to its own store, replacing any earlier
        // record, before the list itself is saved.
        long version = App.mapsVersion;

        try {
            try {
                RecordStore.deleteRecordStore("rmsCsh_2001Version");
            } catch (RecordStoreException e) {
            }

            RecordStore store = null;

            try {
                store = RecordStore.openRecordStore("rmsCsh_2001Version", true);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeLong(version);
                store.addRecord(bytes.toByteArray(), 0, bytes.size());
                bytes.reset();
            } catch (Exception e) {
            } finally {
                try {
                    if (store != null) {
                        store.closeRecordStore();
                    }
                } catch (RecordStoreException e) {
                }
            }
        } catch (Exception e) {
        }

        this.saveMaps();
        // Reset so that the next download starts again at the decompression step.
        retryCounter = (byte) -1;
        return false;
    }

    /**
     * Returns the titles in list order, or an empty array when no maps are loaded.
     */
    public final String[] getMapNames() {
        String[] names;
        if (maps != null && maps.size() > 0) {
            names = new String[maps.size()];
            Enumeration elements = maps.elements();
            int index = 0;
            while (elements.hasMoreElements()) {
                NavState map = (NavState) elements.nextElement();
                names[index++] = map.title;
            }
        } else {
            names = new String[0];
        }

        return names;
    }

    /**
     * Selects the map whose kind matches and updates the traffic URL from its server. If no map
     * matches, it reloads the bundled list, falls back to defaultMapId at the saved position, and
     * returns false.
     */
    public final boolean selectMapById(int mapId) {
        Enumeration elements = maps.elements();

        while (elements.hasMoreElements()) {
            NavState map;
            if ((map = (NavState) elements.nextElement()).kind == mapId) {
                if (map.server != null) {
                    RequestBuilder.trafficBaseUrl = map.server;
                }

                // onMapChanged fires only when switching away from another map, not on the first
                // selection.
                if (currentMap != null && mapId != currentMap.kind) {
                    controller.onMapChanged();
                }

                if (overlayEnabled) {
                    NetworkClient.getInstance().send(RequestBuilder.trafficRequest(mapId, controller));
                }

                // Returns false when this map is already current by kind and version, or when it
                // has no levels.
                return this.setCurrentMap(map);
            }
        }

        // setCurrentMap stores the map's opening position in App.savedX and App.savedY, and
        // setViewPosition then centers on it; this branch still returns false.
        this.loadMapsFromResource();
        Enumeration fallback = maps.elements();

        while (fallback.hasMoreElements()) {
            NavState map;
            if ((map = (NavState) fallback.nextElement()).kind == defaultMapId) {
                if (map.server != null) {
                    RequestBuilder.trafficBaseUrl = map.server;
                }

                controller.onMapChanged();
                this.setCurrentMap(map);
                this.setViewPosition(App.savedX, App.savedY);
                return false;
            }
        }
        return false;
    }

    /**
     * Selects a map by its list position and always calls onMapChanged, unlike selectMapById.
     * elementAt throws for an index outside the list.
     */
    public final boolean selectMapAt(int index) {
        NavState map = (NavState) maps.elementAt(index);
        if (map.server != null) {
            RequestBuilder.trafficBaseUrl = map.server;
        }

        if (overlayEnabled) {
            NetworkClient.getInstance().send(RequestBuilder.trafficRequest(map.kind, controller));
        }

        boolean selected = this.setCurrentMap(map);
        controller.onMapChanged();
        return index < maps.size() && selected;
    }

    public final boolean isOverlayEnabled() {
        return overlayEnabled;
    }

    public final boolean isRestricted() {
        return currentMap != null && !currentMap.noSemaphore;
    }

    public final boolean hasOverlayFlag() {
        return currentMap != null && (currentMap.layerMask & 8) != 0;
    }

    public final int getLayerMask() {
        return layerMask;
    }

    /**
     * Turns one layer bit into the current map's layer id, reading mapLayerId, satelliteLayerId,
     * hybridLayerId or trafficLayerId for bits 1, 2, 4 and 8. A combined or unknown mask gives 0.
     * For any other map kind the kind itself is returned.
     */
    private synchronized int getTileLayerValue(int mapId, int layer) {
        if (currentMap != null && currentMap.kind == mapId) {
            switch (layer) {
                case 1:
                    return currentMap.mapLayerId;
                case 2:
                    return currentMap.satelliteLayerId;
                case 4:
                    return currentMap.hybridLayerId;
                case 8:
                    return currentMap.trafficLayerId;
                default:
                    return 0;
            }
        } else {
            return mapId;
        }
    }

    /**
     * Ignored when the mask is unchanged or shares no bit with the map's layers. Otherwise queued
     * downloads and the map's cached tiles are dropped, and computeOffsetBounds marks every cell
     * as new, so refresh requests the whole view in the new layer.
     */
    public final void setLayerMask(int mask) {
        synchronized (this) {
            if (currentMap != null) {
                if (this.layerMask == mask || (mask & currentMap.layerMask) == 0) {
                    return;
                }

                layerMask = mask;
                TileDownloader.getInstance().clearQueue();
                TileDownloader.getInstance().tileCache.flush(currentMap.kind, false);
                tileGrid.clear();
                this.computeOffsetBounds();
                this.refresh();
            } else {
                layerMask = mask;
            }
        }

        App.needsRepaint = true;
    }

    /**
     * Returns the zoom and the lat/lon corners of a box three screens wide and three high,
     * centered on the view. Shifts bind looser than + and -, so viewX - viewWidth << zoom means
     * (viewX - viewWidth) << zoom: with viewX 500, width 240 and zoom 2 the box runs from 1040 to
     * 3920.
     */
    public final Keyframe getViewBounds() {
        Range topLeft = new Range();
        Range bottomRight = new Range();
        int zoom = this.getZoom();
        topLeft.start = viewX - viewWidth << zoom;
        topLeft.end = viewY - viewHeight << zoom;
        bottomRight.start = viewX + (viewWidth << 1) << zoom;
        bottomRight.end = viewY + (viewHeight << 1) << zoom;
        double[] from = projection.toLatLon(topLeft);
        double[] to = projection.toLatLon(bottomRight);
        return new Keyframe(zoom, from[0], from[1], to[0], to[1]);
    }

    public final double[] getCenterLatLon() {
        return projection.toLatLon(getCenterPoint());
    }

    public final Range getCenterPoint() {
        return this.getPointAt(viewWidth >> 1, viewHeight >> 1);
    }

    /**
     * Turns a screen pixel into full-resolution map coordinates as (viewX + x) << zoom; viewX 100,
     * x 120 and zoom 2 give 880. The lock makes sure the position and the level are read together.
     */
    private Range getPointAt(int x, int y) {
        Range point;
        synchronized (this) {
            point = new Range();
            int zoom = this.getZoom();
            point.start = viewX + x << zoom;
            point.end = viewY + y << zoom;
        }
        return point;
    }

    /**
     * Fits the projection's affine mapping from three reference points, each a map pixel position
     * paired with its lat/lon in planar form. The projection field is replaced, so after building
     * for another map it must be rebuilt with null for the current one.
     */
    private void buildProjection(NavState map) {
        if (map == null) {
            map = currentMap;
        }

        projection = new MapProjection();
        GeoRect first = new GeoRect();
        GeoRect second = new GeoRect();
        GeoRect third = new GeoRect();
        long[] xs = new long[3];
        long[] ys = new long[3];
        double[] lats = new double[3];
        double[] lons = new double[3];
        MapProjection.toPlanar(map.lat1, map.lon1, first);
        MapProjection.toPlanar(map.lat2, map.lon2, second);
        MapProjection.toPlanar(map.lat3, map.lon3, third);
        lats[0] = first.left;
        lons[0] = first.top;
        lats[1] = second.left;
        lons[1] = second.top;
        lats[2] = third.left;
        lons[2] = third.top;
        xs[0] = map.x1;
        xs[1] = map.x2;
        xs[2] = map.x3;
        ys[0] = map.y1;
        ys[1] = map.y2;
        ys[2] = map.y3;
        projection.solveAffine(xs, ys, lats, lons);
    }

    /**
     * Stops pending tile work: cancels timer 2 in tile mode 1, pauses the network, empties the
     * download queue and flushes the map's cached entries, then resumes the network and wakes the
     * downloader. The flush flag is false only when the overlay is on in tile mode 1.
     */
    public final void stopLoading() {
        if (Config.tileMode == 1) {
            EventScheduler.getInstance().cancel((byte) 2);
        }

        NetworkClient.getInstance().pause();
        TileDownloader.getInstance().clearQueue();
        if (currentMap != null) {
            if (overlayEnabled && Config.tileMode == 1) {
                TileDownloader.getInstance().tileCache.flush(currentMap.kind, false);
            } else {
                TileDownloader.getInstance().tileCache.flush(currentMap.kind, true);
            }
        }

        NetworkClient.getInstance().resume();
        TileDownloader.getInstance().wakeUp();
    }

    public final Range getViewOrigin() {
        Range origin;
        (origin = new Range()).start = viewX;
        origin.end = viewY;
        return origin;
    }

    /**
     * Deletes every cached tile of the current map and enables requestMapTile; a map must be
     * selected.
     */
    public final void flushMapCache() {
        TileDownloader.getInstance().tileCache.delete(currentMap.kind);
        needsReload = true;
    }

    /**
     * Returns the pixels to move the zoom box in this step: the total elapsed time times 3/64,
     * minus what was already applied. Example: 640 ms gives 30, and with 20 already applied the
     * step is 10.
     */
    private int computeKeyDelta(int unused) {
        long now = activeReleased != 0 ? releaseStamp : (activeKeys != 0 ? System.currentTimeMillis() : 0L);
        long elapsed = now - frameBase;
        lastStep = (int) ((elapsed < 0L ? 0L : elapsed) * 3 >>> 6);
        int delta = lastStep - keyAccumulator;
        // The total grows only while a key is still held or a release is pending, so a step
        // computed after both were cleared is not recorded.
        synchronized (keyLock) {
            if (heldKeys != 0 || releasedKeys != 0) {
                keyAccumulator += delta;
            }
        }

        return delta;
    }

    /**
     * Example: a level 1024 wide with viewWidth 240 gives a maximum offset of 783, and a level
     * narrower than the view allows offset 0 only. The drawn bounds are reset to -1, so the next
     * updateVisibleTiles call treats every visible cell as new.
     */
    public final void computeOffsetBounds() {
        int width = tileSlots[currentIndex].width;
        int height = tileSlots[currentIndex].height;
        maxOffsetX = width < viewWidth ? 0 : width - viewWidth - 1;
        maxOffsetY = height < viewHeight ? 0 : height - viewHeight - 1;
        drawnMinX = -1;
        drawnMaxX = -1;
        drawnMinY = -1;
        drawnMaxY = -1;
    }

    // Formats the value with exactly six digits after the decimal point, truncating longer fractions
    public static String formatCoordinate(double value) {
        char[] chars = String.valueOf(value).toCharArray();
        int index = -1;
        int decimals = -1;
        StringBuffer buffer = new StringBuffer();
        while (true) {
            index++;
            if (index >= chars.length || decimals > 6) {
                break;
            }
            char ch = chars[index];
            buffer.append(ch);
            if (ch == '.') {
                decimals++;
            }
            if (decimals >= 0) {
                decimals++;
            }
        }
        // Pads with zeros up to six decimals: for 1.5 the count stands at 2, so five zeros are
        // added and the result is 1.500000.
        while (++decimals <= 7) {
            buffer.append('0');
        }
        return buffer.toString();
    }

    // XORs each character with the key, cycling through its first 32 characters
    public static String xorWithKey(String text, String key) {
        StringBuffer buffer = new StringBuffer();
        int keyIndex = 0;
        for (int i = 0; i < text.length(); i++) {
            buffer.append((char) (text.charAt(i) ^ key.charAt(keyIndex++)));
            if (keyIndex >= 32) {
                keyIndex = 0;
            }
        }
        return buffer.toString();
    }

    public final boolean isCompleteMap() {
        return currentMap != null && currentMap.routing;
    }

    /**
     * Clears the located point after cancelling location work. The old point moves to prevGpsX and
     * prevGpsY so that clearTargetPoint can redraw the tiles it covered, and the lat/lon fields
     * get the -1 that updateFollowing treats as unset.
     */
    public final void resetPosition() {
        NetworkClient.getInstance().cancelRequests();
        EventScheduler.getInstance().cancel((byte) 21);
        StatusPanel.getInstance().refresh();
        CellLocator.getInstance().reset();
        synchronized (this) {
            prevGpsX = gpsX;
            prevGpsY = gpsY;
            gpsX = -1L;
            gpsY = -1L;
            startLat = -1.0D;
            startLon = -1.0D;
            endLat = -1.0D;
            endLon = -1.0D;
        }

        App.needsRepaint = true;
        this.clearTargetPoint();
        this.refresh();
    }

    /**
     * scaleY is the bottom edge of the scale bar, two pixels above the title bar's bottomY. With a
     * route it moves above the hint panel, or up by the route's hint offset.
     */
    public final void updateScaleBarPosition() {
        scaleY = TitleBar.bottomY - 2;
        if (controller.route != null) {
            if (controller.hintPanel != null && controller.route.isNavigating() && controller.route.getHintOffset() != 0) {
                scaleY = controller.hintPanel.top - 2;
            } else {
                scaleY -= controller.route.getHintOffset();
            }
        }
    }

    public final boolean hasPendingKeys() {
        synchronized (keyLock) {
            return heldKeys != 0 || releasedKeys != 0;
        }
    }

    /**
     * Applies queued input once per call: first any pending zoom action, then a snapshot of the
     * key state taken under keyLock. In zoom-box mode the arrows move the box; otherwise they
     * scroll the view, which is then clamped and its tiles updated.
     */
    public final void update() {
        if (this.pendingAction != 0) {
            // Codes 5, 7 and 12 zoom in, codes 8, 10 and 14 zoom out, and other codes are dropped.
            switch (this.pendingAction) {
                case 5:
                    zoomIn();
                    break;
                case 7:
                case 12:
                    zoomIn();
                    break;
                case 8:
                case 14:
                case 10:
                    zoomOut();
                    break;
                default:
                    break;
            }
            this.pendingAction = 0;
        }
        synchronized (this.keyLock) {
            if ((this.heldKeys == 0) && (this.releasedKeys == 0)) {
                return;
            }

            this.activeKeys = this.heldKeys;
            this.activeReleased = this.releasedKeys;
            this.lastStep = this.keyAccumulator;
            this.frameBase = this.lastPressTime;
            this.releaseStamp = this.releaseTime;
            // This snapshot consumes releases; held keys stay set until onKeyUp.
            this.releasedKeys = 0;
        }

        if (this.scrolling) {
            int delta = this.computeKeyDelta(3);
            boolean moved = false;
            synchronized (this) {
                if (((this.activeKeys & 0x01) != 0) || ((this.activeReleased & 0x01) != 0)) {
                    // left
                    this.zoomBoxX -= delta;
                    App.needsRepaint = true;
                    moved = true;
                } else if (((this.activeKeys & 0x02) != 0) || ((this.activeReleased & 0x02) != 0)) {
                    // right
                    this.zoomBoxX += delta;
                    App.needsRepaint = true;
                    moved = true;
                }

                if (((this.activeKeys & 0x04) != 0) || ((this.activeReleased & 0x04) != 0)) {
                    // up
                    this.zoomBoxY -= delta;
                    App.needsRepaint = true;
                    moved = true;
                } else if (((this.activeKeys & 0x08) != 0) || ((this.activeReleased & 0x08) != 0)) {
                    // down
                    this.zoomBoxY += delta;
                    App.needsRepaint = true;
                    moved = true;
                }

                // Another thread may have cleared scrolling since the check outside the lock; in
                // that case the box is not clamped.
                if (!this.scrolling) {
                    return;
                }

                // The box stays inside the view and above the soft-key bar, with a one-pixel
                // margin on the right and at the bottom.
                if (this.zoomBoxX < 0) {
                    this.zoomBoxX = 0;
                } else if ((this.zoomBoxX + this.zoomBoxWidth) > (this.viewWidth - 1)) {
                    this.zoomBoxX = ((this.viewWidth - this.zoomBoxWidth) - 1);
                }

                if (this.zoomBoxY < 0) {
                    this.zoomBoxY = 0;
                } else if ((this.zoomBoxY + this.zoomBoxHeight) > (this.viewHeight - App.softKeyHeight - 1)) {
                    this.zoomBoxY = ((this.viewHeight - App.softKeyHeight) - this.zoomBoxHeight - 1);
                }
            }

            if (moved) {
                // Each move schedules timer 9 again for 750 ms later.
                EventScheduler.getInstance().scheduleOnce((byte) 9, 750);
            }

            return;
        }

        int delta = this.computeScrollDelta();
        synchronized (this) {
            if (((this.activeKeys & 0x01) != 0) || ((this.activeReleased & 0x01) != 0)) {
                // left
                this.viewX -= delta;
                App.needsRepaint = true;
            } else if (((this.activeKeys & 0x02) != 0) || ((this.activeReleased & 0x02) != 0)) {
                // right
                this.viewX += delta;
                App.needsRepaint = true;
            }

            if (((this.activeKeys & 0x04) != 0) || ((this.activeReleased & 0x04) != 0)) {
                // up
                this.viewY -= delta;
                App.needsRepaint = true;
            } else if (((this.activeKeys & 0x08) != 0) || ((this.activeReleased & 0x08) != 0)) {
                // down
                this.viewY += delta;
                App.needsRepaint = true;
            }

            // Listeners are told of the move before clampViewport runs; App.userMoved keeps
            // setTargetCoords from starting automatic panning.
            flushResources();
            App.userMoved = true;
            this.clampViewport();
            this.updateTileRange();
            this.updateVisibleTiles();
        }

        if (overlay != null) {
            overlay.updateAll();
        }
    }

    /**
     * Order matters here. Clamping must come before updateTileRange, which reads viewX and viewY,
     * and the drawn bounds reset by computeOffsetBounds make updateVisibleTiles revisit every
     * cell.
     */
    public final void refresh() {
        this.computeOffsetBounds();
        this.clampViewport();
        this.updateTileRange();
        this.updateVisibleTiles();
    }

    /**
     * Scales the last located point to the current level and tests it against the screen
     * rectangle, edges included.
     */
    public final boolean isGpsVisible() {
        long x = lastX >> this.getZoom();
        long y = lastY >> this.getZoom();
        return x >= (long) viewX && x <= (long) (viewX + App.screenWidth) && y >= (long) viewY && y <= (long) (viewY + App.screenHeight);
    }

    /**
     * zoom here is a level index compared with currentIndex; xp and yp are tile coordinates tested
     * against the inclusive visible tile range.
     */
    public final boolean isPointVisible(int zoom, long xp, long yp) {
        synchronized (this) {
            if (zoom != currentIndex) {
                return false;
            } else {
                return xp >= (long) tileMinX && xp <= (long) tileMaxX && yp >= (long) tileMinY && yp <= (long) tileMaxY;
            }
        }
    }

    /**
     * Sets a direction bit for arrow actions; the number keys 2, 8, 4 and 6 that report those
     * actions set nothing. Each press restarts keyAccumulator and lastPressTime, so the scroll
     * speed ramps up from zero again, and any press stops automatic panning.
     */
    public final void onKeyDown(int action, int keyCode) {
        if (currentMap == null) {
            return;
        }

        boolean pressed = false;
        synchronized (keyLock) {
            switch (action) {
                case 1: // up
                    if (keyCode != 50) { // key: 2
                        heldKeys |= 0x00000004;
                        keyAccumulator = 0;
                    }
                    break;
                case 6: // down
                    if (keyCode != 56) { // key: 8
                        heldKeys |= 0x00000008;
                        keyAccumulator = 0;
                    }
                    break;
                case 2: // left
                    if (keyCode != 52) { // key: 4
                        heldKeys |= 0x00000001;
                        keyAccumulator = 0;
                    }
                    break;
                case 5: // right
                    if (keyCode != 54) { // key: 6
                        heldKeys |= 0x00000002;
                        keyAccumulator = 0;
                    }
                    break;
                default:
                    return;
            }

            if (heldKeys != 0) {
                lastPressTime = System.currentTimeMillis();
                pressed = true;
            }
        }

        if (pressed && autoFollow) {
            this.stopFollowing();
        }
    }

    /**
     * Moves a direction bit from held to released; a release while nothing is held is ignored.
     * Unless immediate is set, the release time lies 333 ms ahead, so update() finishes with one
     * step covering the time as if the key had been held that much longer.
     */
    public final void onKeyUp(int action, boolean immediate) {
        if (currentMap == null) {
            return;
        }
        synchronized (keyLock) {
            if (heldKeys == 0) return;
            switch (action) {
                case 1: // up
                    releasedKeys |= 0x00000004;
                    heldKeys &= 0xFFFFFFFB;
                    break;

                case 6: // down
                    releasedKeys |= 0x00000008;
                    heldKeys &= 0xFFFFFFF7;
                    break;

                case 2: // left
                    releasedKeys |= 0x00000001;
                    heldKeys &= 0xFFFFFFFE;
                    break;

                case 5: // right
                    releasedKeys |= 0x00000002;
                    heldKeys &= 0xFFFFFFFD;
                    break;

                default:
                    return;
            }

            if (releasedKeys != 0) {
                if (immediate) {
                    releaseTime = System.currentTimeMillis();
                } else {
                    releaseTime = System.currentTimeMillis() + 333L;
                }
            }
        }
    }

    public final void setPendingAction(int action) {
        if (currentMap == null) {
            return;
        }

        pendingAction = action;
    }

    /**
     * Resizes the box to the view shifted down by the sortKey difference between the current and
     * target levels, keeping the box center. With false, the new half size is added to the corner;
     * with true, the old half size is subtracted first. Example on a 240-wide view: one level
     * apart x goes from 0 to 60 with width 120; at two levels the width is 60 and x is 90.
     */
    private void updateZoomBox(boolean shrinking) {
        SortableItem fromTile = (SortableItem) currentMap.items.elementAt(currentIndex);
        SortableItem toTile = (SortableItem) currentMap.items.elementAt(currentIndex + pendingZoom);

        if (shrinking) {
            zoomBoxX -= zoomBoxWidth >>> 1;
            zoomBoxY -= zoomBoxHeight >>> 1;
        }

        zoomBoxHeight = viewHeight >> (fromTile.sortKey - toTile.sortKey);
        zoomBoxWidth = viewWidth >> (fromTile.sortKey - toTile.sortKey);
        if (!shrinking) {
            zoomBoxX += zoomBoxWidth >>> 1;
            zoomBoxY += zoomBoxHeight >>> 1;
        }
    }

    /**
     * Returns the routing flag of the first map of that kind, or false when no map matches.
     */
    public final boolean isMapComplete(int mapId) {
        Enumeration elements = maps.elements();

        while (elements.hasMoreElements()) {
            NavState map;
            if ((map = (NavState) elements.nextElement()).kind == mapId) {
                return map.routing;
            }
        }
        return false;
    }

    /**
     * Queues the overlay tile for one grid cell at priority 30. The PrioritizedItem fields carry
     * the cell (offset, length), the map kind (size), the level index (retries) and the layer mask
     * (errors). In tile mode 1 a cell already cached is skipped, and the URL also names the
     * background layer.
     */
    private void requestOverlayTile(int x, int y) {
        ++pendingTiles;
        PrioritizedItem item;
        (item = new PrioritizedItem(App.instance)).offset = x;
        item.length = y;
        item.size = currentMap.kind;
        item.priority = 30;
        item.retries = currentIndex;
        item.errors = layerMask;
        item.defaultName = "Пробки";
        StringBuffer sb = new StringBuffer();

        if (Config.tileMode == 1) {
            if (TileDownloader.getInstance().tileCache.contains(item.retries, item.offset, item.length, item.errors)) {
                return;
            }
            int zoomLevel = getZoomAt(item.retries);
            int tileSize = 1 << zoomLevel + 7;
            // x is a point 5 pixels inside the tile, scaled to full resolution, plus the map start
            // rounded down to a whole tile. Example: column 3 at zoom 2 gives (384 + 5) << 2 =
            // 1556; the tile size is 1 << 9 = 512, so startX 1300 gives base 1024 and x 2580.
            long baseX = Math.abs(this.currentMap.startX / tileSize) * tileSize;
            long baseY = Math.abs(this.currentMap.startY / tileSize) * tileSize;

            sb.append(RequestBuilder.trafficBaseUrl);
            sb.append("/tiles/");
            sb.append(item.size);
            // With the overlay off the path names the layer for the current mask; with it on, the
            // path names the traffic layer.
            if (!this.overlayEnabled) {
                sb.append("/0").append(this.getTileLayerValue(item.size, item.errors)).append("/");
            } else {
                sb.append("/0").append(this.currentMap.trafficLayerId).append("/");
            }

            sb.append("?&x=");
            sb.append((((item.offset << 7) + 7 - 2) << zoomLevel) + baseX);
            sb.append("&y=");
            sb.append((((item.length << 7) + 7 - 2) << zoomLevel) + baseY);
            sb.append("&zoom=");
            sb.append(zoomLevel);
            sb.append("&background_layer_id=");
            sb.append("0").append(this.getTileLayerValue(item.size, item.errors));
            sb.append("&uuid=");
            sb.append(App.uuid);
            item.label = sb.toString();
        } else {
            int zoomLevel = getZoomAt(item.retries);
            int tileSize = 1 << zoomLevel + 7;
            long baseX = Math.abs(this.currentMap.startX / tileSize) * tileSize;
            long baseY = Math.abs(this.currentMap.startY / tileSize) * tileSize;

            sb.append(RequestBuilder.trafficBaseUrl);
            sb.append("/tiles/");
            sb.append(item.size);
            if (!this.overlayEnabled) {
                sb.append("/0").append(this.getTileLayerValue(item.size, item.errors)).append("/");
            } else {
                sb.append("/0").append(this.currentMap.trafficLayerId).append("/");
            }

            sb.append("?&x=");
            sb.append((((item.offset << 7) + 7 - 2) << zoomLevel) + baseX);
            sb.append("&y=");
            sb.append((((item.length << 7) + 7 - 2) << zoomLevel) + baseY);
            sb.append("&zoom=");
            sb.append(zoomLevel);
            sb.append("&uuid=");
            sb.append(App.uuid);
            item.label = sb.toString();
        }

        TileDownloader.getInstance().enqueue(item);
    }

    /**
     * Queues a base map tile for one cell using the same URL scheme as requestOverlayTile, but
     * only once flushMapCache has set needsReload and the caller passes true; the callers pass
     * fetchOnDemand.
     */
    private void requestMapTile(int x, int y, boolean loadMap) {
        if (!this.needsReload || !loadMap) {
            return;
        }

        ++this.pendingTiles;
        int zoomIndex = this.currentIndex;
        PrioritizedItem item;
        (item = new PrioritizedItem(App.instance)).offset = x;
        item.length = y;
        item.size = this.currentMap.kind;
        item.retries = zoomIndex;
        item.errors = this.layerMask;
        item.timestamp = System.currentTimeMillis();
        item.defaultName = "Карта";
        int zoomLevel = getZoomAt(zoomIndex);
        int tileSize = 1 << zoomLevel + 7;
        long baseX = Math.abs(this.currentMap.startX / tileSize) * tileSize;
        long baseY = Math.abs(this.currentMap.startY / tileSize) * tileSize;
        StringBuffer sb;
        (sb = new StringBuffer()).setLength(0);

        sb.append(RequestBuilder.trafficBaseUrl);
        sb.append("/tiles/");
        sb.append(item.size);
        sb.append('/');
        sb.append("0").append(this.getTileLayerValue(item.size, item.errors));
        sb.append('/');
        sb.append("?&x=");
        sb.append((((item.offset << 7) + 7 - 2) << zoomLevel) + baseX);
        sb.append("&y=");
        sb.append((((item.length << 7) + 7 - 2) << zoomLevel) + baseY);
        sb.append("&zoom=");
        sb.append(zoomLevel);
        sb.append("&uuid=");
        sb.append(App.uuid);

        item.label = sb.toString();

        TileDownloader.getInstance().enqueue(item);
    }

    /**
     * Centers the view on a full-resolution point, then clamps it and updates tiles only when the
     * top-left corner actually changed.
     */
    final void setPositionIfChanged(int x, int y) {
        synchronized (this) {
            int oldX = this.viewX;
            int oldY = this.viewY;
            this.setViewPosition((long) x, (long) y);
            if (oldX != this.viewX || oldY != this.viewY) {
                this.clampViewport();
                this.updateTileRange();
                this.updateVisibleTiles();
            }
        }

        App.needsRepaint = true;
    }

    /**
     * Switches to the level whose sortKey equals zoom and centers on the full-resolution point x,
     * y; returns false when the map has no such level. Offsets are set before clampViewport runs
     * so it uses the new level's bounds. resetBounds also resets the drawn range, so every cell is
     * requested again.
     */
    public final boolean setMapAt(int zoom, long x, long y, boolean resetBounds) {
        synchronized (this) {
            int index;
            if ((index = indexOfZoom(zoom)) == -1) {
                return false;
            }
            currentIndex = index;
            int width = tileSlots[currentIndex].width;
            int height = tileSlots[currentIndex].height;
            maxOffsetX = width < viewWidth ? 0 : width - viewWidth - 1;
            maxOffsetY = height < viewHeight ? 0 : height - viewHeight - 1;
            this.setViewPosition(x, y);
            this.updateScaleBar();
            if (resetBounds) {
                this.computeOffsetBounds();
            }

            this.clampViewport();
            this.updateTileRange();
            this.updateVisibleTiles();
        }

        App.needsRepaint = true;
        return true;
    }

    public final boolean setMapAtDefault(int zoom, long x, long y) {
        return this.setMapAt(zoom, x, y, false);
    }

    /**
     * Makes map current and returns true, or returns false when it is already current by kind and
     * version or has no levels. Switching from another map drops that map's queued downloads, its
     * cached tiles and both grids. The layer mask is kept if the new map supports it and is
     * otherwise set to 1. The overlay can stay on here but is never turned on.
     */
    private boolean setCurrentMap(NavState map) {
        if (currentMap != null && map != null && currentMap.kind == map.kind && currentMap.version == map.version) {
            return false;
        } else {
            synchronized (this) {
                if (map != null && map.items.size() != 0) {
                    if (currentMap != null && (currentMap.kind != map.kind || currentMap.version != map.version)) {
                        TileDownloader.getInstance().clearQueue();
                        TileDownloader.getInstance().tileCache.flush(currentMap.kind, false);
                        tileGrid.clear();
                        dirtyGrid.clear();
                        if (Config.tileMode == 1) {
                            EventScheduler.getInstance().cancel((byte) 2);
                        }
                    }

                    layerMask = layerMask != 0 && (map.layerMask & layerMask) != 0 ? layerMask : 1;
                    overlayEnabled = overlayEnabled && this.isOverlayAllowed() && (map.layerMask & 8) != 0;
                    // This other store is deleted only when the first map is chosen.
                    if (currentMap == null) {
                        try {
                            RecordStore.deleteRecordStore("YaMapMini_200");
                        } catch (RecordStoreException e) {
                        }
                    }

                    tileSlots = new ZoomLevel[map.items.size()];

                    for (int i = 0; i < tileSlots.length; ++i) {
                        tileSlots[i] = new ZoomLevel(((SortableItem) map.items.elementAt(i)).width, ((SortableItem) map.items.elementAt(i)).height, ((SortableItem) map.items.elementAt(i)).sortKey);
                    }

                    currentMap = map;
                    loadPercent = -1;
                    currentIndex = 0;
                    // A stored opening zoom that is missing from the levels falls back to index 0.
                    // Without an opening zoom, the saved position becomes the map's center. The
                    // view itself is not moved here; refresh only clamps it.
                    if (map.openZoom != -1) {
                        currentIndex = this.indexOfZoom(map.openZoom);
                        if (currentIndex < 0) {
                            currentIndex = 0;
                        }

                        App.savedZoom = map.openZoom;
                        App.savedX = map.openX;
                        App.savedY = map.openY;
                    } else {
                        App.savedZoom = map.openZoom;
                        App.savedX = currentMap.sizeX >>> 1;
                        App.savedY = currentMap.sizeY >>> 1;
                    }

                    // buildProjection runs after currentMap is assigned, because null makes it use
                    // currentMap.
                    this.buildProjection((NavState) null);
                    this.refresh();
                    // Until this is set, paint only fills the screen white and drawScale draws
                    // nothing.
                    ready = true;
                } else {
                    return false;
                }
            }

            App.needsRepaint = true;
            return true;
        }
    }

    /**
     * Parses the located point and an optional edge point and converts both to full-resolution map
     * coordinates. The circle radius is their distance shifted down to the current level: dx 300
     * and dy 400 at zoom 2 give 500 >> 2 = 125. Without an edge the radius is 1. A parse failure
     * keeps the fields already assigned and skips the rest.
     */
    public final void setTargetCoords(String latText, String lonText, String endLatText, String endLonText) {
        try {
            startLat = Double.valueOf(latText).doubleValue();
            startLon = Double.valueOf(lonText).doubleValue();
            if (endLonText != null && endLatText != null) {
                endLat = Double.valueOf(endLatText).doubleValue();
                endLon = Double.valueOf(endLonText).doubleValue();
            }

            CellLocator.locating = true;
            Range point = projection.toScreen(startLat, startLon);
            Range edge = null;
            if (endLonText != null && endLatText != null) {
                edge = projection.toScreen(endLat, endLon);
            }

            if (edge != null) {
                prevGpsX = gpsX;
                prevGpsY = gpsY;
                gpsX = point.start;
                gpsY = point.end;
                edgeX = edge.start;
                edgeY = edge.end;
                long dx = point.start - edgeX;
                long dy = point.end - edgeY;
                pointRadius = (int) Math.sqrt((double) Math.abs(dx * dx + dy * dy)) >> this.getZoom();
                if (Config.displayMode != 0) {
                    this.updateTargetPoint();
                }

                // Automatic panning starts only outside screens 111, 74 and 14, and only before
                // the user has scrolled.
                if (App.screen != 111 && App.screen != 74 && App.screen != 14 && !App.userMoved) {
                    this.startFollowTimer();
                }
            } else {
                gpsX = point.start;
                gpsY = point.end;
                edgeX = point.start + 1L;
                edgeY = point.end + 1L;
                pointRadius = 1;
                if (App.screen != 111 && App.screen != 74 && App.screen != 14 && !App.userMoved) {
                    this.startFollowTimer();
                }
            }

            lastX = gpsX;
            lastY = gpsY;
            App.needsRepaint = true;
        } catch (NumberFormatException e) {
        } catch (Exception e) {
        }
    }

    /**
     * The condition comes down to: tracking off, or screen not 1, or App.state outside 1 to 4. A
     * followStartTime of 0 makes the first tick of the 100 ms timer record the starting center.
     */
    private void startFollowTimer() {
        if (!App.trackingEnabled || App.screen != 1 && App.trackingEnabled
                || App.screen == 1 && App.trackingEnabled && App.state != 1 && App.state != 2 && App.state != 3 && App.state != 4) {
            autoFollow = true;
            followStartTime = 0L;
            EventScheduler.getInstance().scheduleRepeating((byte) 14, 100, 100);
        }
    }

    /**
     * Clears the pan target and cancels timer 14; the located point is kept.
     */
    final void stopFollowing() {
        targetX = -1L;
        targetY = -1L;
        autoFollow = false;
        followStartTime = 0L;
        EventScheduler.getInstance().cancel((byte) 14);
    }

    /**
     * On each tick of timer 14 the view pans in a straight line toward the target, or the located
     * point, over one second. Example: start 1000, destination 3000 and 250 ms elapsed give 1500.
     * After 1000 ms the view lands on the destination and following stops, though the current tick
     * still finishes.
     */
    public final void updateFollowing() {
        if (autoFollow) {
            if (followStartTime == 0L) {
                followStartTime = System.currentTimeMillis();
                followInitialized = true;
                int zoom = this.getZoom();
                followStartX = viewX + (App.screenWidth >> 1) << zoom;
                followStartY = viewY + (App.screenHeight >> 1) << zoom;
                return;
            }

            long destX;
            long destY;
            if (targetX != -1L && targetY != -1L) {
                destX = targetX;
                destY = targetY;
            } else {
                // With nothing to pan to, following ends.
                if (gpsX == -1L || gpsY == -1L) {
                    this.stopFollowing();
                    return;
                }

                destX = gpsX;
                destY = gpsY;
            }

            long elapsed;
            long stepX;
            long stepY;
            if ((elapsed = System.currentTimeMillis() - followStartTime) >= 1000L) {
                stepX = destX;
                stepY = destY;
                this.stopFollowing();
            } else {
                long distanceX = destX - followStartX;
                stepX = followStartX + distanceX * elapsed / 1000L;
                long distanceY = destY - followStartY;
                stepY = followStartY + distanceY * elapsed / 1000L;
            }

            App.resetIdleTimer();
            // On the first moving tick, if the destination lies outside the current map, the first
            // listed map containing startLat/startLon is selected if it is not already current,
            // and the point is reprojected onto it. The view is then set to the destination before
            // the interpolated step is applied.
            if (followInitialized) {
                long jumpY = destY;
                long jumpX = destX;
                boolean switched = false;
                if (jumpX < 0L || jumpY < 0L || jumpX > currentMap.sizeX || jumpY > currentMap.sizeY) {
                    for (int index = 0; index < maps.size(); ++index) {
                        NavState map = (NavState) maps.elementAt(index);
                        // This replaces the projection with each candidate's; it is rebuilt for the
                        // current map after the search.
                        this.buildProjection(map);
                        double lon = this.startLon;
                        double lat = this.startLat;
                        Range point;
                        if ((point = projection.toScreen(lat, lon)).start >= 0L && point.end >= 0L && point.start <= map.sizeX && point.end <= map.sizeY) {
                            if (this.getCurrentMapId() != map.kind) {
                                App.resetIdleTimer();
                                this.selectMapById(map.kind);
                                controller.setTracking(false);
                                Range moved = projection.toScreen(lat, lon);
                                gpsX = moved.start;
                                gpsY = moved.end;
                                if (CellLocator.locating) {
                                    if (endLon != -1.0D && endLat != -1.0D) {
                                        Range edge = projection.toScreen(endLat, endLon);
                                        edgeX = edge.start;
                                        edgeY = edge.end;
                                        long dx = gpsX - edgeX;
                                        long dy = gpsY - edgeY;
                                        pointRadius = (int) Math.sqrt((double) Math.abs(dx * dx + dy * dy)) >> this.getZoom();
                                        if (Config.displayMode != 0) {
                                            this.updateTargetPoint();
                                        }
                                    } else {
                                        edgeX = gpsX + 1L;
                                        edgeY = gpsY + 1L;
                                        pointRadius = 1;
                                    }
                                }

                                jumpX = moved.start;
                                jumpY = moved.end;
                                switched = true;
                                if (controller.route != null) {
                                    StatusPanel.getInstance().resetIfPriority(15);
                                    controller.route.stopNavigation();
                                    controller.route = null;
                                }
                            }
                            break;
                        }
                    }
                    // Restores the projection for whichever map is now current.
                    this.buildProjection((NavState) null);
                }

                // Positions of -1, or at or beyond the map size, are not applied.
                if (jumpX != -1L && jumpY != -1L && jumpX < currentMap.sizeX && jumpY < currentMap.sizeY) {
                    this.setPositionIfChanged((int) jumpX, (int) jumpY);
                    this.updateScaleBar();
                }

                App.needsRepaint = true;
                // After a map switch the pan ends here, leaving the view on the reprojected point.
                if (switched) {
                    this.stopFollowing();
                    return;
                }
                followInitialized = false;
                if (stepX != -1L && stepY != -1L && stepX < currentMap.sizeX && stepY < currentMap.sizeY) {
                    this.setPositionIfChanged((int) stepX, (int) stepY);
                }
            } else if (stepX != -1L && stepY != -1L && stepX < currentMap.sizeX && stepY < currentMap.sizeY) {
                this.setPositionIfChanged((int) stepX, (int) stepY);
            }
        }
    }

    /**
     * Download callback for a tile already in the cache. It is accepted only for the current level
     * and inside the last drawn range; otherwise it returns false so the caller can discard the
     * tile. A cache miss shows emptyTile.
     */
    public final boolean setTileImage(int zoom, int x, int y) {
        synchronized (this) {
            if (zoom != currentIndex || drawnMinX > x || x > drawnMaxX || y < drawnMinY || y > drawnMaxY) {
                return false;
            }

            ++loadedTiles;
            TileInfo info = new TileInfo();
            Image image;
            if ((image = TileDownloader.getInstance().tileCache.getTile(zoom, x, y, layerMask, info)) == null) {
                image = emptyTile;
            }

            tileGrid.setTile(x, y, image, info, true);
            // Progress in fixed point with 6 fraction bits, capped at 100. Example: 3 of 8 tiles
            // gives (3 << 6) / 8 = 24, times 100 is 2400, and >>> 6 gives 37.
            if ((loadPercent = pendingTiles > 0 ? (loadedTiles << 6) / pendingTiles * 100 >>> 6 : 100) > 100) {
                loadPercent = 100;
            }
        }

        App.needsRepaint = true;
        return true;
    }

    /**
     * Download callback for overlay tile bytes, stored in dirtyGrid. Decoding runs outside the
     * lock, so the level and range are checked again before storing, in case the view moved in the
     * meantime. The white tile array itself is stored as emptyTile without decoding; other data
     * that fails to decode returns false.
     */
    public final boolean setTileData(int zoom, int x, int y, byte[] data) {
        synchronized (this) {
            if (zoom != currentIndex || drawnMinX > x || x > drawnMaxX || y < drawnMinY || y > drawnMaxY) {
                return false;
            }
        }

        Image image = null;
        if (MapView.whiteImageBytes != data && (image = ImageDecoder.createImage(data)) == null) {
            return false;
        }

        synchronized (this) {
            if (zoom == currentIndex && drawnMinX <= x && x <= drawnMaxX && y >= drawnMinY && y <= drawnMaxY) {
                ++loadedTiles;
                TileInfo tileInfo;
                (tileInfo = new TileInfo()).data = data;
                if (image != null) {
                    this.dirtyGrid.setTile(x, y, image, tileInfo, false);
                } else {
                    this.dirtyGrid.setTile(x, y, emptyTile, tileInfo, false);
                }

                if ((loadPercent = pendingTiles > 0 ? (loadedTiles << 6) / pendingTiles * 100 >>> 6 : 100) > 100) {
                    loadPercent = 100;
                }
            }
        }

        App.needsRepaint = true;
        return true;
    }

    /**
     * Tests whether the view, in full-resolution coordinates offset by the map start, intersects
     * the map's traffic rectangle. Returns true before any map has set tileSlots.
     */
    private boolean isOverlayAllowed() {
        if (this.tileSlots != null) {
            Range origin = new Range();
            origin.start = (this.viewX << this.tileSlots[this.currentIndex].zoom) + (int) this.currentMap.startX;
            origin.end = (this.viewY << this.tileSlots[this.currentIndex].zoom) + (int) this.currentMap.startY;
            int width = viewWidth << tileSlots[currentIndex].zoom;
            int height = viewHeight << tileSlots[currentIndex].zoom;
            int left = (int) origin.start;
            int top = (int) origin.end;
            return Geometry.intersects(left, top, left + width, top + height, currentMap.trafficX, currentMap.trafficY, currentMap.trafficX + currentMap.trafficWidth, currentMap.trafficY + currentMap.trafficHeight);
        } else {
            return true;
        }
    }

    public final void setOverlayType(byte type) {
        if (overlay == null) {
            overlay = new MapLayers();
        }

        overlay.resetLayer(type);
    }

    /**
     * Sets the top-left corner directly in current-level pixels, unlike setViewPosition, which
     * takes a full-resolution center.
     */
    private void setFixedPosition(long x, long y) {
        viewX = (int) x;
        viewY = (int) y;
        if (overlay != null) {
            overlay.updateAll();
        }
    }

    /**
     * Centers the view on the full-resolution point x, y; a value more than 100 beyond the map
     * size is replaced by the map center. Example: zoom 2, x 4000 and width 240 give viewX 1000 -
     * 120 = 880. Nothing is clamped here; callers such as setMapAt clamp afterwards.
     */
    private void setViewPosition(long x, long y) {
        int zoom = this.getZoom();
        if (x > currentMap.sizeX + 100L) {
            x = (int) (currentMap.sizeX >>> 1);
        }

        if (y > currentMap.sizeY + 100L) {
            y = (int) (currentMap.sizeY >>> 1);
        }

        viewX = (int) (x >> zoom);
        viewY = (int) (y >> zoom);
        flushResources();
        viewX -= viewWidth >> 1;
        viewY -= viewHeight >> 1;
        if (overlay != null) {
            overlay.updateAll();
        }
    }

    /**
     * Tells the POI manager, and the club manager when one exists, that the map moved.
     */
    private static void flushResources() {
        PoiManager.getInstance().onMapMoved();
        if (ClubManager.hasInstance()) {
            ClubManager.getInstance().checkMapMoved();
        }
    }

    /**
     * Adds items to overlay layer type 0 to 3. The layer's icons and hit margins are loaded once.
     * Items are merged with those already in the layer and sorted with SortableItem.sort, and the
     * per-item visibility and screen position arrays are reallocated to the new length before
     * updateLayer fills them.
     */
    public final void addOverlayItems(MapObject[] items, byte type) {
        if (overlay == null) {
            overlay = new MapLayers();
        }

        MapLayers layers = overlay;
        layers.clearLayer(type);
        switch (type) {
            case 0:
                if (layers.spriteSheet == null) {
                    try {
                        layers.spriteSheet = PoiManager.getInstance().getIcon();
                        layers.spriteSize = layers.spriteSheet.getWidth();
                        layers.hitRight[0] = new int[1];
                        layers.hitLeft[0] = new int[1];
                        layers.hitBottom[0] = new int[1];
                        layers.hitTop[0] = new int[1];
                        // Margins around the icon center: half the sprite plus 3 on one side, and
                        // 3 more than that on the other three.
                        layers.hitRight[0][0] = (layers.spriteSize >> 1) + 3;
                        layers.hitLeft[0][0] = layers.hitRight[0][0] + 3;
                        layers.hitBottom[0][0] = layers.hitRight[0][0] + 3;
                        layers.hitTop[0][0] = layers.hitRight[0][0] + 3;
                    } catch (Exception e) {
                    }
                }
                break;
            case 1:
                if (layers.pinImage == null) {
                    try {
                        layers.pinImage = Image.createImage("/user_dot.png");
                        layers.pinOffsetX = layers.pinImage.getWidth() >> 1;
                        layers.hitRight[1] = new int[1];
                        layers.hitLeft[1] = new int[1];
                        layers.hitBottom[1] = new int[1];
                        layers.hitTop[1] = new int[1];
                        layers.hitRight[1][0] = layers.pinOffsetX + 3;
                        layers.hitLeft[1][0] = layers.pinOffsetX + 3;
                        layers.hitBottom[1][0] = (layers.pinImage.getHeight() >> 1) + 3;
                        layers.hitTop[1][0] = layers.hitBottom[1][0] + 3;
                    } catch (IOException e) {
                    }
                }
                break;
            case 2:
                if (layers.dotImage == null) {
                    try {
                        layers.dotImage = Image.createImage("/search_dot.png");
                        layers.dotOffsetX = layers.dotImage.getWidth() >> 1;
                        layers.hitRight[2] = new int[1];
                        layers.hitLeft[2] = new int[1];
                        layers.hitBottom[2] = new int[1];
                        layers.hitTop[2] = new int[1];
                        layers.hitRight[2][0] = layers.dotOffsetX + 3;
                        layers.hitLeft[2][0] = layers.dotOffsetX + 3;
                        layers.hitBottom[2][0] = layers.dotImage.getHeight() + 3;
                        layers.hitTop[2][0] = 3;
                    } catch (IOException e) {
                    }
                }
                break;
            case 3:
                if (layers.icons == null) {
                    try {
                        layers.icons = new Image[3];
                        layers.icons[0] = Image.createImage("/iam_uc.png");
                        layers.icons[1] = Image.createImage("/one_uc.png");
                        layers.icons[2] = Image.createImage("/many_uc.png");
                        layers.iconOffsets = new int[3];
                        layers.iconOffsets[0] = layers.icons[0].getWidth() >> 1;
                        layers.iconOffsets[1] = layers.icons[1].getWidth() >> 1;
                        layers.iconOffsets[2] = layers.icons[2].getWidth() >> 1;
                        layers.hitRight[3] = new int[3];
                        layers.hitLeft[3] = new int[3];
                        layers.hitBottom[3] = new int[3];
                        layers.hitTop[3] = new int[3];

                        for (int i = 0; i < 3; ++i) {
                            layers.hitRight[3][i] = layers.iconOffsets[i] + 3;
                            layers.hitLeft[3][i] = layers.iconOffsets[i] + 3;
                            layers.hitBottom[3][i] = (layers.icons[i].getHeight() >> 1) + 3;
                            layers.hitTop[3][i] = layers.hitBottom[3][i] + 3;
                        }
                    } catch (IOException e) {
                    }
                }
                break;
            default:
                break;
        }

        // Held under the same lock as paint, so paint never sees the entries and the visibility
        // arrays at different lengths.
        synchronized (layers.entries) {
            MapObject[] existing = layers.entries[type];
            layers.entries[type] = new MapObject[existing.length + items.length];
            System.arraycopy(existing, 0, layers.entries[type], 0, existing.length);
            System.arraycopy(items, 0, layers.entries[type], existing.length, items.length);
            int length = layers.entries[type].length;
            Vector sorted = new Vector(length);

            for (int i = 0; i < length; ++i) {
                sorted.addElement(layers.entries[type][i]);
            }

            SortableItem.sort(sorted, 0);
            sorted.copyInto(layers.entries[type]);
            layers.visible[type] = new boolean[layers.entries[type].length];
            layers.screenX[type] = new int[layers.entries[type].length];
            layers.screenY[type] = new int[layers.entries[type].length];
        }

        layers.updateLayer(type);
    }

    /**
     * Ignored unless the map has traffic bit 8. In tile mode 1, where requestOverlayTile asks for
     * tiles with a background layer, the map's cache and grid are dropped so the tiles are fetched
     * again. Otherwise timer 2 repeats every 180000 ms while the overlay is on and allowed, and is
     * cancelled when it is not.
     */
    public final void setOverlayEnabled(boolean enabled) {
        synchronized (this) {
            if (currentMap == null || (currentMap.layerMask & 8) == 0) {
                return;
            }
            overlayEnabled = enabled;
            if (Config.tileMode == 1) {
                TileDownloader.getInstance().clearQueue();
                TileDownloader.getInstance().tileCache.flush(currentMap.kind, false);
                tileGrid.clear();
            } else if (overlayEnabled && this.isOverlayAllowed()) {
                EventScheduler.getInstance().scheduleRepeating((byte) 2, 180000, 180000);
            } else {
                EventScheduler.getInstance().cancel((byte) 2);
            }

            this.refresh();
        }

        App.needsRepaint = true;
    }

    /**
     * Inclusive tile indices, since >>> 7 divides by 128: viewX 100 and width 240 give columns 0
     * to 2.
     */
    private void updateTileRange() {
        tileMinX = viewX >>> 7;
        tileMaxX = viewX + viewWidth >>> 7;
        tileMinY = viewY >>> 7;
        tileMaxY = viewY + viewHeight >>> 7;
    }

    /**
     * When the located point's circle meets the view, every visible cell is refilled from the
     * cache, or requested when missing. The tiles under the previous point are refreshed first.
     */
    private void updateTargetPoint() {
        this.clearTargetPoint();
        if (gpsX != -1L && gpsY != -1L) {
            int zoom = this.getZoom();
            int pointX = (int) (gpsX >> zoom);
            int pointY = (int) (gpsY >> zoom);
            if (CellLocator.locating && Geometry.intersects(viewX, viewY, viewX + viewWidth, viewY + viewHeight, pointX - pointRadius, pointY - pointRadius, pointX + pointRadius, pointY + pointRadius)) {
                TileInfo info = new TileInfo();

                for (int x = this.tileMinX; x <= this.tileMaxX; ++x) {
                    for (int y = this.tileMinY; y <= this.tileMaxY; ++y) {
                        Image image;
                        if ((image = TileDownloader.getInstance().tileCache.getTile(currentIndex, x, y, layerMask, info)) == null) {
                            this.requestMapTile(x, y, fetchOnDemand);
                        } else {
                            tileGrid.setTile(x, y, image, info, true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Refreshes the tiles under the previous located point in the same way, then forgets that
     * point so this happens only once.
     */
    private void clearTargetPoint() {
        if (prevGpsX != -1L && prevGpsY != -1L) {
            int zoom = this.getZoom();
            int pointX = (int) (prevGpsX >> zoom);
            int pointY = (int) (prevGpsY >> zoom);
            if (CellLocator.locating && Geometry.intersects(viewX, viewY, viewX + viewWidth, viewY + viewHeight, pointX - pointRadius, pointY - pointRadius, pointX + pointRadius, pointY + pointRadius)) {
                TileInfo info = new TileInfo();

                for (int x = this.tileMinX; x <= this.tileMaxX; ++x) {
                    for (int y = this.tileMinY; y <= this.tileMaxY; ++y) {
                        Image image;
                        if ((image = TileDownloader.getInstance().tileCache.getTile(currentIndex, x, y, layerMask, info)) == null) {
                            this.requestMapTile(x, y, fetchOnDemand);
                        } else {
                            tileGrid.setTile(x, y, image, info, false);
                        }
                    }
                }
            }

            prevGpsX = -1L;
            prevGpsY = -1L;
        }
    }

    /**
     * Returns a copy of a 128x128 tile whose pixels in the circle's rows and columns are ANDed
     * with a mask of the circle, drawn in a fixed color. Returns null when there is no point or
     * the circle misses the tile.
     */
    public final Image maskTile(Image image, int column, int row) {
        if (gpsX != -1L && gpsY != -1L) {
            int tileLeft = (column << 7) - viewX;
            int tileTop = (row << 7) - viewY;
            int pointX = (int) gpsX >> this.getZoom();
            int pointY = (int) gpsY >> this.getZoom();
            int relX = pointX - viewX;
            int relY = pointY - viewY;
            if (Geometry.intersects(tileLeft, tileTop, tileLeft + 128, tileTop + 128, relX - pointRadius, relY - pointRadius, relX + pointRadius, relY + pointRadius)) {
                Image mask;
                Graphics maskGraphics;
                (maskGraphics = (mask = Image.createImage(128, 128)).getGraphics()).setColor(14737663);
                int circleX = relX - tileLeft - pointRadius;
                int circleY = relY - tileTop - pointRadius;
                maskGraphics.fillArc(circleX, circleY, (pointRadius << 1) - 1, (pointRadius << 1) - 1, 0, 360);
                int[] maskPixels = new int[16384];
                mask.getRGB(maskPixels, 0, 128, 0, 0, 128, 128);
                Image copy;
                Graphics copyGraphics = (copy = Image.createImage(128, 128)).getGraphics();
                int[] pixels = new int[16384];
                copyGraphics.drawImage(image, 0, 0, 0);
                copy.getRGB(pixels, 0, 128, 0, 0, 128, 128);
                int start = 0;
                int end = 16384;
                // Only rows from the circle's top are processed, or rows above its bottom when the
                // top lies above the tile; a pixel's index is row * 128 + column.
                if (circleY > 0) {
                    start = circleY << 7;
                } else {
                    int below;
                    if ((below = tileTop + 128 - relY - pointRadius) > 0) {
                        end = 16384 - (below << 7);
                    } else {
                        end = 16384;
                    }
                }

                int minColumn = 0;
                int maxColumn = 128;
                if (circleX > 0) {
                    minColumn = circleX;
                } else {
                    int right;
                    if ((right = tileLeft + 128 - relX - pointRadius) > 0) {
                        maxColumn = 128 - right;
                    } else {
                        maxColumn = 128;
                    }
                }

                int pixelColumn = 0;
                // start always begins at a row boundary, so pixelColumn tracks start % 128 and
                // wraps after 127.
                for (; start < end; start++) {
                    if (pixelColumn >= minColumn && pixelColumn <= maxColumn) {
                        pixels[start] &= maskPixels[start];
                    }

                    if (pixelColumn >= 127) {
                        pixelColumn = 0;
                    } else {
                        pixelColumn++;
                    }
                }

                return Image.createRGBImage(pixels, 128, 128, false);
            }
        }

        return null;
    }

    /**
     * Draws a four-arm crosshair at the view center, leaving a 3-pixel gap around the center; it
     * is two pixels thick on screens 14, 74, 131 and 137, and nothing is drawn on screen 111.
     */
    public final void drawCrosshair(Graphics graphics) {
        if (App.screen != 111) {
            graphics.setColor(0);
            int thickness = 1;
            if (App.screen == 14 || App.screen == 74 || App.screen == 131 || App.screen == 137) {
                thickness = 2;
            }

            for (int i = 0; i < thickness; ++i) {
                int extra = thickness - 1;
                graphics.drawLine(centerX + i, centerY - 5 - extra, centerX + i, centerY - 2);
                graphics.drawLine(centerX + i, centerY + 2 + extra, centerX + i, centerY + 5 + (extra << 1));
                graphics.drawLine(centerX - 5 - extra, centerY + i, centerX - 2, centerY + i);
                graphics.drawLine(centerX + 2 + extra, centerY + i, centerX + 5 + (extra << 1), centerY + i);
            }
        }
    }

    /**
     * Draws the map and returns true once a map is ready; before that it fills the view white and
     * returns false. Everything is drawn under the view's lock, in this order: base tiles, overlay
     * tiles, the located point's circle, the route, overlay layers, the zoom box and the
     * navigation buttons.
     */
    public final boolean paint(Graphics graphics) {
        synchronized (this) {
            if (ready) {
                int leftX = (tileMinX << 7) - viewX;
                int topY = (tileMinY << 7) - viewY;

                // Cells are drawn column by column, 128 pixels apart, starting at the first
                // visible tile's screen position, which is zero or negative.
                for (int x = tileMinX; x <= tileMaxX; ++x) {
                    int y = topY;

                    for (int k = tileMinY; k <= tileMaxY; ++k) {
                        graphics.drawImage(tileGrid.getTile(x, k), leftX, y, 0);
                        Image tile;
                        // In the default display mode white overlay tiles are skipped
                        if (overlayEnabled && this.isOverlayAllowed() && Config.tileMode == 0 && (tile = dirtyGrid.getTile(x, k)) != null && tile != emptyTile && dirtyGrid.isLoaded(x, k) && (Config.displayMode != 0 || dirtyGrid.data == null || dirtyGrid.data[x % dirtyGrid.columns][k % dirtyGrid.rows] != whiteImageBytes)) {
                            graphics.drawImage(tile, leftX, y, 0);
                        }
                        y += 128;
                    }

                    leftX += 128;
                }

                if (CellLocator.locating && gpsX != -1L && gpsY != -1L) {
                    int pointX = (int) gpsX >> this.getZoom();
                    int pointY = (int) gpsY >> this.getZoom();
                    int screenX = pointX - viewX;
                    int screenY = pointY - viewY;
                    if (Geometry.intersects(viewX, viewY, viewX + viewWidth, viewY + viewHeight, pointX - pointRadius, pointY - pointRadius, pointX + pointRadius, pointY + pointRadius)) {
                        if (Config.displayMode == 0) {
                            graphics.setColor(4485289);
                        } else {
                            graphics.setColor(13158655);
                        }

                        int radius = pointRadius;
                        // Two arcs one pixel apart give a two-pixel outline.
                        graphics.drawArc(screenX - radius, screenY - radius, (radius << 1) - 1, (radius << 1) - 1, 0, 360);
                        graphics.drawArc(screenX - radius - 1, screenY - radius - 1, (radius << 1) + 1, (radius << 1) + 1, 0, 360);
                    }
                }

                if (controller.route != null) {
                    RouteNavigator route = controller.route;
                    int offsetY = 0;
                    int offsetX = 0;
                    if (route.routeReady && graphics != null) {
                        int zoom = route.map.getZoom();
                        if (graphics != null) {
                            graphics.setColor(15615);
                            Range origin;
                            offsetX = (int) (origin = route.map.getViewOrigin()).start;
                            offsetY = (int) origin.end;
                        }

                        // Route points closer than a sixteenth of the screen width to the last
                        // drawn point are skipped.
                        int minStep = App.screenWidth >> 4;
                        int iconOffsetX = (route.pointIcon.getWidth() >> 1 << 1) - 1;
                        int iconOffsetY = route.iconHeight - (route.pointIcon.getHeight() >> 1);
                        int length = route.segments.length;
                        Rect screen = new Rect(0, 0, App.screenWidth, App.screenHeight);
                        // Connector lines join the start and end icons to the first and last route
                        // points; each line is drawn only when its bounding box meets the screen.
                        if (route.startScreen != null) {
                            int fromX = route.startScreen[0] + iconOffsetX;
                            int fromY = route.startScreen[1] + iconOffsetY;
                            int toX = (route.segments[0].xs[0] >> zoom) - offsetX;
                            int toY = (route.segments[0].ys[0] >> zoom) - offsetY;
                            int rectX = fromX > toX ? toX : fromX;
                            int rectY = fromY > toY ? toY : fromY;
                            if (Rect.intersects(new Rect(rectX, rectY, Math.abs(toX - fromX), Math.abs(toY - fromY)), screen)) {
                                RouteNavigator.drawThickLine(graphics, fromX, fromY, toX, toY);
                            }
                        }

                        if (route.endScreen != null) {
                            int toX = route.endScreen[0] + iconOffsetX;
                            int toY = route.endScreen[1] + iconOffsetY;
                            // length is lowered only to index the last segment, then restored.
                            length--;
                            int fromX = (route.segments[length].xs[route.segments[length].xs.length - 1] >> zoom) - offsetX;
                            int fromY = (route.segments[length].ys[route.segments[length].ys.length - 1] >> zoom) - offsetY;
                            length++;
                            int rectX = fromX > toX ? toX : fromX;
                            int rectY = fromY > toY ? toY : fromY;
                            if (Rect.intersects(new Rect(rectX, rectY, Math.abs(toX - fromX), Math.abs(toY - fromY)), screen)) {
                                RouteNavigator.drawThickLine(graphics, fromX, fromY, toX, toY);
                            }
                        }

                        // The extra pass with segment equal to length draws only the marker at the
                        // start of the last segment. A marker goes at the first point of every
                        // segment, and anchor 3 centers it.
                        for (int segment = 0; segment <= length; ++segment) {
                            if (segment < length) {
                                int points = route.segments[segment].xs.length;
                                int lastPointX = (route.segments[segment].xs[0] >> zoom) - offsetX;
                                int lastPointY = (route.segments[segment].ys[0] >> zoom) - offsetY;

                                // Skips points closer than minStep, always drawing up to the final point
                                for (int point = 1; point < points; ++point) {
                                    int nextX = (route.segments[segment].xs[point] >> zoom) - offsetX;
                                    int nextY = (route.segments[segment].ys[point] >> zoom) - offsetY;
                                    if (Math.abs(lastPointX - nextX) > minStep || Math.abs(lastPointY - nextY) > minStep || point == points - 1) {
                                        int fromX = lastPointX;
                                        int fromY = lastPointY;
                                        lastPointX = nextX;
                                        lastPointY = nextY;
                                        RouteNavigator.drawThickLine(graphics, fromX, fromY, nextX, nextY);
                                    }
                                }
                            }

                            if (segment > 0) {
                                graphics.drawImage(route.pointIcon, (route.segments[segment - 1].xs[0] >> zoom) - offsetX, (route.segments[segment - 1].ys[0] >> zoom) - offsetY, 3);
                            }
                        }

                        int width = route.pointIcon.getWidth();
                        int height = route.pointIcon.getHeight();
                        int shiftX = (width >> 1) + offsetX;
                        int shiftY = (height >> 1) + offsetY;
                        // The end marker is placed by its top-left corner, shifted by half its
                        // size so it sits centered on the route's last point.
                        length--;
                        int endX = (route.segments[length].xs[route.segments[length].xs.length - 1] >> zoom) - shiftX;
                        int endY = (route.segments[length].ys[route.segments[length].ys.length - 1] >> zoom) - shiftY;
                        if (Rect.intersects(new Rect(endX, endY, width, height), screen)) {
                            graphics.drawImage(route.pointIcon, endX, endY, 0);
                        }
                    }

                    if (route.guidanceValid) {
                        PopupManager.showPopupTyped(route.infoPanel, true);
                    }

                    RouteNavigator navigator = controller.route;
                    if (navigator.startIcon != null) {
                        if (navigator.startScreen != null && navigator.isOnScreen(navigator.startScreen)) {
                            graphics.drawRegion(navigator.startIcon, 0, 0, navigator.iconHalfWidth, navigator.iconHeight, 0, navigator.startScreen[0] + 3, navigator.startScreen[1] + 6, 0);
                        }

                        if (navigator.endScreen != null && navigator.isOnScreen(navigator.endScreen)) {
                            graphics.drawRegion(navigator.startIcon, navigator.iconHalfWidth, 0, navigator.iconHalfWidth, navigator.iconHeight, 0, navigator.endScreen[0] + 3, navigator.endScreen[1] + 6, 0);
                        }
                    }
                }

                if (overlay != null) {
                    MapLayers layers = overlay;

                    // Under the lock of the layer arrays, so that no layer is cleared or replaced
                    // between its visibility and its draw position being read.
                    synchronized (layers.entries) {
                        // Layer types 0 to 3, as set up by addOverlayItems.
                        for (byte type = 0; type < 4; ++type) {
                            for (int index = 0; index < layers.visible[type].length; ++index) {
                                if (layers.visible[type][index]) {
                                    layers.drawEntry(graphics, type, index);
                                }
                            }
                        }
                    }
                }

                if (scrolling) {
                    graphics.setColor(0, 0, 0);
                    graphics.drawRect(zoomBoxX, zoomBoxY, zoomBoxWidth, zoomBoxHeight);
                }

                if ((controller.route != null) && (App.screen != 68)) {
                    RouteNavigator navigator = controller.route;
                    if (navigator.isNavigating()) {
                        if (navigator.backButton.visible && navigator.currentIndex != -1) {
                            navigator.backButton.paint(graphics);
                        }

                        if (navigator.forwardButton.visible && navigator.currentIndex != navigator.segmentCount - 1) {
                            navigator.forwardButton.paint(graphics);
                        }
                    }
                }

                return true;
            }
        }
        graphics.setColor(255, 255, 255);
        graphics.fillRect(0, 0, viewWidth, viewHeight);
        return false;
    }

    /**
     * Draws the scale bar by its bottom-left corner (anchor 36) at scaleY, with the scale text on
     * a white strip one line high above it.
     */
    public final void drawScale(Graphics graphics) {
        synchronized (this) {
            if (ready && App.screen != 68) {
                graphics.drawImage(scaleBar, App.screenWidth - scaleBar.getWidth() - 2, scaleY, 36);
                graphics.setColor(255, 255, 255);
                int textY = scaleY - scaleBar.getHeight() - FontRenderer.lineHeight();
                graphics.fillRect(scaleTextX, textY, scaleTextWidth, FontRenderer.lineHeight());
                FontRenderer.drawText(graphics, scaleText, scaleTextX, textY, 0);
            }
        }
    }

    /**
     * Downloads queued for cells outside the new range are dropped first. Cells that entered the
     * visible range since the last call are filled from the cache, and missing ones are requested.
     * Cells already on screen that are still empty count as pending. Finally the drawn range
     * becomes the visible range.
     */
    public final void updateVisibleTiles() {
        if (controller.route != null) {
            controller.route.updateScreenCoords();
        }

        pendingTiles = 0;
        loadedTiles = 0;
        loadPercent = -1;
        TileDownloader.getInstance().removeTilesOutside(tileMinX, tileMinY, tileMaxX, tileMaxY, drawnMinX, drawnMinY, drawnMaxX, drawnMaxY);

        for (int x = tileMinX; x <= tileMaxX; ++x) {
            for (int y = tileMinY; y <= tileMaxY; ++y) {
                if (y < drawnMinY || y > drawnMaxY || x < drawnMinX || x > drawnMaxX) {
                    TileInfo info = new TileInfo();
                    Image image;
                    // In tile mode 1 a missing cell is requested as an overlay tile when the
                    // overlay is on, and as a map tile otherwise. In mode 0 both may be requested,
                    // and the overlay cell is marked not loaded unless skipCache is set.
                    if (Config.tileMode == 1) {
                        if ((image = TileDownloader.getInstance().tileCache.getTile(currentIndex, x, y, layerMask, info)) == null && overlayEnabled) {
                            if (fetchOnDemand) {
                                this.requestOverlayTile(x, y);
                            }

                            image = emptyTile;
                        } else if (image == null) {
                            this.requestMapTile(x, y, fetchOnDemand);
                            image = emptyTile;
                        }

                        tileGrid.setTile(x, y, image, info, true);
                    } else {
                        if ((image = TileDownloader.getInstance().tileCache.getTile(currentIndex, x, y, layerMask, info)) == null) {
                            this.requestMapTile(x, y, fetchOnDemand);
                            image = emptyTile;
                        }

                        tileGrid.setTile(x, y, image, info, true);
                        if (overlayEnabled && this.isOverlayAllowed()) {
                            if (fetchOnDemand) {
                                this.requestOverlayTile(x, y);
                            }

                            if (!skipCache) {
                                // Grid cells are addressed by tile coordinate modulo the grid
                                // size, so a cell reused for a new tile must be marked not loaded.
                                dirtyGrid.loaded[x % dirtyGrid.columns][y % dirtyGrid.rows] = false;
                            }
                        }
                    }
                } else {
                    if (Config.tileMode == 1) {
                        // Cells kept from the last pass count as pending only while they still
                        // show emptyTile or an unloaded overlay.
                        if (tileGrid.getTile(x, y) == emptyTile) {
                            pendingTiles++;
                        }
                    } else {
                        if (tileGrid.getTile(x, y) == emptyTile) {
                            ++pendingTiles;
                        }

                        if (overlayEnabled && this.isOverlayAllowed() && !dirtyGrid.isLoaded(x, y)) {
                            ++pendingTiles;
                        }
                    }
                }
            }
        }

        if (TileDownloader.getInstance() != null) {
            TileDownloader.getInstance().wakeUp();
        }

        // Same fixed-point progress as in setTileImage; with nothing pending it is 100.
        if ((loadPercent = pendingTiles > 0 ? (loadedTiles << 6) / pendingTiles * 100 >>> 6 : 100) > 100) {
            loadPercent = 100;
        }

        drawnMinX = tileMinX;
        drawnMaxX = tileMaxX;
        drawnMinY = tileMinY;
        drawnMaxY = tileMaxY;
    }

    public final synchronized int getMapFlags() {
        return currentMap == null ? 0 : currentMap.layerMask;
    }

    /**
     * Recomputes the circle radius for a new level. A radius of 1 marks a point without an edge
     * and stays 1.
     */
    private void updateScale() {
        if (CellLocator.locating) {
            long dx = gpsX - edgeX;
            long dy = gpsY - edgeY;
            if (pointRadius != 1) {
                pointRadius = (int) Math.sqrt((double) Math.abs(dx * dx + dy * dy)) >> this.getZoom();
            }

            if (Config.displayMode != 0) {
                this.updateTargetPoint();
            }
        }
    }

    /**
     * Applies the zoom box: the box center on the old level becomes the view center on the new
     * one. Example: viewX 100, box x 60 and width 120, one level apart: (100 + 60 + 60) << 1 =
     * 440, minus 120 gives viewX 320. The zoom box state is then cleared, timer 9 is cancelled and
     * listeners are told.
     */
    public final void finishZoomGesture() {
        synchronized (this) {
            if (pendingZoom != 0) {
                SortableItem fromLevel = (SortableItem) currentMap.items.elementAt(currentIndex);
                SortableItem toLevel = (SortableItem) currentMap.items.elementAt(currentIndex + pendingZoom);
                currentIndex += pendingZoom;
                this.setFixedPosition((long) ((viewX + zoomBoxX + (zoomBoxWidth >>> 1) << fromLevel.sortKey - toLevel.sortKey) - (viewWidth >>> 1)),
                        (long) ((viewY + zoomBoxY + (zoomBoxHeight >>> 1) << fromLevel.sortKey - toLevel.sortKey) - (viewHeight >>> 1)));
                this.updateScaleBar();
                this.refresh();
            }

            scrolling = false;
            pendingZoom = 0;
            zoomBoxX = 0;
            zoomBoxY = 0;
        }

        EventScheduler.getInstance().cancel((byte) 9);
        controller.onZoomChanged();
        this.updateScale();
        PoiManager.getInstance().requestPoints();
        if (ClubManager.hasInstance()) {
            ClubManager.getInstance().scheduleRefresh(true);
        }

        App.needsRepaint = true;
    }

    /**
     * Returns the pixels to scroll in this step. Speed ramps up linearly to scrollStep over the
     * first second and is at least 1. Example: scrollStep 12 at 500 ms gives speed 6 and a total
     * of 500 * 6 >>> 6 = 46 pixels, minus what was already applied.
     */
    private int computeScrollDelta() {
        long now = activeReleased != 0 ? releaseStamp : (activeKeys != 0 ? System.currentTimeMillis() : 0L);
        long elapsed = now - frameBase;
        int speed;
        int elapsedMillis;
        // Scroll speed ramps up during the first second of a key press
        if ((elapsedMillis = (int) elapsed) < 1000) {
            if ((speed = elapsedMillis * scrollStep / 1000) == 0) {
                speed = 1;
            }
        } else {
            speed = scrollStep;
        }

        lastStep = (int) ((elapsed < 0L ? 0L : elapsed) * speed >>> 6);
        int delta = lastStep - keyAccumulator;
        synchronized (keyLock) {
            if (heldKeys != 0 || releasedKeys != 0) {
                keyAccumulator += delta;
            }
        }

        return delta;
    }

    /**
     * Adds one pending level if a higher index exists, shows the zoom box and schedules timer 9
     * for 750 ms later; the level itself changes only in finishZoomGesture.
     */
    private void zoomIn() {
        int changed = 0;
        synchronized (this) {
            if (pendingZoom + currentIndex < tileSlots.length - 1) {
                scrolling = true;
                ++pendingZoom;
                this.updateZoomBox(false);
                changed = 2;
            }
        }

        if (changed != 0) {
            EventScheduler.getInstance().scheduleOnce((byte) 9, 750);
            App.needsRepaint = true;
        }
    }

    /**
     * Returns false at index 0. In zoom-box mode it undoes one pending level and closes the box
     * when none are left. Otherwise the level drops by one at once and the view center is kept:
     * viewX 320 with half width 120, one level apart, gives (440 >> 1) - 120 = 100.
     */
    private boolean zoomOut() {
        if (pendingZoom + currentIndex > 0) {
            if (scrolling) {
                boolean stillZooming = false;
                synchronized (this) {
                    --pendingZoom;
                    if (pendingZoom > 0) {
                        scrolling = true;
                        this.updateZoomBox(true);
                        stillZooming = true;
                    } else {
                        pendingZoom = 0;
                        scrolling = false;
                        zoomBoxX = 0;
                        zoomBoxY = 0;
                    }
                }

                if (stillZooming) {
                    EventScheduler.getInstance().scheduleOnce((byte) 9, 750);
                } else {
                    EventScheduler.getInstance().cancel((byte) 9);
                }
            } else {
                synchronized (this) {
                    pendingZoom = 0;
                    SortableItem fromLevel = (SortableItem) currentMap.items.elementAt(currentIndex);
                    --currentIndex;
                    SortableItem toLevel = (SortableItem) currentMap.items.elementAt(currentIndex);
                    long x = (long) ((viewX + (viewWidth >>> 1) >> toLevel.sortKey - fromLevel.sortKey) - (viewWidth >>> 1));
                    long y = (long) ((viewY + (viewHeight >>> 1) >> toLevel.sortKey - fromLevel.sortKey) - (viewHeight >>> 1));
                    this.setFixedPosition(x, y);
                    this.updateScaleBar();
                    this.refresh();
                }
            }

            // This also runs when the last pending box level was undone, even though currentIndex
            // did not change.
            if (!scrolling) {
                controller.onZoomChanged();
                this.updateScale();
                PoiManager.getInstance().requestPoints();
                if (ClubManager.hasInstance()) {
                    ClubManager.getInstance().scheduleRefresh(true);
                }
            }

            App.needsRepaint = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Measures the real distance that the scale image's width spans along the view's top row, and
     * formats it. Under 1000 it is given in tens, so 857 gives 850; otherwise it is whole
     * thousands, a comma and the hundreds digit, so 2345 gives 2,3. The text is centered over the
     * bar.
     */
    public final void updateScaleBar() {
        Range left = new Range();
        Range right = new Range();
        int zoom = this.getZoom();
        left.start = viewX << zoom;
        left.end = viewY << zoom;
        right.start = viewX + scaleBar.getWidth() << zoom;
        right.end = viewY << zoom;
        double[] from = projection.toLatLon(left);
        double[] to = projection.toLatLon(right);
        double distance;
        if ((distance = MapProjection.distance(from[0], from[1], to[0], to[1])) < 1000.0D) {
            scaleText = new StringBuffer().append(10 * (int) (distance / 10.0D)).append("м").toString();
        } else {
            scaleText = new StringBuffer().append((int) (distance / 1000.0D)).append(",").append((int) (distance % 1000.0D / 100.0D)).append("км").toString();
        }

        scaleTextWidth = FontRenderer.textWidth(scaleText);
        scaleTextX = App.screenWidth - scaleTextWidth - (scaleBar.getWidth() - scaleTextWidth >> 1) - 2;
    }

    /**
     * Keeps viewX and viewY between 0 and the maximum offsets. Only an actual change calls
     * setFixedPosition, which also updates the overlay.
     */
    private void clampViewport() {
        long x = (long) viewX;
        long y = (long) viewY;
        boolean clamped = false;
        if (viewX < 0) {
            x = 0L;
            clamped = true;
        } else if (viewX > maxOffsetX) {
            x = (long) maxOffsetX;
            clamped = true;
        }

        if (viewY < 0) {
            y = 0L;
            clamped = true;
        } else if (viewY > maxOffsetY) {
            y = (long) maxOffsetY;
            clamped = true;
        }

        if (clamped) {
            this.setFixedPosition(x, y);
        }
    }
}
