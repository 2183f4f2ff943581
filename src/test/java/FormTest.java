/*
 * Works the controls of the test/form page with key presses on the canvas: select presses DOWN
 * until the wanted element is selected, FIRE acts on it, and text and choice edits go through the
 * TextBox or List they open, confirmed with commands[31]. The second test submits the form and
 * reads what the answer page echoes back.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

public class FormTest {

	private static MenuItem select(final int element) {
		// Only moves forward, so element must be at or after the current selection.
		while (MainMidlet.runner.selected < element) {
			BrowserHarness.press(Canvas.DOWN);
		}
		return MainMidlet.runner.current.items[element];
	}

	@Test
	public void theControlsAreSizedPaintedAndEditedOnTheCanvas() throws Exception {
		final MainMidlet canvas = BrowserHarness.open("test/form");
		final MenuItem field = select(1);
		// A text field is the font height plus 8.
		assertEquals(field.getHeight(), AppState.font.getHeight() + 8);
		BrowserHarness.press(Canvas.FIRE);
		final TextBox box = BrowserHarness.shown(TextBox.class);
		box.setString("Bob");
		canvas.commandAction(MainMidlet.commands[31], box);
		assertEquals("Bob", field.value);
		final MenuItem box3 = select(3);
		BrowserHarness.press(Canvas.FIRE);
		// The checkbox starts checked, so one FIRE clears it.
		assertFalse(box3.checked);
		select(5);
		BrowserHarness.press(Canvas.FIRE);
		assertTrue(MainMidlet.runner.current.items[5].checked);
		// Choosing radio 5 clears radio 4, so the two are in one group.
		assertFalse(MainMidlet.runner.current.items[4].checked);
		final MenuItem colour = select(6);
		BrowserHarness.press(Canvas.FIRE);
		final List list = BrowserHarness.shown(List.class);
		list.setSelectedIndex(2, true);
		canvas.commandAction(MainMidlet.commands[31], list);
		// Row 2 of the choice list gives the value b.
		assertEquals("colour=b", colour.encodeParams());
		// The choice box is 13 'x' wide, plus its square button and padding.
		assertEquals(AppState.measureText(AppState.font, "x", false) * 13 + colour.getHeight() + 9, colour.getWidth(false));
		// Painting the form draws each control without failing.
		BrowserHarness.screenshot(canvas);
	}

	@Test
	public void theSubmitButtonSendsItsFormAndTheAnswerIsShown() throws Exception {
		BrowserHarness.open("test/form");
		select(9);
		BrowserHarness.press(Canvas.FIRE);
		BrowserHarness.waitFor(() -> "test/answer".equals(MainMidlet.runner.current.currentUrl));
		final CommandRunner answer = MainMidlet.runner.current;
		// The answer's last row holds the submitted query: each field with its initial value, in
		// form order, and the button's own name=value last.
		assertEquals("name=Ann&pass=secret&agree=yes&size=small&colour=r&id=7&go=Send", answer.fields(answer.size() - 1)[0]);
	}
}
