/*
 * Test support shared by every test class. start brings up, once per JVM, a ProxyServer serving
 * pages from src/test/resources/pages and the MIDlet inside the MicroEmulator Headless runner;
 * later calls only return the running MainMidlet. The JAD written under target points Server-1 to
 * Server-3 at the proxy's port, so the browser's requests reach it. The other helpers act on that
 * shared instance: waitFor polls a condition, open loads a page and waits for it, shown waits for
 * a screen type, press sends a key, and screenshot paints the canvas offscreen.
 */
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

import proxy.ProxyServer;

/**
 * Starts the stand-in proxy server on a free loopback port and the MIDlet in Headless, once for
 * all tests, with a JAD that points the server addresses at the proxy.
 */
final class BrowserHarness {

	static ProxyServer proxy;

	/**
	 * synchronized together with the proxy check makes the setup run once, even when several tests
	 * call start.
	 */
	static synchronized MainMidlet start() throws Exception {
		if (proxy == null) {
			// Port 0 lets the proxy take any free port, which port() then reports for the JAD.
			proxy = new ProxyServer(0, new File("src/test/resources/pages"));
			new Thread(proxy).start();
			final File jad = new File("target/test-browser.jad");
			try (Writer out = new OutputStreamWriter(new FileOutputStream(jad), "UTF-8")) {
				out.write("MIDlet-1: Browser,,BrowserMidlet\nMIDlet-Name: Browser\nMIDlet-Vendor: Browser\n"
						+ "MIDlet-Version: 1.0\nMIDlet-Jar-URL: browser.jar\n");
				for (int i = 1; i <= 3; ++i) {
					out.write("Server-" + i + ": socket://127.0.0.1:" + proxy.port() + "\n");
				}
			}
			final Thread emulator = new Thread(() -> Headless.main(new String[] { "--rms", "memory",
					"--appclassloader", "system", "--propertiesjad", jad.getPath(), "BrowserMidlet" }));
			// A daemon thread lets the JVM exit when the tests end, even though Headless keeps
			// running.
			emulator.setDaemon(true);
			emulator.start();
			// Setup counts as done once the runner has a current page.
			waitFor(() -> MainMidlet.instance != null && MainMidlet.runner != null && MainMidlet.runner.current != null);
		}
		return MainMidlet.instance;
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	static void waitFor(final Condition condition) throws Exception {
		// Each wait allows 20 seconds, checked every 20 ms; the error names the page, screen and
		// message, to show where it stuck.
		final long end = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out on page " + MainMidlet.runner.current.currentUrl + ", screen "
						+ MainMidlet.instance.display.getCurrent() + ", message " + MainMidlet.instance.message);
			}
			Thread.sleep(20);
		}
	}

	/** Opens the address as a followed link does and waits for its page. */
	static MainMidlet open(final String address) throws Exception {
		final MainMidlet canvas = start();
		// The canvas is made current first, so the final wait on it means the page is on screen.
		canvas.display.setCurrent(canvas);
		MainMidlet.runner.open(address, null);
		// The loader, or null when its page has already come.
		final CommandRunner page = MainMidlet.runner.loading;
		// With a loader, waits for it to become the current page; without one, the address must
		// already be current. Either way the canvas must be shown.
		waitFor(() -> (page == null ? address.equals(MainMidlet.runner.current.currentUrl) : MainMidlet.runner.current == page)
				&& canvas.display.getCurrent() == canvas);
		return canvas;
	}

	/** Waits until a screen of the type is current, and gives it. */
	static <T> T shown(final Class<T> type) throws Exception {
		waitFor(() -> type.isInstance(MainMidlet.instance.display.getCurrent()));
		return type.cast(MainMidlet.instance.display.getCurrent());
	}

	static void press(final int gameAction) {
		MainMidlet.instance.keyPressed(MainMidlet.instance.getKeyCode(gameAction));
	}

	/** What the canvas paints, as RGB pixels. */
	static int[] screenshot(final MainMidlet canvas) {
		final Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
		canvas.paint(image.getGraphics());
		final int[] pixels = new int[canvas.getWidth() * canvas.getHeight()];
		image.getRGB(pixels, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
		return pixels;
	}
}
