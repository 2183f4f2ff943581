/*
 * Draws the current page of the shared AppState runner as rows that start at top, with the
 * selected row framed and a status line at the bottom. The up and down keys move the selection,
 * skipping hidden rows, while fire follows, edits or submits the selected element. commandAction
 * dispatches on the displayable first (text or list editor, sharing screen, bookmark list) and
 * then on the command, so every screen this canvas opens routes back through it. Longer work runs
 * as ScheduledTask instances on the canvas's own timer. instance and runner are static, and the
 * other classes reach the canvas through them.
 */
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * The browser's screen: draws the current page one element a row, moves the selection with the
 * keys and handles the commands of the canvas and of the screens it opens.
 */
public final class MainMidlet extends Canvas implements CommandListener {

	public static MainMidlet instance;
	public static AppState runner;
	public static Command[] commands;
	public static Command[] tabs;
	/**
	 * Each command's priority is its index, so the index order also orders the commands in the
	 * menu.
	 */
	public static String[] ids = { "encoding=jpeg", "encoding=png" };

	public BrowserMidlet midlet;
	public Display display;
	public Timer timer;
	public Menu menu;
	public MenuListener menuListener;
	public BookmarkController bookmarks;
	public CommandRunner lastItem;
	public ScheduledTask lastTask;
	public ScheduledTask tickTask;

	public String message;
	public String subtitle;
	public int focus;
	public long startMs;
	public long lastTick;
	public long lastTouch;
	public boolean paused;
	public boolean pendingDraw;
	public boolean pendingSave;
	public boolean pendingHelp;
	public boolean pendingInfo;
	public boolean fast;
	public boolean locked;
	public boolean dragging;
	public boolean statesChanged;
	public boolean redraw;
	public boolean showHelp;
	public boolean showMenu;
	public boolean loading;
	public boolean saving;
	public boolean blocked;
	public boolean opening;
	public boolean busyFlag;
	public boolean skipPaint;
	/** The first row shown; a new page starts at its top. */
	public int top;
	private int ticks;
	private MenuItem editing;
	private Displayable editor;
	private List bookmarkList;
	private Screen sharing;

	public MainMidlet(final BrowserMidlet midlet, final Display display) {
		instance = this;
		this.midlet = midlet;
		this.display = display;
		this.timer = new Timer();
		this.menuListener = new MenuListener(this);
		this.bookmarks = new BookmarkController(new CharCodec());
		commands = new Command[46];
		for (int i = 0; i < commands.length; ++i) {
			// Index 31 is the OK and 32 the back command that every editor and dialog here adds.
			commands[i] = new Command(AppState.getText(i), i == 11 || i == 32 ? Command.BACK
					: i == 12 ? Command.EXIT : i == 31 ? Command.OK : Command.SCREEN, i);
		}
		tabs = new Command[8];
		for (int i = 0; i < tabs.length; ++i) {
			// Tab labels are text ids 200 to 207, and the tab's index is its priority.
			tabs[i] = new Command(AppState.getText(200 + i), i == 6 ? Command.EXIT : Command.SCREEN, i);
		}
		setCommandListener(this);
	}

	public static int getScreenWidth() {
		return instance.getWidth();
	}

	/**
	 * A row is a text line plus 4 pixels when it has no control; a control whose kind is 104 ('h')
	 * gets height 0 and is not drawn at all.
	 */
	private int rowHeight(final CommandRunner page, final int i) {
		final MenuItem item = page.items[i];
		final int text = AppState.font.getHeight() + 4;
		return item == null ? text : item.kind == 104 ? 0 : AppState.clampValue(item.getHeight(), text);
	}

