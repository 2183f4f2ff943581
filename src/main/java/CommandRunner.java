/*
 * Holds one page's bytes and splits them into elements for the canvas, and doubles as the Runnable
 * that loads a remote page. open starts run on its own thread. run sends a "0/" request through
 * fetchResource, reads a length-prefixed body, and parses it with setBytes. It then fetches each
 * image element with a "1/" request into the owner's visited cache, and only then hands itself to
 * the owner's setPage. One StreamConnection is held at a time; each fetchResource closes the
 * previous one, and run's finally closes the last.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

/**
 * One page and its connection. A page is lines of UTF-8 text, one element a line; the line's
 * first byte is the element's kind and its fields are split by tabs.
 */
public final class CommandRunner implements Runnable {

	public AppState owner;
	public String currentUrl;
	private String pageTitle;
	public byte[] bytes;
	private int[] lineStarts = new int[0];
	public MenuItem[] items = new MenuItem[0];
	public int startOffset;
	public boolean complete;
	public boolean isRoot;
	public boolean aborted;
	public Command leftCommand;
	public int contentIndex;
	public int currentPos;
	private String params;
	private int status;
	private StreamConnection connection;

	public CommandRunner(final AppState owner, final String url, final String pageTitle, final byte[] bytes,
			final String params, final boolean isRoot, final int startOffset) {
		this.owner = owner;
		this.currentUrl = url;
		this.pageTitle = pageTitle;
		this.params = params;
		this.isRoot = isRoot;
		this.startOffset = startOffset;
		if (bytes != null) {
			setBytes(bytes);
		}
	}

	/** A bookmark record's kind: 4 is a folder. */
	public static int getType(final Object[] record) {
		return ((Byte) record[3]).byteValue();
	}

	public final String getTitle(final boolean withUrl) {
		if (this.pageTitle == null || withUrl) {
			return this.currentUrl == null ? "" : AppState.displayName(this.currentUrl, false);
		}
		return this.pageTitle;
	}

	public final String pageName() {
		return this.currentUrl == null ? "" : this.currentUrl;
	}

	/** Element i's kind, or 0 past the end. */
	public final int byteAt(final int i) {
		// The kind is a signed byte, and any index outside the page gives 0.
		return i >= 0 && i < this.lineStarts.length ? this.bytes[this.lineStarts[i]] : 0;
	}

	public final int size() {
		return this.lineStarts.length;
	}

	public final int lineStart(final int i) {
		return this.lineStarts[i];
	}

	/** Element i's fields after its kind byte. */
	public final String[] fields(final int i) {
		final int start = this.lineStarts[i] + 1;
		// The end stops before the next line's '\n'. Fields are split on tabs, so "Lu\tt" gives
		// {"u", "t"}, and a trailing tab gives an empty last field.
		final int end = i + 1 < this.lineStarts.length ? this.lineStarts[i + 1] - 1 : this.bytes.length;
		final char[] chars = new char[end - start];
		final String line = new String(chars, 0, AppState.decode(this.bytes, start, end - start, chars));
		final Vector v = new Vector();
		int from = 0;
		for (int tab; (tab = line.indexOf('\t', from)) != -1; from = tab + 1) {
			v.addElement(line.substring(from, tab));
		}
		v.addElement(line.substring(from));
		final String[] a = new String[v.size()];
		v.copyInto(a);
		return a;
	}

	/** Takes the page's bytes: splits the lines and makes a MenuItem for each form control. */
	public final void setBytes(final byte[] data) {
		int end = data.length;
		// Trailing newlines and CRs are cut off, so the last element's end is the byte length.
		while (end > 0 && (data[end - 1] == '\n' || data[end - 1] == '\r')) {
			--end;
		}
		this.bytes = new byte[end];
		System.arraycopy(data, 0, this.bytes, 0, end);
		final Vector starts = new Vector();
		for (int i = 0; i < end; ++i) {
			// A line starts at byte 0 or after a '\n', but never on a '\n', so empty lines do not
			// become elements.
			if ((i == 0 || this.bytes[i - 1] == '\n') && this.bytes[i] != '\n') {
				starts.addElement(new Integer(i));
			}
		}
		this.lineStarts = new int[starts.size()];
		this.items = new MenuItem[starts.size()];
		final int width = MainMidlet.getScreenWidth() - AppState.borderWidth;
		for (int i = 0; i < this.lineStarts.length; ++i) {
			this.lineStarts[i] = ((Integer) starts.elementAt(i)).intValue();
		}
		for (int i = 0; i < this.lineStarts.length; ++i) {
			final int kind = byteAt(i);
			final String[] f = fields(i);
			final String name = f[0];
			final String value = f.length > 1 ? f[1] : "";
			// For a checkbox or radio, the name is the first field and the value the second; the
			// third field equal to "1" marks it checked.
			if (kind == 'c' || kind == 'r') {
				this.items[i] = new MenuItem(kind, name, value, null, f.length > 2 && f[2].equals("1"), i, width, 0);
			} else if (kind == 's') {
				final MenuItem m = new MenuItem(kind, name, null, null, i, width, false, f.length - 1);
				for (int k = 1; k < f.length; ++k) {
					// A leading '*' marks an option chosen, and "name=value" splits at the first
					// '='. An option without '=' uses its text as both name and value.
					final String option = f[k].startsWith("*") ? f[k].substring(1) : f[k];
					final int eq = option.indexOf('=');
					m.itemNames[k - 1] = eq == -1 ? option : option.substring(0, eq);
					m.itemValues[k - 1] = eq == -1 ? option : option.substring(eq + 1);
					m.itemChecked[k - 1] = f[k].startsWith("*");
					m.itemVisible[k - 1] = true;
				}
				m.valueCount = f.length - 1;
				this.items[i] = m;
			} else if (kind != 'T' && kind != 'L' && kind != 'Z') {
				this.items[i] = new MenuItem(kind, name, value, f.length > 2 ? f[2] : null, i, width, 0);
			}
		}
		// When no title was given, the first element is used as the title, but only if it is a
		// 'T'.
		if (this.pageTitle == null && this.lineStarts.length > 0 && byteAt(0) == 'T') {
			this.pageTitle = fields(0)[0];
		}
		this.complete = true;
	}

