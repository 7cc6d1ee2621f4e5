/*
 * Draws one line of text in one of two ways, chosen by Settings.plainTextMode. It is either a row
 * of per-character BoxSprite segments that can each be coloured, scaled and faded, or a string
 * drawn by a BitmapFont from Resources.fonts over coloured rectangles. In sprite mode, positions
 * are worked out lazily: setScale marks widths dirty, measureSegments recomputes them (from
 * getTextWidth or renderText) and marks the layout dirty when the total changes, and renderText
 * then runs layoutSegments before painting. In plain mode, setPosition resolves the anchor at once
 * and setColors only stores the colours for renderText.
 */
import javax.microedition.lcdui.Graphics;

public final class TextRun extends CareerState {

	private BoxSprite[] segments;
	/**
	 * Width per segment, valid once widthsDirty is false.
	 */
	private int[] segmentWidths;
	private int segmentCount;
	private boolean widthsDirty;
	private boolean layoutDirty;
	private int fontIndex;
	private String text;
	private int totalWidth;
	/**
	 * Line height captured at construction and used for vertical anchoring and for the highlight
	 * height.
	 */
	private int textHeight;
	private int posX;
	private int posY;
	private int anchor;
	private int scale;
	private int colorAfter;
	private int colorBefore;
	private int splitIndex;

	/**
	 * In sprite mode each character becomes its own segment, and an empty string leaves the arrays
	 * null with segmentCount 0. In plain mode the text is stored before getTextWidth runs because
	 * that method reads it, and the width is computed only here.
	 */
	public TextRun(String text, int fontIndex) {
		this.fontIndex = fontIndex;
		this.textHeight = Resources.fonts[this.fontIndex].getLineHeight();
		if (!Settings.plainTextMode) {
			this.segmentCount = text.length();
			if (this.segmentCount > 0) {
				this.segments = new BoxSprite[this.segmentCount];
				this.segmentWidths = new int[this.segmentCount];
				char[] chars = text.toCharArray();

				for (int index = 0; index < this.segmentCount; ++index) {
					this.segments[index] = new BoxSprite(fontIndex, chars[index]);
				}

				this.widthsDirty = true;
				this.layoutDirty = true;
			}

		} else {
			this.text = text;
			this.totalWidth = this.getTextWidth();
		}
	}

	public final void setPosition(int x, int y, int anchor) {
		this.posX = x;
		this.posY = y;
		this.anchor = anchor;
		if (Settings.plainTextMode) {
			// Plain mode resolves the anchor now (bit 8 right, 1 centre, 32 bottom, 2 middle) and
			// clears it, so drawText later gets anchor 0, which BitmapFont draws unshifted from x
			// and y.
			if ((this.anchor & 8) != 0) {
				this.posX -= this.totalWidth;
			} else if ((this.anchor & 1) != 0) {
				this.posX -= this.totalWidth >> 1;
			}

			if ((this.anchor & 32) != 0) {
				this.posY -= this.textHeight;
			} else if ((this.anchor & 2) != 0) {
				this.posY -= this.textHeight >> 1;
			}

			this.anchor = 0;
		}

		this.layoutDirty = true;
	}

	// characters before splitIndex use colorBefore, the rest colorAfter
	public final void setColors(int colorAfter, int colorBefore, int splitIndex) {
		if (!Settings.plainTextMode) {
			// Colours are ARGB: alpha from the top byte, then red, green and blue.
			int alpha = colorBefore >> 24 & 255;
			int red = colorBefore >> 16 & 255;
			int green = colorBefore >> 8 & 255;
			int blue = colorBefore & 255;
			if (splitIndex < 0) {
				splitIndex = 0;
			}

			for (int index = 0; index < splitIndex; ++index) {
				this.segments[index].setColor(red, green, blue);
				this.segments[index].setAlpha(alpha);
			}

			alpha = colorAfter >> 24 & 255;
			red = colorAfter >> 16 & 255;
			green = colorAfter >> 8 & 255;
			blue = colorAfter & 255;

			for (int index = splitIndex; index < this.segmentCount; ++index) {
				this.segments[index].setColor(red, green, blue);
				this.segments[index].setAlpha(alpha);
			}

		} else {
			this.colorAfter = colorAfter;
			this.colorBefore = colorBefore;
			this.splitIndex = splitIndex;
		}
	}

	public final void setScale(int scale) {
		// Only a change of scale resizes the segments and invalidates their widths.
		if (!Settings.plainTextMode && scale != this.scale) {
			this.scale = scale;

			for (int index = 0; index < this.segmentCount; ++index) {
				this.segments[index].setScale(scale);
			}

			this.widthsDirty = true;
		}
	}

