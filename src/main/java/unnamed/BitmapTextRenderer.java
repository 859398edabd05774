// Bitmap-font text renderer (glyph sheet /<name>.png + metrics /<name>.fnt), tinted per variant; API, anchors and entry registry as TextRenderer.
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each instance owns one tinted glyph sheet, one glyph table and one wrap cache. The line-layout
 * buffers and the entry vectors are static, so every instance shares them, and an entry index
 * refers to the same position in all three entry vectors.
 */
public final class BitmapTextRenderer {
   // Colours of the variants -1 (body text), 0 (selected menu row, race HUD), 1 (titles); the sheet is white with a dark outline
   private static final int[] COLORS = { 0xFFFFFF, 0xFFFF8C, 0x9FE0FF };
   private Image sheet;
   private int height;
   private final Hashtable glyphs = new Hashtable();   // Character -> int[] { code, x, y, width, advance }
   /**
    * Maps a text string to its wrapped layout as built by buildLayout. drawLayoutAt rebuilds an
    * entry when the wrap width changes, and empties the whole table once it holds more than 64
    * strings.
    */
   private final Hashtable wrapCache = new Hashtable();
   /**
    * Scratch output of layoutText, valid only until the next layoutText call. For each line it
    * holds the width, the height and the end position of that line's characters in charCodes; at
    * most 256 lines and 2048 characters fit.
    */
   private static short[] lineWidths = new short[256];
   private static short[] lineHeights = new short[256];
   private static short[] lineOffsets = new short[256];
   private static int lineCount;
   private static short[] charCodes = new short[2048];
   private static int charCount;
   private static Vector cachedLayouts = new Vector();
   private static Vector cachedTexts = new Vector();
   private static Vector cachedRenderers = new Vector();

   public BitmapTextRenderer(String sheetName, String metricsName, int variant) {
      // Metrics are read before the image, so measuring still works when the sheet fails to load;
      // sheet then stays null and drawGlyph draws nothing.
      readMetrics(GameStorage.readBytes("/" + metricsName + ".fnt"));
      Image img = GameStorage.loadImage("/" + sheetName + ".png");
      if(img == null) {
         return;
      }
      int w = img.getWidth(), h = img.getHeight();
      int[] argb = new int[w * h];
      img.getRGB(argb, 0, w, 0, 0, w, h);
      // Variants -1, 0 and 1 select COLORS[0..2]; any other value is clamped to the nearer end.
      int color = COLORS[Math.max(0, Math.min(2, variant + 1))];
      for(int i = 0; i < argb.length; i++) {
         int p = argb[i];
         // Each colour channel is scaled by the tint channel over 255 and alpha is kept. For
         // example, grey 0x80 under tint 0xFFFF8C stays 0x80 in red and green and becomes
         // 128*140/255 = 70 in blue.
         argb[i] = p & 0xFF000000 | (p >> 16 & 0xFF) * (color >> 16 & 0xFF) / 255 << 16
               | (p >> 8 & 0xFF) * (color >> 8 & 0xFF) / 255 << 8 | (p & 0xFF) * (color & 0xFF) / 255;
      }
      sheet = Image.createRGBImage(argb, w, h, true);
   }

   // Metrics: '#' comment lines, one line with the glyph height, then "code x y width advance" per glyph
   private void readMetrics(byte[] data) {
      if(data == null) {
         return;
      }
      String text = new String(data);
      // Lines are split on '\n' and then trimmed, so a trailing '\r' on a line does no harm.
      for(int start = 0, end; start < text.length(); start = end + 1) {
         end = text.indexOf('\n', start);
         if(end < 0) {
            end = text.length();
         }
         String line = text.substring(start, end).trim();
         if(line.length() == 0 || line.charAt(0) == '#') {
            continue;
         }
         int[] v = new int[5];
         int n = 0;
         // At most five space-separated integers are read per line; a glyph line with fewer leaves
         // the remaining fields at 0.
         for(int p = 0, q; p < line.length() && n < 5; p = q + 1) {
            q = line.indexOf(' ', p);
            if(q < 0) {
               q = line.length();
            }
            v[n++] = Integer.parseInt(line.substring(p, q));
         }
         // A line with a single number sets the line height. A longer line defines the glyph whose
         // code is its first number, and a later line for the same code replaces the earlier one.
         if(n == 1) {
            height = v[0];
         } else {
            glyphs.put(new Character((char) v[0]), v);
         }
      }
   }

