package unnamed;

import java.util.Vector;

/**
 * One map of the map list: its size, server, layers, zoom ids, opening position, three reference
 * points and traffic region. The traffic layer id and the opening zoom default to -1, none.
 */
public final class NavState
{
    public long sizeX;
    public long sizeY;
    public long startX;
    public long startY;
    public String title;
    public String server;
    public boolean noSemaphore;
    public int kind;
    public boolean routing;
    public int satelliteLayerId;
    public int hybridLayerId;
    public int mapLayerId;
    public int trafficLayerId = -1;
    public int layerMask;
    public Vector items = new Vector();
    public int streetZoomId;
    public int houseZoomId;
    public int localityZoomId;
    public int bridgeZoomId;
    public int metroZoomId;
    public int unknownZoomId;
    public int railwayZoomId;
    public long openX;
    public long openY;
    public int openZoom = -1;
    public long x1;
    public long y1;
    public long x2;
    public long y2;
    public long x3;
    public long y3;
    public double lat1;
    public double lon1;
    public double lat2;
    public double lon2;
    public double lat3;
    public double lon3;
    public int trafficX;
    public int trafficY;
    public int trafficWidth;
    public int trafficHeight;
    public int version;
}
