/*
 * Singleton that fetches the user's point-of-interest categories and waypoints from a server and
 * turns them into map overlay items. requestPoints asks for the category list when none is loaded.
 * loadCategories parses that list, restores the selection, and then either downloads a newer icon
 * sheet or requests points. saveIcons stores a downloaded sheet in a record store and then
 * requests points. loadGpx parses the returned waypoints and caches their screen positions, and
 * updateMapPois adds the points of selected categories to the map. The selection lives in
 * selectedCatIds and in the comma list built by updateSelectedList, which must be rebuilt after
 * every change. sendAddPoint posts a new point with a checksum over its fields, and
 * parseAddPointResult reads the reply.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Catches and parses user POI data from server
 *
 */
public final class PoiManager extends BaseParser {
    /**
     * Created lazily by the first getInstance call.
     */
    private static PoiManager instance = null;
    /**
     * Waypoints received from server
     */
    public Place[] waypoints;
    /**
     * Becomes false when updateSelectedList finds no selected category; while false, requestPoints
     * and onMapMoved send nothing.
     */
    public boolean hasSelectedCategories = true;
    /**
     * Server indexes of the selected categories joined by commas, e.g. "2,5"; sent as the catlist
     * parameter.
     */
    private String selectedCatList = "";
    /**
     * Server index, not array position, of the category for a new point; set by selectCategory and
     * sent as catidx.
     */
    public int selectedCatIdx = -1;
    public String comment = "";
    /**
     * Vector of id's to select by default
     */
    public Vector selectedCatIds;
    /**
     * Coordinates to send in waypoint on server via add point command
     */
    public double lat = 0.0;

    public double lon = 0.0;
    /**
     * Kept in server list order; replaced by every non-error category response, and null after a
     * failed parse.
     */
    public PoiCategory[] categories;
    /**
     * Icon sheet decoded from the record store or from a download; loadCategories gives each
     * category its row in it.
     */
    private Image icon;
    /**
     * Map-space view center, shifted left by the zoom, at the last points request; onMapMoved
     * measures movement from here and treats 0 as unset.
     */
    private int lastCenterX = 0;
    private int lastCenterY = 0;

    /**
     * Version of the sheet held in the record store, kept at 0 when no record exists; a greater
     * serverIconsVersion from the category list triggers a download.
     */
    private int storedIconsVersion;
    private int serverIconsVersion;

    /**
     * loadIcons also sets storedIconsVersion, which must be known before the first category list
     * is compared against it.
     */
    private PoiManager() {
        byte[] iconData = loadIcons();
        this.icon = ImageDecoder.createImage(iconData);
    }

    public static PoiManager getInstance() {
        if (instance == null) instance = new PoiManager();
        return instance;
    }

