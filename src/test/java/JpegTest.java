/*
 * Compares the browser's image decoding with javax.imageio on one generated picture, a colour
 * gradient encoded as baseline JPEG and as PNG. ScheduledTask.decodeImage must give a full-size
 * image close to ImageIO's, and JpegDecoder with scale 1 must give a half-size one. A greyscale
 * JPEG and the PNG must decode at their full height.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class JpegTest {

	private static byte[] encode(final String format) throws Exception {
		final BufferedImage picture = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 48; ++y) {
			for (int x = 0; x < 64; ++x) {
				// Red, green and blue each change with position, so a misplaced pixel or swapped
				// channel raises the difference.
				picture.setRGB(x, y, (x * 4) << 16 | (y * 5) << 8 | ((x + y) * 2 & 255));
			}
		}
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(picture, format, out);
		return out.toByteArray();
	}

	/** The mean difference of each colour from javax.imageio's decoding, every 2^scale pixels. */
	private static double difference(final int[] pixels, final int width, final int height, final int scale,
			final BufferedImage reference) {
		long sum = 0;
		for (int y = 0; y < height; ++y) {
			for (int x = 0; x < width; ++x) {
				final int p = pixels[y * width + x];
				// Pixel (x, y) of a scaled result is compared with (x << scale, y << scale); at
				// scale 1, (10, 5) is checked against (20, 10).
				final int q = reference.getRGB(x << scale, y << scale);
				for (int shift = 0; shift < 24; shift += 8) {
					sum += Math.abs((p >> shift & 255) - (q >> shift & 255));
				}
			}
		}
		// Divides by three channels per pixel; for 32x24 that is 2304 values.
		return (double) sum / (3 * width * height);
	}

	@Test
	public void baselineJpegIsDecodedWholeOrScaledAsImageioDecodesItAndPngThroughMidp() throws Exception {
		BrowserHarness.start();
		final byte[] jpeg = encode("jpg");
		final BufferedImage reference = ImageIO.read(new ByteArrayInputStream(jpeg));
		final Image image = ScheduledTask.decodeImage(jpeg, 0, jpeg.length);
		final int[] pixels = new int[64 * 48];
		image.getRGB(pixels, 0, 64, 0, 0, 64, 48);
		assertTrue(difference(pixels, 64, 48, 0, reference) < 2);
		final JpegDecoder half = new JpegDecoder();
		// With 1, each side is halved: 64 >> 1 = 32 and 48 >> 1 = 24.
		assertEquals(0, half.decode(jpeg, 0, jpeg.length, 1, false));
		assertEquals(32, half.outWidth);
		assertEquals(24, half.outHeight);
		// The halved picture may differ more, up to a mean of 6 against 2 for the full one.
		assertTrue(difference(half.outPixels, 32, 24, 1, reference) < 6);
		final byte[] png = encode("png");
		assertEquals(48, ScheduledTask.decodeImage(png, 0, png.length).getHeight());
		final ByteArrayOutputStream grey = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_BYTE_GRAY), "jpg", grey);
		assertEquals(48, ScheduledTask.decodeImage(grey.toByteArray(), 0, grey.size()).getHeight());
	}
}
