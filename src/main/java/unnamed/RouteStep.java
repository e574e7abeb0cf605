/*
 * Holds one parsed route maneuver: type code, optional text and polyline points.
 */
package unnamed;

final class RouteStep {
    /**
     * Codes above 100 add "съезд" to the matching base maneuver.
     */
    short type;
    String text;
    int[] xs;
    int[] ys;
}
