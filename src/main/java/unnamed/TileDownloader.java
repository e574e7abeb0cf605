/*
 * Downloads map tiles on a background thread from a shared queue of PrioritizedItem requests, and
 * hands the bytes to the tile cache and to the MapView it was started with. start creates the
 * single instance and its worker. Other code adds requests with enqueue and wakeUp, and run waits
 * on the queue, picks the request whose tile overlaps the view most, skips invisible or cached
 * tiles, downloads it and delivers it. Failures are counted per priority value, and after three
 * the request is dropped. generation and the stopped flag let flushPending, stop and the error
 * path retire a worker.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

public final class TileDownloader extends HttpTask implements Runnable
{
	private static volatile TileDownloader instance = null;
	public BuildInfo tileCache = null;
	private volatile Thread worker = null;
	private volatile PrioritizedItem currentRequest;
	private int threadCount = 0;
	private boolean busy = false;
	private final Vector queue = new Vector();
	private boolean stopped = false;
	/**
	 * Indexed by request priority, so all requests sharing a priority share one count;
	 * removeRequest resets it to 0.
	 */
	private byte[] failCounts = new byte[40];
	/**
	 * Raised by each run call; a worker whose saved value no longer matches after a download
	 * leaves.
	 */
	private volatile int generation;
	private MapView source = null;

	private TileDownloader(MapView source)
	{
		this.source = source;
		tileCache = new BuildInfo();
	}

	public final boolean enqueue(PrioritizedItem request)
	{
		synchronized (queue)
		{
			// Requests beyond RequestBuilder.defaultType queued entries are dropped, yet true is
			// still returned. A request still queued is not added twice.
			if (queue.size() < RequestBuilder.defaultType && !queue.contains(request)) queue.addElement(request);
		}
		return true;
	}

	public final void wakeUp()
	{
		synchronized (queue)
		{
			queue.notify();
		}
	}

	// Picks the tile request whose 128-pixel tile covers most of the visible view
	private PrioritizedItem selectNextRequest()
	{
		synchronized (queue)
		{
			if (queue.isEmpty()) return null;
			int size = queue.size();
			Range viewOrigin = source.getViewOrigin();
			int maxArea = 0;
			int best = 0;
			// Sorted before scanning, and ties go to the later entry because the test uses >=. If
			// no entry has priority 29 or 30, best stays 0.
			SortableItem.sort(queue, 0);
			for (int index = 0; index < size; index += 1)
			{
				PrioritizedItem candidate;
				if (((candidate = (PrioritizedItem)queue.elementAt(index)).priority == 29) | (candidate.priority == 30))
				{
					// Example: tile (offset 2, length 1) spans x 256 to 384 and y 128 to 256. With
					// the view at (100, 200) sized 240 by 160, the overlap is 340 - 256 = 84 wide
					// and 256 - 200 = 56 high, so order = 4704.
					int tileX = candidate.offset << 7;
					int tileY = candidate.length << 7;
					int overlapStart = Math.max((int)viewOrigin.start, tileX);
					int w = Math.min((int)viewOrigin.start + source.viewWidth, tileX + 128) - overlapStart;
					overlapStart = Math.max((int)viewOrigin.end, tileY);
					int h = Math.min((int)viewOrigin.end + source.viewHeight, tileY + 128) - overlapStart;
					candidate.order = w * h;
					if (candidate.order >= maxArea)
					{
						maxArea = candidate.order;
						best = index;
					}
				}
			}
			PrioritizedItem request = (PrioritizedItem)queue.elementAt(best);
			// An overlay tile chosen while the overlay is off is dropped, and run treats the null
			// as nothing to do this round.
			if ((!source.isOverlayEnabled()) && (request.priority == 30))
			{
				queue.removeElementAt(best);
				return null;
			}
			return (PrioritizedItem)queue.elementAt(best);
		}
	}

	public static TileDownloader getInstance()
	{
		return instance;
	}

	public static void start(MapView source)
	{
		instance = new TileDownloader(source);
		TileDownloader.instance.startWorker();
	}

	public final void flushPending()
	{
		boolean isEmpty;
		synchronized (queue)
		{
			isEmpty = queue.isEmpty();
		}
		// Acts only while a download runs and there is work: it closes the connection and stream
		// the worker uses, puts the current request back and asks for a worker.
		if (((currentRequest == null) && isEmpty) || !busy) return;
		closeQuietly(connection, inputStream);
		busy = false;
		if (currentRequest != null)
		{
			enqueue(currentRequest);
			currentRequest = null;
		}
		startWorker();
	}

	/**
	 * threadCount stops growing at 2, and a thread is created only while worker is null.
	 */
	private synchronized void startWorker()
	{
		if (threadCount < 2)
		{
			threadCount += 1;
			if (worker == null)
			{
				worker = new Thread(TileDownloader.instance);
				worker.start();
			}
		}
	}

	public final synchronized void stop()
	{
		// Wakes a waiting worker so it sees stopped; the 300 ms sleep gives it time to leave.
		EventScheduler.getInstance().cancel((byte)25);
		worker = null;
		stopped = true;
		synchronized (queue)
		{
			queue.notify();
		}
		try
		{
			Thread.sleep(300L);
		}
		catch (InterruptedException ex)
		{
		}
	}

	public final synchronized void clearQueue()
	{
		synchronized (queue)
		{
			queue.removeAllElements();
		}
	}

	public final void run()
	{
		this.generation += 1;
		int myGeneration = this.generation;
		try
		{
			while (true)
			{
				EventScheduler.getInstance().cancel((byte)15);
				currentRequest = null;
				if (DeviceDetector.getPlatformId() == 2) EventScheduler.getInstance().scheduleRepeating((byte)26, 5000, 5000);
				synchronized (queue)
				{
					try
					{
						// Loops on wait so a wake-up with the queue still empty waits again; an
						// interrupt counts as a stop.
						while (queue.isEmpty() && !stopped)
						{
							queue.wait();
						}
					}
					catch (InterruptedException e)
					{
						stopped = true;
					}
				}
				if (stopped)
				{
					threadCount -= 1;
					break;
				}
				PrioritizedItem request;
				currentRequest = request = selectNextRequest();
				if (request == null) continue;
				// A priority that has failed three times has its request removed without a
				// download.
				if (failCounts[request.priority] >= 3)
				{
					removeRequest(request);
					continue;
				}
				// download cancels event 15 once a response code arrives, and run cancels event 25
				// after the download returns.
				EventScheduler.getInstance().scheduleOnce((byte)15, 45000);
				EventScheduler.getInstance().scheduleOnce((byte)25, 50000);
				byte kind = request.priority;
				this.method = request.mode;
				String url = request.label;
				StatusPanel.getInstance().showStatus(request.defaultName, request.flags);
				boolean skip = false;
				switch (kind)
				{
					case 29:
						{
							int offsetX = request.offset;
							int offsetY = request.length;
							int offsetZ = request.retries;
							int type = request.errors;
							int az = offsetZ;
							int ax = offsetX;
							int ay = offsetY;
							// retries, offset and length are the three coordinates given to
							// isPointVisible and the cache; types 2 and 4 need BuildInfo.allowAll.
							if (!source.isPointVisible(az, ax, ay) || tileCache.contains(az, ax, ay, type)) skip = true;
							else
								if (((type == 2) || (type == 4)) && (!BuildInfo.allowAll)) skip = true;
							if (skip)
							{
								removeRequest(request);
								continue;
							}
							break;
						}
					case 30:
						if (!source.isPointVisible(request.retries, request.offset, request.length)) skip = true;
						else
							if (((request.errors != 2) && (request.errors != 4)) || (BuildInfo.allowAll))
							{
								// For priority 30 the cache is consulted only in tile mode 1.
								if (Config.tileMode == 1)
								{
									skip = tileCache.contains(request.retries, request.offset, request.length, request.errors);
								}
							}
							else
								skip = true;
						if (skip)
						{
							removeRequest(request);
							continue;
						}
				}
				// busy marks the window in which flushPending may cut the download short.
				busy = true;
				byte[] data = download(url);
				busy = false;
				EventScheduler.getInstance().cancel((byte)25);
				synchronized (this)
				{
					// A newer run call has raised generation, so this older worker leaves without
					// delivering.
					if (myGeneration != this.generation)
					{
						threadCount -= 1;
						EventScheduler.getInstance().cancel((byte)15);
						break;
					}
				}
				if (stopped)
				{
					threadCount -= 1;
					EventScheduler.getInstance().cancel((byte)15);
					break;
				}
				deliver(request, data);
				StatusPanel.getInstance().showStatus(request.defaultName, request.flags);
				// A failed download or a status of 400 or more keeps the request queued and counts
				// a failure against its priority. Any other status removes it.
				if (data == null || responseCode >= 400)
				{
					failCounts[request.priority] += 1;
				}
				else
				{
					removeRequest(request);
				}
				Thread.yield();
			}
		}
		catch (Exception e)
		{
			try
			{
				Thread.sleep(1000L);
			}
			catch (Exception ignored)
			{
			}
			// busy is set so flushPending passes its check and requeues the current request, and
			// worker is cleared so startWorker creates a new thread.
			threadCount -= 1;
			busy = true;
			worker = null;
			flushPending();
			// flushPending started the next worker, which must stay recorded.
			return;
		}
		worker = null;
	}

	private byte[] download(String url)
	{
		try
		{
			try
			{
				connection = openConnection(url);
				if (connection == null)
				{
					// responseCode -1 marks a download with no connection; run counts it as a
					// failure because data is null.
					responseCode = -1;
					byte[] data = null;
					return data;
				}
				responseCode = connection.getResponseCode();
				EventScheduler.getInstance().cancel((byte)15);
				// The first response after a network error clears the flag and refreshes the
				// status.
				if (App.networkError)
				{
					App.networkError = false;
					StatusPanel.getInstance().showStatus(currentRequest.defaultName, currentRequest.flags);
				}
				RequestBuilder.revision += url.length();
				if (responseCode != 200)
				{
					if (responseCode == 404)
					{
						// A 404 still yields a blank image. For priority 30 the code also becomes
						// 200, so run removes the request instead of counting a failure.
						if (currentRequest.priority == 30) responseCode = 200;
						return MapView.whiteImageBytes;
					}
					byte[] data = null;
					return data;
				}
				else
				{
					inputStream = connection.openInputStream();
					if (inputStream == null)
					{
						byte[] data = null;
						return data;
					}
					else
					{
						int length = (int)connection.getLength();
						byte[] data;
						int count;
						if (length > 0)
						{
							data = new byte[length];
							count = 0;
							// Reads until the declared length is filled; a stream that ends before it
							// gives no tile.
							for (int pos = 0; (pos != length) & (count != -1); pos += count)
							{
								count = inputStream.read(data, pos, length - pos);
								RequestBuilder.counter += count;
							}
							return count == -1 ? null : data;
						}
						// Length unknown: read in chunks until the end of the stream
						int bufferSize = 4096;
						count = 0;
						data = new byte[count];
						byte[] buf = new byte[bufferSize];

						for (int read = inputStream.read(buf); read != -1; read = inputStream.read(buf))
						{
							RequestBuilder.counter += read;
							// data grows by each chunk read.
							data = RequestBuilder.concatBytes(data, buf, read);
						}
						return data;
					}
				}
			}
			catch (IOException ex)
			{
				byte[] data = null;
				return data;
			}
			catch (OutOfMemoryError ex)
			{
				// Running out of memory gives no tile and responseCode -1, after a collection and
				// a short pause.
				responseCode = -1;
				System.gc();
				try
				{
					Thread.sleep(500L);
					byte[] data = null;
					return data;
				}
				catch (Exception ignored)
				{
				}
				byte[] data = null;
				return data;
			}
			catch (SecurityException ex)
			{
			}
			byte[] data = null;
			return data;
		}
		finally
		{
			// Runs on every return path, so connection and stream are closed even when the
			// download fails.
			closeQuietly(connection, inputStream);
		}
	}

	/**
	 * In the branches that store a tile, a visible one is cached and drawn, and one out of view is
	 * cached only while the cache is below BuildInfo.cacheLimit. Priority 30 outside tile mode 1
	 * goes straight to setTileData.
	 */
	private synchronized void deliver(PrioritizedItem request, byte[] data)
	{
		// A failed download that has left the queue is queued again only while its tile is
		// still visible.
		if (data == null)
		{
			if (!source.isPointVisible(request.retries, request.offset, request.length)) return;
			enqueue(request);
			wakeUp();
			return;
		}
		switch (request.priority)
		{
			case 30:
				{
					if (Config.tileMode == 1)
					{
						if (!source.isPointVisible(request.retries, request.offset, request.length))
						{
							if ((BuildInfo.cacheLimit > tileCache.size()) && (source.isOverlayEnabled()))
								tileCache.put(request.retries, request.offset, request.length, request.errors, data, request.timestamp);
						}
						else
							if (source.isOverlayEnabled())
							{
								tileCache.put(request.retries, request.offset, request.length, request.errors, data, request.timestamp);
								source.setTileImage(request.retries, request.offset, request.length);
							}
					}
					else
					{
						source.setTileData(request.retries, request.offset, request.length, data);
					}
					return;
				}
			default:
				{
					// Non-overlay tiles are stored only when tile mode is not 1 or the overlay is
					// off.
					if (Config.tileMode != 1 || !source.isOverlayEnabled())
					{
						if (!source.isPointVisible(request.retries, request.offset, request.length))
						{
							if (BuildInfo.cacheLimit > tileCache.size()) tileCache.put(request.retries, request.offset, request.length, request.errors, data, request.timestamp);
						}
						else
						{
							tileCache.put(request.retries, request.offset, request.length, request.errors, data, request.timestamp);
							source.setTileImage(request.retries, request.offset, request.length);
						}
					}
				}
		}
	}

	private void removeRequest(PrioritizedItem request)
	{
		synchronized (queue)
		{
			// The count resets only when the request was actually in the queue.
			if (queue.removeElement(request)) failCounts[request.priority] = 0;
		}
	}

	public final void removeTilesOutside(int minX, int minY, int maxX, int maxY, int oldMinX, int oldMinY, int oldMaxX, int oldMaxY)
	{
		// Visits every cell of the old range column by column. Example: old columns 0 to 2 and new
		// columns 1 to 3 clear the queued requests for column 0.
		while (oldMinX <= oldMaxX)
		{
			for (int i = oldMinY; i <= oldMaxY; i += 1)
			{
				// Cells outside the new range lose their queued requests.
				if (!Geometry.intersects(minX, minY, maxX, maxY, oldMinX, i, oldMinX, i))
				{
					int currentY = i;
					int currentX = oldMinX;
					TileDownloader self = this;
					int currentOverlayIndex = source.getCurrentIndex();
					synchronized (self.queue)
					{
						int lastIndex = self.queue.size();
						while (--lastIndex >= 0)
						{
							PrioritizedItem request;
							// A request is removed when it sits at this cell or when its retries
							// value differs from the current overlay index. So any one cell
							// outside the range also clears every request of another index.
							if ((((request = (PrioritizedItem)self.queue.elementAt(lastIndex)).offset == currentX) && (request.length == currentY)) | (request.retries != currentOverlayIndex))
								self.queue.removeElementAt(lastIndex);
						}
					}
				}
			}
			oldMinX += 1;
		}
	}
}
