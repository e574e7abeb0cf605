package unnamed;

/**
 * A plain holder whose fields start at their defaults.
 */
final class ScheduledEvent
{
	byte kind;
	boolean flag;
	int index;
	int count;
	long stamp;

	/**
	 * The argument is ignored.
	 */
	private ScheduledEvent(byte t)
	{
	}

	ScheduledEvent()
	{
		this((byte)0);
	}
}
