/*
 * Checks that after start the canvas shows the start page with its address field as element 1,
 * selected and painted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {

	@Test
	public void theStartPageWithItsAddressFieldIsShownOnTheCanvas() throws Exception {
		final MainMidlet canvas = BrowserHarness.start();
		BrowserHarness.waitFor(() -> canvas.display.getCurrent() == canvas);
		final CommandRunner page = MainMidlet.runner.current;
		assertEquals('x', page.byteAt(1));
		// 120 is the char code of 'x', the same kind that byteAt(1) gives.
		assertEquals(120, page.items[1].kind);
		assertEquals("goto:///", page.items[1].link);
		assertEquals(1, MainMidlet.runner.selected);
		// The address field is painted: its box is not the page's white.
		final int[] pixels = BrowserHarness.screenshot(canvas);
		// Halfway down the field, below a first line of the font height plus 4, and 6 pixels in
		// from the left.
		final int y = AppState.font.getHeight() + 4 + page.items[1].getHeight() / 2;
		assertNotEquals(0xFFFFFF, pixels[y * canvas.getWidth() + 6] & 0xFFFFFF);
	}
}
