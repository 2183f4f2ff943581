/*
 * Puts the device camera on a canvas of its own: open creates a capture player, draws its video
 * straight onto this canvas and makes the canvas current. The fire key hands the capture to task
 * 15 on the main canvas's timer. close stops the player and, once a photo is held, gives it to the
 * target field and schedules task 23. Every player is also kept in a static list so releaseAll can
 * close them all.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

/**
 * The camera viewfinder: shows the camera's picture; fire takes the photo (ScheduledTask 15),
 * which is then decoded to fit the screen (ScheduledTask 23).
 */
public final class Menu extends Canvas {

	/**
	 * Shared by all viewfinders, so releaseAll reaches players from earlier opens too.
	 */
	private static final Vector players = new Vector();
	public VideoControl videoControl;
	public byte[] photo;
	public int photoWidth;
	public int photoHeight;
	private Player player;
	private MenuItem target;

	/** Opens the camera; the photo goes into the upload field target when there is one. */
	public final void open(final Display display, final MenuItem target) throws Exception {
		this.target = target;
		this.player = Manager.createPlayer("capture://video");
		// The player is listed before realize, so releaseAll closes it even if realize or a later
		// step throws.
		players.addElement(this.player);
		this.player.realize();
		this.videoControl = (VideoControl) this.player.getControl("VideoControl");
		this.videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
		this.videoControl.setVisible(true);
		this.player.start();
		display.setCurrent(this);
	}

	protected final void paint(final Graphics g) {
		// The black fill lies behind the video that the control draws over the canvas.
		g.setColor(0);
		g.fillRect(0, 0, getWidth(), getHeight());
	}

	protected final void keyPressed(final int keyCode) {
		if (getGameAction(keyCode) == FIRE) {
			MainMidlet.instance.timer.schedule(new ScheduledTask(15), 0);
		}
	}

	/** Stops the camera; a photo taken is decoded next. */
	public final void close() {
		if (this.player != null) {
			this.player.close();
		}
		if (this.photo != null) {
			// Without a target field the photo is not attached to any form, but task 23 still
			// runs.
			if (this.target != null) {
				this.target.payload = this.photo;
				this.target.value = AppState.getText(123);
				this.target.cachedText = null;
			}
			MainMidlet.instance.timer.schedule(new ScheduledTask(23), 0);
		}
	}

	/** Closes every player the viewfinder opened. */
	public static void releaseAll() {
		for (int i = 0; i < players.size(); ++i) {
			try {
				((Player) players.elementAt(i)).close();
			} catch (final Exception e) {
			}
		}
		players.removeAllElements();
	}
}
