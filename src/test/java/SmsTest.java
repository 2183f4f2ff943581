/*
 * Shares the text of test/answer by SMS. share shows the page text with tab 0, gives commands[24]
 * on it, types the number into the TextBox that follows and returns the status message. The sent
 * message is read from the file named by the sms.outbox property.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class SmsTest {

	private static String share(final String number) throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test/answer");
		canvas.commandAction(MainMidlet.tabs[0], canvas);
		final Screen text = BrowserHarness.shown(Screen.class);
		canvas.commandAction(MainMidlet.commands[24], text);
		BrowserHarness.waitFor(() -> canvas.display.getCurrent() != text);
		final TextBox box = BrowserHarness.shown(TextBox.class);
		box.setString(number);
		// Cleared so that the wait picks up only this send's status.
		canvas.message = null;
		canvas.commandAction(MainMidlet.commands[31], box);
		BrowserHarness.waitFor(() -> canvas.message != null);
		return canvas.message;
	}

	@Test
	public void theTextIsSentToTheNumberAndTheStatusSaysSent() throws Exception {
		final File outbox = new File(System.getProperty("sms.outbox"));
		outbox.delete();
		assertEquals("#71", share("+44 123"));
		// The space is dropped from the number, which is followed by a tab and the text.
		assertEquals("+44123\tThe answer \n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
	}

	@Test
	public void aNumberWithNoDigitsFails() throws Exception {
		assertEquals("#72", share("none"));
	}
}
