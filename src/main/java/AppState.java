/*
 * Keeps the browser's static settings and shared flags, text, encoding and drawing helpers, and,
 * per instance, one browsing session. A session's open either builds a local page (start, setup,
 * probe) or starts a CommandRunner thread together with a timeout task; when that thread finishes,
 * it hands the page back through setPage, which picks the selection and repaints through
 * MainMidlet.instance. Local pages are built by page(), which joins kind-prefixed lines and UTF-8
 * encodes them with the counting and writing passes of encode. persist and load keep phase,
 * doneMask and testMode in record 1 of store "s", in that order. Helpers that show, repaint or
 * schedule need MainMidlet.instance to exist already.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Settings, shared state and helpers of the browser. An instance is either the browser session
 * (its current page, selected element and icon cache) or a server reply, whose input is set.
 */
public final class AppState {

	// Settings, read by BrowserMidlet and saved by persist.
	public static String[] urls = new String[0];
	public static int reserve = 4000;
	public static int pageSize = 4000;
	public static boolean capitalizeSentences;
	public static boolean predictiveInput;
	public static boolean fullMode = true;
	public static boolean hasRange;
	public static boolean hasToolbar;
	public static boolean hasExtraTools;
	public static boolean hasShare = true;
	public static boolean hasSave;
	public static boolean hasLinks = true;
	public static boolean flatMode;
	public static boolean noPlatform;
	public static boolean forceExit;
	public static boolean noSockets;
	public static boolean offsetCopy;
	public static boolean pngOnly;
	public static boolean testMode;
	public static int colorIndex;
	public static long interval = 1000;
	public static long longDelay = 1000;
	/**
	 * Milliseconds. open schedules the load's give-up task this far ahead, and CommandRunner.run
	 * sets each new task 18's deadline this far past the end of a load.
	 */
	public static int timeout = 30000;

	// Server probing (ScheduledTask 9 and 19).
	public static int[] states;
	public static boolean[] failed;
	/**
	 * phase and doneMask are written by persist as the first two ints of the settings record and
	 * read back by load.
	 */
	public static int phase;
	public static int doneMask;
	public static int index;
	public static int lastIndex = -1;
	public static long resetTime;
	public static boolean duplicate;
	public static boolean socketUsed;
	public static int errorCode;
	public static String errorId;
	public static final Object lock = new Object();
	public static final Object stateLock = new Object();
	/**
	 * Replaced by CommandRunner.run after every load, success or failure, with a new task 18.
	 */
	public static ScheduledTask currentTask;
	public static ScheduledTask pendingTask;

	// Shared state.
	public static volatile boolean busy;
	public static boolean canceled;
	public static boolean restarting;
	/**
	 * navigate's timer task reads this when it fires, not when it is scheduled, so a change made
	 * during the delay wins.
	 */
	public static short selectedIndex = -1;
	public static int menuId;
	public static TaskState activeJob;
	public static ScreenHelper bookmarkModel = new ScreenHelper();
	public static CharCodec[] stores = { new CharCodec() };
	public static byte[] pageBytes;
	public static Vector searchSlots = new Vector();

	// Drawing.
	public static Font font = Font.getDefaultFont();
	public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Image[] icons = new Image[32];
	public static Image[] fallbackIcons = new Image[4];
	public static Image[] images = new Image[4];
	public static int[] palette = { 0xFFFFFF, 0x000000, 0x0000CC, 0x551A8B, 0xCCCCCC, 0xFFFFCC };
	/**
	 * Subtracted from the screen width when CommandRunner.setBytes sizes the form controls of a
	 * page.
	 */
	public static int borderWidth = 4;

