/*
 * Holds two strings as a plain pair of public fields.
 */
package unnamed;

public final class StringPair
{
    public String first;
    public String second;
}
