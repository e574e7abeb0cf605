/*
 * Runs the network's pending work, then finishes it, on this thread.
 */
package unnamed;

final class WorkerThread extends Thread {
	public final void run() {
		App.network.runPending();
		App.network.finishPending();
	}
}