    /**
     * Returns false without touching storage when the bytes do not decode; storage errors are
     * swallowed and the method still returns true. The record holds the version int, the length
     * int and the bytes, the same layout loadIcons reads.
     */
    public final boolean saveIcons(byte[] iconData) {
        this.icon = ImageDecoder.createImage(iconData);
        if (this.icon == null) return false;
        this.storedIconsVersion = this.serverIconsVersion;
        byte[] data = iconData;

        try {
            // Fails quietly when no store exists yet; deleting first leaves a single icon record.
            RecordStore.deleteRecordStore("YaMap200_iconpoi");
        } catch (Exception e) {
        }

        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("YaMap200_iconpoi", true);

            ByteArrayOutputStream baoStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(baoStream);
            dataOutputStream.writeInt(this.storedIconsVersion);

            dataOutputStream.writeInt(data.length);
            dataOutputStream.write(data);
            dataOutputStream.close();
            data = baoStream.toByteArray();

            // After the delete the store is normally empty, so addRecord creates record 1, the id
            // loadIcons reads.
            int numRecords = rs.getNumRecords();
            if (numRecords > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);

        } catch (Exception ex) {
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException ignored) {

            }
        }
        // The icons are now current, so points are requested just as in the no-download branch of
        // loadCategories.
        this.requestPoints();
        return true;
    }

    /**
     * Returns true only when points were requested here; false when an icon download was queued
     * instead or no categories are loaded.
     */
    public final boolean loadCategories(byte[] categoryData) {
        PoiCategory[] cats;
        int catidx;
        cats = null;
        catidx = 0;
        String tagName;
        ResponseAttributes attrs;
        boolean errorReceived = false;

        boolean pointsRequested = false;

        // When no parser can be made, cats stays null and the current categories are cleared.
        if ((attrs = createParser(categoryData)) != null) {
            try {
                for (tagName = nextTag(attrs); tagName != null; tagName = nextTag(attrs))
                    if (tagName.compareTo("error") == 0) {
                        errorReceived = true;
                        break;
                    } else if (tagName.compareTo("catlist") == 0) {
                        String attrName = null;
                        PoiCategory category;
                        int attrCount = attrs.attributeCount;
                        for (int i = 0; i < attrCount; i++) {
                            // The count attribute sizes the array; without it the first store into
                            // cats throws and the whole list is discarded.
                            if ((attrName = attrs.getAttributeName(i)).equals("iconsversion"))
                                this.serverIconsVersion = Integer.parseInt(attrs.getAttributeValue(i));
                            else if (attrName.equals("count"))
                                cats = new PoiCategory[Integer.parseInt(attrs.getAttributeValue(i))];
                        }
                        String text = parseUntil(tagName, attrs);
                        category = null;
                        boolean readSelection = false;
                        boolean defaultShowFound = false;
                        // default_show sets the selection only on the first load; later loads
                        // leave new entries unselected and rely on the saved ids below.
                        if (this.selectedCatIds == null) readSelection = true;
                        for (; text != null; text = parseUntil(tagName, attrs)) {
                            // Every child element takes the next slot; only attributes of cat
                            // elements are read.
                            category = new PoiCategory();
                            if (text.compareTo("cat") == 0) {
                                attrName = null;
                                attrCount = attrs.attributeCount;

                                for (int i = 0; i < attrCount; i++)
                                    if ((attrName = attrs.getAttributeName(i)).equals("idx"))
                                        category.index = Integer.parseInt(attrs.getAttributeValue(i));
                                    else if (attrName.equals("name"))
                                        category.name = attrs.getAttributeValue(i);
                                    else if (attrName.equals("default_show")) {
                                        boolean def = Integer.parseInt(attrs.getAttributeValue(i)) == 1;
                                        if (readSelection) {
                                            category.selected = def;
                                            defaultShowFound = true;
                                        }
                                    }
                                if (!defaultShowFound && readSelection) category.selected = true;
                            }
                            // The icon sheet has one row per category, in list order.
                            category.iconRow = catidx;
                            cats[catidx] = category;
                            catidx++;
                        }

                    }
            } catch (Exception e) {
                // Any failure, such as a bad number or more children than count, discards the
                // whole list.
                cats = null;
            }
        }
        // on an error response the previously loaded categories are kept
        if (!errorReceived) this.categories = cats;
        if (this.categories != null) {

            // First successful load builds the saved selection from the default_show flags.
            if (this.selectedCatIds == null) {
                this.selectedCatIds = new Vector();
                for (int i = 0; i < this.categories.length; i++)
                    if (this.categories[i].selected)
                        this.selectedCatIds.addElement(new Integer(this.categories[i].index));
            }

            // Marks each saved id as selected; ids no longer on the server are skipped.
            for (int i = 0; i < this.selectedCatIds.size(); i++)
                for (int j = 0; j < this.categories.length; j++)
                    if (this.categories[j].index == ((Integer) this.selectedCatIds.elementAt(i)).intValue()) {
                        this.categories[j].selected = true;
                        break;
                    }

            this.updateSelectedList();

            // A newer sheet is fetched as item type 6; points are requested later from saveIcons.
            if (serverIconsVersion > storedIconsVersion) {
                NetworkClient networkClient = NetworkClient.getInstance();
                App app = App.getInstance();
                StringBuffer url = new StringBuffer();
                url.append(RequestBuilder.baseUrl);
                url.append("/caticons24.png");
                networkClient.send(new PrioritizedItem((byte) 6, app, url.toString()));
            } else {
                this.requestPoints();
                pointsRequested = true;
            }
        } else {
            pointsRequested = false;
        }
        return pointsRequested;
    }

    /**
     * Walks waypoints from last to first, so overlay order is reversed; a point whose category is
     * not loaded stays hidden. Example: three waypoints with only the first and last visible give
     * realCount 2 and objects for indexes 2, then 0.
     */
    public final void updateMapPois() {
        if (this.waypoints == null || this.categories == null)
            return;
        MapObject o;
        MapObject objs[] = new MapObject[this.waypoints.length];
        boolean visible = false;
        int realCount = 0;
        for (int i = this.waypoints.length - 1; i >= 0; i--) {
            int catIndex = this.waypoints[i].categoryIndex;
            visible = false;
            for (int j = 0; j < this.categories.length; j++)
                if (this.categories[j].index == catIndex) {
                    visible = this.categories[j].selected;
                    break;
                }

            if (visible) {
                o = objs[realCount] = new MapObject();
                o.screenX = (int) this.waypoints[i].screenX;
                o.screenY = (int) this.waypoints[i].screenY;
                // The width field carries the waypoint's array index, and priority carries the
                // current map id.
                o.width = i;
                o.priority = MapView.getInstance().getCurrentMapId();
                o.label = this.waypoints[i].name;
                o.kind = 0;
                // Unnamed points take their category's name; categoryOf finds it because the
                // visibility loop already matched that index.
                if (o.label == null || o.label.equals(""))
                    o.label = this.categoryOf(this.waypoints[i].categoryIndex).name;
                realCount++;
            }
        }
        MapObject realObjs[] = new MapObject[realCount];
        System.arraycopy(objs, 0, realObjs, 0, realObjs.length);
        // Nothing is added when no point is visible.
        if (realCount > 0) MapView.getInstance().addOverlayItems(realObjs, (byte) 0);

    }

    /**
     * The category with the given server index, or null.
     */
    final PoiCategory categoryOf(int index) {
        // Linear search by server index; the caller must ensure categories is loaded.
        for (int i = 0; i < this.categories.length; i++)
            if (this.categories[i].index == index) return this.categories[i];
        return null;
    }

    public static void refreshMap() {
        MapView.getInstance().setOverlayType((byte) 0);
    }

    /**
     * index is an array position. true selects; false clears a selected category but selects an
     * unselected one, since selected becomes enabled || !selected. putBack is false only when a
     * selected category is cleared, which removes its id from selectedCatIds.
     */
    public final void setCategoryChecked(int index, boolean enabled) {
        boolean putBack = true;
        if (!enabled) {
            if (this.categories[index].selected) putBack = false;
        }

        boolean contains = false;
        int containingIndex = 0;
        for (int i = 0; i < this.selectedCatIds.size(); i++)
            if (((Integer) this.selectedCatIds.elementAt(i)).intValue() == this.categories[index].index) {
                contains = true;
                containingIndex = i;
                break;
            }

        if (contains) {
            // Rewrites the same id in place, so an id never appears twice.
            if (putBack) this.selectedCatIds.setElementAt(new Integer(this.categories[index].index), containingIndex);
            else this.selectedCatIds.removeElementAt(containingIndex);
        } else {
            if (putBack)
                this.selectedCatIds.addElement(new Integer(this.categories[index].index));
        }
        this.categories[index].selected = enabled || !this.categories[index].selected;
        this.updateSelectedList();

        App.getInstance().refresh();
    }

    /**
     * Converts an array position to the server index that sendAddPoint sends.
     */
    public final void selectCategory(int index) {
        this.selectedCatIdx = this.categories[index].index;
    }

    /**
     * Needs sessionState of at least 1. With no categories it first fetches the list as item type
     * 5, and loadCategories later calls back here. It sends nothing when no category is selected
     * or uuid is empty. Otherwise it schedules one event 8 after 120000 ms and records the view
     * center.
     */
    public final void requestPoints() {

        App app = App.getInstance();

        if (App.sessionState < 1) return;

        if (this.categories == null) {
            NetworkClient networkClient = NetworkClient.getInstance();
            StringBuffer url = new StringBuffer();
            url.append(RequestBuilder.baseUrl);
            url.append("/userpoi/getcatlist");
            networkClient.send(new PrioritizedItem((byte) 5, app, url.toString()));
            return;
        }
        if (!this.hasSelectedCategories || this.selectedCatList.length() <= 0 || App.uuid.equals(""))
            return;
        EventScheduler.getInstance().scheduleOnce((byte) 8, 120000);
        MapView map = MapView.getInstance();
        Keyframe state = map.getViewBounds();
        Range screenOrigin = map.getViewOrigin();
        // + binds tighter than <<, so the center is (origin + half screen) << zoom: origin 100,
        // width 240, zoom 2 give (100 + 120) << 2 = 880.
        this.lastCenterX = (int) screenOrigin.start + (App.screenWidth >> 1) << state.index;
        this.lastCenterY = (int) screenOrigin.end + (App.screenHeight >> 1) << state.index;

        NetworkClient networkClient = NetworkClient.getInstance();
        StringBuffer url = new StringBuffer();
        url.append(RequestBuilder.baseUrl);
        url.append("/userpoi/getpoints?zoom=");
        url.append(state.index);
        url.append("&uuid=");
        url.append(App.uuid);
        url.append("&tl_lat=");
        // The bounds fields time, x, y and z are sent in that order as tl_lat, tl_lon, br_lat and
        // br_lon.
        url.append(MapView.formatCoordinate(state.time));
        url.append("&tl_lon=");
        url.append(MapView.formatCoordinate(state.x));
        url.append("&br_lat=");
        url.append(MapView.formatCoordinate(state.y));
        url.append("&br_lon=");
        url.append(MapView.formatCoordinate(state.z));
        url.append("&catlist=");
        url.append(this.selectedCatList);
        url.append("&compressed=1");
        networkClient.send(new PrioritizedItem((byte) 20, app, url.toString()));
    }

    /**
     * Requests new points only once the center has moved a full screen width or height, scaled by
     * zoom, from the last request: width 240 at zoom 2 needs 960 units.
     */
    public final void onMapMoved() {
        if (!this.hasSelectedCategories) return;

        MapView map = MapView.getInstance();
        Range screenOrigin = map.getViewOrigin();
        int zoom = map.getZoom();
        int centerX = (int) screenOrigin.start + (App.screenWidth >> 1) << zoom;
        int centerY = (int) screenOrigin.end + (App.screenHeight >> 1) << zoom;

        if (Math.abs(centerX - this.lastCenterX) < App.screenWidth << zoom &&
                Math.abs(centerY - this.lastCenterY) < App.screenHeight << zoom)
            return;
        // Gives the check a reference point when requestPoints returns before recording a center.
        if (this.lastCenterX == 0) this.lastCenterX = centerX;
        if (this.lastCenterY == 0) this.lastCenterY = centerY;

        this.requestPoints();
    }

    /**
     * Joins selected server indexes in category order, e.g. selected 2 and 5 give "2,5"; an empty
     * result clears hasSelectedCategories. It does nothing while categories is null.
     */
    private void updateSelectedList() {
        if (this.categories != null) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < this.categories.length; i++)
                if (this.categories[i].selected) {
                    if (sb.length() != 0) sb.append(",");
                    sb.append(this.categories[i].index);
                }
            this.selectedCatList = sb.toString();
            this.hasSelectedCategories = this.selectedCatList.length() != 0;
        }
    }

    /**
     * Parses GPX xml with user POIs
     *
     * @param data gpx file byte array
     */
    public final void loadGpx(byte[] data) {
        // An error tag returns early and keeps the old waypoints; any exception, including a
        // missing count, leaves waypoints null.
        int pointCount = 0;
        Place newWaypoint = null;
        Place[] pointTmp = null;
        ResponseAttributes attrs;

        if ((attrs = createParser(data)) != null) {

            try {

                for (String tagName = nextTag(attrs); tagName != null; tagName = nextTag(attrs))
                    if (tagName.compareTo("error") == 0) {
                        return;
                    } else if (tagName.compareTo("gpx") == 0) {
                        int attrCount = attrs.attributeCount;
                        String attrName = null;
                        for (int i = 0; i < attrCount; i++)
                            if (attrs.getAttributeName(i).equals("count"))
                                pointTmp = new Place[Integer.parseInt(attrs.getAttributeValue(i))];

                        String text = null;
                        for (; (text = parseUntil(tagName, attrs)) != null; ) {
                            newWaypoint = new Place();
                            if (text.compareTo("wpt") == 0) {
                                attrCount = attrs.attributeCount;
                                for (int i = 0; i < attrCount; i++)
                                    if ((attrName = attrs.getAttributeName(i)).equals("lat"))
                                        newWaypoint.latitude = Double.parseDouble(attrs.getAttributeValue(i));
                                    else if (attrName.equals("lon"))
                                        newWaypoint.longitude = Double.parseDouble(attrs.getAttributeValue(i));
                                    else if (attrName.equals("catidx"))
                                        newWaypoint.categoryIndex = Integer.parseInt(attrs.getAttributeValue(i));
                                // A name is read only when it is the very next tag after the wpt
                                // element.
                                text = nextTag(attrs);
                                if (text != null && text.compareTo("name") == 0)
                                    newWaypoint.name = readStringOrNull(attrs);
                            }
                            pointTmp[pointCount] = newWaypoint;
                            pointCount++;
                            // Stops reading children once the count-sized array is full.
                            if (pointCount == pointTmp.length) break;
                        }

                    }
            } catch (Exception e) {
                pointTmp = null;
            }
        }

        // Replaced even when parsing produced null, which hides all points in updateMapPois.
        this.waypoints = pointTmp;

        if (this.waypoints != null) {
            MapView map = MapView.getInstance();
            Range screen;
            for (int i = 0; i < this.waypoints.length; i++) {
                screen = map.projection.toScreen(this.waypoints[i].latitude, this.waypoints[i].longitude);
                // The screen position is cached in screenX and screenY, which updateMapPois()
                // reads as X and Y.
                this.waypoints[i].screenX = screen.start;
                this.waypoints[i].screenY = screen.end;
            }
        }

    }

    /**
     * Forces the overlay on so the new point can be shown. The comment text is converted by
     * StringCodec, then URL-encoded.
     */
    public final void sendAddPoint() {
        if (!this.hasSelectedCategories) {
            this.hasSelectedCategories = true;
            this.updateMapPois();
            App.getInstance().refresh();
        }
        NetworkClient networkClient = NetworkClient.getInstance();
        App app = App.getInstance();
        StringBuffer url = new StringBuffer();
        url.append(RequestBuilder.baseUrl);
        url.append("/userpoi/addpoint?catidx=");
        url.append(this.selectedCatIdx);
        url.append("&uuid=");
        url.append(App.uuid);

        String decodedComment = "";
        if (this.comment.length() > 0) {
            decodedComment = StringCodec.decodeCyrillic(this.comment);
            url.append("&comment=");
            url.append(UrlEncoder.encode(decodedComment));
        }

        String latStr = MapView.formatCoordinate(this.lat);
        String lonStr = MapView.formatCoordinate(this.lon);

        url.append("&lat=");
        url.append(latStr);
        url.append("&lon=");
        url.append(lonStr);

        // The checksum source is lat, lon, category index and, if present, the converted comment,
        // XORed with uuid before the CRC.
        StringBuffer crcSource = new StringBuffer();
        crcSource.append(latStr);
        crcSource.append(lonStr);
        crcSource.append(this.selectedCatIdx);
        if (this.comment.length() > 0) crcSource.append(decodedComment);

        int crc = StringUtil.computeCrc(MapView.xorWithKey(crcSource.toString(), App.uuid));

        url.append("&packetid=");
        // Negative CRCs are sent as unsigned 32-bit values: -1 + 2147483647 + 2147483648 + 1 =
        // 4294967295.
        if (crc < 0) url.append(crc + (long) Integer.MAX_VALUE - (long) Integer.MIN_VALUE + 1);
        else url.append(crc);

        // Cleared before sending, whatever the outcome of the request.
        this.comment = "";
        networkClient.send(new PrioritizedItem((byte) 25, app, url.toString(),
                "Отправка точки",
                10));
    }

    /**
     * Returns "true" for point_added, the error text for error, or null when there is no parser or
     * parsing fails; the last matching tag wins.
     */
    public static String parseAddPointResult(byte[] result) {
        ResponseAttributes attrs;
        String tagName;
        String response = null;

        if ((attrs = createParser(result)) != null) {

            try {
                for (tagName = nextTag(attrs); tagName != null; tagName = nextTag(attrs))
                    if (tagName.compareTo("error") == 0)
                        response = readStringOrNull(attrs);
                    else if (tagName.compareTo("point_added") == 0)
                        response = "true";
            } catch (Exception e) {
                response = null;
            }
        }
        return response;
    }

    public final Image getIcon() {
        return icon;
    }

    /**
     * Opening with create set to true makes an empty store on first run, and then null is
     * returned. It reads record 1 as version, length and bytes. The finally block closes the store
     * on every return path.
     */
    private byte[] loadIcons() {
        byte[] data = null;
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("YaMap200_iconpoi", true);

            int numRecords = rs.getNumRecords();
            if (0 == numRecords) return null;
            byte[] record = rs.getRecord(1);

            DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(record));
            this.storedIconsVersion = dataInputStream.readInt();
            data = new byte[dataInputStream.readInt()];
            dataInputStream.read(data);
            dataInputStream.close();

        } catch (Exception ex) {
            return data;
        } finally {
            try {
                if (rs != null) rs.closeRecordStore();
            } catch (RecordStoreException ignored) {
            }
        }
        return data;
    }
}