	protected final void paint(final Graphics g) {
		final int w = getWidth();
		final int h = getHeight();
		if (this.skipPaint) {
			// The wait screen: only the message box is drawn over what is there.
			AppState.drawBox(g, 0xFFFFCC, 4, h / 3, w - 9, AppState.font.getHeight() * 2 + 8, null);
			g.setColor(0);
			AppState.drawText(g, AppState.font, AppState.joinParts(this.subtitle, "\n", this.message), 8, h / 3 + 4, 20, 0, false, false);
			return;
		}
		AppState.fillBox(g, 0, 0, w, h, 0xFFFFFF);
		final CommandRunner page = runner.current;
		if (page != null) {
			int y = 0;
			// Drawing stops at the first row that would start below the canvas.
			for (int i = this.top; i < page.size() && y < h; ++i) {
				final int kind = page.byteAt(i);
				final int rowHeight = rowHeight(page, i);
				final String[] f = page.fields(i);
				final MenuItem item = page.items[i];
				if (kind == 'T' || kind == 'L' || kind == 'Z') {
					g.setColor(kind == 'T' ? 0 : AppState.palette[2]);
					g.setFont(AppState.font);
					// For links the second field is the label when there is one, else the address.
					final String text = kind == 'T' ? f[0] : f.length > 1 ? f[1] : f[0];
					g.drawString(text, 2, y + 2, Graphics.TOP | Graphics.LEFT);
					if (kind != 'T') {
						g.drawLine(2, y + rowHeight - 2, 2 + AppState.font.stringWidth(text), y + rowHeight - 2);
					}
				} else if (kind == 'i') {
					// The address "photo:" shows the picture held in AppState.images[2]; other
					// images come from the runner's visited table and are skipped until they
					// appear there.
					final Image image = "photo:".equals(f[0]) ? AppState.images[2]
							: runner.visited == null ? null : (Image) runner.visited.get(f[0]);
					if (image != null) {
						item.heightHint = image.getWidth();
						item.fixedHeight = image.getHeight();
						g.drawImage(image, 2, y, Graphics.TOP | Graphics.LEFT);
					}
				} else if (item != null) {
					item.paint(g, 2, y, rowHeight);
					if (kind == 'c' || kind == 'r') {
						g.setColor(0);
						g.drawString(item.value, 6 + item.getWidth(false), y + 2, Graphics.TOP | Graphics.LEFT);
					}
				}
				// Rows with height 0 never get the selection frame, even if selected.
				if (i == runner.selected && rowHeight > 0) {
					g.setColor(AppState.palette[3]);
					g.drawRect(0, y, w - 1, rowHeight - 1);
				}
				y += rowHeight;
			}
		}
		if (this.message != null || AppState.busy) {
			final int lineHeight = AppState.font.getHeight();
			AppState.fillBox(g, 0, h - lineHeight - 2, w, lineHeight + 2, 0xDDDDDD);
			g.setColor(0);
			// While busy the message gets 1 to 4 dots: tick 5 gives 5 & 3 = 1, so substring(2)
			// leaves two dots.
			g.drawString(AppState.busy ? AppState.concat(this.message, "....".substring(3 - (this.ticks & 3))) : this.message,
					2, h - lineHeight - 1, Graphics.TOP | Graphics.LEFT);
		}
		// Clearing the flag after painting means a later repaintAll is needed to mark the page
		// dirty again.
		runner.redrawNeeded = false;
	}

	/** MIDP calls this when the canvas changes size: task 12 lays the controls out again. */
	protected final void sizeChanged(final int w, final int h) {
		this.timer.schedule(new ScheduledTask(12), 0);
	}

	protected final void keyPressed(final int keyCode) {
		this.lastTouch = System.currentTimeMillis();
		final CommandRunner page = runner.current;
		if (page == null || page.size() == 0) {
			return;
		}
		final int action = getGameAction(keyCode);
		if (action == UP || action == DOWN) {
			int i = runner.selected;
			// The step repeats past rows of kind 'h', so the selection only rests on visible
			// elements.
			do {
				i += action == UP ? -1 : 1;
			} while (i >= 0 && i < page.size() && page.byteAt(i) == 'h');
			// Running off either end leaves the selection where it was, but the canvas is still
			// repainted.
			if (i >= 0 && i < page.size()) {
				runner.selected = i;
				scrollTo(i, 0);
				// The 50 ms task is created only once and reused for later key presses.
				if (this.lastTask == null) {
					this.lastTask = new ScheduledTask(2);
					this.timer.schedule(this.lastTask, 50, 50);
				}
				this.paused = true;
				this.startMs = this.lastTick = System.currentTimeMillis();
			}
			repaintAll();
		} else if (action == FIRE) {
			followLink(runner.selected);
		}
	}

