/*
 * Holds the state of one on-screen form control and draws it, with the behaviour chosen by the
 * numeric kind. The constructors derive the icon, placeholder prefix, caption and available width
 * from the link and name, partly through AppState lookups and an image cache kept in the runner's
 * visited table. getWidth and getHeight size the control by kind, paint uses those sizes to draw a
 * box, tick, radio dot, masked or wrapped text, and encodeParams turns the name and value, or the
 * checked item values, into URL-encoded pairs.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuItem {

	public int drawX;
	/**
	 * Only the kind 99 path of paint writes drawX, storing the vertical offset it used to centre
	 * the control in its row.
	 */
	public int drawY;
	public String name;
	public String value;
	public String link;
	public int kind;
	public int position;

	/**
	 * Starts as the constructor argument, then is narrowed for search-slot links and
	 * setpath/settime names or replaced for setcol names; getWidth returns it for kinds 120, 112
	 * and 97 and passes it to fitWidth otherwise.
	 */
	private int width;
	public int heightHint;
	public int fixedWidth;
	public int fixedHeight;

	/**
	 * paint wraps the display text into this only while it is null and then reuses it, so a later
	 * change to value or the box width is not shown until this is set back to null.
	 */
	public String cachedText;
	private Image icon;
	/**
	 * Drawn in grey in place of an empty or null value, and it turns a non-empty value black
	 * instead of dark grey.
	 */
	private String prefix;
	private String caption;
	public int offset;

	public int lineHeight;
	public boolean disabled;
	public boolean checked;
	public boolean expanded;
	public boolean usesColor;
	public boolean flag;
	public boolean narrow;

	public byte[] payload;
	public int lastSelected;

	public String[] itemNames;
	public String[] itemValues;
	public boolean[] itemChecked;
	public boolean[] itemVisible;
	public int itemCount;

	public int valueCount;
	public int extra;
	public int index;

	/**
	 * Used only when usesColor is set, which happens only for setcol names, where it is replaced
	 * by a palette entry.
	 */
	private int fillColor;

	/**
	 * List-style constructor: all four item arrays get length itemCount, so a negative count
	 * throws, and flag is stored in expanded.
	 */
	public MenuItem(final int kind, final String name, final String value, final String link,
			final int position, final int width, final boolean flag, final int itemCount) {
		this(kind, name, value, link, position, width, 0);
		this.expanded = flag;
		this.itemCount = itemCount;
		this.itemNames = new String[itemCount];
		this.itemValues = new String[itemCount];
		this.itemChecked = new boolean[itemCount];
		this.itemVisible = new boolean[itemCount];
	}

	/**
	 * Checkbox-style constructor; like the one above it passes 0 as fixedWidth.
	 */
	public MenuItem(final int kind, final String name, final String value, final String link,
			final boolean checked, final int position, final int width, final int extra) {
		this(kind, name, value, link, position, width, 0);
		this.checked = checked;
		this.extra = extra;
	}

	/**
	 * Leaves names, values and visibility alone; does nothing on items built by the seven-argument
	 * constructor alone, whose arrays stay null.
	 */
	public final void clearChecked() {
		if (this.itemChecked != null) {
			for (int i = 0; i < this.itemChecked.length; ++i) {
				this.itemChecked[i] = false;
			}
		}
	}

	/**
	 * Every other constructor starts here, so these defaults and the link-based set-up apply to
	 * all items.
	 */
	public MenuItem(final int kind, final String name, final String value,
			final String link, final int position, int width, final int fixedWidth) {
		this.lineHeight = 13;
		this.lastSelected = -1;
		this.fillColor = 0xCCCCCC;
		this.kind = kind;
		this.name = name;
		this.value = value;
		this.link = link;
		this.position = position;
		this.width = width;
		this.fixedWidth = fixedWidth;
		if (link != null) {
			if (link.equals("goto:///")) {
				this.icon = AppState.icons[16];
				this.prefix = "www.";
			} else if (link.startsWith("search:///") && kind == 120) {
				final int searchSlot = AppState.searchSlot(link);
				if (searchSlot != -1) {
					if (searchSlot == -2) {
						this.disabled = true;
					} else {
						this.caption = this.prefix = (String) AppState.getSlotValue(searchSlot, 1);
						final byte[] iconBytes = (byte[]) AppState.getSlotValue(searchSlot, 2);
						if (iconBytes != null) {
							// The key holds the slot number, so while the visited table exists
							// each slot's icon bytes are decoded once and then shared.
							final String cacheKey = AppState.concat("setsrh:///", String.valueOf(searchSlot));
							// Reuse a decoded icon if one is cached
							if (MainMidlet.runner.visited != null
									&& MainMidlet.runner.visited.containsKey(cacheKey)) {
								this.icon = (Image) MainMidlet.runner.visited.get(cacheKey);
							} else {
								this.icon = AppState.createImage(iconBytes, 0, iconBytes.length);
								if (MainMidlet.runner.visited != null) {
									MainMidlet.runner.visited.put(cacheKey, this.icon);
								}
							}
						}
					}
					// Runs for every slot except -1, after the icon is set so getHeight can see
					// it; for example a width of 100 and a height of 21 leaves 79.
					width -= this.getHeight() + 1;
					this.width = width;
				} else {
					this.prefix = AppState.getText(90);
					this.caption = AppState.getText(50);
					this.icon = AppState.fallbackIcons[0];
				}
			} else if (link.equals(AppState.getText(101)) && name.equals("t")
					&& AppState.pageBytes != null && AppState.pageBytes.length > 0) {
				this.icon = AppState.createImage(AppState.pageBytes, 0, AppState.pageBytes.length);
			}
		}
		if (kind == 120 && this.name != null
				&& (this.name.startsWith("setpath///") || this.name.startsWith("settime///"))) {
			// Leaves room beside the field for the width of text 623 plus 10 pixels.
			this.width -= AppState.measureText(AppState.font, AppState.getText(623), false) + 10;
		} else if (kind == 120 && this.name != null && this.name.startsWith("setcol:///")) {
			// The palette index comes from searchSlot applied to the name, and the width is taken
			// from the screen width instead of the argument.
			this.fillColor = AppState.palette[AppState.searchSlot(this.name)];
			this.disabled = true;
			this.usesColor = true;
			this.width = MainMidlet.getScreenWidth() - AppState.borderWidth - 5
					- AppState.measureText(AppState.smallFont, "XXXX", false);
		} else if (kind == 85) {
			this.prefix = AppState.getText(123);
		}
	}

	public final String getCaption() {
		if (this.caption != null) {
			return this.caption;
		}
		return AppState.getText(43);
	}

	/**
	 * Returns the unchecked or checked image for kinds 99 and 114; null for other kinds or when
	 * the icon table is absent makes callers fall back to drawn shapes.
	 */
	private Image getIcon() {
		if (AppState.icons == null) {
			return null;
		}
		if (this.kind == 99) {
			if (!this.checked) {
				return AppState.icons[25];
			}
			return AppState.icons[26];				
		}
		if (this.kind == 114) {
			if (!this.checked) {
				return AppState.icons[27];
			}
			return AppState.icons[28];				
		}
		return null;
	}

	/**
	 * flag matters only for kinds 99 and 114 with an image, giving 1 or 5 pixels of margin. For
	 * kind 115 the width of "x" is multiplied by lineHeight and the height is added: 6 × 13 + 21 =
	 * 99, plus 9 gives 108, which is passed to fitWidth with the stored width.
	 */
	public final int getWidth(final boolean flag) {
		if (this.kind == 104) {
			return 0;
		}
		if (this.kind == 105) {
			return this.heightHint;
		}
		if (this.kind == 37) {
			return this.getHeight();
		}
		if (this.kind == 120 || this.kind == 112 || this.kind == 97) {
			return this.width - (this.narrow ? 6 : 0);
		}
		if (this.kind == 99 || this.kind == 114) {
			final Image icon = this.getIcon();
			if (icon != null) {
				if (flag) {
					return icon.getWidth() + 1;
				}
				return icon.getWidth() + 5;
			}
			return AppState.measureFont(AppState.font, false);
		} else {
			int width;
			if (this.kind == 85) {
				width = AppState.measureText(AppState.font,
						AppState.concat(AppState.getText(124), ", XXX KB"), false)
						+ this.getHeight();
			} else {
				width = AppState.measureText(AppState.font,
						(this.kind != 115) ? this.value : "x", false);
			}
			if (this.kind == 115) {
				width = width * this.lineHeight + this.getHeight();
			}
			return AppState.fitWidth(width + 9, this.width);
		}
	}

	/**
	 * Text kinds use the font height plus 8, with kind 120 with an icon and kind 37 first passing
	 * the height through clampValue; the short casts keep each result within 16 bits.
	 */
	public final int getHeight() {
		if (this.kind == 104) {
			return 0;
		}
		if (this.kind == 105) {
			return this.fixedHeight;
		}
		if (this.kind == 99 || this.kind == 114) {
			final Image icon = this.getIcon();
			if (icon != null) {
				return icon.getHeight() + 2;
			}
			return AppState.measureFont(AppState.font, false);
		} else {
			short height = (short) AppState.measureFont(AppState.font, false);
			if (this.kind == 120 && this.icon != null) {
				height = (short) AppState.clampValue(this.icon.getHeight(), height);
			}
			if (this.kind == 37) {
				height = (short) AppState.clampValue(12, height);
			}
			return (short) (height + 8);
		}
	}

	/**
	 * The inner box sits one pixel in and is two pixels smaller than size minus one: a 50 by 21
	 * control gives a 47 by 18 box at x + 1, y + 1.
	 */
	public final void paint(final Graphics graphics, final int x, int y, final int rowHeight) {
		if (this.kind == 104 || this.kind == 105) {
			return;
		}
		final int outerWidth = this.getWidth(false) - 1;
		final int outerHeight = this.getHeight() - 1;
		int left = x + 1;
		++y;
		int boxWidth = outerWidth - 2;
		int boxHeight = outerHeight - 2;
		final boolean framed = this.kind == 98 || this.kind == 117 || this.kind == 101;
		int backColour = 0xF8F8F8;
		if (framed) {
			backColour = 0xFFFFFF;
		}
		int borderColour = 0;
		if (this.kind == 115 || this.kind == 37 || this.kind == 85) {
			borderColour = 0x555555;
		}
		if (this.kind == 99) {
			// Centres the control in the row: a row of 30 and a height of 20 gives 5.
			this.drawX = (rowHeight - this.getHeight() >> 1);
			y += this.drawX;
			final Image icon = this.getIcon();
			if (icon != null) {
				graphics.drawImage(icon, left, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			AppState.drawBox(graphics, backColour, left, y, boxWidth, boxHeight, icon);
			if (this.checked) {
				left += 2;
				y += 2;
				final int crossWidth = boxWidth - 4;
				final int crossHeight = boxHeight - 4;
				graphics.setColor(0x222222);
				graphics.drawLine(left, y, left + crossWidth, y + crossHeight);
				graphics.drawLine(left + crossWidth, y, left, y + crossHeight);
			}
			return;
		} else if (this.kind == 114) {
			final Image radioIcon = this.getIcon();
			if (radioIcon != null) {
				graphics.drawImage(radioIcon, left, y, Graphics.TOP | Graphics.LEFT);
				return;
			}
			// The 8-pixel circle is centred using the box width on both axes, so a box width of 14
			// gives an offset of 3.
			final int arcOffset = boxWidth - 8 >> 1;
			graphics.setColor(backColour);
			graphics.fillArc(left + arcOffset, y + arcOffset, 8, 8, 0, 360);
			graphics.setColor(borderColour);
			graphics.drawArc(left + arcOffset, y + arcOffset, 8, 8, 0, 360);
			if (this.checked) {
				graphics.setColor(0x222222);
				graphics.fillArc(left + arcOffset + 1, y + arcOffset + 1, 6, 6, 0, 360);
			}
			return;
		} else {
			String value = this.value;
			int textColour = 0x222222;
			if (this.prefix != null) {
				if (value == null || value.length() == 0) {
					value = this.prefix;
					textColour = 0x888888;
				} else {
					textColour = 0;
				}
			}
			// Masks with one asterisk per character of value and relies on value being non-null
			// for kind 112.
			if (this.kind == 112) {
				final StringBuffer sb = new StringBuffer();
				for (int i = 0; i < this.value.length(); ++i) {
					sb.append('*');
				}
				value = sb.toString();
			}
			// Field kinds draw their box first and then move the text area 3 pixels in on every
			// side; kind 37 skips the box.
			if (this.kind == 120 || this.kind == 112 || this.kind == 97 || this.kind == 115
					|| this.kind == 37 || this.kind == 85) {
				if (this.kind != 37) {
					if (this.usesColor) {
						AppState.fillBox(graphics, left + 2, y + 2, boxWidth - 3, boxHeight - 3, this.fillColor);
						graphics.setColor(0);
						graphics.drawRect(left, y, boxWidth, boxHeight);
					} else {
						final int boxColour = this.disabled ? 0xCCCCCC : backColour;
						AppState.drawBox(graphics, boxColour, left, y, boxWidth, boxHeight, this.icon);
					}
				}
				if (this.kind == 115 || this.kind == 37 || this.kind == 85) {
					if (this.kind != 115) {
						// Side button of boxHeight width at the right edge; kind 115's is one
						// pixel narrower and one pixel further right.
						AppState.drawFrame(graphics, left + boxWidth - boxHeight, y, boxHeight + 1, boxHeight);
					} else {
						AppState.drawFrame(graphics, left + boxWidth - boxHeight + 1, y, boxHeight, boxHeight);
					}
					graphics.setColor(0);
					if (this.kind == 85) {
						if (this.value != null && this.payload != null) {
							int size;
							// A payload starting with byte 102 is read as text and the size is
							// parsed from between the characters with codes 2 and 3; any other
							// payload uses its byte length.
							if (this.payload[0] == 102) {
								final String header = new String(this.payload, 0, this.payload.length);
								size = AppState.parseInt(
										header.substring(header.indexOf(2) + 1, header.indexOf(3)), 0);
							} else {
								size = this.payload.length;
							}
							value = AppState.joinParts(value, ", ",
									AppState.formatSize(size));
						}
						// Shape parts are built from eighths and quarters of boxHeight: for 16 the
						// parts are 13 by 9, and the inner square is 5.
						final int segmentWidth = boxHeight + 1 - ((boxHeight >> 3) + (boxHeight >> 3));
						final int segmentHeight = boxHeight + 1 - ((boxHeight >> 2) + (boxHeight >> 2));
						final int innerSize = boxHeight + 1
								- ((boxHeight >> 3) + (boxHeight >> 2) + (boxHeight >> 3) + (boxHeight >> 2));
						AppState.fillBox(graphics,
								left + boxWidth - boxHeight + (boxHeight >> 3), y + (boxHeight >> 2),
								segmentWidth, segmentHeight, 0);
						AppState.fillBox(graphics,
								left + boxWidth - boxHeight + (boxHeight >> 3) + (boxHeight >> 2), y + (boxHeight >> 3),
								innerSize,
								boxHeight >> 2, 0);
						graphics.setColor(-1);
						graphics.fillRoundRect(left + boxWidth - boxHeight + (boxHeight >> 3) + (boxHeight >> 2),
								y + (boxHeight >> 2) + (boxHeight >> 3),
								innerSize, innerSize, innerSize, innerSize);
					} else {
						// Downward arrow drawn as shrinking lines
						int arrowX = left + boxWidth - (boxHeight >> 1) - 3;
						int arrowY = y + (boxHeight >> 1) - 1;
						// Four lines of length 6, 4, 2 and 0, each one pixel lower and further
						// right, form the arrow.
						for (int j = 6; j >= 0; j -= 2) {
							graphics.drawLine(arrowX, arrowY, arrowX + j, arrowY);
							++arrowX;
							++arrowY;
						}
					}
					// Removes the button from the text area so the text cannot run under it.
					boxWidth -= boxHeight;
				}
				left += 3;
				y += 3;
				boxWidth -= 6;
				boxHeight -= 6;
			}
			// Kinds 98, 117 and 101 get a white background and a frame with a further 3-pixel
			// inset.
			if (framed) {
				AppState.drawFrame(graphics, left, y, boxWidth + 1, boxHeight);
				left += 3;
				y += 3;
				boxWidth -= 6;
				boxHeight -= 6;
			}
			graphics.setColor(textColour);
			// The clip is saved and restored at the end so the text is cut to the box without
			// narrowing what is painted afterwards.
			final int clipX = graphics.getClipX();
			final int clipY = graphics.getClipY();
			final int clipWidth = graphics.getClipWidth();
			final int clipHeight = graphics.getClipHeight();
			graphics.clipRect(left, y, boxWidth + 1, boxHeight + 1);
			// Kind 115 shows a fixed text for the name hk1; otherwise it shows the one checked
			// name, or "..." once a second checked name is found.
			if (this.kind == 115 && this.itemChecked != null && this.itemNames != null) {
				boolean found = false;
				if ("hk1".equals(this.name)) {
					value = AppState.getText(16);
				} else {
					for (int k = 0; k < this.itemChecked.length; ++k) {
						if (this.itemChecked[k] && this.itemNames[k] != null) {
							if (found) {
								value = "...";
								break;
							}
							value = this.itemNames[k];
							found = true;
						}
					}
				}
			}
			if (value != null && value.length() > 0) {
				if (this.cachedText == null) {
					this.cachedText = AppState.wrapText(AppState.font, value, boxWidth, false, null);
				}
				// The text moves right by the icon width plus 3 when there is an icon.
				AppState.drawText(graphics, AppState.font, this.cachedText,
						(this.icon == null) ? left : (left + this.icon.getWidth() + 3), y, Graphics.TOP | Graphics.LEFT,
						backColour, false, false);
			}
			graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		}
	}

	/**
	 * For kind 115 each checked value gives name=value joined by '&', so name c with values a and
	 * b checked gives c=a&c=b; the loop runs to valueCount. Kinds 111 and 85, and a missing name
	 * or value, give an empty string.
	 */
	public final String encodeParams() {
		String name = "";
		if (this.kind == 115) {
			final StringBuffer sb = new StringBuffer();
			for (int i = 0; i < this.valueCount; ++i) {
				name = this.itemValues[i];
				if (this.itemChecked[i]) {
					if (sb.length() > 0) {
						sb.append('&');
					}
					sb.append(AppState.encodeUrl(this.name, true, true)).append('=')
							.append(AppState.encodeUrl(name, true, true));
				}
			}
			return sb.toString();
		}
		if (this.name != null && this.value != null && this.kind != 111 && this.kind != 85) {
			name = AppState.encodeUrl(this.name, true, true);
			return AppState.joinParts(name, "=", AppState.encodeUrl(this.value, true, true));
		}
		return "";
	}
}
