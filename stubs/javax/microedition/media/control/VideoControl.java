/* Stand-in for the phone's camera (MMAPI VideoControl): the members the browser calls. */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {

	int USE_DIRECT_VIDEO = 1;

	Object initDisplayMode(int mode, Object container);

	void setVisible(boolean visible);

	byte[] getSnapshot(String encoding) throws MediaException;
}
