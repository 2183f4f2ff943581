/*
 * Keeps the download queue: add registers a new entry as pending and then flushAll moves every
 * waiting entry into items, starts a thread for it and saves the queue. The first add also creates
 * the shared HistoryEntry timer, which from then on runs tasks 32 and 41 every second. The changed
 * flag links flushAll to persist, so a save only happens after the queue changes. usedBytes and
 * freeBytes read the entries in items to total their sizes.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The downloads: the queue that runs, the entries waiting to join it, the byte quota and the
 * save of the queue that waits until nextSave (ScheduledTask 41).
 */
public final class Config {

	public static Vector items = new Vector();
	public static Vector pendingItems = new Vector();
	public static HistoryEntry pending;
	/**
	 * 1 << 20 is 1048576 bytes.
	 */
	public static long quota = 1 << 20;
	public static long nextSave;
	public static boolean changed;

	/** Queues the download of url into the file at path and starts the queue's timers. */
	public static void add(final AppState owner, final String url, final String path) {
		final HistoryEntry entry = new HistoryEntry(owner, url, path);
		pending = entry;
		pendingItems.addElement(entry);
		if (HistoryEntry.timer == null) {
			HistoryEntry.timer = new Timer();
			final ScheduledTask timeouts = new ScheduledTask(32);
			timeouts.batchMode = true;
			// The timer is created only once, on the first add, so both tasks start a second after
			// that add and then run every second.
			HistoryEntry.timer.schedule(timeouts, 1000, 1000);
			HistoryEntry.timer.schedule(new ScheduledTask(41), 1000, 1000);
		}
		flushAll();
	}

	/** The bytes the finished downloads take. */
	public static long usedBytes() {
		long used = 0;
		for (int i = 0; i < items.size(); ++i) {
			final HistoryEntry entry = (HistoryEntry) items.elementAt(i);
			// Only finished entries count, each by the size their run recorded.
			if (entry.done) {
				used += entry.size;
			}
		}
		return used;
	}

	/** The bytes the running downloads still take. */
	public static long freeBytes() {
		long running = 0;
		for (int i = 0; i < items.size(); ++i) {
			final HistoryEntry entry = (HistoryEntry) items.elementAt(i);
			// Entries without a loader have not started a run, so they add nothing.
			if (!entry.done && entry.loader != null) {
				running += entry.loader.contentIndex;
			}
		}
		return running;
	}

	/** Saves the queue's addresses and files as store "d". */
	public static void persist() {
		// changed stays true when saving fails, so the next call tries the save again.
		if (!changed) {
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			// The record is the entry count, then the address, file and finished flag of each
			// entry, in queue order.
			out.writeInt(items.size());
			for (int i = 0; i < items.size(); ++i) {
				final HistoryEntry entry = (HistoryEntry) items.elementAt(i);
				out.writeUTF(entry.url);
				out.writeUTF(entry.path);
				out.writeBoolean(entry.done);
			}
			try {
				// The old store is dropped first so the record is written into an empty store; a
				// missing store throws, which is ignored.
				RecordStore.deleteRecordStore("d");
			} catch (final Exception e) {
			}
			AppState.saveRecord(-1, bytes.toByteArray(), "d", true);
			changed = false;
		} catch (final Exception e) {
		}
	}

	/** Starts the waiting entries and saves the queue. */
	public static void flushAll() {
		// Entries leave in the order they were added, and each one gets its own thread as it
		// moves.
		while (!pendingItems.isEmpty()) {
			final HistoryEntry entry = (HistoryEntry) pendingItems.elementAt(0);
			pendingItems.removeElementAt(0);
			items.addElement(entry);
			AppState.startThread(entry);
			changed = true;
		}
		pending = null;
		persist();
	}
}
