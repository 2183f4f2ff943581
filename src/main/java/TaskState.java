/**
 * The download shown on the screen (AppState.activeJob): its timeout (ScheduledTask 34) and,
 * once it is done, the countdown after which it leaves the screen (ScheduledTask 33).
 */
public final class TaskState {

	public HistoryEntry loader;
	public int jobType;
	public int stage;
	public int countdown;
	public int total = 3;
	public long timeoutAt;
	public boolean aborted;
	public int refs;

	/**
	 * The address is shown as soon as the job is built.
	 */
	public TaskState(final HistoryEntry loader) {
		this.loader = loader;
		MainMidlet.instance.showText(loader.url);
	}

	public final boolean isReady() {
		return this.loader.done;
	}

	/** The finished download has been shown long enough. */
	public final void advance() {
		this.countdown = -1;
		this.timeoutAt = -1;
		// Shows the saved path and its formatted size before the job leaves the screen.
		MainMidlet.instance.showText(AppState.concat(this.loader.path, " ", AppState.formatSize(this.loader.size)));
		finish();
	}

	/** The job leaves the screen. */
	public final void finish() {
		// Only the job still on the screen clears the slot, so finishing an older job leaves a
		// newer one in place.
		if (AppState.activeJob == this) {
			AppState.activeJob = null;
		}
		MainMidlet.instance.repaintAll();
	}

	/** The download is given up. */
	public final void clear() {
		// Only the loader is aborted; the job stays AppState.activeJob until finish runs.
		this.loader.abort();
	}
}
