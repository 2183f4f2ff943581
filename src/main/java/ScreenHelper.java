/*
 * Holds the bookmark records in memory and moves them to and from a single record in the RMS store
 * "b". save writes a count, then each record's url, title, icon length and bytes, kind byte and
 * folder path, and load reads the same fields back in that order, so the two must change together.
 * apply is the static entry for code that edits a Vector: it prunes blank records and flags
 * AppState.bookmarkModel so that its next save writes. selection and filtered belong to a job run
 * over chosen entries and are cleared by reset.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * The bookmark list. Each entry is an Object[5] record: {url, title, icon PNG bytes, Byte kind
 * (4 is a folder), folder path}.
 */
public final class ScreenHelper {

	public Vector entries = new Vector();
	public String folderPath = "/";
	public Vector selection = new Vector();
	public boolean filtered;
	/**
	 * Set by apply and cleared only by a save whose write returns 1; while it is false, save does
	 * nothing.
	 */
	public boolean modified;

	/** A record with no address. */
	public static boolean isBlank(final Object[] record) {
		// The short-circuit order keeps each check off a null: first the record, then its address,
		// then the address length.
		return record == null || record[0] == null || ((String) record[0]).length() == 0;
	}

	/** Drops the blank records; with save the list is saved at once. */
	public static void apply(final Vector entries, final boolean save) {
		// Walks from the end so that a removal never shifts an entry not yet checked; with [a,
		// blank, blank], i=2 and then i=1 each remove one, and a stays.
		for (int i = entries.size() - 1; i >= 0; --i) {
			if (isBlank((Object[]) entries.elementAt(i))) {
				entries.removeElementAt(i);
			}
		}
		// This flags the shared model whatever Vector was passed, so the save that follows writes
		// AppState.bookmarkModel.entries.
		AppState.bookmarkModel.modified = true;
		if (save) {
			AppState.bookmarkModel.save();
		}
	}

	/** Ends a filtered job: nothing stays chosen. */
	public final void reset() {
		this.selection.removeAllElements();
		this.filtered = false;
	}

	/** Saves the list as record store "b". */
	public final void save() {
		if (!this.modified) {
			return;
		}
		try {
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(this.entries.size());
			for (int i = 0; i < this.entries.size(); ++i) {
				final Object[] record = (Object[]) this.entries.elementAt(i);
				// A null icon is written with length 0, and load turns a length of 0 back into
				// null.
				final byte[] icon = record[2] == null ? new byte[0] : (byte[]) record[2];
				// writeUTF throws on a null string; the outer catch then ends the save with
				// modified still true.
				out.writeUTF((String) record[0]);
				out.writeUTF((String) record[1]);
				out.writeInt(icon.length);
				out.write(icon);
				out.writeByte(((Byte) record[3]).byteValue());
				out.writeUTF((String) record[4]);
			}
			try {
				// The old store is dropped so that the list goes into a fresh one; a store that is
				// missing throws here and is ignored.
				RecordStore.deleteRecordStore("b");
			} catch (final Exception e) {
			}
			if (AppState.saveRecord(-1, bytes.toByteArray(), "b", true) == 1) {
				this.modified = false;
			}
		} catch (final Exception e) {
		}
	}

	/** Reads what save wrote. */
	public final void load() {
		try {
			// With false, a store that does not exist throws, and the catch leaves entries as they
			// were.
			final RecordStore rs = RecordStore.openRecordStore("b", false);
			// Record 1 is the first record added to a freshly created store, which is where save
			// puts its data.
			final DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
			rs.closeRecordStore();
			// Records are appended to entries, which is not cleared first; a record that fails
			// part-way is dropped, while the records read before it stay.
			for (int n = in.readInt(); n > 0; --n) {
				final Object[] record = new Object[5];
				record[0] = in.readUTF();
				record[1] = in.readUTF();
				final byte[] icon = new byte[in.readInt()];
				in.readFully(icon);
				record[2] = icon.length == 0 ? null : icon;
				record[3] = new Byte(in.readByte());
				record[4] = in.readUTF();
				this.entries.addElement(record);
			}
		} catch (final Exception e) {
		}
	}
}
