/*
 * Stand-in for the phone's camera: createPlayer("capture://video") gives a player whose
 * VideoControl snapshot is the JPEG file named by the system property camera.snapshot.
 * MicroEmulator's own Manager has no camera; other addresses are refused.
 */
package javax.microedition.media;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.media.control.VideoControl;

public final class Manager {

	public static Player createPlayer(String locator) throws IOException, MediaException {
		if (!"capture://video".equals(locator)) {
			throw new MediaException(locator);
		}
		return new Camera();
	}

	private static final class Camera implements Player, VideoControl {
		private int state = UNREALIZED;

		public Object initDisplayMode(int mode, Object container) {
			return null;
		}

		public void setVisible(boolean visible) {
		}

		public byte[] getSnapshot(String encoding) throws MediaException {
			if (state != STARTED) {
				throw new IllegalStateException();
			}
			try {
				return Files.readAllBytes(Paths.get(System.getProperty("camera.snapshot", "snapshot.jpg")));
			} catch (IOException e) {
				throw new MediaException(e.toString());
			}
		}

		public Control getControl(String type) {
			return "VideoControl".equals(type) ? this : null;
		}

		public Control[] getControls() {
			return new Control[] { this };
		}

		public void realize() {
			state = REALIZED;
		}

		public void prefetch() {
			state = PREFETCHED;
		}

		/**
		 * Sets STARTED even after close, as the other transitions here set their states
		 * unconditionally; an MMAPI Player throws IllegalStateException for these calls once
		 * closed.
		 */
		public void start() {
			state = STARTED;
		}

		public void stop() {
			state = PREFETCHED;
		}

		public void deallocate() {
			state = REALIZED;
		}

		public void close() {
			state = CLOSED;
		}

		public int getState() {
			return state;
		}

		public String getContentType() {
			return "video/x-capture";
		}

		public long getDuration() {
			return TIME_UNKNOWN;
		}

		public long getMediaTime() {
			return TIME_UNKNOWN;
		}

		public long setMediaTime(long now) {
			return TIME_UNKNOWN;
		}

		public void setLoopCount(int count) {
		}

		/**
		 * Listeners are dropped, so no player events ever arrive.
		 */
		public void addPlayerListener(PlayerListener listener) {
		}

		public void removePlayerListener(PlayerListener listener) {
		}
	}
}
