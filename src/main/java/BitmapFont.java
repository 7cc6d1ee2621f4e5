/*
 * Loads a proportional bitmap font from a packed resource and draws text with it through a glyph
 * sprite. readFontData fills the glyph tables (widths, vertical offsets, composite pairs) and
 * derives charWidths. After that, createRenderer loads the sprite and applies any colour range, so
 * the resource must be read first: the colour path depends on depthMode. encodeText turns strings
 * into byte arrays with a four-byte header, wrapText inserts breaks into those arrays and caches
 * its result in the header, and the measure and draw methods walk them byte by byte. The clip
 * fields are shared scratch state, refreshed by captureClip at the start of each layout.
 */
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class BitmapFont {

	/**
	 * Glyph sprite whose frames are indexed by glyph number: ASCII glyphs first, then extended
	 * glyphs.
	 */
	public Sprite   sprite;
	/**
	 * Number of glyphs for codes from 32 upward; ASCII codes at or beyond 32 plus this count have
	 * zero width.
	 */
	private int     asciiCount;
	/**
	 * Number of glyphs for bytes 128 and up; they follow the ASCII glyphs in every glyph-indexed
	 * table.
	 */
	private int     extendedCount;
	private int     glyphCount;
	/**
	 * Raw glyph widths without spacing, indexed by glyph number, followed by one derived width per
	 * composite at glyphCount plus its index.
	 */
	private byte[]  glyphWidths;
	/**
	 * Advance (width plus spacing) per encoded byte value, filled by readFontData from code 32
	 * upward.
	 */
	public byte[]   charWidths;
	/**
	 * Vertical offset added to y when each glyph is drawn.
	 */
	public byte[]   glyphOffsets;
	/**
	 * Two chars per composite: the code that encodeText matches against, then its two part bytes
	 * packed high and low.
	 */
	private char[]  composites = null;
	private int     lineHeight;
	private int     spacing;
	private int     compositeCount;
	/**
	 * Extra advance added after every character by the measure and draw methods; set only through
	 * setTracking.
	 */
	private int     tracking;
	/**
	 * Added to lineHeight to give the step between lines.
	 */
	private int     lineGap;
	private Random  random = new Random();
	private boolean extraSpriteFlag;
	/**
	 * Top three bits of header byte 2 (0 to 7); stays -1 until a resource is read, and only the
	 * value 1 makes drawGlyph and blendColorAlpha act.
	 */
	int             depthMode = -1;
	/**
	 * Copy of the Graphics clip taken by captureClip; clipRight and clipBottom are the exclusive
	 * edges used by clipToRect.
	 */
	private int clipX;
	private int clipY;
	private int clipWidth;
	private int clipHeight;
	private int clipRight;
	private int clipBottom;

	/**
	 * Sets a flat colour by blending a colour with itself at full alpha.
	 */
	private void applyColor(int color) {
		blendColorAlpha(color, color, 255);
	}

	private void blendColor(int fromColor, int toColor) {
		blendColorAlpha(fromColor, toColor, 255);
	}

	/**
	 * Negative values (top bit set, as in 0xFF102030) lose their top byte and become 0x102030;
	 * non-negative values pass unchanged, so a bit 24 set by the caller survives for
	 * blendColorAlpha to read.
	 */
	private static int expandColor(int color) {
		if (color < 0) {
			int red = color >> 16 & 255;
			int green = color >> 8 & 255;
			int blue = color & 255;
			int rgb = blue + (green << 8);
			rgb += red << 16;
			color = rgb;
		}

		return color;
	}

	/**
	 * Sets a colour range from one colour to another, but only when depthMode is 1; otherwise it
	 * does nothing. Bit 24 of the start colour is carried into the packed start value.
	 */
	private void blendColorAlpha(int from, int to, int alpha) {
		int fromColor = expandColor(from);
		int toColor = expandColor(to);
		int fromRed = fromColor >> 16 & 255;
		int fromGreen = fromColor >> 8 & 255;
		int fromBlue = fromColor & 255;
		boolean highBit = (fromColor & 16777216) > 0;
		int toRed = toColor >> 16 & 255;
		int toGreen = toColor >> 8 & 255;
		int toBlue = toColor & 255;
		if (this.depthMode == 1) {
			// channels are reduced from 8 to 5 bits
			fromRed = fromRed + 1 >> 3;
			// Adding 1 before the shift rounds toward the top: 200 gives 201 >> 3 = 25, and 255
			// gives 32.
			fromGreen = fromGreen + 1 >> 3;
			fromBlue = fromBlue + 1 >> 3;
			toRed = toRed + 1 >> 3;
			toGreen = toGreen + 1 >> 3;
			toBlue = toBlue + 1 >> 3;
			int high = 0;
			if (highBit) {
				high = 16777216;
			}

			int start = high + (fromRed << 16) + (fromGreen << 8) + fromBlue;
			int end = (toRed << 16) + (toGreen << 8) + toBlue;
			// With no sprite loaded, the range goes to Sprite's default; otherwise the sprite's
			// colours are cleared and the range is set on it.
			if (this.sprite == null) {
				Sprite.setDefaultColorRange(start, end, 0, alpha);
			} else {
				this.sprite.clearColors();
				this.sprite.setColorRange(start, end, 0, alpha, 16);
			}

		}
	}

	/**
	 * extraSpriteFlag must be stored before initFont, because createRenderer reads it to choose
	 * the sprite load flags; the -1 arguments mean no colour and the default renderer.
	 */
	public BitmapFont(int fontId, int spriteId, boolean extraSpriteFlag) {
		this.extraSpriteFlag = extraSpriteFlag;
		this.initFont(fontId, spriteId, -1, -1, null);
	}

	private void initFont(int fontId, int spriteId, int color, int palette, BitmapFont source) {
		this.initFontData(fontId, spriteId, color, color, palette, source);
	}

	/**
	 * The resource is read before the renderer is created because the colour step goes through
	 * blendColorAlpha, which acts only once depthMode has come from the header.
	 */
	private void initFontData(int fontId, int spriteId, int fromColor, int toColor, int palette, BitmapFont source) {
		this.loadFontResource(fontId);
		this.createRenderer(spriteId, fromColor, toColor, palette, source);
		if (this.depthMode == 4) {
			this.applyColor(fromColor);
		}

	}

	/**
	 * A palette of -1, or the global plain-font switch, selects the default path; otherwise the
	 * sprite gets a palette copied from source or set by number, and the colour range is applied
	 * afterwards.
	 */
	private void createRenderer(int spriteId, int fromColor, int toColor, int palette, BitmapFont source) {
		boolean useDefault = palette == -1;
		if (BoxALMidlet.forcePlainFonts) {
			useDefault = true;
		}

		if (useDefault) {
			// Clearing the sprite first makes blendColor send its range to
			// Sprite.setDefaultColorRange, before the new sprite is loaded.
			this.sprite = null;
			if (fromColor != -1) {
				this.blendColor(fromColor, toColor);
			}

			int flags = 80;
			if (this.extraSpriteFlag) {
				flags = 80 | 131072;
			}

			this.sprite = Sprite.load(spriteId, flags);
		} else {
			this.sprite = Sprite.load(spriteId, 20);
			if (source != null) {
				this.sprite.copyPalette(source.sprite);
			} else {
				this.sprite.setPalette(palette);
			}

			if (fromColor != -1) {
				this.blendColor(fromColor, toColor);
			}
		}

		this.sprite.prepare();
	}

	private void readFontData(InputStream stream) throws Exception {
		// the first two header bytes are skipped
		stream.read();
		stream.read();
		// Keeps the top three bits of the third byte; for example 0x20 gives depthMode 1.
		this.depthMode = (stream.read() & 255) >> 5;
		this.spacing = stream.read();
		this.lineHeight = stream.read();
		this.asciiCount = stream.read();
		this.extendedCount = stream.read();
		this.glyphCount = this.asciiCount + this.extendedCount;
		this.compositeCount = stream.read();
		// composites holds two chars per entry, while compositeData holds four raw bytes per
		// entry.
		this.composites = new char[this.compositeCount << 1];
		byte[] compositeData = new byte[this.compositeCount << 2];
		stream.read(compositeData);
		// Sized for glyphs plus composites; only the glyph part is read here, and the composite
		// tail is filled by the loop below.
		this.glyphWidths = new byte[this.glyphCount + this.compositeCount];
		stream.read(this.glyphWidths, 0, this.glyphCount);
		this.glyphOffsets = new byte[this.glyphCount];
		stream.read(this.glyphOffsets, 0, this.glyphCount);
		int index = 0;
		int widthIndex = this.glyphCount;
		int dataIndex = 0;

		// each composite entry: a character code followed by the two characters it is built from
		while (index < this.compositeCount << 1) {
			char code = (char)(((compositeData[dataIndex++] & 255) << 8 | compositeData[dataIndex++] & 255) & 65535);
			byte first = compositeData[dataIndex++];
			byte second = compositeData[dataIndex++];
			// A composite's width is the wider part's advance minus spacing, which is its raw
			// width: parts of width 5 and 3 with spacing 1 give max(6, 4) - 1 = 5.
			this.glyphWidths[widthIndex++] = (byte)(Math.max(this.glyphAdvance(first), this.glyphAdvance(second)) - this.spacing & 255);
			this.composites[index++] = code;
			this.composites[index++] = (char)(((first & 255) << 8 | second & 255) & 65535);
		}

		this.charWidths = new byte[255];
		// Codes from 128 become negative bytes, so glyphAdvance reads the extended glyphs and
		// then, past glyphCount, the composite widths: byte 128 + extendedCount + k maps to
		// glyphWidths[glyphCount + k].
		for (int code = 32; code < 128 + this.extendedCount + this.compositeCount; ++code) {
			this.charWidths[code] = (byte)(this.glyphAdvance((byte)code) & 255);
		}

	}

	/**
	 * Any exception from loading or parsing is discarded, leaving the fields read so far and the
	 * rest at their defaults.
	 */
	private void loadFontResource(int fontId) {
		try {
			byte[] data = Platform.loadResource(fontId);
			this.readFontData(new ByteArrayInputStream(data, Platform.resourceOffset, Platform.resourceLength));
		} catch (Exception e) {
		}

	}

	// the first four bytes of the result are reserved for wrap information
	public final byte[] encodeText(String text) {
		if (text == null) {
			return null;
		} else {
			// One byte per character follows the four header bytes. Characters with no glyph and
			// no composite stay 0, which measures and draws as nothing. Control characters such as
			// 10 are copied as they are, so line breaks survive.
			int length = text.length();
			byte[] encoded = new byte[length + 4];
			char[] chars = new char[length];
			text.getChars(0, length, chars, 0);

			for (int pos = length - 1; pos >= 0; --pos) {
				if (chars[pos] >= 128) {
					// Packs the character into its two-byte UTF-8 form in one char, for codes
					// below 0x800: 'é' (0xE9) becomes 0xC3A9, which is then compared with the
					// composite codes.
					chars[pos] = (char)(49280 | chars[pos] << 2 & 7936 | chars[pos] & 63);

					for (int entry = 0; entry < this.compositeCount << 1; entry += 2) {
						if (chars[pos] == this.composites[entry]) {
							// Composite k becomes byte 128 + extendedCount + k, the slot after the
							// extended glyphs.
							encoded[pos + 4] = (byte)(-128 + (entry >> 1) + this.extendedCount);
							break;
						}
					}
				} else if (chars[pos] < 32 + this.asciiCount) {
					encoded[pos + 4] = (byte)(chars[pos] & 127);
				}
			}

			return encoded;
		}
	}

	/**
	 * Returns the advance for one encoded byte: 0 for control codes and for ASCII codes past the
	 * font's range, otherwise width plus spacing. Negative bytes (128 and up) index past the ASCII
	 * glyphs, so the same path covers extended glyphs and composites.
	 */
	private int glyphAdvance(byte code) {
		if (0 <= code && code < 32) {
			return 0;
		} else if ((code & -128) == 0) {
			if (code - 32 >= this.asciiCount) {
				return 0;
			} else {
				return this.glyphWidths[code - 32] + this.spacing;
			}
		} else {
			return this.glyphWidths[(code ^ -128) + this.asciiCount] + this.spacing;
		}
	}

	/**
	 * Measures only the first line, stopping at byte 10 or 13, and drops the trailing spacing and
	 * tracking of the last character: advances 6 and 7 with spacing 1 and tracking 0 give 13 - 1 =
	 * 12. Text with no characters after the header gives 0.
	 */
	public final int measureWidth(byte[] text) {
		if (text == null) {
			return 0;
		} else {
			int pos = 4;
			int width = 0;
			int length = text.length;
			if (4 >= length) {
				return 0;
			} else {
				while (pos < length && text[pos] != 10 && text[pos] != 13) {
					width += this.charWidths[text[pos] & 255] + this.tracking;
					++pos;
				}

				return width - (this.spacing + this.tracking);
			}
		}
	}

	/**
	 * Indexes charWidths by the low eight bits of the raw character rather than by its encoded
	 * byte, so it agrees with measureWidth for ASCII.
	 */
	final int charAdvance(char ch) {
		return this.charWidths[ch & 255] + this.tracking;
	}

	public final int stringWidth(String text) {
		return this.measureWidth(this.encodeText(text));
	}

	public final int getLineHeight() {
		return this.lineHeight + this.lineGap;
	}

	/**
	 * Counts one line step for the first line and one more per byte 10 or 13, minus the final gap:
	 * lineHeight 10, gap 2 and one break give 12 + 12 - 2 = 22.
	 */
	private int measureHeight(byte[] text) {
		int pos = 4;
		int height = this.lineHeight + this.lineGap;
		int length = text.length;
		if (4 >= length) {
			return 0;
		} else {
			while (pos < length) {
				if (text[pos] == 10 || text[pos] == 13) {
					height += this.lineHeight + this.lineGap;
				}

				++pos;
			}

			return height - this.lineGap;
		}
	}

	/**
	 * Returns the resulting line step.
	 */
	public final int setLineGap(int lineGap) {
		this.lineGap = lineGap;
		return this.lineHeight + lineGap;
	}

	public final void setTracking(int tracking) {
		this.tracking = tracking;
	}

	// inserts line breaks (13) so that lines fit the width; the width and line count are cached in the header bytes
	public final int wrapText(byte[] text, int maxWidth) {
		if (text != null && text.length > 4) {
			int lines = 0;
			int pos = 4;
			int lineStart = 0;
			int breakPos = 0;
			int length = text.length;
			int width;
			// Bytes 0 and 1 hold the width last wrapped for and byte 2 the line count, so a
			// matching width returns the cached count at once. On freshly encoded text the header
			// is zero, so a maxWidth of 0 returns 0 without wrapping.
			if ((width = ((text[0] & 127) << 8) + (text[1] & 255)) == maxWidth) {
				return text[2] & 255;
			} else {
				// Text wrapped earlier for another width has its 13 breaks turned back into spaces
				// before rewrapping; any 13 that was in the text from the start also becomes a
				// space.
				if (width != 0) {
					do {
						if (text[pos] == 13) {
							text[pos] = 32;
						}
					} while (++pos < length);

					pos = 4;
				}

				for (; pos < length; ++pos) {
					width = 0;

					// Accumulates advances until the line reaches maxWidth, ends, or meets a 10,
					// remembering in breakPos the last space that can take a break.
					while (width < maxWidth && pos < length && text[pos] != 10) {
						width += this.charWidths[text[pos] & 255] + this.tracking;
						if (text[pos] == 32) {
							if (width >= maxWidth) {
								// A space at or past the limit that is followed by one of these
								// characters is passed over, so no break is placed right before
								// them.
								if (pos + 1 < length && "!?;:@/-".indexOf(text[pos + 1]) != -1) {
									++pos;
									continue;
								}

								breakPos = pos;
								break;
							}

							if (++pos < length) {
								// A space counts as a candidate break only when the next character
								// is not one of these marks.
								if ("!?;:@/-".indexOf(text[pos]) == -1) {
									breakPos = pos - 1;
								}
								continue;
							}
						}
						++pos;
					}

					// When over width, the break goes at the last candidate space on this line. If
					// there is none, the word is left whole and the break goes at the next space
					// after it, or nowhere if the text ends first.
					if (width >= maxWidth) {
						if (breakPos > lineStart) {
							text[breakPos] = 13;
							pos = breakPos;
						} else {
							while (pos < length && text[pos] != 32) {
								++pos;
							}

							if (pos < length) {
								text[pos] = 13;
								breakPos = pos;
							}
						}
					}

					// The outer loop's increment then steps past the break or the 10 that ended
					// the line.
					lineStart = pos;
					++lines;
				}

				text[0] = (byte)(maxWidth >> 8 & 255);
				text[1] = (byte)(maxWidth & 255);
				text[2] = (byte)(lines & 255);
				return lines;
			}
		} else {
			return 0;
		}
	}

	// random vertical offset of -1, 0 or 1
	private int jitter() {
		int value = this.random.nextInt();
		if (value < 0) {
			value = -value;
		}

		value %= 3;
		value = value - 1;
		return value;
	}

	public final int drawText(Graphics graphics, String text, int x, int y, int anchor) {
		return this.drawTextAligned(graphics, text, x, y, anchor, false);
	}

	public final int drawBytes(Graphics graphics, byte[] text, int x, int y, int anchor, boolean jittered) {
		if (text == null) {
			return 0;
		} else {
			return text.length == 0 ? 0 : this.drawBytesImpl(graphics, text, x, y, -1, -1, 0, anchor, jittered) >> 10 & 1023;
		}
	}

	public final int drawTextAligned(Graphics graphics, String text, int x, int y, int anchor, boolean jittered) {
		if (text != null && text.length() != 0) {
			byte[] encoded = this.encodeText(text);
			return this.drawBytesImpl(graphics, encoded, x, y, -1, -1, 0, anchor, jittered) >> 10 & 1023;
		} else {
			return 0;
		}
	}

	public final int drawTextWrapped(Graphics graphics, String text, int x, int y, int maxWidth, int anchor) {
		return this.drawTextWrappedImpl(graphics, text, x, y, maxWidth, anchor, false);
	}

	private int drawTextWrappedImpl(Graphics graphics, String text, int x, int y, int maxWidth, int anchor, boolean jittered) {
		if (text != null && text.length() != 0) {
			byte[] encoded = this.encodeText(text);
			this.wrapText(encoded, maxWidth);
			return this.drawBytesImpl(graphics, encoded, x, y, maxWidth, -1, 0, anchor, jittered);
		} else {
			return 0;
		}
	}

	final int drawBytesWrapped(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scrollY, int anchor) {
		return this.drawBytesImpl(graphics, text, x, y, boxWidth, boxHeight, scrollY, anchor, false);
	}

	private int drawBytesImpl(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scrollY, int anchor, boolean jittered) {
		if (text == null) {
			return 0;
		} else {
			return this.layoutBytes(graphics, text, x, y, boxWidth, boxHeight, scrollY, anchor, jittered);
		}
	}

	// result: bits 0-9 height, bits 10-19 width, 0x200000 text cut at the top, 0x400000 text cut at the bottom
	private final int layoutBytes(Graphics graphics, byte[] text, int x, int y, int boxWidth, int boxHeight, int scrollY, int anchor, boolean jittered) {
		int pos = 4;
		int length = text.length;
		int top = y;
		int flags = 0;
		int lineStep = this.lineHeight + this.lineGap;
		int maxWidth = 0;
		if (4 >= length) {
			return 0;
		} else {
			// An anchor of 0 becomes 20, which has none of bits 1, 2, 8, 32 or 64, so the text
			// starts at x and y without any shift.
			if (anchor == 0) {
				anchor = 20;
			}

			// Bits 32 or 64 move the block up by its full height, and bit 2 moves it up by half.
			if ((anchor & 96) != 0) {
				top -= this.measureHeight(text);
			} else if ((anchor & 2) != 0) {
				top -= this.measureHeight(text) >> 1;
			}

			int boxTop = top;
			int lineY = top - scrollY;
			this.captureClip(graphics);
			int penX;
			// With a box width, bit 8 puts x at the box's right edge and bit 1 at its centre. The
			// clip is narrowed to the box, using the current clip height when no box height is
			// given.
			if (boxWidth > 0) {
				if ((anchor & 8) != 0) {
					penX = x - boxWidth;
				} else if ((anchor & 1) != 0) {
					penX = x - (boxWidth >> 1);
				} else {
					penX = x;
				}

				if (boxHeight > 0) {
					this.clipToRect(graphics, penX, boxTop, boxWidth, boxHeight);
				} else {
					this.clipToRect(graphics, penX, boxTop, boxWidth, this.clipHeight);
				}
			} else {
				// Without a box, the current clip width stands in for the box width when placing
				// penX, and the clip is narrowed only vertically, and only when a box height is
				// given.
				if ((anchor & 8) != 0) {
					penX = x - this.clipWidth;
				} else if ((anchor & 1) != 0) {
					penX = x - (this.clipWidth >> 1);
				} else {
					penX = x;
				}

				if (boxHeight > 0) {
					this.clipToRect(graphics, penX, boxTop, this.clipWidth, boxHeight);
				}
			}

			// Captured again so the clip fields match the narrowed clip.
			this.captureClip(graphics);
			if (boxHeight > 0) {
				// Text that starts at or below the box bottom returns only the top-cut flag, with
				// zero size.
				if (lineY >= boxTop + boxHeight) {
					return 2097152;
				}

				// skip lines scrolled above the box
				for (; lineY <= boxTop - lineStep; lineY += lineStep) {
					flags |= 2097152;
					int ch;
					do {
						ch = text[pos++] & 255;
					} while (pos < length && ch != 13 && ch != 10);

					// If the skipped lines use up the whole text, only the flag is returned.
					if (pos >= length) {
						return 2097152;
					}
				}

				// Example: boxTop 100, scrollY 30 and step 12 give lineY 70. The lines at 70 and
				// 82 are skipped, and the line at 94 is drawn partly above the box, so the flag is
				// set here.
				if (lineY < boxTop) {
					flags |= 2097152;
				}
			}

			// Bits 8 or 1 need the first line's width before anything is drawn, so the first pass
			// through the loop only places penX and does not move pos.
			boolean alignPending = (anchor & 9) != 0;
			int offsetY = 0;

			while (pos < length) {
				if (jittered) {
					offsetY = this.jitter();
				}

				int ch = text[pos] & 255;
				if (!alignPending && ch >= 32) {
					if (ch == 32) {
						// A space advances by the width of glyph 0 without drawing it.
						penX += this.glyphWidths[0] + (this.spacing + this.tracking);
					} else if (ch < 128) {
						penX += this.drawGlyph(graphics, ch - 32, penX, lineY + offsetY) + (this.spacing + this.tracking);
					} else {
						ch -= 128;
						if (ch < this.extendedCount) {
							penX += this.drawGlyph(graphics, ch + this.asciiCount, penX, lineY + offsetY) + (this.spacing + this.tracking);
						} else {
							int composite = ch - this.extendedCount;
							// a composite is drawn as its two parts centred on each other
							for (int shift = 8; shift >= 0; shift -= 8) {
								int part;
								// Part bytes below 32 are skipped; the others map to glyph numbers
								// the way encoded bytes do (ASCII minus 32, and 128 and up onto
								// the extended glyphs). Each part is offset by half the width
								// difference: composite width 7 and part width 3 give +2.
								if ((part = this.composites[(composite << 1) + 1] >> shift & 255) >= 32) {
									if (part < 128) {
										part -= 32;
									} else {
										part -= 128 - this.asciiCount;
									}

									if (part < this.glyphCount) {
										this.drawGlyph(graphics, part, penX + (this.glyphWidths[this.glyphCount + composite] - this.glyphWidths[part] >> 1), lineY);
									}
								}
							}

							penX += this.glyphWidths[this.glyphCount + composite] + (this.spacing + this.tracking);
						}
					}
				} else if (alignPending || ch == 10 || ch == 13) {
					// Without bit 4, the next line is measured from here and placed by bits 8 and
					// 1; the break byte itself counts 0, while on the pending pass the first
					// character counts. With bit 4, the width just drawn is recorded and the pen
					// returns to x.
					if ((anchor & 4) == 0) {
						int scan = pos;
						int lineWidth;
						if (ch < 32) {
							lineWidth = 0;
						} else {
							lineWidth = this.charWidths[text[scan] & 255] + this.tracking;
						}

						while (++scan < length && text[scan] != 10 && text[scan] != 13) {
							lineWidth += this.charWidths[text[scan] & 255] + this.tracking;
						}

						int width;
						if ((width = lineWidth - (this.spacing + this.tracking)) > maxWidth) {
							maxWidth = width;
						}

						if ((anchor & 8) != 0) {
							penX = x - width;
						} else if ((anchor & 1) != 0) {
							penX = x - (width >> 1);
						} else {
							penX = x;
						}
					} else {
						int width;
						if ((width = penX - x) > maxWidth) {
							maxWidth = width;
						}

						penX = x;
					}

					if (alignPending) {
						alignPending = false;
						continue;
					}

					// A break moves down one step; once a line would start at or below the box
					// bottom, drawing stops and returns the bottom-cut flag with the box's size.
					lineY += lineStep;
					if (boxHeight > 0 && lineY >= boxTop + boxHeight) {
						return flags | 4194304 | boxHeight | boxWidth << 10;
					}
				}
				++pos;
			}

			int width;
			// With bit 4, the last line's width is only known after it has been drawn.
			if ((anchor & 4) != 0 && (width = penX - x) > maxWidth) {
				maxWidth = width;
			}

			// Height runs from the top to the end of the last line, including its gap: two lines
			// of step 12 from a box top equal to y with no scroll give 24. A last line that would
			// cross the box bottom reports the box height and the bottom-cut flag instead.
			if (boxHeight > 0 && lineY + lineStep > boxTop + boxHeight) {
				return flags | 4194304 | boxHeight | maxWidth << 10;
			} else {
				return flags | lineY + lineStep - boxTop | maxWidth << 10;
			}
		}
	}

	/**
	 * Draws the text on a single row, because bytes below 32, line breaks included, move nothing;
	 * each character's y gets the next entry of offsets added. Vertical anchoring matches
	 * layoutBytes, and horizontal alignment by bits 8 and 1 uses the width of the text up to its
	 * first break.
	 */
	public final void drawWithOffsets(Graphics graphics, byte[] text, int x, int y, int anchor, int[] offsets, int offsetStart, int offsetCount) {
		int pos = 4;
		int length = text.length;
		int penX = x;
		int penY = y;
		if (4 >= length) {
			return;
		}

		if (anchor == 0) {
			anchor = 20;
		}

		if ((anchor & 96) != 0) {
			penY -= this.measureHeight(text);
		} else if ((anchor & 2) != 0) {
			penY -= this.measureHeight(text) >> 1;
		}

		this.captureClip(graphics);
		if ((anchor & 9) != 0) {
			if ((anchor & 4) == 0) {
				int scan = 4;
				int lineWidth = this.charWidths[text[4] & 255] + this.tracking;

				while (++scan < length && text[scan] != 10 && text[scan] != 13) {
					lineWidth += this.charWidths[text[scan] & 255] + this.tracking;
				}

				int width = lineWidth - (this.spacing + this.tracking);
				if ((anchor & 8) != 0) {
					penX = x - width;
				} else if ((anchor & 1) != 0) {
					penX = x - (width >> 1);
				} else {
					penX = x;
				}
			} else {
				penX = x;
			}
		}

		int offsetY = 0;

		// Offsets are read from offsetStart and wrap back to index 0, not to offsetStart, after
		// offsetCount entries; one entry is used per byte, spaces included, and a null array
		// leaves every offset at 0.
		for (int offsetIndex = offsetStart; pos < length; ++pos) {
			if (offsets != null) {
				offsetY = offsets[offsetIndex++];
				if (offsetIndex >= offsetCount) {
					offsetIndex = 0;
				}
			}

			int ch;
			if ((ch = text[pos] & 255) == 32) {
				penX += this.glyphWidths[0] + (this.spacing + this.tracking);
			} else if (ch < 32) {
				// a line break or a character the font lacks draws nothing
			} else if (ch < 128) {
				penX += this.drawGlyph(graphics, ch - 32, penX, penY + offsetY) + (this.spacing + this.tracking);
			} else {
				ch -= 128;
				if (ch < this.extendedCount) {
					penX += this.drawGlyph(graphics, ch + this.asciiCount, penX, penY + offsetY) + (this.spacing + this.tracking);
				} else {
					int composite = ch - this.extendedCount;
					for (int shift = 8; shift >= 0; shift -= 8) {
						int part;
						if ((part = this.composites[(composite << 1) + 1] >> shift & 255) >= 32) {
							if (part < 128) {
								part -= 32;
							} else {
								part -= 128 - this.asciiCount;
							}

							if (part < this.glyphCount) {
								this.drawGlyph(graphics, part, penX + (this.glyphWidths[this.glyphCount + composite] - this.glyphWidths[part] >> 1), penY + offsetY);
							}
						}
					}

					penX += this.glyphWidths[this.glyphCount + composite] + (this.spacing + this.tracking);
				}
			}
		}

	}

	/**
	 * Returns the raw glyph width whether or not anything is drawn. The sprite frame is the glyph
	 * number, and only depthMode 1 draws it, lowered by the glyph's offset.
	 */
	private int drawGlyph(Graphics graphics, int glyph, int x, int y) {
		byte width = this.glyphWidths[glyph];
		if (this.depthMode == 1) {
			this.sprite.drawFrame(graphics, x, y + this.glyphOffsets[glyph], glyph, 0);
		}

		return width;
	}

	private void captureClip(Graphics graphics) {
		this.clipX = graphics.getClipX();
		this.clipY = graphics.getClipY();
		this.clipWidth = graphics.getClipWidth();
		this.clipHeight = graphics.getClipHeight();
		this.clipRight = this.clipX + this.clipWidth;
		this.clipBottom = this.clipY + this.clipHeight;
	}

	/**
	 * Intersects the rectangle with the captured clip and sets the result: clip 0,0,100,100 and
	 * rectangle 80,10,50,20 give setClip(80, 10, 20, 20). An empty intersection leaves the clip as
	 * it was and returns false.
	 */
	private boolean clipToRect(Graphics graphics, int x, int y, int width, int height) {
		int left = x;
		int right = x + width;
		if (left < this.clipX) {
			left = this.clipX;
		}

		if (right > this.clipRight) {
			right = this.clipRight;
		}

		if (right <= left) {
			return false;
		} else {
			int top = y;
			int bottom = y + height;
			if (top < this.clipY) {
				top = this.clipY;
			}

			if (bottom > this.clipBottom) {
				bottom = this.clipBottom;
			}

			if (bottom <= top) {
				return false;
			} else {
				graphics.setClip(left, top, right - left, bottom - top);
				return true;
			}
		}
	}

	/**
	 * Encodes afresh on each call, so the wrap cache in the header is not reused between calls;
	 * the height counts the breaks that wrapText inserts.
	 */
	public final int wrappedHeight(String text, int maxWidth) {
		byte[] encoded = this.encodeText(text);
		this.wrapText(encoded, maxWidth);
		return this.measureHeight(encoded);
	}

	static String sliceString(String text, int start, int end) {
		return text.substring(start, end);
	}
}
