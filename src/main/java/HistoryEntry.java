/*
 * Runs one download on its own thread: run fetches the address with a CommandRunner, checks the
 * length, writes the bytes into the owner's file and marks the entry done. While it runs, tasks 33
 * and 34 on the main timer tick every second, and the TaskState it publishes carries the timeout
 * start. A failed run is marked active and given a retry time; turning active off later starts the
 * thread again. abort stops the loader and removes the entry from Config.items.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Timer;

/**
 * One download: the address, the file it goes to, how far it got, its timeout and its retry time.
 */
public final class HistoryEntry implements Runnable {

	/** The download that runs now, and the timer that watches the queue's timeouts (ScheduledTask 32). */
	public static HistoryEntry current;
	public static Timer timer;

	public AppState owner;
	public String url;
	public String path;
	public int slot = -1;
	public int size;
	public int progress;
	public long elapsed;
	public boolean done;
	public long baseTime;
	public long timeLeft;
	public long retryAt;
	private boolean active;
	public CommandRunner loader;

	public HistoryEntry(final AppState owner, final String url, final String path) {
		this.owner = owner;
		this.url = url;
		this.path = path;
	}

	/** Fetches the address and stores it in the file, counting progress; a failure waits to be retried. */
	public final void run() {
		current = this;
		// timeLeft holds the start time while running and becomes -1 once the entry is done or
		// aborted.
		this.baseTime = this.timeLeft = AppState.clock();
		this.loader = new CommandRunner(this.owner, this.url, null, null, null, false, 0);
		final TaskState job = new TaskState(this);
		AppState.activeJob = job;
		final ScheduledTask watch = new ScheduledTask(34);
		watch.startTime = job.timeoutAt = AppState.clock();
		MainMidlet.instance.timer.schedule(watch, 1000, 1000);
		MainMidlet.instance.timer.schedule(new ScheduledTask(33), 1000, 1000);
		try {
			// The response begins with an int giving the body length.
			final DataInputStream in = this.loader.fetchResource(AppState.concat("1/", this.url), 0, 0, false, AppState.urls[0]).input;
			final int length = in.readInt();
			// A negative length still builds an empty buffer, but since copyStream's result must
			// equal the length, the check below then fails.
			final ByteArrayOutputStream data = new ByteArrayOutputStream(length < 0 ? 0 : length);
			this.size = ScheduledTask.copyStream(in, data, length, this.loader);
			// A short copy or a stop through abort fails the same way as a network error, so it
			// also ends in the retry path.
			if (this.size != length || this.loader.aborted) {
				throw new java.io.IOException();
			}
			final CharCodec file = AppState.stores[this.owner.storeIndex];
			file.load(this.path);
			file.store(data.toByteArray());
			this.progress = 100;
			this.done = true;
			this.timeLeft = -1;
			// The next save of the queue comes about a second after a download finishes.
			Config.nextSave = AppState.clock() + 1000;
		} catch (final Exception e) {
			setActive(true);
			// The retry time is the current clock plus the application's timeout.
			this.retryAt = AppState.clock() + AppState.timeout;
		} finally {
			// The loader is closed on success and on failure alike.
			release();
		}
	}

	public final boolean isActive() {
		return this.active;
	}

	/** An active entry waits for its retry; it starts again when it stops waiting. */
	public final void setActive(final boolean active) {
		// Only a change from true to false starts the thread again; setting true, or setting the
		// same value, starts nothing.
		final boolean retry = this.active && !active;
		this.active = active;
		if (retry) {
			AppState.startThread(this);
		}
	}

	public final boolean isExpired() {
		return !this.done;
	}

	public final void showWarning(final String text) {
		MainMidlet.instance.showError(AppState.concat(text, " ", this.url));
	}

	/** Gives the download up and takes it off the queue. */
	public final void abort() {
		this.timeLeft = -1;
		// The field is set directly, not through setActive, so an aborted entry is not restarted.
		this.active = false;
		if (this.loader != null) {
			this.loader.aborted = true;
		}
		release();
		Config.items.removeElement(this);
	}

	public final void release() {
		if (this.loader != null) {
			this.loader.close();
		}
	}
}
