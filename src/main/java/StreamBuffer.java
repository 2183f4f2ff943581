/*
 * One ByteArrayOutputStream is shared by every caller: take creates it on first use and empties it
 * on each call, and reset drops it so the next take allocates a new one.
 */
import java.io.ByteArrayOutputStream;

/**
 * The buffer that a page's reply is read into, kept between loads.
 */
public final class StreamBuffer {

	private static ByteArrayOutputStream buffer;

	/** The buffer, emptied. */
	public static ByteArrayOutputStream take() {
		if (buffer == null) {
			buffer = new ByteArrayOutputStream();
		}
		buffer.reset();
		return buffer;
	}

	/** Lets the buffer go, to give its memory back. */
	public static void reset() {
		buffer = null;
	}
}