	protected final void keyRepeated(final int keyCode) {
		if (getGameAction(keyCode) == FIRE) {
			// A long press opens the element's context menu.
			this.timer.schedule(new ScheduledTask(37), 0);
		}
	}

	/** Follows, edits, toggles, chooses or submits element i of the page. */
	public final void followLink(final int i) {
		final CommandRunner page = runner.current;
		if (page == null || i < 0 || i >= page.size()) {
			return;
		}
		// The canvas is shown first because this is also reached from lists and editors laid over
		// it.
		show(this);
		runner.selected = i;
		final int kind = page.byteAt(i);
		final MenuItem item = page.items[i];
		if (kind == 'L' || kind == 'Z') {
			// The page is kept so tab 5 can go back to it after the link opens.
			this.lastItem = page;
			this.timer.schedule(new ScheduledTask(36), 0);
			runner.open(page.fields(i)[0], null);
		} else if (item == null || item.disabled) {
			return;
		} else if (kind == 'x' || kind == 'p' || kind == 'a') {
			// A 'p' field is typed into a password box; all three kinds allow at most 1000
			// characters.
			final TextBox box = new TextBox(item.name, item.value, 1000, kind == 'p' ? TextField.PASSWORD : TextField.ANY);
			edit(item, box);
		} else if (kind == 'c') {
			item.checked = !item.checked;
		} else if (kind == 'r') {
			// Radio rows act as a group by name: only row i ends checked, and radios of other
			// names keep their state.
			for (int k = 0; k < page.size(); ++k) {
				if (page.items[k] != null && page.items[k].kind == 'r' && page.items[k].name.equals(item.name)) {
					page.items[k].checked = k == i;
				}
			}
		} else if (kind == 's') {
			// Preselecting each entry from itemChecked lets Cancel leave the choice as it was.
			final List list = new List(item.name, item.expanded ? List.MULTIPLE : List.EXCLUSIVE, item.itemNames, null);
			for (int k = 0; k < item.itemCount; ++k) {
				list.setSelectedIndex(k, item.itemChecked[k]);
			}
			edit(item, list);
		} else if (kind == 'U') {
			openCamera(item);
		} else if (kind == 'b' || kind == 'u' || kind == 'e') {
			submit(i);
		}
		repaintAll();
	}

	private void edit(final MenuItem item, final Displayable screen) {
		// editing and editor tell commandAction which item the returning screen belongs to.
		this.editing = item;
		this.editor = screen;
		screen.addCommand(commands[31]);
		screen.addCommand(commands[32]);
		screen.setCommandListener(this);
		show(screen);
	}

	/** Sends the form that the button at i ends: the controls after the previous button, and the button. */
	private void submit(final int i) {
		final CommandRunner page = runner.current;
		// Example: rows 0 'b', 1 'x', 2 unchecked 'c', 3 'b' and submit(3): start is 0, so rows 1
		// and 3 are sent and row 2 is skipped. Without an earlier button start ends at -1 and the
		// form begins at row 0.
		int start = i - 1;
		while (start >= 0 && page.byteAt(start) != 'b') {
			--start;
		}
		final StringBuffer params = new StringBuffer();
		for (int k = start + 1; k <= i; ++k) {
			if (page.items[k] != null && (page.items[k].checked || (page.byteAt(k) != 'c' && page.byteAt(k) != 'r'))) {
				final String pair = page.items[k].encodeParams();
				if (pair.length() > 0) {
					params.append(params.length() > 0 ? "&" : "").append(pair);
				}
			}
		}
		final String action = page.items[i].link;
		// A button without its own address sends to the page's own address.
		runner.open(action == null || action.length() == 0 ? page.currentUrl : action, params.toString());
	}

