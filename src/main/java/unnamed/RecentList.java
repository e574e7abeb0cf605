/*
 * Keeps a 20-entry most-recent-first list in parallel static arrays: ids, levels, names, counts
 * and flags. Index i in every array belongs to the same entry. push shifts everything down one and
 * writes index 0, dropping index 19. The constructor must run first, because it allocates the
 * arrays.
 */
package unnamed;

public final class RecentList {
   public static int[] ids;
   public static int[] levels;
   public static String[] names;
   public static int[] counts;
   public static int[] flags;
   public static int size;
   public static boolean enabled;

   /**
    * Empty names are "" rather than null, so indexOf's equals call works on every slot.
    */
   RecentList() {
      size = 0;
      ids = new int[20];
      levels = new int[20];
      names = new String[20];
      counts = new int[20];
      flags = new int[20];
      int length = names.length;

      for(int i = 0; i < length; ++i) {
         names[i] = "";
      }

   }

   public static void push(int id, int level, String name, int count, int flag) {
      // Copying runs from the bottom up, so each entry moves before it is overwritten.
      for(int i = 19; i > 0; --i) {
         ids[i] = ids[i - 1];
         levels[i] = levels[i - 1];
         names[i] = names[i - 1];
         counts[i] = counts[i - 1];
         flags[i] = flags[i - 1];
      }

      ids[0] = id;
      levels[0] = level;
      names[0] = name;
      counts[0] = count;
      flags[0] = flag;
      // size stops at 20 while pushes keep overwriting the oldest entry.
      if(size < 20) {
         ++size;
      }
   }

   /**
    * Writes names[index] only when index is below 19; otherwise nothing changes.
    */
   public static void setName(int index, String name) {
      for(; index < 19; ++index) {
         if(index != 19) {
            names[index] = name;
            return;
         }
      }
   }

   public static int indexOf(int id, int level, String name, int flag) {
      // All 20 slots are searched, and count is not compared.
      for(int i = 0; i < 20; ++i) {
         // An empty slot, with id 0, level 0, name "" and flag 0, matches a query for exactly
         // those values.
         if(ids[i] == id && levels[i] == level && names[i].equals(name) && flags[i] == flag) {
            return i;
         }
      }

      return -1;
   }

   /**
    * Moves every entry after index up by one, then clears index 19. removeAt(3) copies 4 into 3,
    * and so on through 19 into 18.
    */
   public static void removeAt(int index) {
      for(; index < 19; ++index) {
         if(index != 19) {
            ids[index] = ids[index + 1];
            levels[index] = levels[index + 1];
            names[index] = names[index + 1];
            counts[index] = counts[index + 1];
            flags[index] = flags[index + 1];
         }
      }

      ids[19] = 0;
      levels[19] = 0;
      names[19] = "";
      counts[19] = 0;
      flags[19] = 0;
      --size;
   }
}
