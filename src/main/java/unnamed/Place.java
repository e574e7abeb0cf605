package unnamed;

/**
 * Plain holder of a named location with its screen position and its category index.
 */
final class Place {
    public double longitude;
    public double latitude;
    public long screenX;
    public long screenY;
    public int categoryIndex;
    public String name;
}
