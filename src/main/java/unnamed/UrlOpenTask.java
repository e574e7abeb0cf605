package unnamed;

import yandexmaps.YandexMapsMidlet;

/** Task that opens URLs through platformRequest */
public final class UrlOpenTask implements Runnable
{
	/** Task mode */
	public int mode;

	/** Task running status */
	public static boolean busy = false;

	/** Controller to return to after the request */
	private App controller;

	/** Build URL opening task for given controller */
	UrlOpenTask(App controller)
	{
		this.controller = controller;

		this.mode = '\0';
	}

	/** Run the task. */
	public final void run()
	{
		// Make sure no other task is running at the same time
		if (busy)
		{
			return;
		}

		busy = true;

		long timeStart = System.currentTimeMillis();

		// In mode 1 wait up to 5 seconds for the ready flag
		if (mode == 1)
		{
			while (!App.ready && System.currentTimeMillis() <= timeStart + 5000L)
			{
				Thread.yield();

				try
				{
					Thread.sleep(100L);
				}
				catch(Exception e)
				{
				}
			}
		}

		// Reset ready flag before opening browser
		App.ready = false;

		try
		{
			// Need to open a URL? if so which one
			if (mode == 0)
			{
				YandexMapsMidlet.instance.platformRequest(App.urlMain);
			}
			else if (mode == 1)
			{
				YandexMapsMidlet.instance.platformRequest("" + App.urlRoute);
			}
			else if (mode == 2)
			{
				YandexMapsMidlet.instance.platformRequest(App.urlHelp);
			}
			else if (mode == 4)
			{
				YandexMapsMidlet.instance.platformRequest("");
			}
			else if (mode == 5)
			{
				YandexMapsMidlet.instance.platformRequest(App.urlPartner);
			}
		}
		catch (Exception e)
		{
		}

		// Go back after modes 0 and 4, or when on screen 20 (directly or as sub-screen of 41)
		if (mode == 0 || mode == 4 || App.screen == 20 || App.screen == 41 && App.subScreen == 20)
		{
			this.controller.goBack();
		}
		else if (mode != 7 && mode != 8)
		{
			// Screen 50 returns to screen 1
			if (App.screen == 50)
			{
				this.controller.showScreen(1);
			}
			else
			{
				this.controller.showScreen(App.screen);
			}
		}

		busy = false;
	}
}
