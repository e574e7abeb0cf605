package unnamed;

import java.util.Enumeration;

final class SendThread extends Thread
{
	/** Parent object */
	private final ActionLogState owner;

	SendThread(ActionLogState owner)
	{
		this.owner = owner;
	}

	/** Run the thread */
	public final void run()
	{
		try
		{
			// Get raw data to send
			byte[] raw = this.owner.takeBytes();

			byte level = 1;

			byte[] data = null;

			// Compress data
			if (raw.length > 32768)
			{
				data = CompressionUtil.compress(raw, level, 32768, 32768);
			}
			else
			{
				data = CompressionUtil.compress(raw, level, raw.length, raw.length);
			}

			// Build and send action log message
			NetworkClient.getInstance().send(ActionLogState.buildRequest(App.getSession(), data));
		}
		catch (OutOfMemoryError oom)
		{
			// Collect garbage and pause briefly
			System.gc();

			try
			{
				Thread.sleep(500L);
			}
			catch(Exception e)
			{
			}
		}
		catch (Throwable ignored)
		{
		}

		// Clear all pending actions
		this.owner.pending.removeAllElements();
		this.owner.sending = false;

		// Move actions queued during the send into the pending list
		Enumeration queuedActions = this.owner.queued.elements();

		while (queuedActions.hasMoreElements())
		{
			this.owner.pending.addElement(queuedActions.nextElement());
		}

		this.owner.queued.removeAllElements();

		// Update sent bytes counter
		this.owner.sentBytes += this.owner.pendingBytes;
		this.owner.pendingBytes = 0;
	}
}