   private int[] glyph(char c) {
      int[] g = (int[]) glyphs.get(new Character(c));
      // Unknown characters fall back to the '?' glyph; the result is null only if the font defines
      // neither.
      return g != null ? g : (int[]) glyphs.get(new Character('?'));
   }

   private int charWidth(char c) {
      int[] g = glyph(c);
      // The pen moves by the advance (g[4]), not by the drawn width (g[3]).
      return g == null ? 0 : g[4];
   }

   private void drawGlyph(Graphics g, char c, int x, int y) {
      int[] gl = glyph(c);
      // Spaces only advance the pen. Every other glyph is cut from its sheet position at its own
      // width and the common line height.
      if(gl != null && sheet != null && c != ' ') {
         g.drawRegion(sheet, gl[1], gl[2], gl[3], height, 0, x, y, Graphics.TOP | Graphics.LEFT);
      }
   }

   // the glyph height: the canvas uses it as its line step
   public final int getTextHeight(String text) {
      return height;
   }

   public final int measure(String s) {
      int w = 0;
      // A null string measures 0.
      for(int i = 0; s != null && i < s.length(); i++) {
         w += charWidth(s.charAt(i));
      }
      return w;
   }

   /**
    * Closes a line in the static buffers. charsInLine counts the characters already buffered past
    * the break point; they are dropped from charCodes because layoutText rereads them for the next
    * line. lineOffsets keeps the end position of this line's characters.
    */
   private void addLine(int width, int lineHeight, int charsInLine) {
      charCount -= charsInLine;
      lineOffsets[lineCount] = (short) charCount;
      lineWidths[lineCount] = (short) width;
      lineHeights[lineCount] = (short) lineHeight;
      lineCount++;
   }

   // Splits the text into lines no wider than maxWidth at spaces and '~' (as TextRenderer.layoutText)
   private void layoutText(String s, int maxWidth) {
      lineCount = 0;
      charCount = 0;
      // checkpoint holds the index of the last space, savedWidth and savedHeight the line's size
      // before that space, and savedCharCount the characters buffered since it. Together they
      // allow a return to the last break when the line overflows.
      int checkpoint = 0, savedWidth = 0, savedHeight = 0, savedCharCount = 0, lineWidth = 0, lineHeight = 0;
      int len = s.length();
      int index = 0;
      while(true) {
         if(index < len) {
            char c = s.charAt(index);
            boolean isNewLine = c == '\n' || c == '~';
            handled: {
               if(c == ' ' || isNewLine) {
                  // Width is checked only at a break character or at the end, so a line may run
                  // past maxWidth until the next space. If there was no earlier space on the line
                  // (savedWidth is 0), the overlong run is kept as one line.
                  if(lineWidth >= maxWidth) {
                     if(savedWidth != 0) {
                        addLine(savedWidth, savedHeight, savedCharCount);
                        // Rewinds to the space; the ++index below then skips it, so the next line
                        // does not begin with that space.
                        index = checkpoint;
                     } else {
                        addLine(lineWidth, lineHeight, 0);
                        checkpoint = index;
                     }
                     savedWidth = savedHeight = savedCharCount = lineWidth = lineHeight = 0;
                     break handled;
                  }
                  checkpoint = index;
                  savedWidth = lineWidth;
                  savedHeight = lineHeight;
                  savedCharCount = 0;
               }
               if(isNewLine) {
                  // A '\n' or '~' always closes the line, and an empty line still gets the glyph
                  // height.
                  addLine(lineWidth, lineHeight == 0 ? height : lineHeight, 0);
                  checkpoint = index;
                  savedWidth = savedHeight = savedCharCount = lineWidth = lineHeight = 0;
               } else {
                  lineWidth += charWidth(c);
                  lineHeight = height;
                  charCodes[charCount++] = (short) c;
                  savedCharCount++;
               }
            }
            ++index;
            continue;
         }
         // At the end of the text an empty string, or an empty line after a final newline, adds
         // nothing.
         if(lineWidth <= 0) {
            return;
         }
         if(lineWidth < maxWidth) {
            break;
         }
         if(savedWidth == 0) {
            addLine(lineWidth, lineHeight, 0);
            return;
         }
         // For example, "aaa bbb" with 10-pixel advances and maxWidth 50 ends with lineWidth 70
         // and the checkpoint at the space (savedWidth 30). "aaa" is closed and the four buffered
         // " bbb" codes are dropped. Scanning resumes at index 4, and "bbb" (30 < 50) becomes the
         // last line.
         addLine(savedWidth, savedHeight, savedCharCount);
         index = checkpoint + 1;
         savedWidth = savedHeight = savedCharCount = lineWidth = lineHeight = 0;
      }
      addLine(lineWidth, lineHeight, 0);
   }

