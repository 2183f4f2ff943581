/*
 * Probes the server addresses from the setup page with a dead address put first. The dead one must
 * be marked failed, the next one must be taken and its record saved in store "r", and the page's
 * report must list the dead address with its state. AppState.urls is restored in finally so that
 * later tests reach the proxy.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SetupTest {

	@Test
	public void eachAddressIsProbedUntilAGoodOneWhoseRecordIsSavedAndADeadOneIsMarkedFailed() throws Exception {
		final MainMidlet canvas = BrowserHarness.start();
		final String[] urls = AppState.urls;
		// Nothing is expected to answer on loopback port 1, so the first probe fails.
		AppState.urls = new String[] { "socket://127.0.0.1:1", urls[0], urls[1] };
		try {
			canvas.commandAction(MainMidlet.tabs[2], canvas);
			BrowserHarness.waitFor(() -> MainMidlet.runner.current.size() == 5);
			while (MainMidlet.runner.selected < 4) {
				BrowserHarness.press(Canvas.DOWN);
			}
			BrowserHarness.press(Canvas.FIRE);
			BrowserHarness.waitFor(() -> AppState.phase == 2 && !AppState.busy);
			// The third address keeps state 0 because probing stops at the second.
			assertEquals(2, AppState.states[0]);
			assertEquals(1, AppState.states[1]);
			assertEquals(0, AppState.states[2]);
			assertTrue(RecordStore.openRecordStore("r", false).getNumRecords() > 0);
			BrowserHarness.waitFor(() -> new String(MainMidlet.runner.current.bytes, "UTF-8").startsWith(
					"T#61446\nTsocket://127.0.0.1:1: 2\n"));
		} finally {
			AppState.urls = urls;
		}
	}
}
