/*
 * Checks the text screen through BrowserHarness: tab 0 shows the page as plain text, command 36 on
 * it opens a screen of raw lines, and command 29 opens one holding only the selected line. The
 * second case sets a tiny reserve and expects both sizes halved and the canvas kept.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class TextScreenTest {

	@Test
	public void thePageIsReadAsTextWholeOrFromTheSelectedElement() throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test");
		canvas.commandAction(MainMidlet.tabs[0], canvas);
		final Screen whole = BrowserHarness.shown(Screen.class);
		assertEquals("Test page\nA form\nA missing page\nThe pages of the tests.\nA file\n", whole.getString());
		BrowserHarness.waitFor(() -> ("63/" + whole.count + " Test page").equals(whole.getTitle()));
		canvas.commandAction(MainMidlet.commands[36], whole);
		BrowserHarness.waitFor(() -> canvas.display.getCurrent() != whole);
		final Screen raw = BrowserHarness.shown(Screen.class);
		assertEquals("Ltest/form\tA form", raw.getString().substring(0, 17));
		// DOWN moves the selection from the form line to the missing-page line, which command 29
		// then shows alone.
		BrowserHarness.press(javax.microedition.lcdui.Canvas.DOWN);
		canvas.commandAction(MainMidlet.commands[29], raw);
		BrowserHarness.waitFor(() -> canvas.display.getCurrent() != raw);
		assertEquals("Ltest/missing\tA missing page\n", BrowserHarness.shown(Screen.class).getString());
	}

	@Test
	public void aTextTooLongForTheScreenHalvesTheSizesAndShowsNothing() throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test");
		AppState.reserve = 10;
		canvas.commandAction(MainMidlet.tabs[0], canvas);
		assertEquals(Screen.defaultSize / 2, AppState.reserve);
		assertEquals(Screen.defaultSize / 2, AppState.pageSize);
		assertSame(canvas, canvas.display.getCurrent());
	}
}
