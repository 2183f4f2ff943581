/*
 * Drives the bookmark screen as a user would, through MainMidlet's tabs and commands, and checks
 * export and import against files on the emulator's memory card under the user's home folder.
 * begin opens the bookmark list, chooses rows, gives a command and answers its address prompt. run
 * then waits until the job has reported its message and its worker thread is gone, so that the
 * next job can start. Each test first sets AppState.bookmarkModel.entries to known records,
 * because every test shares the emulator and its state.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class BookmarkTest {

	private static final byte[] ICON = { (byte) 0x89, 'P', 'N', 'G', 1, 2, 3 };
	private static final File CARD = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");

	private static Object[] record(final String url, final String title, final byte[] icon) {
		// Kind 0 and folder "/" are what the export writes as the fav value "0:/".
		return new Object[] { url, title, icon, new Byte((byte) 0), "/" };
	}

	/** Chooses the rows on the bookmarks screen, gives the command and the file's address. */
	private static MainMidlet begin(final Command command, final String address, final int... rows) throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test");
		// Cleared so that a message left by an earlier job cannot satisfy run's wait.
		canvas.message = null;
		canvas.commandAction(MainMidlet.tabs[1], canvas);
		final List list = BrowserHarness.shown(List.class);
		for (final int row : rows) {
			list.setSelectedIndex(row, true);
		}
		canvas.commandAction(command, list);
		// Waits until the command has left the list before looking for the address prompt.
		BrowserHarness.waitFor(() -> canvas.display.getCurrent() != list);
		final TextBox box = BrowserHarness.shown(TextBox.class);
		box.setString(address);
		// commands[31] confirms the prompt through the bookmark controller's navigator, and that
		// starts the job.
		canvas.bookmarks.navigator.commandAction(MainMidlet.commands[31], box);
		return canvas;
	}

	/** Runs the job and waits for its message. */
	private static void run(final Command command, final String address, final String done, final int... rows) throws Exception {
		final MainMidlet canvas = begin(command, address, rows);
		// The job's thread ends by showing the canvas again, after its alert.
		final java.lang.reflect.Field worker = BookmarkController.class.getDeclaredField("worker");
		worker.setAccessible(true);
		BrowserHarness.waitFor(() -> done.equals(canvas.message) && worker.get(canvas.bookmarks) == null);
	}

	@Test
	public void exportWritesTheListWithItsIconsAsNumberedFilesOrInlineAndOnlyTheSelection() throws Exception {
		BrowserHarness.start();
		AppState.bookmarkModel.entries = new Vector();
		AppState.bookmarkModel.entries.addElement(record("test/form", "A form", ICON));
		AppState.bookmarkModel.entries.addElement(record("test/answer", "The answer", null));
		// commands[0] with no rows chosen exports every bookmark and writes each icon as its own
		// numbered file beside the page.
		run(MainMidlet.commands[0], "file:///c/export1/bookmark.htm", "#26189");
		final String html = new String(Files.readAllBytes(new File(CARD, "export1/bookmark.htm").toPath()), "UTF-8");
		assertTrue(html.contains("<DT><img src=\"1.png\" alt=\"\" width=\"12\" height=\"12\" /><A HREF=\"test/form\">A form</A>"));
		assertTrue(html.contains("<A HREF=\"test/answer\">The answer</A><PARAM NAME=\"fav\" VALUE=\"0:/\">"));
		// The first bookmark's icon lands in 1.png with its bytes unchanged.
		assertArrayEquals(ICON, Files.readAllBytes(new File(CARD, "export1/1.png").toPath()));
		// commands[1] with row 0 chosen exports only that row and puts its icon inline as a data
		// address.
		run(MainMidlet.commands[1], "file:///c/export2/bookmark.htm", "#26189", 0);
		final String inline = new String(Files.readAllBytes(new File(CARD, "export2/bookmark.htm").toPath()), "UTF-8");
		assertTrue(inline.contains("<img src=\"data:image/png;base64,iVBORwECAw==\""));
		assertFalse(inline.contains("The answer"));
	}

	/** The canvas's command that is not one of its tabs, or null. */
	private static Command stopCommand(final MainMidlet canvas) throws Exception {
		// getCommands is not public on Displayable, so the canvas's commands are reached by
		// reflection.
		final Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		for (final Object command : ((Vector) commands.invoke(canvas)).toArray()) {
			// The tabs are always on the canvas, so any other command found there is taken as the
			// job's stop command.
			if (!Arrays.asList(MainMidlet.tabs).contains(command)) {
				return (Command) command;
			}
		}
		return null;
	}

	@Test
	public void theStopCommandOnTheCanvasEndsAnExportWithItsFailureAndTheNextExportWrites() throws Exception {
		BrowserHarness.start();
		AppState.bookmarkModel.entries = new Vector();
		// Six bookmarks with icons give the export enough files that it is still running when stop
		// is pressed.
		for (int i = 0; i < 6; ++i) {
			AppState.bookmarkModel.entries.addElement(record("test/form", "Form " + i, ICON));
		}
		final MainMidlet canvas = begin(MainMidlet.commands[0], "file:///c/stopped/bookmark.htm");
		// Waits for the job to add its stop command before pressing it.
		BrowserHarness.waitFor(() -> stopCommand(canvas) != null);
		canvas.commandAction(stopCommand(canvas), canvas);
		// The stopped job ends with a failure message that names the address, and it takes its
		// stop command off the canvas.
		BrowserHarness.waitFor(() -> "#72 file:///c/stopped/bookmark.htm".equals(canvas.message) && stopCommand(canvas) == null);
		run(MainMidlet.commands[0], "file:///c/after/bookmark.htm", "#26189");
		// 6.png shows that the next export wrote every icon after the stopped one.
		assertTrue(new File(CARD, "after/6.png").isFile());
	}

	@Test
	public void importReadsIconsFromDataAddressesAndFilesBesideButNeverFromOutside() throws Exception {
		BrowserHarness.start();
		final File folder = new File(CARD, "import");
		folder.mkdirs();
		// icon.png sits beside the page, and outside.png sits one folder up, where ../outside.png
		// points.
		Files.write(new File(folder, "icon.png").toPath(), ICON);
		Files.write(new File(CARD, "outside.png").toPath(), ICON);
		Files.write(new File(folder, "bookmark.htm").toPath(), ("<DL><P>\n"
				+ "<DT><img src=\"data:image/png;base64,iVBORwECAw==\" /><A HREF=\"a/one\">One</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n"
				+ "<DT><img src=\"icon.png\" /><A HREF=\"a/two\">Two</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n"
				+ "<DT><img src=\"../outside.png\" /><A HREF=\"a/three\">Three</A><PARAM NAME=\"fav\" VALUE=\"0:/\">\n"
				+ "</DL><P>\n").getBytes("UTF-8"));
		AppState.bookmarkModel.entries = new Vector();
		// One record is already there, to show that commands[2] replaces the list rather than
		// adding to it.
		AppState.bookmarkModel.entries.addElement(record("test/form", "A form", null));
		run(MainMidlet.commands[2], "file:///c/import/bookmark.htm", "#97");
		final Vector entries = AppState.bookmarkModel.entries;
		assertEquals(3, entries.size());
		assertEquals("a/one", ((Object[]) entries.elementAt(0))[0]);
		assertArrayEquals(ICON, (byte[]) ((Object[]) entries.elementAt(0))[2]);
		assertArrayEquals(ICON, (byte[]) ((Object[]) entries.elementAt(1))[2]);
		// The icon outside the page's folder is not read, so that entry has no icon.
		assertNull(((Object[]) entries.elementAt(2))[2]);
		// commands[3] on the same file adds its three entries to the three already there: 3 + 3 =
		// 6.
		run(MainMidlet.commands[3], "file:///c/import/bookmark.htm", "#97");
		assertEquals(6, AppState.bookmarkModel.entries.size());
	}

	@Test
	public void theChosenLinksOfThePageAreAddedAsBookmarks() throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test");
		AppState.bookmarkModel.entries = new Vector();
		canvas.commandAction(MainMidlet.commands[26], canvas);
		final List list = BrowserHarness.shown(List.class);
		assertEquals("1-3/3", list.getTitle());
		list.setSelectedIndex(1, true);
		// importCommand is private, so it is fetched by reflection and given as if it had been
		// chosen on the list.
		final java.lang.reflect.Field add = BookmarkController.class.getDeclaredField("importCommand");
		add.setAccessible(true);
		canvas.bookmarks.commandAction((Command) add.get(canvas.bookmarks), list);
		assertEquals(1, AppState.bookmarkModel.entries.size());
		// Only the chosen row 1 is added, and it is the link to test/missing.
		assertEquals("test/missing", ((Object[]) AppState.bookmarkModel.entries.elementAt(0))[0]);
	}
}
