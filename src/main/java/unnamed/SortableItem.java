/*
 * Holds a size and a sort key, and sorts a Vector of Scorer elements in place with a recursive
 * quicksort that keeps an element left of the pivot when its score against the pivot is -1 or 0.
 * With this class's score, larger sort keys are moved toward the front.
 */
package unnamed;

import java.util.Vector;

public final class SortableItem implements Scorer
{
    public int width;
    public int height;
    public int sortKey;

    public final int score(Object o)
    {
        // Equal keys also give -1, so score never returns 0 and each of two equal items ranks
        // before the other.
        if (sortKey < ((SortableItem)o).sortKey)
        {
            return 1;
        }
        return -1;
    }

    public static void sort(Vector vector, int order)
    {
        // An empty or one-element Vector returns at once, since high is then not above low.
        quickSort(vector, 0, vector.size() - 1);
    }

    private static void quickSort(Vector vector, int low, int high)
    {
        if (low >= high)
        {
            return;
        }
        int left = low;
        int right = high;
        // Midpoint of the range: low 0 and high 7 give 0 - (-7 / 2) = 0 - (-3) = 3, as Java
        // integer division truncates toward zero.
        int pivot = left - (left - right) / 2;

        while (left < right)
        {

            for (; left < pivot && (((Scorer)vector.elementAt(left)).score(vector.elementAt(pivot)) == -1 || ((Scorer)vector.elementAt(left)).score(vector.elementAt(pivot)) == 0); left++)
            {
            }

            for (; right > pivot && (((Scorer)vector.elementAt(pivot)).score(vector.elementAt(right)) == -1 || ((Scorer)vector.elementAt(pivot)).score(vector.elementAt(right)) == 0); right--)
            {
            }

            if (left < right)
            {
                Object temp = vector.elementAt(left);
                vector.setElementAt(vector.elementAt(right), left);
                vector.setElementAt(temp, right);

                // the pivot element moved with the swap
                if (left == pivot)
                {
                    pivot = right;
                }
                else
                {
                    if (right == pivot)
                    {
                        pivot = left;
                    }
                }
            }
        }
        quickSort(vector, low, pivot);
        quickSort(vector, pivot + 1, high);
    }
}