	public final void setAlpha(int alpha) {
		if (!Settings.plainTextMode) {
			for (int index = 0; index < this.segmentCount; ++index) {
				this.segments[index].setAlpha(alpha);
			}

		}
	}

	private void measureSegments() {
		if (Settings.plainTextMode) {
			return;
		} else {
			int previousWidth = this.totalWidth;
			this.totalWidth = 0;

			for (int index = 0; index < this.segmentCount; ++index) {
				int width = this.segments[index].getWidth();
				this.segmentWidths[index] = width;
				this.totalWidth += width;
			}

			this.widthsDirty = false;
			// Layout is redone only when the total width changes, because the anchor offsets in
			// layoutSegments depend on it.
			this.layoutDirty |= previousWidth != this.totalWidth;
		}
	}

	public final int getTextWidth() {
		if (!Settings.plainTextMode) {
			if (this.widthsDirty) {
				this.measureSegments();
			}

			return this.totalWidth;
		} else {
			// Plain mode measures the stored text afresh with the font, first line only.
			return Resources.fonts[this.fontIndex].measureWidth(Resources.fonts[this.fontIndex].encodeText(this.text));
		}
	}

	private void layoutSegments() {
		if (Settings.plainTextMode) {
			return;
		} else {
			// The anchor shifts the start point once; then each segment is placed at anchor 0
			// right after the previous one, using the cached widths.
			int x = this.posX;
			int y = this.posY;
			if ((this.anchor & 8) != 0) {
				x -= this.totalWidth;
			} else if ((this.anchor & 1) != 0) {
				x -= this.totalWidth >> 1;
			}

			if ((this.anchor & 32) != 0) {
				y -= this.textHeight;
			} else if ((this.anchor & 2) != 0) {
				y -= this.textHeight >> 1;
			}

			for (int index = 0; index < this.segmentCount; ++index) {
				this.segments[index].setPosition(x, y, 0);
				x += this.segmentWidths[index];
			}

			this.layoutDirty = false;
		}
	}

	public final void renderText(Graphics graphics) {
		if (!Settings.plainTextMode) {
			if (this.widthsDirty) {
				this.measureSegments();
			}

			if (this.layoutDirty) {
				this.layoutSegments();
			}

			for (int index = 0; index < this.segmentCount; ++index) {
				this.segments[index].paint(graphics);
			}

		} else {
			// Each character gets a filled rectangle as wide as its advance, padded 2 pixels at
			// each end of the string and shifted 2 left: advances 6 and 7 give rectangles from
			// posX - 2 with width 8 and from posX + 6 with width 9. Alpha bytes are not used here.
			int red = this.colorBefore >> 16 & 255;
			int green = this.colorBefore >> 8 & 255;
			int blue = this.colorBefore & 255;
			if (this.splitIndex < 0) {
				this.splitIndex = 0;
			}

			int length = this.text.length();
			int offsetX = 0;

			int index;
			int width;
			for (index = 0; index < this.splitIndex; ++index) {
				graphics.setColor(red, green, blue);
				width = Resources.fonts[this.fontIndex].charAdvance(this.text.charAt(index));
				width += index == 0 ? 2 : 0;
				width += index == length - 1 ? 2 : 0;
				graphics.fillRect(this.posX + offsetX - 2, this.posY, width, this.textHeight);
				offsetX += width;
			}

			red = this.colorAfter >> 16 & 255;
			green = this.colorAfter >> 8 & 255;
			blue = this.colorAfter & 255;

			for (index = this.splitIndex; index < length; ++index) {
				graphics.setColor(red, green, blue);
				width = Resources.fonts[this.fontIndex].charAdvance(this.text.charAt(index));
				width += index == 0 ? 2 : 0;
				width += index == length - 1 ? 2 : 0;
				// Characters after the split get no rectangle when that colour is black.
				if (red != 0 || green != 0 || blue != 0) {
					graphics.fillRect(this.posX + offsetX - 2, this.posY, width, this.textHeight);
				}

				offsetX += width;
			}

			// The text is drawn last, on top of the rectangles.
			Resources.fonts[this.fontIndex].drawText(graphics, this.text, this.posX, this.posY, this.anchor);
		}
	}

	/**
	 * Reads the font's current line height, which includes any line gap set since construction,
	 * unlike textHeight.
	 */
	public final int getFontHeight() {
		return Resources.fonts[this.fontIndex].getLineHeight();
	}
}
