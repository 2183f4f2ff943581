/*
 * Loads test/images and checks that each picture is fetched into runner.visited under its address,
 * decoded at its size, given to its row at that size, and painted on the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PageImageTest {

	@Test
	public void thePageImagesAreFetchedDecodedSizedAndDrawnInTheirRows() throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test/images");
		final CommandRunner page = MainMidlet.runner.current;
		final Image picture = (Image) MainMidlet.runner.visited.get("test/picture.jpg");
		final Image icon = (Image) MainMidlet.runner.visited.get("test/icon.png");
		assertEquals(32, picture.getWidth());
		assertEquals(16, picture.getHeight());
		assertEquals(12, icon.getWidth());
		assertEquals(20, icon.getHeight());
		// Each image row is as wide and tall as its image: 32x16 and 12x20.
		assertEquals(32, page.items[0].getWidth(false));
		assertEquals(16, page.items[0].getHeight());
		assertEquals(12, page.items[1].getWidth(false));
		assertEquals(20, page.items[1].getHeight());
		assertFalse(MainMidlet.runner.visited.containsKey("test/none.png"));
		// The picture is the first row: its middle has the picture's colour.
		final int pixel = BrowserHarness.screenshot(canvas)[8 * canvas.getWidth() + 18];
		// Each channel may be off by 8.
		assertEquals(0x28, pixel >> 16 & 255, 8);
		assertEquals(0xA0, pixel >> 8 & 255, 8);
		assertEquals(0x5A, pixel & 255, 8);
	}
}
