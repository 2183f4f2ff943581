/*
 * Starts the browser once per process: a later startApp only shows the existing canvas again. The
 * first start reads the server list and saved settings, then builds the canvas, the session and
 * the bookmarks, in that order. After that it opens the start page and schedules the recurring
 * timer tasks 0, 1 and 3.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: creates the canvas, the session, the timer and the commands, reads the settings
 * (the server addresses Server-1, Server-2, ... from the application properties) and shows the
 * start page.
 */
public final class BrowserMidlet extends MIDlet {

	protected final void startApp() {
		if (MainMidlet.instance != null) {
			Display.getDisplay(this).setCurrent(MainMidlet.instance);
			return;
		}
		int count = 0;
		// Counting stops at the first missing number, so with Server-1 and Server-3 only one
		// address is used.
		while (getAppProperty(AppState.concat("Server-", String.valueOf(count + 1))) != null) {
			++count;
		}
		AppState.urls = new String[count];
		for (int i = 0; i < count; ++i) {
			AppState.urls[i] = getAppProperty(AppState.concat("Server-", String.valueOf(i + 1))).trim();
		}
		AppState.load();
		final MainMidlet canvas = new MainMidlet(this, Display.getDisplay(this));
		MainMidlet.runner = new AppState();
		AppState.bookmarkModel.load();
		MainMidlet.runner.addSessionActions(false);
		MainMidlet.runner.openStartPage();
		canvas.timer.schedule(new ScheduledTask(0), 30000, 30000);
		canvas.timer.schedule(new ScheduledTask(1), 500, 500);
		canvas.timer.schedule(new ScheduledTask(3), 250, 250);
		canvas.display.setCurrent(canvas);
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(final boolean unconditional) {
		if (MainMidlet.instance != null) {
			MainMidlet.instance.saveAll();
			MainMidlet.instance.timer.cancel();
		}
	}
}