   /**
    * With flag 1, 2 or 4, x is an offset inside the rect starting at rx, and the line is centred
    * on, starts at or ends at rx + x. With none of them, x is used as an absolute position.
    */
   private int alignX(int x, int rx, int lineWidth, int align) {
      if((align & 0x1) != 0) {
         return rx + x - lineWidth / 2;
      }
      if((align & 0x2) != 0) {
         return rx + x;
      }
      if((align & 0x4) != 0) {
         return rx + x - lineWidth;
      }
      return x;
   }

   /**
    * Applied to the whole block's height: 0x400 centres the block on ry + y, 0x800 puts its top
    * there, 0x1000 its bottom, and no flag uses y as is.
    */
   private int alignY(int y, int ry, int lineHeight, int align) {
      if((align & 0x400) != 0) {
         return ry + y - lineHeight / 2;
      }
      if((align & 0x800) != 0) {
         return ry + y;
      }
      if((align & 0x1000) != 0) {
         return ry + y - lineHeight;
      }
      return y;
   }

   public final void drawText(Graphics g, int x, int y, String s, int anchor) {
      drawTextSpaced(g, x, y, s, anchor, 0);
   }

   // One line at (x, y) by the anchor, with extra pixels between letters
   public final void drawTextSpaced(Graphics g, int x, int y, String s, int anchor, int spacing) {
      if(s == null) {
         return;
      }
      // Spacing is added after every character including the last, so three letters with spacing 2
      // come out 6 pixels wider than measure.
      int width = measure(s) + spacing * s.length();
      // Flag 1 centres and flag 4 right-aligns at x. 0x400 and 0x1000 raise the line by half or
      // all of the glyph height.
      int hx = (anchor & 0x1) != 0 ? width >> 1 : (anchor & 0x4) != 0 ? width : 0;
      int vy = (anchor & 0x400) != 0 ? height >> 1 : (anchor & 0x1000) != 0 ? height : 0;
      x -= hx;
      for(int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         drawGlyph(g, c, x, y - vy);
         x += charWidth(c) + spacing;
      }
   }

   public final short[][] drawTextInClip(Graphics g, int x, int y, String s, int anchor) {
      // Wraps to the width of the current clip and lays the text out inside it.
      return drawTextInRect(g, x, y, s, anchor, g.getClipX(), g.getClipY(), g.getClipWidth(), g.getClipHeight(), 0);
   }

   // Wrapped to the rect's width, positioned by the anchor inside the rect, clipped to it (the clip stays set to the rect)
   public final short[][] drawTextInRect(Graphics g, int x, int y, String s, int anchor, int clipX, int clipY, int clipW,
         int clipH, int letterSpacing) {
      return drawLayoutAt(g, x, y, s, anchor, clipX, clipY, clipW, clipH, letterSpacing, 0);
   }

