/*
 * Checks the upload field's camera path: the test writes a 640x480 JPEG to the file named by the
 * camera.snapshot property, opens test/form, fires element 7 to get the camera Menu and fires
 * again to take the snapshot. The field's payload must be the file's bytes, and AppState.images[2]
 * must hold the decoded picture, shrunk to fit the canvas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PhotoTest {

	@Test
	public void theSnapshotGoesIntoTheUploadFieldAndIsDecodedToFitTheScreen() throws Exception {
		final BufferedImage picture = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 480; ++y) {
			for (int x = 0; x < 640; ++x) {
				picture.setRGB(x, y, (x * 255 / 640) << 16 | (y * 255 / 480) << 8 | 128);
			}
		}
		final File snapshot = new File(System.getProperty("camera.snapshot"));
		ImageIO.write(picture, "jpg", snapshot);
		final MainMidlet canvas = BrowserHarness.open("test/form");
		// Cleared so that the wait below passes only on the new decode.
		AppState.images[2] = null;
		while (MainMidlet.runner.selected < 7) {
			BrowserHarness.press(Canvas.DOWN);
		}
		BrowserHarness.press(Canvas.FIRE);
		final Menu camera = BrowserHarness.shown(Menu.class);
		camera.keyPressed(camera.getKeyCode(Canvas.FIRE));
		BrowserHarness.waitFor(() -> AppState.images[2] != null);
		assertArrayEquals(Files.readAllBytes(snapshot.toPath()), MainMidlet.runner.current.items[7].payload);
		final Image photo = AppState.images[2];
		// 640 >> 2 = 160, a quarter of each side.
		assertEquals(640 >> 2, photo.getWidth());
		assertTrue(photo.getWidth() <= canvas.getWidth());
		final int[] pixel = new int[1];
		photo.getRGB(pixel, 0, 1, 100, 60, 1, 1);
		// At a quarter scale, pixel (100, 60) matches (400, 240) of the original, within 8 per
		// channel.
		final int expected = picture.getRGB(400, 240);
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(expected >> shift & 255, pixel[0] >> shift & 255, 8);
		}
	}
}
