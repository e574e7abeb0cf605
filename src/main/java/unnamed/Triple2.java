/*
 * Holds three int values in package fields, with no behaviour.
 */
package unnamed;

final class Triple2
{
    int first;
    int second;
    int third;
}