	private void openCamera(final MenuItem target) {
		this.menu = new Menu();
		try {
			this.menu.open(this.display, target);
			runner.addSessionActions(true);
		} catch (final Exception e) {
			// The viewfinder reference is dropped so nothing later uses a camera that failed to
			// open.
			this.menu = null;
			showError(e.toString());
		}
	}

	public final void commandAction(final Command c, final Displayable d) {
		// Editor results are checked before any command, because the editor's OK and back are the
		// same objects used elsewhere.
		if (d == this.editor && this.editing != null) {
			if (c == commands[31]) {
				if (d instanceof TextBox) {
					this.editing.value = ((TextBox) d).getString();
				} else {
					for (int k = 0; k < this.editing.itemCount; ++k) {
						this.editing.itemChecked[k] = ((List) d).isSelected(k);
					}
				}
				// Clearing cachedText makes the control lay its text out again with the new value.
				this.editing.cachedText = null;
			}
			final MenuItem item = this.editing;
			this.editing = null;
			this.editor = null;
			show(this);
			if (c == commands[31] && "goto:///".equals(item.link) && item.value.length() > 0) {
				runner.open(item.value, null);
			}
			repaintAll();
		} else if (d == this.sharing) {
			if (c == commands[31]) {
				// The number typed and the text screen's contents go to an SmsSender on its own
				// thread.
				AppState.startThread(new SmsSender(this, this.sharing.getString(), this.menuListener.form.getString(), true));
			}
			this.sharing = null;
			// Sending returns to the page, while cancelling returns to the text screen.
			show(c == commands[31] ? (Displayable) this : this.menuListener.form);
		} else if (d == this.bookmarkList) {
			bookmarkCommand(c);
		} else if (c == tabs[0] || c == commands[27] || c == commands[10] || c == commands[28]
				|| c == commands[29] || c == commands[36]) {
			// The text screen's modes: whole (27), cut to reserve (10, 28), the selected
			// element's range (29), or the raw page from the start offset (36).
			AppState.hasRange = c == commands[29];
			this.menuListener.populate(runner, c == tabs[0] || c == commands[27], c == commands[29] || c == commands[36],
					c == commands[36]);
		} else if (c == commands[24]) {
			// The phone-number field is 20 characters wide and holds at most 20.
			this.sharing = new Screen(AppState.getText(24), "", 20, 20, TextField.PHONENUMBER, null);
			this.sharing.addCommand(commands[31]);
			this.sharing.addCommand(commands[32]);
			this.sharing.setCommandListener(this);
			show(this.sharing);
		} else if (c == commands[25]) {
			final Vector links = AppState.collectLines(0, runner.current, false, Integer.MAX_VALUE, null, true, true, false);
			final String[] labels = new String[links.size()];
			links.copyInto(labels);
			final List list = new List(AppState.getText(25), List.IMPLICIT, labels, null);
			list.addCommand(commands[31]);
			list.addCommand(commands[32]);
			// The link list reports to menuListener, which keeps the list to act on the choice.
			list.setCommandListener(this.menuListener);
			this.menuListener.list = list;
			show(list);
		} else if (c == commands[26]) {
			this.bookmarks.loadBookmarks();
		} else if (c == tabs[1] || c == commands[30]) {
			showBookmarks();
		} else if (c == tabs[2]) {
			runner.open("setup:", null);
			show(this);
		} else if (c == tabs[3]) {
			runner.open("setup:", null);
			openCamera(null);
		} else if (c == tabs[4]) {
			final ScheduledTask request = new ScheduledTask(7);
			request.quiet = true;
			this.timer.schedule(request, 0);
		} else if (c == tabs[5]) {
			if (this.lastItem != null) {
				runner.setPage(this.lastItem);
			}
		} else if (c == tabs[7]) {
			// The stop tab aborts the runner's load with reason 0.
			abortSession(0, runner);
		} else if (c == tabs[6] || c == commands[12]) {
			AppState.shutdown(true, true);
		} else if (c == commands[11]) {
			// Back from the text screen: task 4 shows the canvas, then task 5 puts the form's title on it.
			final ScheduledTask back = new ScheduledTask(4);
			back.form = (Screen) d;
			this.timer.schedule(back, 0);
		} else if (d == this) {
			this.bookmarks.commandAction(c, d);
		} else {
			show(this);
		}
	}

