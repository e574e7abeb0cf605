package unnamed;

/**
 * Plain holder of a named location with a time span and a zoom level.
 */
final class Place {
    public double latitude;
    public double longitude;
    public long startTime;
    public long endTime;
    public int zoom;
    public String name;
}