   private short[][] drawLayoutAt(Graphics g, int x, int y, String s, int anchor, int clipX, int clipY, int clipW, int clipH,
         int letterSpacing, int startLine) {
      if(s == null) {
         return null;
      }
      short[][] lines = (short[][]) wrapCache.get(s);
      // A cached layout is only reused for the same wrap width
      if(lines == null || (lines[0][3] & 0xFFFF) != clipW) {
         lines = buildLayout(s, clipW, clipH);
         if(wrapCache.size() > 64) {
            wrapCache.clear();
         }
         wrapCache.put(s, lines);
      }
      // The clip is left set to the rect, so callers that need their previous clip must restore
      // it.
      g.setClip(clipX, clipY, clipW, clipH);
      // Vertical anchoring uses the total height of all lines from row 0, even when drawing starts
      // at a later line.
      int cursorY = alignY(y, clipY, lines[0][1] & 0xFFFF, anchor);
      // Row 0 is the summary, so the first line drawn is row startLine + 1.
      for(int li = startLine + 1; li < lines.length; li++) {
         int lineH = lines[li][1] & 0xFFFF;
         // Drawing stops at the first line whose bottom would reach the rect's bottom edge, so a
         // partly visible line is not drawn. Lines above the rect's top are skipped but still move
         // the cursor.
         if(cursorY + lineH >= clipY + clipH) {
            break;
         }
         if(cursorY >= clipY) {
            int cursorX = alignX(x, clipX, lines[li][0] & 0xFFFF, anchor);
            // A line's glyph codes start at index 2, after its width and height.
            for(int ci = 2; ci < lines[li].length; ci++) {
               char c = (char) lines[li][ci];
               drawGlyph(g, c, cursorX, cursorY);
               cursorX += charWidth(c) + letterSpacing;
            }
         }
         cursorY += lineH;
      }
      return lines;
   }

   // Row 0 holds the summary: max width, total height, line count, wrap width, wrap height; then { width, height, chars... } per line
   private short[][] buildLayout(String s, int wrapWidth, int wrapHeight) {
      layoutText(s, wrapWidth);
      int maxWidth = 0, totalHeight = 0, charIndex = 0;
      short[][] result = new short[lineCount + 1][];
      for(int i = 0; i < lineCount; i++) {
         // A line's character count is the difference of consecutive end positions; for example,
         // offsets 3 and 6 give lines of 3 and 3 characters.
         int n = lineOffsets[i] - (i > 0 ? lineOffsets[i - 1] : 0);
         maxWidth = Math.max(maxWidth, lineWidths[i]);
         totalHeight += lineHeights[i];
         result[i + 1] = new short[n + 2];
         result[i + 1][0] = lineWidths[i];
         result[i + 1][1] = lineHeights[i];
         // The characters are copied into arrays of their own because the static buffers are
         // overwritten by the next layout.
         System.arraycopy(charCodes, charIndex, result[i + 1], 2, n);
         charIndex += n;
      }
      result[0] = new short[] { (short) maxWidth, (short) totalHeight, (short) lineCount, (short) wrapWidth, (short) wrapHeight };
      return result;
   }

   public static final short[] getEntry(int index) {
      // Out-of-range indices give null, which drawEntry and the scroll methods treat as nothing to
      // do.
      return index >= 0 && index < cachedLayouts.size() ? (short[]) cachedLayouts.elementAt(index) : null;
   }

   public static final int getEntryCount() {
      return cachedLayouts.size();
   }

   public static final void resetEntries() {
      // All three vectors are cleared together, so every index handed out by registerText stops
      // being valid.
      cachedLayouts.removeAllElements();
      cachedTexts.removeAllElements();
      cachedRenderers.removeAllElements();
   }

   // Entry: 0-3 rect, 4-5 text position, 6 anchor, 7 scroll speed, 8 scroll mode (1 across, 2 down), 9 scroll offset,
   // 10 frames before scrolling, 11 no auto scroll, 12 first line shown, 13-15 text width, height, line count
   public static final int registerText(String s, int clipX, int clipY, int clipW, int clipH, int scrollX, int scrollY,
         int anchor, int scrollMode, int scrollSpeed, int bounceLimit, BitmapTextRenderer renderer, boolean oneShot) {
      if(s == null || renderer == null) {
         return -1;
      }
      // Only the text's size is computed here; the wrapped layout used for drawing is built and
      // cached by drawLayoutAt on the first drawEntry.
      renderer.layoutText(s, clipW);
      int w = 0, h = 0;
      for(int i = 0; i < lineCount; i++) {
         w = Math.max(w, lineWidths[i]);
         h += lineHeights[i];
      }
      cachedTexts.addElement(s);
      cachedRenderers.addElement(renderer);
      // The scroll offset (9) and the first line shown (12) start at 0.
      cachedLayouts.addElement(new short[] { (short) clipX, (short) clipY, (short) clipW, (short) clipH, (short) scrollX,
            (short) scrollY, (short) anchor, (short) scrollSpeed, (short) scrollMode, 0, (short) bounceLimit,
            (short) (oneShot ? 1 : 0), 0, (short) w, (short) h, (short) lineCount, 1 });
      return cachedLayouts.size() - 1;
   }

