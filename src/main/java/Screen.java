/*
 * A MIDP TextBox for the page text; the constructor passes name, text, maxSize and constraints on
 * to TextBox, and setText replaces the whole contents at once.
 */
import javax.microedition.lcdui.TextBox;

/**
 * The text screen that MenuListener fills with the page's text.
 */
public final class Screen extends TextBox {

	/** The paging title; empty while the text is one page. */
	public static String title = "";
	public static int defaultSize = 4000;
	/**
	 * Set to the maxSize the screen was built with.
	 */
	public int count;

	public Screen(final String name, final String text, final int maxSize, final int pageSize, final int constraints,
			final String ticker) {
		super(name, text, maxSize, constraints);
		this.count = maxSize;
	}

	/** Throws when the text does not fit the screen. */
	public final void setText(final String text) {
		setString(text);
	}
}
