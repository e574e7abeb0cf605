package unnamed;

import java.util.Vector;

/**
 * Plain mutable state holder; indexes default to -1 meaning none chosen.
 */
public final class NavState
{
    public long createdAt;
    public long updatedAt;
    public long expiresAt;
    public long lastSeenAt;
    public String title;
    public String subtitle;
    public boolean selected;
    public int kind;
    public boolean visible;
    public int priority;
    public int width;
    public int height;
    public int index = -1;
    public int count;
    public Vector items = new Vector<>();
    public int rows;
    public int columns;
    public int cellWidth;
    public int cellHeight;
    public int startRow;
    public int startColumn;
    public int mode;
    public long delay;
    public long period;
    public int selectedIndex = -1;
    public long bytesRead;
    public long bytesTotal;
    public long sentAt;
    public long receivedAt;
    public long retryAt;
    public long deadline;
    public double latitude;
    public double longitude;
    public double altitude;
    public double speed;
    public double heading;
    public double accuracy;
    public int level;
    public int stage;
    public int attempts;
    public int errors;
    public int retries;
}
