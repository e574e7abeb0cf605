package unnamed;

/**
 * Plain holder of a named location with its screen position and a zoom level.
 */
final class Place {
    public double longitude;
    public double latitude;
    public long screenX;
    public long screenY;
    public int zoom;
    public String name;
}