	/** The bookmarks: one row an entry; the chosen ones are the selection that export takes. */
	private void showBookmarks() {
		final ScreenHelper model = AppState.bookmarkModel;
		this.bookmarkList = new List(model.folderPath, List.MULTIPLE);
		for (int i = 0; i < model.entries.size(); ++i) {
			final Object[] entry = (Object[]) model.entries.elementAt(i);
			// A row's text is field 4 of the entry followed by field 1.
			this.bookmarkList.append(AppState.concat((String) entry[4], (String) entry[1]), null);
		}
		for (int i = 0; i < 4; ++i) {
			this.bookmarkList.addCommand(commands[i]);
		}
		this.bookmarkList.addCommand(commands[26]);
		this.bookmarkList.addCommand(commands[32]);
		this.bookmarkList.setCommandListener(this);
		show(this.bookmarkList);
	}

	private void bookmarkCommand(final Command c) {
		final ScreenHelper model = AppState.bookmarkModel;
		// The selection is rebuilt from the checked rows each time; the loop stops at the shorter
		// of the list and the model.
		model.selection.removeAllElements();
		for (int i = 0; i < this.bookmarkList.size() && i < model.entries.size(); ++i) {
			if (this.bookmarkList.isSelected(i)) {
				model.selection.addElement(model.entries.elementAt(i));
			}
		}
		// filtered tells the export that only the chosen entries go out; with nothing checked it
		// is false.
		model.filtered = !model.selection.isEmpty();
		if (c == commands[0] || c == commands[1]) {
			// Commands 0 and 1 pick image mode 1 or 2 and ask with id 27; commands 2 and 3 ask
			// with id 28, and only command 3 appends.
			this.bookmarks.imageMode = c == commands[0] ? 1 : 2;
			this.bookmarks.navigator.ask(this.bookmarks, 27, "bookmark.htm");
		} else if (c == commands[2] || c == commands[3]) {
			BookmarkController.appendMode = c == commands[3];
			this.bookmarks.navigator.ask(this.bookmarks, 28, "bookmark.htm");
		} else if (c == commands[26]) {
			this.bookmarks.loadBookmarks();
		} else {
			show(this);
		}
	}

	private void show(final Displayable d) {
		this.display.setCurrent(d);
	}

	public final void repaintAll() {
		runner.redrawNeeded = true;
		repaint();
	}

	public final void refresh() {
		repaintAll();
	}

	/** Saves the settings and the bookmarks. */
	public final void saveAll() {
		AppState.persist(null, true);
		AppState.bookmarkModel.save();
		runner.changed = false;
	}

	/** The stop command stands while a page loads; the session's commands while no camera shows. */
	public final void refreshMenu() {
		if (AppState.busy) {
			// tabs[7] is the stop command, which commandAction routes to abortSession.
			addCommand(tabs[7]);
		} else {
			removeCommand(tabs[7]);
		}
		if (runner.current != null) {
			runner.current.leftCommand = AppState.busy ? tabs[7] : null;
		}
	}

	/** Moves the first row shown one step toward the row to show. */
	public final void scrollTo(final int row, final int elapsed) {
		// One call moves top by at most one row, in either direction.
		if (row < this.top) {
			--this.top;
		} else {
			final CommandRunner page = runner.current;
			int y = 0;
			// This sums the heights from top down to the target row, inclusive; for example a
			// 100-pixel canvas with a 14-pixel font and five 18-pixel rows gives 90 > 86, so top
			// moves down one row.
			for (int i = this.top; i <= row && i < page.size(); ++i) {
				y += rowHeight(page, i);
			}
			if (y > getHeight() - AppState.font.getHeight()) {
				++this.top;
			}
		}
		repaint();
	}

