/*
 * Types addresses into the start page's address field and checks what the browser does. A known
 * address is fetched through the proxy and shown, and its selected link can be followed. An
 * unknown one leaves the start page in place, with an error message naming the address.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class PageTest {

	private static void typeAddress(final MainMidlet canvas, final String address) throws Exception {
		// The start page opens with its address field selected, so FIRE opens its TextBox.
		MainMidlet.runner.openStartPage();
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		BrowserHarness.waitFor(() -> canvas.display.getCurrent() instanceof TextBox);
		final TextBox box = (TextBox) canvas.display.getCurrent();
		box.setString(address);
		canvas.commandAction(MainMidlet.commands[31], box);
	}

	@Test
	public void anAddressTypedInTheStartPageIsLoadedFromTheServerAndShown() throws Exception {
		final MainMidlet canvas = BrowserHarness.start();
		typeAddress(canvas, "test");
		BrowserHarness.waitFor(() -> "test".equals(MainMidlet.runner.current.currentUrl));
		assertEquals("Test page", MainMidlet.runner.current.getTitle(false));
		// The selected element is a link, marked by 'L'.
		assertEquals('L', MainMidlet.runner.current.byteAt(MainMidlet.runner.selected));
		canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
		BrowserHarness.waitFor(() -> "test/form".equals(MainMidlet.runner.current.currentUrl));
		// Following the link keeps the canvas on screen.
		assertSame(canvas, canvas.display.getCurrent());
	}

	@Test
	public void anAddressTheServerDoesNotHaveShowsAnError() throws Exception {
		final MainMidlet canvas = BrowserHarness.start();
		typeAddress(canvas, "test/nothing");
		BrowserHarness.waitFor(() -> canvas.message != null && canvas.message.indexOf("test/nothing") != -1);
		assertTrue(canvas.message.startsWith("not found"));
		// The failed load does not replace the start page.
		assertEquals("goto:///", MainMidlet.runner.current.currentUrl);
	}
}