	// The session, or a server reply.
	public CommandRunner current;
	public CommandRunner currentItem;
	public CommandRunner pageLoader;
	public CommandRunner loading;
	public String currentText;
	public byte[] currentBytes;
	public int markStart = -1;
	/**
	 * Element index in current; setPage sets it to the first selectable element, and setupPage
	 * keeps it across rebuilds.
	 */
	public int selected;
	public int mode;
	public int storeIndex;
	public boolean changed;
	public boolean redrawNeeded;
	public boolean autoRefresh;
	/**
	 * Maps an image address to its decoded Image; CommandRunner.loadImages fills it.
	 */
	public Hashtable visited = new Hashtable();
	public Command leftCommand;
	/**
	 * Set only on reply instances, by CommandRunner.fetchResource.
	 */
	public DataInputStream input;

	/**
	 * No text table is read: the id is only prefixed, so 80 gives "#80".
	 */
	public static String getText(final int id) {
		return concat("#", String.valueOf(id));
	}

	/**
	 * A null part counts as empty, so concat(null, "x") is "x" and never "nullx".
	 */
	public static String concat(final String a, final String b) {
		return new StringBuffer(a == null ? "" : a).append(b == null ? "" : b).toString();
	}

	public static String concat(final String a, final String b, final String c) {
		return concat(concat(a, b), c);
	}

	public static String concat4(final String a, final String b, final String c, final String d) {
		return concat(concat(a, b), concat(c, d));
	}

	public static String concat5(final String a, final String b, final String c, final String d, final String e) {
		return concat(concat4(a, b, c, d), e);
	}

	/** Joins a and b with the separator, or gives the one that is not empty. */
	public static String joinParts(final String a, final String separator, final String b) {
		if (a == null || a.length() == 0) {
			return b;
		}
		if (b == null || b.length() == 0) {
			return a;
		}
		return concat(a, separator, b);
	}

	/**
	 * Reads the page from element offset. With text: the text of each element as a line, until
	 * limit characters. Else with offsetOnly: the byte offset where element offset starts. Else the
	 * links as String[] {url, title}, or as "N_title" strings when numbered.
	 */
	public static Vector collectLines(final int offset, final CommandRunner page, final boolean text, final int limit,
			Vector into, final boolean numbered, final boolean withImages, final boolean offsetOnly) {
		// A missing page gives null, not an empty Vector, so callers must check for it.
		if (page == null || page.bytes == null) {
			return null;
		}
		if (into == null) {
			into = new Vector();
		}
		// The only element added is a decimal string. An offset at or past the last element gives
		// the page's byte length, which is the end of the page.
		if (offsetOnly && !text) {
			into.addElement(String.valueOf(offset < page.size() ? page.lineStart(offset) : page.bytes.length));
			return into;
		}
		int length = 0;
		// limit is checked only before each element, so the last line may push the total past it:
		// with limit 10 and 8-char lines, two lines are added, 16 chars in all.
		for (int i = offset; i < page.size() && length < limit; ++i) {
			final int kind = page.byteAt(i);
			final String[] f = page.fields(i);
			if (text) {
				// A 'T' element shows its first field; any other element shows its second field
				// (its title) when it has one.
				final String line = concat(kind == 'T' ? f[0] : f.length > 1 ? f[1] : f[0], "\n");
				into.addElement(line);
				length += line.length();
			} else if (kind == 'L' || (withImages && kind == 'Z')) {
				final String[] link = { f[0], f.length > 1 ? f[1] : f[0] };
				// The number is 1-based: element 4 titled "News" gives "5_News". The cast lets the
				// conditional choose between a String and a String[].
				into.addElement(numbered ? concat(String.valueOf(i + 1), "_", link[1]) : (Object) link);
			}
		}
		return into;
	}

	/**
	 * A null s fails inside trim and is caught like a bad number, so parseInt(null, -1) is -1; "
	 * 12 " gives 12.
	 */
	public static int parseInt(final String s, final int fallback) {
		try {
			return Integer.parseInt(s.trim());
		} catch (final Exception e) {
			return fallback;
		}
	}

	/**
	 * Only a lower bound is applied; clampIndex below applies only an upper bound.
	 */
	public static int clampValue(final int value, final int least) {
		return value < least ? least : value;
	}

