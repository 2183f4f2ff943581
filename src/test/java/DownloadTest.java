/*
 * Checks that following a file link saves the file on the emulator's card, and that
 * ScheduledTask.copyStream reports the bytes it copied when its input ends before the limit.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class DownloadTest {

	@Test
	public void aLinkToAFileIsSavedToTheMemoryCard() throws Exception {
		final File saved = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/note.txt");
		// Deleted first so the wait cannot pass on a file left by an earlier run.
		saved.delete();
		final MainMidlet canvas = BrowserHarness.open("test");
		canvas.followLink(4);
		BrowserHarness.waitFor(() -> saved.isFile() && saved.length() > 0);
		assertEquals("A note to download.\n", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		// Waits for the job to leave the screen so that it does not carry into the next test.
		BrowserHarness.waitFor(() -> AppState.activeJob == null);
	}

	@Test
	public void aStreamThatEndsEarlyGivesTheBytesItHad() throws Exception {
		BrowserHarness.start();
		final java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// Three bytes arrive against the 10 passed in, and all three are copied and counted.
		assertEquals(3, ScheduledTask.copyStream(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3}), out, 10, null));
		assertEquals(3, out.size());
	}
}
