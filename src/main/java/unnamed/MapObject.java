/*
 * A map object with anchor coordinates, a width, label, priority, a kind that names its layer and
 * an icon index; the copy constructor duplicates all seven fields, and score orders objects by
 * screenY, returning -1 when its own is smaller.
 */
package unnamed;

final class MapObject implements Scorer
{
    int screenX;
    int screenY;
    int width;
    String label;
    int priority;
    public byte kind;
    int iconIndex;

    MapObject() {}

    MapObject(MapObject other)
    {
        screenX = other.screenX;
        screenY = other.screenY;
        width = other.width;
        label = other.label;
        priority = other.priority;
        kind = other.kind;
        iconIndex = other.iconIndex;
    }

    public final int score(Object o)
    {
        if (screenY < ((MapObject)o).screenY)
        {
            return -1;
        }
        else if (screenY > ((MapObject)o).screenY)
        {
            return 1;
        }
        return 0;
    }
}