	public static int clampIndex(final int value, final int most) {
		return value > most ? most : value;
	}

	public static int fitWidth(final int width, final int most) {
		return clampIndex(width, most);
	}

	public static int bufferSize(final int count, final int most) {
		return clampIndex(count, most);
	}

	public static long clock() {
		return System.currentTimeMillis();
	}

	public static char otherCase(final char c) {
		return Character.isUpperCase(c) ? Character.toLowerCase(c) : Character.toUpperCase(c);
	}

	/**
	 * The shift rounds down to whole kilobytes: 1023 gives "1023 B" and 2047 gives "1 KB".
	 */
	public static String formatSize(final long size) {
		return size < 1024 ? concat(String.valueOf(size), " B") : concat(String.valueOf(size >> 10), " KB");
	}

	/** The address without its scheme and, unless full, without its query. */
	public static String displayName(String url, final boolean full) {
		if (url.startsWith("0/") || url.startsWith("1/")) {
			url = url.substring(2);
		}
		final int scheme = url.indexOf("://");
		if (scheme != -1) {
			url = url.substring(scheme + 3);
		}
		final int query = url.indexOf('?');
		return !full && query != -1 ? url.substring(0, query) : url;
	}

	/** Percent-encodes s as UTF-8; spaces become '+' when plus is set, and unreserved characters stay unless all is clear. */
	public static String encodeUrl(final String s, final boolean plus, final boolean all) {
		final char[] chars = s.toCharArray();
		final byte[] bytes = new byte[encode(chars, 0, chars.length, null, 0, true)];
		encode(chars, 0, chars.length, bytes, 0, false);
		final StringBuffer sb = new StringBuffer(bytes.length);
		for (int i = 0; i < bytes.length; ++i) {
			final int b = bytes[i] & 0xFF;
			if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
					|| b == '-' || b == '_' || b == '.' || b == '*' || (!all && b > 32 && b < 128)) {
				sb.append((char) b);
			} else if (b == ' ' && plus) {
				sb.append('+');
			} else {
				// The high and low halves of the byte become two hex digits, so 0xC3 gives "%C3".
				sb.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return sb.toString();
	}

	/** Writes chars as UTF-8 into out and returns the byte count; with countOnly nothing is written. */
	public static int encode(final char[] chars, final int offset, final int length, final byte[] out, int at, final boolean countOnly) {
		final int start = at;
		for (int i = offset; i < offset + length; ++i) {
			final char c = chars[i];
			if (c < 0x80) {
				if (!countOnly) {
					out[at] = (byte) c;
				}
				at += 1;
			} else if (c < 0x800) {
				if (!countOnly) {
					out[at] = (byte) (0xC0 | c >> 6);
					out[at + 1] = (byte) (0x80 | (c & 0x3F));
				}
				at += 2;
			} else {
				if (!countOnly) {
					out[at] = (byte) (0xE0 | c >> 12);
					out[at + 1] = (byte) (0x80 | (c >> 6 & 0x3F));
					out[at + 2] = (byte) (0x80 | (c & 0x3F));
				}
				at += 3;
			}
		}
		return at - start;
	}

	/** Reads UTF-8 bytes into chars and returns the char count; the rest of chars stays zero. */
	public static int decode(final byte[] bytes, int offset, final int length, final char[] chars) {
		int n = 0;
		final int end = offset + length;
		while (offset < end) {
			final int b = bytes[offset++] & 0xFF;
			if (b < 0x80) {
				chars[n++] = (char) b;
			} else if (b < 0xE0 && offset < end) {
				chars[n++] = (char) ((b & 0x1F) << 6 | (bytes[offset++] & 0x3F));
			} else if (offset + 1 < end) {
				chars[n++] = (char) ((b & 0x0F) << 12 | (bytes[offset] & 0x3F) << 6 | (bytes[offset + 1] & 0x3F));
				offset += 2;
			} else {
				break;
			}
		}
		return n;
	}

	private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

	public static char[] toBase64(final byte[] data, final int offset, final int length) {
		// The output length rounds up to whole groups of four: 4 input bytes give 8 chars.
		final char[] out = new char[(length + 2) / 3 * 4];
		for (int i = 0, o = 0; i < length; i += 3, o += 4) {
			// Three bytes form one 24-bit number, and missing bytes count as zero. For a single
			// byte 0x4D, the 6-bit groups 19 and 16 give "TQ", and the two missing chars become
			// '=', giving "TQ==".
			final int n = (data[offset + i] & 0xFF) << 16 | (i + 1 < length ? (data[offset + i + 1] & 0xFF) << 8 : 0)
					| (i + 2 < length ? data[offset + i + 2] & 0xFF : 0);
			out[o] = BASE64.charAt(n >> 18);
			out[o + 1] = BASE64.charAt(n >> 12 & 63);
			out[o + 2] = i + 1 < length ? BASE64.charAt(n >> 6 & 63) : '=';
			out[o + 3] = i + 2 < length ? BASE64.charAt(n & 63) : '=';
		}
		return out;
	}

	/**
	 * Stops at the first '=' and skips anything outside the alphabet, such as line breaks or
	 * negative bytes, for which indexOf gives -1.
	 */
	public static byte[] fromBase64(final byte[] text) {
		final ByteArrayOutputStream out = new ByteArrayOutputStream(text.length * 3 / 4);
		int bits = 0;
		int count = 0;
		for (int i = 0; i < text.length && text[i] != '='; ++i) {
			final int v = BASE64.indexOf(text[i]);
			if (v < 0) {
				continue;
			}
			// Six bits are added per char, and a byte is written whenever eight are waiting. Older
			// bits stay above, but the 0xFF mask takes only the next byte: for "TQ", 19<<6|16 is
			// 1232 with 12 bits, and 1232>>4 gives 0x4D.
			bits = bits << 6 | v;
			if ((count += 6) >= 8) {
				out.write(bits >> (count -= 8) & 0xFF);
			}
		}
		return out.toByteArray();
	}

	/**
	 * The result depends only on the font and the string; bold does not change it.
	 */
	public static int measureText(final Font f, final String s, final boolean bold) {
		return f.stringWidth(s);
	}

	public static int measureFont(final Font f, final boolean bold) {
		return f.getHeight();
	}

	/** Breaks s into lines no wider than width, at spaces where it can. */
	public static String wrapText(final Font f, final String s, final int width, final boolean bold, final Vector lines) {
		final StringBuffer sb = new StringBuffer(s.length() + 8);
		int lineStart = 0;
		int lastSpace = -1;
		for (int i = 0; i < s.length(); ++i) {
			final char c = s.charAt(i);
			sb.append(c);
			if (c == '\n') {
				lineStart = sb.length();
				lastSpace = -1;
				continue;
			}
			if (c == ' ') {
				lastSpace = sb.length() - 1;
			}
			// A line is broken only once it holds two or more chars, so a single char wider than
			// width stays on its own line instead of looping.
			if (sb.length() - lineStart > 1 && measureText(f, sb.toString().substring(lineStart), bold) > width) {
				// A space exactly at lineStart is not used, so a break never leaves an empty line.
				if (lastSpace > lineStart) {
					sb.setCharAt(lastSpace, '\n');
					lineStart = lastSpace + 1;
				} else {
					// With no space to break at, the newline goes before the char just added, and
					// that char starts the next line.
					sb.insert(sb.length() - 1, '\n');
					lineStart = sb.length() - 1;
				}
				lastSpace = -1;
			}
		}
		return sb.toString();
	}

	/** Draws text line by line from x, y. */
	public static void drawText(final Graphics g, final Font f, final String text, final int x, int y, final int anchor,
			final int background, final boolean shadow, final boolean bold) {
		g.setFont(f);
		int start = 0;
		// Because the test uses <=, a trailing '\n' adds an empty last line, and an empty text
		// draws once. Lines are spaced by the font's height.
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			g.drawSubstring(text, start, end - start, x, y, anchor);
			y += f.getHeight();
			start = end + 1;
		}
	}

