/*
 * Draws text in one MIDP font, wrapping it into lines and caching the wrapped form. layoutText
 * fills class-wide buffers with line widths, heights and end offsets plus the character codes.
 * buildLayout copies these into a per-string short[][] whose row 0 is a summary, and drawLayoutAt
 * draws that glyph by glyph inside a clip rectangle. Registered entries keep parallel vectors of
 * text, renderer and a 17-slot state array, which drawEntry uses to scroll the text and
 * getScrollFlags and scrollPage use to page it. The static buffers are shared by all instances, so
 * a layout must be copied out before the next layout call.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextRenderer {
    public int color;
    public Font font;
    /**
     * Per-line buffers filled by layoutText, with room for 256 lines; lineOffsets holds each
     * line's end position in charCodes.
     */
    private static short[] lineWidths;
    private static short[] lineHeights;
    private static short[] lineOffsets;
    /**
     * Line count from the most recent layoutText call by any renderer.
     */
    public static int lineCount;
    /**
     * Room for 2048 character codes covering all lines of one layout.
     */
    private static short[] charCodes;
    private static int charCount;
    /**
     * When true, every character is a break point, so long words are split mid-word.
     */
    public boolean letterWrap;
    /**
     * Per-renderer layout cache keyed by the text alone, so drawing the same text at another wrap
     * width rebuilds and replaces the entry.
     */
    private Hashtable wrapCache;
    /**
     * Parallel vectors: one index in all three gives one registered entry.
     */
    private static Vector cachedLayouts;
    private static Vector cachedTexts;
    private static Vector cachedRenderers;

    public TextRenderer(int color, Font font) {
        this.font = null;
        this.letterWrap = false;
        this.wrapCache = new Hashtable();
        this.color = color;
        this.font = font;
    }

    /**
     * Ignores the text and returns the height of one font line.
     */
    public final int getTextHeight(String text) {
        return this.font.getHeight();
    }

    private void resetLines() {
        TextRenderer.lineCount = 0;
        TextRenderer.charCount = 0;
    }

    /**
     * charsInLine counts the characters added after the break point; they are taken back off
     * charCount so they are laid out again on the next line, and the line's end offset is what
     * remains.
     */
    private void addLine(int width, int height, int charsInLine) {
        TextRenderer.charCount -= charsInLine;
        TextRenderer.lineOffsets[TextRenderer.lineCount] = (short) TextRenderer.charCount;
        TextRenderer.lineWidths[TextRenderer.lineCount] = (short) width;
        TextRenderer.lineHeights[TextRenderer.lineCount] = (short) height;
        TextRenderer.lineCount++;
    }

    private void addChar(int ch) {
        TextRenderer.charCodes[TextRenderer.charCount++] = (short) ch;
    }

    // Splits the text into lines no wider than maxWidth, going back to the last break point when a line overflows
    public final void layoutText(String s, int maxWidth) {
        this.resetLines();
        // checkpoint and the saved values describe the last break point: the width and height up
        // to it, and how many characters were added after it.
        int checkpoint = 0;
        int savedWidth = 0;
        int savedHeight = 0;
        int savedCharCount = 0;
        int lineWidth = 0;
        int lineHeight = 0;
        final int len = s.length();
        int index = 0;
        while (true) {
            if (index < len) {
                final char c = s.charAt(index);
                final boolean isSpace = c == ' ';
                final boolean isNewLine = c == '\n' || c == '~';
                handled: {
                    // Overflow is checked only at break points and before the current character is
                    // added, so the line may already be past maxWidth when it is cut.
                    if (isSpace || isNewLine || this.letterWrap) {
                        if (lineWidth >= maxWidth) {
                            if (savedWidth != 0) {
                                addLine(savedWidth, savedHeight, savedCharCount);
                                // a space at the break is dropped; a wrapped letter starts the next line
                                index = s.charAt(checkpoint) == ' ' ? checkpoint : checkpoint - 1;
                            } else {
                                // With no earlier break point, the whole overlong line is kept as
                                // it is.
                                addLine(lineWidth, lineHeight, 0);
                                checkpoint = index;
                            }
                            savedWidth = 0;
                            savedHeight = 0;
                            savedCharCount = 0;
                            lineWidth = 0;
                            lineHeight = 0;
                            break handled;
                        }
                        // Records this break point; characters added from here on are counted in
                        // savedCharCount.
                        checkpoint = index;
                        savedWidth = lineWidth;
                        savedHeight = lineHeight;
                        savedCharCount = 0;
                    }
                    if (isNewLine) {
                        // An empty line, as between two newlines, still takes one font height.
                        if (lineHeight == 0) {
                            lineHeight = this.font.getHeight();
                        }
                        addLine(lineWidth, lineHeight, 0);
                        checkpoint = index;
                        savedWidth = 0;
                        savedHeight = 0;
                        savedCharCount = 0;
                        lineWidth = 0;
                        lineHeight = 0;
                    } else {
                        final int measuredWidth = this.font.charWidth(c);
                        final int measuredHeight = this.font.getHeight();
                        lineWidth += measuredWidth;
                        lineHeight = Math.max(lineHeight, measuredHeight);
                        addChar(c);
                        savedCharCount++;
                    }
                }
                ++index;
                continue;
            }
            // Nothing is added when the last line is empty, so an empty string gives zero lines.
            if (lineWidth <= 0) {
                return;
            }
            if (lineWidth < maxWidth) {
                break;
            }
            if (savedWidth == 0) {
                addLine(lineWidth, lineHeight, 0);
                return;
            }
            // 'aaa bbb' with 10-pixel characters and maxWidth 50 ends at width 70; the line is cut
            // at the space with width 30, the four characters from the space onward are taken
            // back, and layout resumes at the space.
            addLine(savedWidth, savedHeight, savedCharCount);
            index = checkpoint;
            savedWidth = 0;
            savedHeight = 0;
            savedCharCount = 0;
            lineWidth = 0;
            lineHeight = 0;
        }
        // Reached only when the last line is narrower than maxWidth.
        addLine(lineWidth, lineHeight, 0);
    }

    /**
     * Bit 0x1 centres the line on rx + x, 0x2 puts its left edge there and 0x4 its right edge;
     * they are checked in that order, so centring wins. With rx 10, x 50 and a 40-pixel line,
     * centring gives 40. With no bit set, x is used alone, without rx.
     */
    private int alignX(int x, int rx, int lineWidth, int align) {
        if ((align & 0x1) != 0x0) {
            return rx + x - lineWidth / 2;
        }
        if ((align & 0x2) != 0x0) {
            return rx + x;
        }
        if ((align & 0x4) != 0x0) {
            return rx + x - lineWidth;
        }
        return x;
    }

    /**
     * Same scheme vertically: 0x400 centres, 0x800 aligns the top and 0x1000 aligns the bottom at
     * ry + y.
     */
    private int alignY(int y, int ry, int lineHeight, int align) {
        if ((align & 0x400) != 0x0) {
            return ry + y - lineHeight / 2;
        }
        if ((align & 0x800) != 0x0) {
            return ry + y;
        }
        if ((align & 0x1000) != 0x0) {
            return ry + y - lineHeight;
        }
        return y;
    }

    /**
     * Draws one unwrapped line and applies the anchor shift itself. Later checks override earlier
     * ones, so 0x1 (centre) beats 0x4 (right) and 0x400 beats 0x1000; a 60-pixel string centred at
     * x 100 starts at 70. Anchor 0 is passed to drawString, which MIDP treats as top-left.
     */
    public final void drawText(final Graphics g, final int x, final int y, final String s, final int anchor) {
        g.setColor(this.color);
        g.setFont(this.font);
        int horzAnchor = 0;
        int vertAnchor = 0;
        final int width = this.font.stringWidth(s);
        final int height = this.font.getHeight();
        if (anchor != 0) {
            if ((anchor & 0x2) == 0x2) {
                horzAnchor = 0;
            }
            if ((anchor & 0x4) == 0x4) {
                horzAnchor = width;
            }
            if ((anchor & 0x1) == 0x1) {
                horzAnchor = width >> 1;
            }
            if ((anchor & 0x800) == 0x800) {
                vertAnchor = 0;
            }
            if ((anchor & 0x1000) == 0x1000) {
                vertAnchor = height;
            }
            if ((anchor & 0x400) == 0x400) {
                vertAnchor = height >> 1;
            }
        }
        g.drawString(s, x - horzAnchor, y - vertAnchor, 0);
    }

    public final short[][] drawTextInClip(final Graphics g, final int x, final int y, final String s, final int anchor) {
        return this.drawTextInRect(g, x, y, s, anchor, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(),
                0);
    }

    public final short[][] drawTextInRect(final Graphics g, final int x, final int y, final String s, final int anchor,
            final int clipX, final int clipY, final int clipW, final int clipH, final int letterSpacing) {
        return this.drawLayoutAt(g, x, y, s, anchor, clipX, clipY, clipW, clipH, letterSpacing, 0);
    }

    /**
     * Draws a wrapped text from line startLine inside the rectangle, laying it out at clipW when
     * the cache misses; returns the layout, or null for null text.
     */
    public final short[][] drawLayoutAt(final Graphics g, final int x, final int y, final String s, final int anchor,
            final int clipX, final int clipY, final int clipW, final int clipH, final int letterSpacing,
            final int startLine) {
        if (s == null) {
            return null;
        }
        g.setColor(this.color);
        g.setFont(this.font);
        short[][] lines = this.getCachedLayout(s);
        // A cached layout is only reused for the same wrap width
        if (lines == null || (lines[0][3] & 0xFFFF) != clipW) {
            lines = null;
        }
        if (lines == null) {
            lines = this.buildLayout(s, clipW, clipH);
            // The new layout replaces any layout stored for this text at another width.
            this.wrapCache.put(s, lines);
        }
        // Vertical alignment uses the whole text's height from row 0, not only the lines from
        // startLine onward.
        int cursorY = this.alignY(y, clipY, lines[0][1] & 0xFFFF, anchor);
        // Row 0 is the summary, so line startLine is row startLine + 1.
        for (int totalLines = lines.length, lineIdx = startLine + 1; lineIdx < totalLines; ++lineIdx) {
            final int lineWidth = lines[lineIdx][0] & 0xFFFF;
            final int thisHeight = lines[lineIdx][1] & 0xFFFF;
            // Stops at the first line that would reach the clip's bottom edge: with 10-pixel lines
            // and clipH 25, the lines at 0 and 10 are drawn and the one at 20 is not.
            if (cursorY + thisHeight >= clipY + clipH) {
                break;
            }
            // Lines above the clip are skipped but still advance cursorY.
            if (cursorY >= clipY) {
                int cursorX = this.alignX(x, clipX, lineWidth, anchor);
                int glyphY = cursorY;
                for (int charIdx = 2, charCount = lines[lineIdx].length; charIdx < charCount; ++charIdx) {
                    final int ch;
                    if ((ch = (lines[lineIdx][charIdx] & 0xFFFF)) < 0) {
                        continue;
                    }
                    final int charWidth = this.font.charWidth((char) ch);
                    final int charHeight = this.font.getHeight();
                    // The clip is narrowed to the part of the glyph cell inside the rectangle, so
                    // glyphs on the left and right edges are cut rather than dropped.
                    final int iX0 = Math.max(cursorX, clipX);
                    final int iY0 = Math.max(glyphY, clipY);
                    final int iW = Math.min(cursorX + charWidth, clipX + clipW) - iX0;
                    final int iH = Math.min(glyphY + charHeight, clipY + clipH) - iY0;
                    if (iW > 0 && iH > 0) {
                        g.setClip(iX0, iY0, iW, iH);
                        g.drawChar((char) ch, cursorX, cursorY, 0);
                    }
                    cursorX += charWidth + letterSpacing;
                }
            }
            cursorY += thisHeight;
        }
        // Leaves the clip set to the given rectangle, not to the clip the Graphics had before.
        g.setClip(clipX, clipY, clipW, clipH);
        return lines;
    }

    public final short[][] getCachedLayout(final String key) {
        return (short[][]) this.wrapCache.get(key);
    }

    // Row 0 holds the summary: max width, total height, line count, wrap width, wrap height
    public final short[][] buildLayout(final String s, final int wrapWidth, final int wrapHeight) {
        this.layoutText(s, wrapWidth);
        int maxWidth = 0;
        int totalHeight = 0;
        final short[][] result = new short[TextRenderer.lineCount + 1][];
        int charIndex = 0;
        for (int i = 0; i < TextRenderer.lineCount; ++i) {
            final int lineEnd = TextRenderer.lineOffsets[i] & 0xFFFF;
            // Offsets are cumulative end positions, so each line's count is a difference: offsets
            // 3 and 7 give lines of 3 and 4 characters.
            final int charCount = (i > 0) ? (lineEnd - (TextRenderer.lineOffsets[i - 1] & 0xFFFF)) : lineEnd;
            final int lineW = TextRenderer.lineWidths[i] & 0xFFFF;
            final int lineH = TextRenderer.lineHeights[i] & 0xFFFF;
            maxWidth = Math.max(maxWidth, lineW);
            totalHeight += lineH;
            (result[i + 1] = new short[charCount + 2])[0] = (short) lineW;
            result[i + 1][1] = (short) lineH;
            for (int j = 0; j < charCount; ++j) {
                // charIndex walks charCodes in order, because the lines are stored back to back.
                result[i + 1][j + 2] = TextRenderer.charCodes[charIndex++];
            }
        }
        result[0] = new short[] { (short) maxWidth, (short) totalHeight, (short) TextRenderer.lineCount,
                (short) wrapWidth, (short) wrapHeight };
        return result;
    }

    /**
     * Returns the 17-slot state array of a registered entry, or null for an index out of range.
     */
    public static final short[] getEntry(final int index) {
        if (index >= 0 && index < TextRenderer.cachedLayouts.size()) {
            return (short[]) TextRenderer.cachedLayouts.elementAt(index);
        }
        return null;
    }

    public static final int getEntryCount() {
        return TextRenderer.cachedLayouts.size();
    }

    /**
     * Registers the text with its extents measured; returns the entry index.
     */
    public static final int registerText(final String s, final int clipX, final int clipY, final int clipW,
            final int clipH, final int scrollX, final int scrollY, final int anchor, final int scrollMode,
            final int scrollSpeed, final int bounceLimit, final TextRenderer renderer, final boolean oneShot) {
        return registerTextFull(s, clipX, clipY, clipW, clipH, scrollX, scrollY, anchor, scrollMode, scrollSpeed,
                bounceLimit, renderer, oneShot, true);
    }

    /**
     * Returns -1 and stores nothing for null text or a null renderer; otherwise appends to all
     * three vectors, which keeps their indexes aligned.
     */
    public static final int registerTextFull(final String s, final int clipX, final int clipY, final int clipW,
            final int clipH, final int scrollX, final int scrollY, final int anchor, final int scrollMode,
            final int scrollSpeed, final int bounceLimit, final TextRenderer renderer, final boolean oneShot,
            final boolean computeExtents) {
        if (s == null || renderer == null) {
            return -1;
        }
        TextRenderer.cachedTexts.addElement(s);
        TextRenderer.cachedRenderers.addElement(renderer);
        int textPixelW = 0;
        int textPixelH = 0;
        int textLineCount = 0;
        if (computeExtents) {
            // Lays out at the clip width only to measure; the result in the shared buffers is not
            // kept.
            renderer.layoutText(s, clipW);
            textLineCount = TextRenderer.lineCount;
            for (int li = 0; li < textLineCount; ++li) {
                textPixelW = Math.max(textPixelW, TextRenderer.lineWidths[li]);
                textPixelH += TextRenderer.lineHeights[li];
            }
        }
        // Slots: 0-3 clip rectangle, 4-5 base position, 6 anchor, 7 speed, 8 mode, 9 scroll
        // offset, 10 delay countdown, 11 oneShot, 12 first line, 13-15 text width, height and line
        // count, 16 whether the extents were measured.
        final short[] entry = new short[17];
        entry[0] = (short) clipX;
        entry[1] = (short) clipY;
        entry[2] = (short) clipW;
        entry[3] = (short) clipH;
        entry[4] = (short) scrollX;
        entry[5] = (short) scrollY;
        entry[6] = (short) anchor;
        entry[7] = (short) scrollSpeed;
        entry[8] = (short) scrollMode;
        entry[9] = 0;
        entry[10] = (short) bounceLimit;
        entry[11] = (short) (oneShot ? 1 : 0);
        entry[12] = 0;
        entry[13] = (short) textPixelW;
        entry[14] = (short) textPixelH;
        entry[15] = (short) textLineCount;
        entry[16] = (short) (computeExtents ? 1 : 0);
        TextRenderer.cachedLayouts.addElement(entry);
        return TextRenderer.cachedLayouts.size() - 1;
    }

    /**
     * Advances and applies the automatic scroll for one entry, then draws it; an index out of
     * range is ignored.
     */
    public static final void drawEntry(final Graphics g, final int entryIndex) {
        final int count = TextRenderer.cachedLayouts.size();
        if (entryIndex < 0 || entryIndex >= count) {
            return;
        }
        final short[] entry = (short[]) TextRenderer.cachedLayouts.elementAt(entryIndex);
        final String text = (String) TextRenderer.cachedTexts.elementAt(entryIndex);
        final TextRenderer renderer = (TextRenderer) TextRenderer.cachedRenderers.elementAt(entryIndex);
        final int clipX = entry[0] & 0xFFFF;
        final int clipY = entry[1] & 0xFFFF;
        final int clipW = entry[2] & 0xFFFF;
        final int clipH = entry[3] & 0xFFFF;
        final int scrollX = entry[4] & 0xFFFF;
        final int scrollY = entry[5] & 0xFFFF;
        final int anchor = entry[6] & 0xFFFF;
        final int scrollSpeed = entry[7] & 0xFFFF;
        final int scrollMode = entry[8] & 0xFFFF;
        final int offsetX = 0;
        final int offsetY = 0;
        int renderX = scrollX;
        int renderY = scrollY;
        final int oneShot = entry[11] & 0xFFFF;
        final int startLine = entry[12] & 0xFFFF;
        final int textPixelW = entry[13] & 0xFFFF;
        final int textPixelH = entry[14] & 0xFFFF;
        final int textLineCount = entry[15] & 0xFFFF;
        int innerOffsetX = 0;
        // entry[9] is the current scroll offset; entry[10] counts down before scrolling starts
        if (scrollMode == 1) {
            // A oneShot entry never advances, but its stored offset is still applied.
            if (oneShot == 0) {
                final short[] array = entry;
                final int n = 10;
                final short n2 = array[n];
                array[n] = (short) (n2 - 1);
                // Scrolls left only when the text is wider than the clip; once the offset passes
                // -(width - 10) it restarts at clipW - 10. With width 200, clipW 100 and speed 2,
                // it jumps from -192 to 90.
                if (n2 < 0 && textPixelW > clipW) {
                    final short[] array2 = entry;
                    final int n3 = 9;
                    array2[n3] -= (short) scrollSpeed;
                    if (entry[9] < -(textPixelW - 10)) {
                        entry[9] = (short) (clipW - 10);
                    }
                }
            }
            renderX += entry[9];
        } else if (scrollMode == 2) {
            if (oneShot == 0) {
                final short[] array3 = entry;
                final int n4 = 10;
                final short n5 = array3[n4];
                array3[n4] = (short) (n5 - 1);
                // Scrolls up in the same way when the text is taller than the clip, restarting at
                // clipH - 10 once the offset passes -(height + clipH / 2).
                if (n5 < 0 && textPixelH > clipH) {
                    final short[] array4 = entry;
                    final int n6 = 9;
                    array4[n6] -= (short) scrollSpeed;
                    if (entry[9] < -(textPixelH + clipH / 2)) {
                        entry[9] = (short) (clipH - 10);
                    }
                }
            }
            renderY += entry[9];
        }
        // Entries registered without measured extents have a line count of 0 and are never drawn.
        if (textLineCount == 0) {
            return;
        }
        // innerOffsetX is passed as the letter spacing, so no extra spacing is added.
        renderer.drawLayoutAt(g, renderX, renderY, text, anchor, clipX, clipY, clipW, clipH, innerOffsetX, startLine);
    }

    /**
     * Works only after the entry's text has been drawn once, because it reads the renderer's
     * cached layout; returns 0 before that and for any mode other than 2.
     */
    public static final int getScrollFlags(final int entryIndex) {
        final short[] entry = getEntry(entryIndex);
        if (entry == null) {
            return 0;
        }
        final String text = (String) TextRenderer.cachedTexts.elementAt(entryIndex);
        final TextRenderer renderer = (TextRenderer) TextRenderer.cachedRenderers.elementAt(entryIndex);
        final short[][] lines = renderer.getCachedLayout(text);
        if (lines == null) {
            return 0;
        }
        final int clipX = 0;
        final int clipY = 0;
        final int clipW = 0;
        final int clipH = entry[3] & 0xFFFF;
        final int scrollX = 0;
        final int scrollY = 0;
        final int anchor = 0;
        final int scrollSpeed = 0;
        final int scrollMode = entry[8] & 0xFFFF;
        final int offsetX = 0;
        final int offsetY = 0;
        final int bounceLimit = 0;
        final int startLine = entry[12] & 0xFFFF;
        final int renderX = 0;
        final int renderY = 0;
        final int oneShot = 0;
        final int textPixelW = 0;
        int flags = 0;
        // Bit 1: can scroll up, bit 2: can scroll down
        if (scrollMode == 2) {
            if (startLine > 0) {
                flags |= 0x1;
            }
            int visibleH = 0;
            final int totalLines = lines.length - 1;
            int firstVisible = totalLines - 1;
            for (int li = totalLines - 1; li >= 0; --li) {
                visibleH += lines[li + 1][1];
                if (visibleH >= clipH) {
                    break;
                }
                firstVisible = li;
            }
            if (startLine < firstVisible) {
                flags |= 0x2;
            }
        }
        return flags;
    }

    /**
     * Moves entry[12] by about a page in mode 2; other modes, and entries with no cached layout,
     * are left alone.
     */
    public static final void scrollPage(final int entryIndex, final boolean forward) {
        final short[] entry = getEntry(entryIndex);
        if (entry == null) {
            return;
        }
        final String text = (String) TextRenderer.cachedTexts.elementAt(entryIndex);
        final TextRenderer renderer = (TextRenderer) TextRenderer.cachedRenderers.elementAt(entryIndex);
        final short[][] lines = renderer.getCachedLayout(text);
        if (lines == null) {
            return;
        }
        final int clipX = 0;
        final int clipY = 0;
        final int clipW = 0;
        final int clipH = entry[3] & 0xFFFF;
        final int scrollX = 0;
        final int scrollY = 0;
        final int anchor = 0;
        final int scrollSpeed = 0;
        final int scrollMode = entry[8] & 0xFFFF;
        final int offsetX = 0;
        final int offsetY = 0;
        final int bounceLimit = 0;
        int startLine = entry[12] & 0xFFFF;
        final int renderX = 0;
        final int renderY = 0;
        final int oneShot = 0;
        final int textPixelW = 0;
        if (scrollMode == 2) {
            int newStart;
            if (forward) {
                int visibleH = 0;
                newStart = startLine;
                for (int li = startLine; li < lines.length - 1; ++li) {
                    visibleH += lines[li + 1][1];
                    if (visibleH >= clipH) {
                        break;
                    }
                    newStart = li;
                }
                final int kMax = newStart;
                int visibleH2 = 0;
                final int totalLines = lines.length - 1;
                int kMin = totalLines - 1;
                for (int k = totalLines - 1; k >= 0; --k) {
                    visibleH2 += lines[k + 1][1];
                    if (visibleH2 >= clipH) {
                        break;
                    }
                    kMin = k;
                }
                newStart = Math.min(kMax, kMin);
            } else {
                int visibleH3 = 0;
                newStart = startLine;
                for (int j = startLine; j >= 0; --j) {
                    visibleH3 += lines[j + 1][1];
                    if (visibleH3 >= clipH) {
                        break;
                    }
                    newStart = j;
                }
            }
            int sn = newStart;
            entry[12] = (short) sn;
        }
    }

    static {
        // Fixed capacity: a layout with more than 256 lines or 2048 characters runs past the ends
        // of these arrays.
        TextRenderer.lineWidths = new short[256];
        TextRenderer.lineHeights = new short[256];
        TextRenderer.lineOffsets = new short[256];
        TextRenderer.lineCount = 0;
        TextRenderer.charCodes = new short[2048];
        TextRenderer.charCount = 0;
        TextRenderer.cachedLayouts = new Vector();
        TextRenderer.cachedTexts = new Vector();
        TextRenderer.cachedRenderers = new Vector();
    }
}