   public static final void drawEntry(Graphics g, int index) {
      short[] e = getEntry(index);
      if(e == null) {
         return;
      }
      int x = e[4], y = e[5];
      if(e[8] == 1 || e[8] == 2) {
         boolean across = e[8] == 1;
         int size = across ? e[13] : e[14];
         int view = across ? e[2] : e[3];
         // While auto scroll is on, the delay in e[10] counts down once per frame and scrolling
         // starts once it drops below 0. It scrolls only if the text is longer than the view in
         // the scroll direction.
         if(e[11] == 0 && e[10]-- < 0 && size > view) {
            e[9] -= e[7];
            // Across, with text width 200, view 100 and speed 2: the offset falls by 2 per frame,
            // and once it is below -190 it jumps to 90, so the text re-enters from the right.
            if(e[9] < (across ? -(size - 10) : -(size + view / 2))) {
               e[9] = (short) (view - 10);
            }
         }
         if(across) {
            x += e[9];
         } else {
            y += e[9];
         }
      }
      // An entry whose text laid out to no lines is not drawn.
      if(e[15] != 0) {
         ((BitmapTextRenderer) cachedRenderers.elementAt(index)).drawLayoutAt(g, x, y, (String) cachedTexts.elementAt(index), e[6],
               e[0], e[1], e[2], e[3], 0, e[12]);
      }
   }

   private static short[][] layoutOf(int index) {
      if(getEntry(index) == null) {
         return null;
      }
      // Null until the entry has been drawn once, or after the wrap cache was cleared; the callers
      // then do nothing.
      return (short[][]) ((BitmapTextRenderer) cachedRenderers.elementAt(index)).wrapCache.get(cachedTexts.elementAt(index));
   }

   // The lowest first line that still shows the end of the text
   private static int lastStart(short[][] lines, int clipH) {
      int h = 0, first = lines.length - 2;
      for(int li = lines.length - 2; li >= 0; li--) {
         h += lines[li + 1][1];
         if(h >= clipH) {
            break;
         }
         first = li;
      }
      return first;
   }

   // Bit 1: can scroll up, bit 2: can scroll down
   public static final int getScrollFlags(int index) {
      short[][] lines = layoutOf(index);
      short[] e = getEntry(index);
      // Only entries that scroll down (mode 2) and have a cached layout report any flags.
      if(lines == null || e[8] != 2) {
         return 0;
      }
      return (e[12] > 0 ? 1 : 0) | (e[12] < lastStart(lines, e[3]) ? 2 : 0);
   }

   // Scrolls a down-scrolling entry by a page
   public static final void scrollPage(int index, boolean forward) {
      short[][] lines = layoutOf(index);
      short[] e = getEntry(index);
      if(lines == null || lines.length < 2 || e[8] != 2) {
         return;
      }
      int start = e[12], next = start, h = 0;
      if(forward) {
         // Forward, next becomes the last line that fits fully on the current page, so it stays
         // visible at the top of the new page. The result never goes past lastStart.
         for(int li = start; li < lines.length - 1; li++) {
            h += lines[li + 1][1];
            if(h >= e[3]) {
               break;
            }
            next = li;
         }
         next = Math.min(next, lastStart(lines, e[3]));
      } else {
         // Backward, the walk goes up from the current first line and keeps the highest line from
         // which the old first line still fits, so the old top becomes the new bottom.
         for(int li = start; li >= 0; li--) {
            h += lines[li + 1][1];
            if(h >= e[3]) {
               break;
            }
            next = li;
         }
      }
      e[12] = (short) Math.max(0, next);
   }
}
