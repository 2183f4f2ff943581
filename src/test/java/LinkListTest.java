/*
 * Checks the link list reached from the page text: tab 0 shows the text as a Screen, commands[25]
 * there opens a List of the page's links, and the menu listener's commands act on it. Back returns
 * to the canvas, SELECT follows the chosen link, and OK on an empty list stays put.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

public class LinkListTest {

	@Test
	public void choosingLinkNFromTheListFollowsItAndBackReturnsToTheCanvas() throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test");
		canvas.commandAction(MainMidlet.tabs[0], canvas);
		canvas.commandAction(MainMidlet.commands[25], BrowserHarness.shown(Screen.class));
		List list = BrowserHarness.shown(List.class);
		assertEquals("3_A missing page", list.getString(1));
		// commands[32] leaves the list and shows the canvas again.
		canvas.menuListener.commandAction(MainMidlet.commands[32], list);
		BrowserHarness.waitFor(() -> canvas.display.getCurrent() == canvas);
		canvas.commandAction(MainMidlet.tabs[0], canvas);
		canvas.commandAction(MainMidlet.commands[25], BrowserHarness.shown(Screen.class));
		list = BrowserHarness.shown(List.class);
		list.setSelectedIndex(0, true);
		canvas.menuListener.commandAction(List.SELECT_COMMAND, list);
		BrowserHarness.waitFor(() -> "test/form".equals(MainMidlet.runner.current.currentUrl));
	}

	@Test
	public void okOnTheListOfAPageWithoutLinksDoesNothing() throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test/answer");
		canvas.commandAction(MainMidlet.tabs[0], canvas);
		canvas.commandAction(MainMidlet.commands[25], BrowserHarness.shown(Screen.class));
		final List list = BrowserHarness.shown(List.class);
		// test/answer has no links, so the list is empty.
		assertEquals(0, list.size());
		canvas.menuListener.commandAction(MainMidlet.commands[31], list);
		// OK with nothing to follow leaves the list on screen.
		assertEquals(list, canvas.display.getCurrent());
	}
}