	public static void fillBox(final Graphics g, final int x, final int y, final int w, final int h, final int colour) {
		g.setColor(colour);
		g.fillRect(x, y, w, h);
	}

	/** A filled box with a dark border and the icon at its left. */
	public static void drawBox(final Graphics g, final int colour, final int x, final int y, final int w, final int h, final Image icon) {
		fillBox(g, x, y, w, h, colour);
		g.setColor(0x555555);
		g.drawRect(x, y, w, h);
		if (icon != null) {
			// The icon is centred vertically, then moved down one: for h 20 and a 12-pixel icon,
			// (20-12)>>1 is 4, so it is drawn at y+5.
			g.drawImage(icon, x + 2, y + (h - icon.getHeight() >> 1) + 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/** A raised button: light top and left edges, dark bottom and right. */
	public static void drawFrame(final Graphics g, final int x, final int y, final int w, final int h) {
		fillBox(g, x, y, w, h, 0xDDDDDD);
		g.setColor(0xFFFFFF);
		g.drawLine(x, y, x + w - 1, y);
		g.drawLine(x, y, x, y + h - 1);
		g.setColor(0x555555);
		// The dark edges lie at y+h and x+w, one pixel past the fill, while the light edges lie
		// inside it.
		g.drawLine(x, y + h, x + w, y + h);
		g.drawLine(x + w, y, x + w, y + h);
	}

	/**
	 * Any decoding failure gives null instead of an exception.
	 */
	public static Image createImage(final byte[] data, final int offset, final int length) {
		try {
			return Image.createImage(data, offset, length);
		} catch (final Exception e) {
			return null;
		}
	}

	public static Image image(final int[] pixels, final int width, final int height, final boolean alpha) {
		return Image.createRGBImage(pixels, width, height, alpha);
	}

	/** The number after "///" in a search or colour address, or -1. */
	public static int searchSlot(final String address) {
		return parseInt(address.substring(address.indexOf("///") + 3), -1);
	}

	/** Field 0 is the address, 1 the name, 2 the icon bytes of a search slot. */
	public static Object getSlotValue(final int slot, final int field) {
		// A slot out of range throws; the entry is cast to Object[] and indexed by field.
		return ((Object[]) searchSlots.elementAt(slot))[field];
	}

	public static DataInputStream openStream(final int id) {
		// Reads the JAR resource named by the id, so 5 opens "/5"; a missing resource gives null.
		final InputStream in = AppState.class.getResourceAsStream(concat("/", String.valueOf(id)));
		return in == null ? null : new DataInputStream(in);
	}

	/** Closes a stream or a connection, or cancels a task; anything else is let go. */
	public static void release(final Object o) {
		try {
			if (o instanceof InputStream) {
				((InputStream) o).close();
			} else if (o instanceof OutputStream) {
				((OutputStream) o).close();
			} else if (o instanceof Connection) {
				((Connection) o).close();
			} else if (o instanceof TimerTask) {
				((TimerTask) o).cancel();
			}
		} catch (final Exception e) {
		}
	}

	public static void closeConnection(final Connection c) {
		release(c);
	}

	/** Closes the stream and gives memory back. */
	public static void closeStream(final DataOutputStream out) {
		release(out);
		// Runs after the close, so the stream's buffer can be collected.
		prepare();
	}

	public static void discard(final Object o) {
		release(o);
	}

	/** Frees memory before a large job. */
	public static void prepare() {
		System.gc();
	}

	/** Starts the text screen over at its first page. */
	public static void resetPaging() {
		Screen.title = "";
	}

	public static Thread startThread(final Runnable r) {
		final Thread t = new Thread(r);
		t.start();
		return t;
	}

	/**
	 * Runs the task on a thread of its own, so that it may wait on the timer's tasks, a moment
	 * later, so that the caller is already waiting for it when it is done.
	 */
	public static void runLater(final TimerTask task) {
		startThread(new Runnable() {
			public void run() {
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
				}
				task.run();
			}
		});
	}

	/**
	 * A null task is ignored; any other task runs through runLater.
	 */
	public static void runTask(final TimerTask task) {
		if (task != null) {
			runLater(task);
		}
	}

	/**
	 * wait needs the object's monitor, hence the synchronized block. It returns after ms, on
	 * notify, or on interrupt; with ms 0 it waits until notified.
	 */
	public static void waitOn(final Object o, final long ms) {
		try {
			synchronized (o) {
				o.wait(ms);
			}
		} catch (final InterruptedException e) {
		}
	}

	/** Waits up to seconds for the first bytes of a reply. */
	public static void waitFor(final DataInputStream in, final int seconds) throws java.io.IOException {
		// seconds*1000L is computed as a long, so large values do not overflow an int.
		final long end = clock() + seconds * 1000L;
		// Polls every 20 ms and returns quietly at the deadline or on interrupt, even with no
		// bytes; a read after it may still block.
		while (in.available() == 0 && clock() < end) {
			try {
				Thread.sleep(20);
			} catch (final InterruptedException e) {
				return;
			}
		}
	}

	public static void flushScreen() {
		MainMidlet.instance.serviceRepaints();
	}

	public static void show(final Displayable d) {
		MainMidlet.instance.display.setCurrent(d);
	}

	/** Shows the form title on the canvas while a form is built for the page. */
	public static void showForm(final String title, final CommandRunner page) {
		// A null page leaves the previous subtitle in place.
		MainMidlet.instance.message = title;
		if (page != null) {
			MainMidlet.instance.subtitle = page.getTitle(false);
		}
		MainMidlet.instance.repaint();
	}

	public static void showMenu(final int id) {
		MainMidlet.instance.openScreen(id);
	}

	/** Goes to the element chosen in the link list (selectedIndex) after delay ms. */
	public static void navigate(final int delay) {
		MainMidlet.instance.timer.schedule(new TimerTask() {
			public void run() {
				MainMidlet.instance.followLink(selectedIndex);
			}
		}, delay);
	}

	public static void refreshDisplay(final boolean canvas) {
		if (canvas) {
			show(MainMidlet.instance);
		}
		MainMidlet.instance.repaintAll();
	}

	/** Clears the busy and cancel flags. */
	public static void reset() {
		busy = false;
		canceled = false;
	}

	public static void restart() {
		// restarting is set before the flags are cleared, and the start page then opens on the
		// canvas's session.
		restarting = true;
		reset();
		MainMidlet.instance.runner.openStartPage();
	}

	public static void shutdown(final boolean save, final boolean quiet) {
		// The settings are saved before the timer is cancelled and the midlet is destroyed; quiet
		// keeps a save error off the screen.
		if (save) {
			persist(null, quiet);
		}
		MainMidlet.instance.timer.cancel();
		MainMidlet.instance.midlet.notifyDestroyed();
	}

	/** Stores the data as record id of the store, or adds it when id is -1; gives 1 when done. */
	public static int saveRecord(final int id, final byte[] data, final String store, final boolean create) {
		RecordStore rs = null;
		// A failure to open the store gives 0, and the close in finally then fails on a null store
		// and is swallowed. Any other store error also gives 0.
		try {
			rs = RecordStore.openRecordStore(store, create);
			if (id == -1) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(id, data, 0, data.length);
			}
			return 1;
		} catch (final Exception e) {
			return 0;
		} finally {
			try {
				rs.closeRecordStore();
			} catch (final Exception e) {
			}
		}
	}

	/** Saves the settings as record 1 of store "s", with extra bytes after them. */
	public static void persist(final byte[] extra, final boolean quiet) {
		try {
			// Layout: an int phase, an int doneMask, a boolean testMode, then the extra bytes. The
			// store is created when missing, and the first save adds the record, which takes id 1
			// in a new store.
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(phase);
			out.writeInt(doneMask);
			out.writeBoolean(testMode);
			if (extra != null) {
				out.write(extra);
			}
			final byte[] data = bytes.toByteArray();
			final RecordStore rs = RecordStore.openRecordStore("s", true);
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (final Exception e) {
			if (!quiet) {
				MainMidlet.instance.showError(e.toString());
			}
		}
	}

	/** Reads what persist saved. */
	public static void load() {
		// Reads the fields in the order persist wrote them and leaves any extra bytes unread. When
		// the store is empty or reading fails, the current values stay.
		try {
			final RecordStore rs = RecordStore.openRecordStore("s", true);
			if (rs.getNumRecords() > 0) {
				final DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(rs.getRecord(1)));
				phase = in.readInt();
				doneMask = in.readInt();
				testMode = in.readBoolean();
			}
			rs.closeRecordStore();
		} catch (final Exception e) {
		}
	}

	/** Shows the page and selects its first element that can be chosen. */
	public final void setPage(final CommandRunner page) {
		// loading is cleared, so that after this getLowerCaseName gives "" and cannot stop a load.
		this.current = this.currentItem = this.pageLoader = page;
		this.currentBytes = page.bytes;
		this.loading = null;
		this.selected = 0;
		MainMidlet.instance.top = 0;
		// The loop runs backwards, so the last match is the lowest index. Only 'T' elements have
		// neither an item nor a link kind, so for T, x, L the selection is 1; with no match it
		// stays 0.
		for (int i = page.size() - 1; i >= 0; --i) {
			if (page.items[i] != null || page.byteAt(i) == 'L' || page.byteAt(i) == 'Z') {
				this.selected = i;
			}
		}
		this.redrawNeeded = true;
		MainMidlet.instance.repaintAll();
	}

	/** The start page: its title, the address field and the way to the setup page. */
	public final void openStartPage() {
		setPage(new CommandRunner(this, "goto:///", null, page(new String[] {
				concat("T", getText(1)),
				concat("x", "url\t\tgoto:///"),
				concat("Lsetup:\t", getText(61446)) }), null, true, 0));
	}

	/** Builds the setup page again when it is shown; another page is drawn again as it is. */
	public final void buildSetupMenu() {
		// The setup page is recognised by its address being getText(61446). When no page is shown
		// yet, the setup page is built too.
		if (this.current != null && !getText(61446).equals(this.current.pageName())) {
			this.redrawNeeded = true;
			MainMidlet.instance.repaintAll();
			return;
		}
		setupPage();
	}

	/** The setup page: each server address with its state, the test button and the photo. */
	private synchronized void setupPage() {
		// synchronized keeps rebuilds on the same session, from the timer or the canvas, from
		// interleaving.
		this.autoRefresh = busy;
		final String[] lines = new String[urls.length + 3];
		lines[0] = concat("T", getText(61446));
		for (int i = 0; i < urls.length; ++i) {
			// Each address becomes a text line such as "T" + address + ": 0", with its probe state
			// at the end.
			lines[i + 1] = concat4("T", urls[i], ": ", String.valueOf(states == null ? 0 : states[i]));
		}
		lines[urls.length + 1] = concat("btest\t", getText(80), "\tsetup:test");
		// page() drops an empty line, so the photo line exists only while images[2] is set.
		lines[urls.length + 2] = images[2] == null ? "" : concat("iphoto:\t", getText(148));
		final CommandRunner page = new CommandRunner(this, getText(61446), null, page(lines), null, true, 0);
		// Captured before setPage resets it, so rebuilding the setup page while it is shown keeps
		// the user's place.
		final int keep = this.current != null && getText(61446).equals(this.current.pageName()) ? this.selected : -1;
		setPage(page);
		if (keep != -1) {
			this.selected = keep;
		}
	}

	/**
	 * Empty lines are skipped so they never become elements, and every kept line ends with '\n'.
	 * The text is encoded to UTF-8 in two passes, counting and then writing.
	 */
	private static byte[] page(final String[] lines) {
		final StringBuffer sb = new StringBuffer();
		for (int i = 0; i < lines.length; ++i) {
			if (lines[i].length() > 0) {
				sb.append(lines[i]).append('\n');
			}
		}
		final char[] chars = sb.toString().toCharArray();
		final byte[] bytes = new byte[encode(chars, 0, chars.length, null, 0, true)];
		encode(chars, 0, chars.length, bytes, 0, false);
		return bytes;
	}

	/** Loads the address from the server; a load still running after timeout is given up by ScheduledTask 11. */
	public final void open(final String url, final String params) {
		if (url.equals("goto:///")) {
			openStartPage();
			return;
		}
		if (url.equals("setup:")) {
			setupPage();
			return;
		}
		if (url.equals("setup:test")) {
			// The setup page is built again each second while the addresses are probed.
			this.autoRefresh = true;
			runLater(new ScheduledTask(9));
			MainMidlet.instance.timer.schedule(new ScheduledTask(28), 1000, 1000);
			return;
		}
		// An address that names a file other than a page is downloaded to the memory card.
		final String name = url.substring(url.lastIndexOf('/') + 1);
		if (name.indexOf('.') > 0 && !name.endsWith(".htm") && !name.endsWith(".html")) {
			Config.add(this, url, concat("file:///c/", name));
			return;
		}
		// busy and loading are set before the thread starts, so a stop or the timeout task can
		// reach this runner at once; task 11 gets both the runner and the session.
		busy = true;
		final CommandRunner page = new CommandRunner(this, url, null, null, params, false, 0);
		this.loading = page;
		final ScheduledTask cancel = new ScheduledTask(11);
		cancel.loader = page;
		cancel.session = this;
		MainMidlet.instance.timer.schedule(cancel, timeout);
		startThread(page);
	}

	/** The address being loaded, in lower case; with stop the load is given up and the setup page shown. */
	public final String getLowerCaseName(final boolean stop) {
		final CommandRunner loader = this.loading;
		if (loader == null) {
			return "";
		}
		if (stop) {
			// aborted is set before anything else, so that when run finishes it parses but does
			// not call setPage over the setup page.
			loader.aborted = true;
			loader.close();
			this.loading = null;
			busy = false;
			buildSetupMenu();
		}
		return loader.currentUrl.toLowerCase();
	}

	/** Nothing is left to save. */
	public final boolean isIdle() {
		// Idle only when this session and the shared bookmarks both have nothing modified.
		return !this.changed && !bookmarkModel.modified;
	}

	/** Puts the canvas's session commands back, or takes them away while another view uses the screen. */
	public final void addSessionActions(final boolean remove) {
		for (int i = 0; i < MainMidlet.tabs.length; ++i) {
			if (remove) {
				MainMidlet.instance.removeCommand(MainMidlet.tabs[i]);
			} else {
				MainMidlet.instance.addCommand(MainMidlet.tabs[i]);
			}
		}
		// leftCommand follows tabs[0] only while the commands are on the canvas.
		this.leftCommand = remove ? null : MainMidlet.tabs[0];
	}

	/** Selects element slot and scrolls it to the given row. */
	public final void showEntry(final int slot, final int row) {
		this.selected = slot;
		MainMidlet.instance.focus = row;
		this.redrawNeeded = true;
		MainMidlet.instance.repaint();
	}

	/** The byte offset where the selected element starts. */
	public final int findMarkStart() {
		return this.current.lineStart(this.selected);
	}

	/** The byte offset where the selected element ends. */
	public final int findMarkEnd() {
		// The end is the next element's start, so it includes this line's '\n'; the last element
		// ends at the byte length. In "Ta\nLb", element 0 spans bytes 0 to 3.
		return this.selected + 1 < this.current.size() ? this.current.lineStart(this.selected + 1) : this.currentBytes.length;
	}
}