	public final void tick() {
		++this.ticks;
	}

	public final boolean isBusy() {
		return AppState.busy;
	}

	public final void prepare() {
		AppState.prepare();
		show(this);
	}

	/** Lays the page's controls out again. */
	public final void rebuild(final boolean all) {
		final CommandRunner page = runner.current;
		for (int i = 0; page != null && i < page.size(); ++i) {
			// With all false only the selected row is laid out again.
			if (page.items[i] != null && (all || i == runner.selected)) {
				page.items[i].cachedText = null;
			}
		}
		repaintAll();
	}

	/** Opens the address, or with none shows help text id for a while. */
	public final void navigate(final int id, final String url, final String params) {
		if (url != null) {
			runner.open(url, params);
			return;
		}
		// The help text is shown as the status message, and task 22 is scheduled 3 seconds later.
		this.showHelp = true;
		this.pendingHelp = this.pendingInfo = false;
		this.message = AppState.getText(id);
		this.timer.schedule(new ScheduledTask(22), 3000);
	}

	/** A context menu: the canvas's commands as a list. */
	public final void openScreen(final int id) {
		final String[] labels = new String[tabs.length];
		for (int i = 0; i < tabs.length; ++i) {
			labels[i] = tabs[i].getLabel();
		}
		final List list = new List(AppState.getText(id), List.IMPLICIT, labels, null);
		list.addCommand(commands[32]);
		list.setCommandListener(new CommandListener() {
			// Choosing a row runs that tab as if it were chosen on the canvas; the back command
			// only returns to the canvas.
			public void commandAction(final Command c, final Displayable d) {
				opening = busyFlag = false;
				show(MainMidlet.this);
				if (c == List.SELECT_COMMAND) {
					MainMidlet.this.commandAction(tabs[list.getSelectedIndex()], MainMidlet.this);
				}
			}
		});
		show(list);
	}

	public final boolean hasPending() {
		// Config.pending is set only while Config.add runs, since its flushAll clears it again.
		return Config.pending != null;
	}

	public final boolean hasQueued() {
		return !Config.pendingItems.isEmpty();
	}

	/** Stops the session's load. */
	public final void abortSession(final int reason, final AppState session) {
		AppState.errorCode = reason;
		if (session != null && session.loading != null) {
			session.loading.aborted = true;
			// The loader is closed and dropped, so a later abort finds no load and only clears
			// busy.
			session.loading.close();
			session.loading = null;
		}
		AppState.busy = false;
		repaintAll();
	}

	public final void showText(final String text) {
		this.message = text;
		repaintAll();
	}

	public final void showError(final String text) {
		showStatus(-1, text, null);
	}

	public final void showMessage(final int id) {
		showStatus(3000, AppState.getText(id), null);
	}

	/** An alert over the canvas, for ms or until dismissed when ms is -1. */
	public final void showStatus(final int ms, final String text, final String title) {
		this.message = text;
		// A time of -1 makes an error alert that stays until dismissed; any other time makes an
		// info alert.
		final Alert alert = new Alert(title, text, null, ms == -1 ? AlertType.ERROR : AlertType.INFO);
		alert.setTimeout(ms == -1 ? Alert.FOREVER : ms);
		// The canvas comes back once the alert ends.
		this.display.setCurrent(alert, this);
	}

	/** Counts the text screen's size in its title each second, from a second after it is shown. */
	public final void showForm(final Screen form) {
		// The task keeps the form's original title, so each count can be written next to it.
		final ScheduledTask count = new ScheduledTask(30);
		count.form = form;
		count.title = form.getTitle();
		this.timer.schedule(count, 1000, 1000);
	}

	/**
	 * Unlike setReady, this only marks the page dirty and does not ask for a repaint.
	 */
	public final void setBusy(final boolean busy, final AppState session) {
		AppState.busy = busy;
		session.redrawNeeded = true;
	}

	public final void setReady(final boolean ready, final AppState session) {
		AppState.busy = !ready;
		session.redrawNeeded = true;
		repaint();
	}
}
