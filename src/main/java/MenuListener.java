/*
 * Builds the text screen for the current item and answers list selections. populate fills a Screen
 * with a page or range of the item's text, chosen by the full, textOnly and plain flags, adds
 * commands by the AppState switches, and hands command handling to the owning midlet.
 * commandAction reads a numbered entry from the held list into AppState.selectedIndex and starts
 * navigation through the runner.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

public final class MenuListener implements CommandListener {

	public MainMidlet owner;
	public List list;

	public Screen form;

	public MenuListener(final MainMidlet owner) {
		this.owner = owner;
	}

	/**
	 * Returns without showing anything when there is no current item or collectLines gives null.
	 */
	public final void populate(final AppState state, final boolean full, final boolean textOnly, final boolean plain) {
		if (state == null || state.currentItem == null) {
			return;
		}
		Vector offsetLines = null;
		AppState.resetPaging();
		state.currentText = state.currentItem.getTitle(false);
		final int reserve = AppState.reserve;
		int constraints = 0;
		if (AppState.capitalizeSentences) {
			constraints |= TextField.INITIAL_CAPS_SENTENCE;
		}
		if (!AppState.predictiveInput) {
			constraints |= TextField.NON_PREDICTIVE;
		}
		this.form = new Screen(state.currentText, null, reserve, AppState.pageSize, constraints, null);
		if (!textOnly) {
			// Full mode reads from offset 0 with no limit; otherwise it starts at the item's start
			// offset after clampValue and stops at reserve.
			final Vector lines = AppState.collectLines(
					full ? 0 : AppState.clampValue(state.currentItem.startOffset, 0),
					state.currentItem, true,
					full ? Integer.MAX_VALUE : reserve, null, false,
					false, false);
			if (lines == null) {
				return;
			}
			final StringBuffer sb = new StringBuffer(0);
			for (int i = 0; i < lines.size(); ++i) {
				sb.append((String) lines.elementAt(i));
			}
			// The text is cut to reserve characters unless both full and AppState.fullMode are
			// set.
			if ((!full || !AppState.fullMode) && sb.length() > reserve) {
				sb.setLength(reserve);
			}
			try {
				this.form.setText(sb.toString());
			} catch (final Throwable t) {
				// If the screen rejects the text, both sizes drop to half of Screen.defaultSize,
				// so 4000 gives 2000, and the form is not shown.
				AppState.pageSize = (AppState.reserve = Screen.defaultSize >> 1);
				AppState.closeStream(null);
				return;
			}
		} else {
			if (!state.currentItem.complete && plain) {
				offsetLines = AppState.collectLines(AppState.clampValue(state.currentItem.startOffset, 0), state.currentItem, false, Integer.MAX_VALUE, null, false, false, true);
			}
			// Only a single offset line is accepted; the page is at most pageSize bytes from
			// markStart, so 5000 bytes with markStart 4500 and pageSize 1000 give 500.
			if (!state.currentItem.complete && plain && offsetLines != null && offsetLines.size() == 1) {
				state.markStart = Integer.valueOf((String) offsetLines.elementAt(0));
				this.form.setText(new String(state.currentBytes, state.markStart, (state.currentBytes.length > state.markStart + AppState.pageSize) ? AppState.pageSize : (state.currentBytes.length - state.markStart)));
			} else if (state.currentItem.complete && AppState.hasRange) {
				state.markStart = state.findMarkStart();
				this.form.setText(new String(state.currentBytes, state.markStart, state.findMarkEnd() - state.markStart));
			} else if (state.currentItem.complete && plain) {
				state.markStart = state.findMarkStart();
				this.form.setText(new String(state.currentBytes, state.markStart, (state.currentBytes.length > state.markStart + AppState.pageSize) ? AppState.pageSize : (state.currentBytes.length - state.markStart)));
			} else if (state.currentBytes != null) {
				// markStart -1 marks that the whole byte array is shown; with no bytes the text is
				// left unset.
				state.markStart = -1;
				this.form.setText(new String(state.currentBytes));
			}
		}
		if (AppState.hasToolbar) {
			if (Screen.title.length() != 0) {
				this.form.addCommand(MainMidlet.commands[21]);
				this.form.addCommand(MainMidlet.commands[22]);
			} else {
				this.form.addCommand(MainMidlet.commands[18]);
			}
			if (AppState.hasExtraTools) {
				this.form.addCommand(MainMidlet.commands[23]);
			}
		}
		if (textOnly) {
			this.form.addCommand(MainMidlet.commands[10]);
		} else {
			this.form.addCommand(MainMidlet.commands[36]);
		}
		if (full && AppState.fullMode) {
			this.form.addCommand(MainMidlet.commands[27]);
			this.form.addCommand(MainMidlet.commands[28]);
			this.form.addCommand(MainMidlet.commands[29]);
		}
		if (AppState.hasShare) {
			this.form.addCommand(MainMidlet.commands[24]);
		}
		if (AppState.hasSave) {
			this.form.addCommand(MainMidlet.commands[45]);
		}
		if (AppState.hasLinks) {
			this.form.addCommand(MainMidlet.commands[25]);
			this.form.addCommand(MainMidlet.commands[26]);
		}
		this.form.addCommand(MainMidlet.commands[30]);
		this.form.addCommand(MainMidlet.commands[12]);
		this.form.addCommand(MainMidlet.commands[11]);
		// Commands go to the owner, not to this listener.
		this.form.setCommandListener(this.owner);
		this.owner.showForm(this.form);
		AppState.show(this.form);
	}

	public final void commandAction(final Command command, final Displayable displayable) {
		// This command clears the held list, so the selection branch below cannot match for it.
		if (command == MainMidlet.commands[32]) {
			this.list = null;
			AppState.show((Displayable) this.owner);
		}
		if (!(displayable instanceof List)) {
			return;
		}
		final List list = (List) displayable;
		final int selectedIndex = list.getSelectedIndex();
		String label = "";
		if (selectedIndex != -1) {
			label = list.getString(selectedIndex);
		}
		if ((command == List.SELECT_COMMAND || command == MainMidlet.commands[31]) && list == this.list && selectedIndex != -1) {
			// Only acts on the list this listener holds, and only with an entry selected. The label
			// must start with a 1-based number before '_', which is stored zero-based; for example,
			// "3_" gives 2.
			AppState.selectedIndex = (short) (AppState.parseInt(label.substring(0, label.indexOf('_')), 1) - 1);
			// Without a runner the index is stored but no navigation takes place.
			if (this.owner.runner != null) {
				this.owner.lastItem = this.owner.runner.currentItem;
				this.owner.runner.changed = true;
				AppState.navigate(12);
				return;
			}
		}
	}
}
