/*
 * Wraps one file connection path. load only records the path, and each of exists, size, data and
 * store opens its own connection and releases it before returning. ask shows a URL text box
 * prefilled with the remembered folder. Its OK command splits the answer into folder and fileName,
 * which are kept for the next ask and for succeed and fail, and then schedules the controller's
 * task.
 */
import java.io.DataInputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * One file through javax.microedition.io.file: load names it, then it is read or stored. As the
 * bookmarks' navigator it asks the user for the folder and file name of an export or import.
 */
public final class CharCodec implements CommandListener {

	/** Stops file copies that have no runner to abort them. */
	public static boolean strict;

	public String fileName;
	private String path;
	private String folder = "file:///c/";
	private TextBox box;
	private BookmarkController controller;
	private int task;

	public final void load(final String path) {
		// No I/O happens here; every later call opens the path afresh.
		this.path = path;
	}

	public final boolean exists() {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(this.path, Connector.READ);
			return file.exists();
		} catch (final Exception e) {
			return false;
		} finally {
			AppState.release(file);
		}
	}

	public final long size() {
		FileConnection file = null;
		try {
			file = (FileConnection) Connector.open(this.path, Connector.READ);
			return file.fileSize();
		} catch (final Exception e) {
			return 0;
		} finally {
			AppState.release(file);
		}
	}

	public final byte[] data() {
		FileConnection file = null;
		DataInputStream in = null;
		try {
			file = (FileConnection) Connector.open(this.path, Connector.READ);
			// The file size is cast to int, and the whole file is read in one array.
			final byte[] bytes = new byte[(int) file.fileSize()];
			in = file.openDataInputStream();
			in.readFully(bytes);
			return bytes;
		} catch (final Exception e) {
			return null;
		} finally {
			AppState.release(in);
			AppState.release(file);
		}
	}

	/** Writes the bytes as the whole file, making the file and its folder when they are missing. */
	public final void store(final byte[] bytes) {
		FileConnection file = null;
		OutputStream out = null;
		try {
			final String parent = this.path.substring(0, this.path.lastIndexOf('/', this.path.length() - 2) + 1);
			file = (FileConnection) Connector.open(parent, Connector.READ_WRITE);
			if (!file.exists()) {
				file.mkdir();
			}
			file.close();
			file = (FileConnection) Connector.open(this.path, Connector.READ_WRITE);
			if (!file.exists()) {
				file.create();
			}
			// Truncation before writing ensures that a shorter content leaves no tail of the old
			// file.
			file.truncate(0);
			out = file.openOutputStream();
			out.write(bytes);
		} catch (final Exception e) {
			MainMidlet.instance.showError(e.toString());
		} finally {
			AppState.release(out);
			AppState.release(file);
		}
	}

	/** Asks for the file's address, then runs the controller's task on it. */
	public final void ask(final BookmarkController controller, final int task, final String name) {
		this.controller = controller;
		this.task = task;
		this.box = new TextBox(AppState.getText(task), AppState.concat(this.folder, name), 256, TextField.URL);
		this.box.addCommand(MainMidlet.commands[31]);
		this.box.addCommand(MainMidlet.commands[32]);
		this.box.setCommandListener(this);
		AppState.show(this.box);
	}

	public final void commandAction(final Command c, final Displayable d) {
		// Any command returns to the canvas first; only commands[31] takes the answer.
		AppState.show(MainMidlet.instance);
		if (c == MainMidlet.commands[31]) {
			final String address = this.box.getString();
			this.folder = address.substring(0, address.lastIndexOf('/') + 1);
			this.fileName = address.substring(this.folder.length());
			this.controller.scheduleTask(this.task);
		}
	}

	/** The chosen folder, ending with '/'. */
	public final String basePath() {
		return this.folder;
	}

	public final void succeed() {
		MainMidlet.instance.showText(AppState.concat(this.folder, this.fileName));
	}

	public final void fail() {
		MainMidlet.instance.showError(AppState.concat(AppState.getText(72), " ", AppState.concat(this.folder, this.fileName)));
	}
}
