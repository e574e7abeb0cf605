package unnamed;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Event scheduler class for managing timers and delayed calls
 */
public final class EventScheduler
{
	/** Singleton instance */
	private static EventScheduler instance = null;

	/** Listening application */
	private App listener = null;

	/** All scheduled events list */
	private final Vector events = new Vector();

	/** Scheduler for given application */
	private EventScheduler(App listener)
	{
		this.listener = listener;
	}

	/** Get singleton instance */
	public static EventScheduler getInstance()
	{
		return instance;
	}

	/** Create scheduler instance for given application */
	public static EventScheduler create(App listener)
	{
		return instance = new EventScheduler(listener);
	}

	/** Enqueue event, replacing any event with the same ID */
	private void enqueue(byte id, int firstDelay, int interval, boolean repeating)
	{
		// Remove any existing event with same ID
		this.cancel(id);

		// Add new event to queue
		synchronized (this.events)
		{
			ScheduledEvent event = new ScheduledEvent();

			event.id = id;
			event.interval = interval;
			event.repeating = repeating;
			event.firstDelay = repeating ? firstDelay : -1;
			event.baseTime = System.currentTimeMillis();

			this.events.addElement(event);
		}
	}

	/** Schedule repeating event with given first run time (ms) and interval (ms) */
	public final void scheduleRepeating(byte id, int firstDelay, int interval)
	{
		this.enqueue(id, firstDelay, interval, true);
	}

	/** Schedule non-repeating event to be run after interval milliseconds */
	public final void scheduleOnce(byte id, int delay)
	{
		this.enqueue(id, 0, delay, false);
	}

	/** Cancel scheduled event if it exists */
	public final void cancel(byte id)
	{
		synchronized (this.events)
		{
			ScheduledEvent event;

			Enumeration findEvents = this.events.elements();

			while (findEvents.hasMoreElements())
			{
				event = (ScheduledEvent) findEvents.nextElement();

				if (event.id == id)
				{
					// Only the first match is removed
					this.events.removeElement(event);
					break;
				}
			}
		}
	}

	/** Call callbacks for any events that are due to run */
	public final void processDue()
	{
		synchronized (this.events)
		{
			Enumeration timeline = this.events.elements();

			while (timeline.hasMoreElements())
			{
				// Get event from queue
				ScheduledEvent event = (ScheduledEvent) timeline.nextElement();

				// Get value for time now.
				long now = System.currentTimeMillis();

				// A pending first delay takes precedence over the interval
				int delay = event.firstDelay != -1 ? event.firstDelay : event.interval;

				// Is event due?
				if (delay - now + event.baseTime <= 0L)
				{
					byte eventId = event.id;

					// Schedule next run for repeating events, drop one-shot events
					if (event.repeating)
					{
						event.firstDelay = -1;
						event.baseTime = now;
					}
					else
					{
						this.events.removeElement(event);
					}

					// Run event
					this.listener.onEvent(eventId);
				}
			}
		}
	}
}