	/**
	 * Opens the server address and sends the request: the resource, the mode, the start offset
	 * and the post flag. The reply is the returned AppState's input.
	 */
	public final AppState fetchResource(final String resource, final int mode, final int offset, final boolean post,
			final String server) throws IOException {
		// Closing first means loadImages reuses this runner for each image while only one
		// connection stays open.
		close();
		this.connection = (StreamConnection) Connector.open(server);
		final DataOutputStream out = this.connection.openDataOutputStream();
		// The request is a UTF string, two ints and a boolean, flushed before the reply stream is
		// opened.
		out.writeUTF(resource);
		out.writeInt(mode);
		out.writeInt(offset);
		out.writeBoolean(post);
		out.flush();
		// A new AppState serves only to carry the reply stream back to the caller.
		final AppState reply = new AppState();
		reply.input = this.connection.openDataInputStream();
		return reply;
	}

	/** Loads the page from the first server address; an error goes to the screen by ScheduledTask 6. */
	public final void run() {
		final AppState session = this.owner;
		try {
			// Parameters join with "?" or "&": "a?x=1" with "y=2" gives "a?x=1&y=2". When
			// parameters exist, the post flag is sent as well.
			final String resource = this.params == null ? this.currentUrl
					: AppState.concat(this.currentUrl, this.currentUrl.indexOf('?') == -1 ? "?" : "&", this.params);
			final DataInputStream in = fetchResource(AppState.concat("0/", resource), 0, this.startOffset, this.params != null,
					AppState.urls[0]).input;
			final int length = in.readInt();
			// A negative length means the server sent an error message instead, which becomes the
			// exception's text.
			if (length < 0) {
				throw new IOException(in.readUTF());
			}
			final java.io.ByteArrayOutputStream data = StreamBuffer.take();
			ScheduledTask.copyStream(in, data, length, this);
			setBytes(data.toByteArray());
			// Images are fetched before the status is set and setPage runs, so their rows are
			// sized before the page is drawn.
			loadImages(session);
			setStatus(1);
			// A stopped load still parses its reply but never replaces the page shown.
			if (!this.aborted) {
				session.setPage(this);
			}
		} catch (final Exception e) {
			setStatus(9);
			AppState.errorId = e.getMessage() == null ? e.toString() : e.getMessage();
			MainMidlet.instance.timer.schedule(new ScheduledTask(6), 0);
		} finally {
			// Runs on success and on failure alike, so busy is always cleared and each load ends
			// by starting a fresh task 18 that repeats every second.
			close();
			AppState.busy = false;
			// The reply buffer is let go when no load has ended for timeout ms (task 18).
			AppState.currentTask = new ScheduledTask(18);
			AppState.currentTask.deadline = System.currentTimeMillis() + AppState.timeout;
			MainMidlet.instance.timer.schedule(AppState.currentTask, 1000, 1000);
			MainMidlet.instance.repaintAll();
		}
	}

	/**
	 * Fetches the page's images with a download's request into the session's icon cache, and
	 * sizes their rows; an address the server does not have, or bytes that do not decode, leave
	 * the row empty.
	 */
	private void loadImages(final AppState session) {
		for (int i = 0; i < size(); ++i) {
			final String address = fields(i)[0];
			if (byteAt(i) == 'i' && !"photo:".equals(address)) {
				try {
					final DataInputStream in = fetchResource(AppState.concat("1/", address), 0, 0, false, AppState.urls[0]).input;
					// The reply is an int length followed by that many bytes.
					final byte[] data = new byte[in.readInt()];
					in.readFully(data);
					final Image image = ScheduledTask.decodeImage(data, 0, data.length);
					if (session.visited == null) {
						session.visited = new Hashtable();
					}
					session.visited.put(address, image);
					// heightHint takes the image's width and fixedHeight its height. A failed
					// image gets no entry in visited and keeps its row unchanged.
					this.items[i].heightHint = image.getWidth();
					this.items[i].fixedHeight = image.getHeight();
				} catch (final Exception e) {
				}
			}
		}
	}

	/** 1 is loaded, 9 is failed. */
	public final void setStatus(final int status) {
		this.status = status;
		// complete is true only for status 1, so a failed load also clears what setBytes set.
		this.complete = status == 1;
	}

	public final boolean isBlocked() {
		// A load counts as blocked once it is stopped or has failed.
		return this.aborted || this.status == 9;
	}

	public final void close() {
		AppState.release(this.connection);
		this.connection = null;
	}
}
