/*
 * Drives a one-line RichTextList status panel showing short info and alert texts, and loading
 * lines built from the message of the highest current priority plus RequestBuilder's key. A
 * message is replaced only by one of equal or higher level, and resetIfPriority restores the
 * default text at priority 0. Load progress from MapView picks the panel style and, on reaching
 * 100 at priority 0, schedules event 3 one second later.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class StatusPanel
{
    private static StatusPanel instance = null;
    private final RichTextList panel = new RichTextList();
    private EventScheduler timer;
    /**
     * Default text, restored whenever the priority is reset.
     */
    private String message = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
    private byte priority;
    /** The usage log, once the start-up reply turns it on. */
    ActionLogState actionLog;

    public StatusPanel()
    {
        timer = EventScheduler.getInstance();
    }

    public static StatusPanel getInstance()
    {
        if (instance == null)
        {
            instance = new StatusPanel();
        }
        return instance;
    }

    public final int getPanelState()
    {
        return panel.applyScroll();
    }

    public final void resetPanel()
    {
        panel.invalidate();
    }

    public final void refresh()
    {
        // Passing the stored priority always meets level >= priority, so refresh always restores
        // the default text.
        resetIfPriority(priority);
    }

    public final void resetIfPriority(int level)
    {
        if (level >= priority)
        {
            message = "\u0417\u0430\u0433\u0440\u0443\u0437\u043a\u0430";
            priority = 0;
            panel.invalidate();
        }
    }

    public final void showInfo(String s)
    {
        showText(s, (byte)2);
    }

    public final void showAlert(String s)
    {
        showText(s, (byte)7);
    }

    private void showText(String s, byte kind)
    {
        String text = s;

        // Every text except the fixed network-error text gets a trailing ellipsis.
        if (!s.equals("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438"))
        {
            text = new StringBuffer().append(text).append("...").toString();
        }

        // The panel is shifted by the device feature value, plus the club icon width while a token
        // is held.
        int shift = DeviceDetector.getFeatureMask();

        if (ClubManager.hasInstance() && ClubManager.getInstance().hasToken())
        {
            shift += ClubManager.getInstance().getIconWidth();
        }

        panel.layout("", new String[]
        {
            text
        }, true, kind, 6, (byte)8, 0, -1);
        panel.shiftX(shift);
    }

    /**
     * Called from both download threads, so one line is laid out at a time.
     */
    public final synchronized void showStatus(String text, byte level)
    {
        if (!App.suspended && App.state != 68)
        {
            if (App.networkError)
            {
                showText("\u041e\u0448\u0438\u0431\u043a\u0430 \u0441\u0435\u0442\u0438", (byte)7);
            }
            else
            {
                // A lower-level status still refreshes the line but keeps the stored message;
                // after a level-2 message, a level-1 text is dropped until a reset.
                if (level >= priority)
                {
                    priority = level;
                    message = text;
                }

                int percent = MapView.loadPercent;

                StringBuffer buffer;
                (buffer = new StringBuffer()).append(message).append(": ").append(RequestBuilder.getKey());

                String line = buffer.toString();

                // The panel is reset when the new line no longer fits its width or loading has
                // finished.
                if (!panel.fitsWidth(line) || percent >= 100)
                {
                    panel.reset(0);
                }

                App.loadProgress = percent;
                // Event 3 is cancelled on every update and scheduled again below only when loading
                // is exactly 100 at priority 0.
                timer.cancel((byte)3);

                // Style 3 once loading is complete, 11 while it is still running.
                int kind = App.loadProgress >= 100 ? 3 : 11;

                // reuse the laid-out panel when only the text changed
                if (panel.laidOut && kind == panel.kind)
                {
                    panel.itemTexts[0] = line;
                    panel.computeWidth();
                    panel.alignX();
                }
                else
                {
                    panel.layout("", new String[]
                    {
                        line
                    }, true, (byte)kind, 6, (byte)2, 0, -1);
                }

                if (percent == 100 && priority == 0)
                {
                    timer.scheduleOnce((byte)3, 1000);
                }
            }
            // A repaint is requested on both the network-error and the normal path.
            App.needsRepaint = true;
        }
    }

    public final void paint(Graphics graphics)
    {
        panel.paint(graphics);
    }
}
