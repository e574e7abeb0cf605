/*
 * Plain record of an event id, whether it repeats, its delays and its base time.
 */
package unnamed;

final class ScheduledEvent
{
	byte id;
	boolean repeating;
	int firstDelay;
	int interval;
	long baseTime;

	private ScheduledEvent(byte t)
	{
	}

	ScheduledEvent()
	{
		this((byte)0);
	}
}
