/*
 * Draws text with bitmap fonts read from two resources, plain as style 0 and bold as style 1. Each
 * glyph is turned into an ARGB image in the requested colour, and those images are cached.
 * initFonts reads three contiguous character ranges and one fallback character per style, then
 * sizes the image cache from a memory limit. loadText calls it first and pre-renders given
 * strings; the static tables are null until then. measureText and drawTextStyled walk the same
 * inline markers: char 1 toggles bold, char 2 opens or closes a six-hex-digit colour, and a pair
 * of char 3 encloses an image name looked up through imageLoader. Each cached image is found
 * through per-character variant arrays keyed by colour and style.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FontRenderer {

   /**
    * Supplies the pictures for char-3 and <image= markers. initFonts creates it.
    */
   public static ImageCache imageLoader;
   /**
    * Indexed [style][ch - primaryStart]. The secondary and tertiary tables follow the same layout
    * with their own start.
    */
   private static GlyphMetrics[][] primaryGlyphs;
   /**
    * The bounds are inclusive and shared by both styles; the second font file read overwrites the
    * values from the first.
    */
   private static int primaryStart;
   private static int primaryEnd;
   private static GlyphMetrics[][] secondaryGlyphs;
   private static int secondaryStart;
   private static int secondaryEnd;
   private static GlyphMetrics[][] tertiaryGlyphs;
   private static int tertiaryStart;
   private static int tertiaryEnd;
   private static GlyphMetrics[] fallbackGlyphs;
   /**
    * The one character outside the three ranges that still has a glyph. glyphIndex maps it to the
    * last index.
    */
   private static int fallbackChar;
   /**
    * Three quarters of the advance of 'a' in each style.
    */
   private static int[] spaceWidths;
   /**
    * Stays at 64 until initFonts recomputes it from the memory limit.
    */
   private static short cacheSize = 64;
   private static Image[] cachedImages = null; // glyph bitmap cache
   private static char[] cachedChars = null;   // cached character keys
   private static byte[] slotVariants = null;  // variant index owning each cache slot
   private static short cacheCursor = 0;       // next cache slot index
   /**
    * Divided by cacheSize, this count gives the eviction threshold in renderGlyph.
    */
   private static int cacheHits = 0;           // total glyph uses
   private static byte[] slotCounts; // usage slot counts per char
   private static int[][] slotUsage; // hit count per slot per char
   private static int[][] slotCodes; // color codes per slot per char
   private static byte[][] slotStyles; // style per slot per char
   private static short[][] slotIndexes; // cache slot indices per slot per char
   /**
    * Sums glyph advances while fonts load, then holds the memory estimate that initFonts returns.
    */
   private static int cacheBytes;
   /**
    * One glyph image needs advance * lineHeight entries, so that product must stay within 4096;
    * for example 16 * 20 = 320.
    */
   private static final int[] pixelBuffer = new int[4096];
   /**
    * Mask k selects bit k of a bitmap byte, least significant first; -128 is bit 7.
    */
   private static final byte[] bitMasks = {
       1, 2, 4, 8, 16, 32, 64, -128
   };

   /**
    * Returns -1 when fonts are already loaded or a read fails. Otherwise it returns the estimated
    * bytes used by glyph tables and cache.
    */
   private static int initFonts(long memoryLimit) {
      if(primaryGlyphs != null) return -1;
      imageLoader = new ImageCache();
      cacheBytes = 0;
      FontRenderer fontLoader = new FontRenderer();
      primaryGlyphs = new GlyphMetrics[2][];
      secondaryGlyphs = new GlyphMetrics[2][];
      tertiaryGlyphs = new GlyphMetrics[2][];
      fallbackGlyphs = new GlyphMetrics[2];
      spaceWidths = new int[2];
      String[] fontFiles = new String[]{"/font_plain.fnt", "/font_bold.fnt"};

      int[] glyphCount = new int[3];
      int fontIdx;
      for(fontIdx = 0; fontIdx < 2; ++fontIdx) {
         DataInputStream glyphData = null;
         try {
            glyphData = new DataInputStream(fontLoader.getClass().getResourceAsStream(fontFiles[fontIdx]));
            // The stored byte is offset by 128 and reduced by one, so a raw -114 gives 128 - 114 -
            // 1 = 13. The last file read sets the line height.
            GlyphMetrics.lineHeight = (byte)(128 + glyphData.readByte() - 1);
            primaryStart = glyphData.readShort();
            primaryEnd = glyphData.readShort();
            // The range is inclusive, so start 32 and end 126 give 95 glyphs.
            glyphCount[0] = primaryEnd - primaryStart + 1;
            primaryGlyphs[fontIdx] = new GlyphMetrics[glyphCount[0]];

            int glyphIdx;
            for(glyphIdx = 0; glyphIdx < glyphCount[0]; ++glyphIdx) {
               primaryGlyphs[fontIdx][glyphIdx] = new GlyphMetrics();
               readGlyph(primaryGlyphs[fontIdx][glyphIdx], glyphData);
            }

            secondaryStart = glyphData.readShort();
            secondaryEnd = glyphData.readShort();
            glyphCount[1] = secondaryEnd - secondaryStart + 1;
            secondaryGlyphs[fontIdx] = new GlyphMetrics[glyphCount[1]];

            for(glyphIdx = 0; glyphIdx < glyphCount[1]; ++glyphIdx) {
               secondaryGlyphs[fontIdx][glyphIdx] = new GlyphMetrics();
               readGlyph(secondaryGlyphs[fontIdx][glyphIdx], glyphData);
            }

            tertiaryStart = glyphData.readShort();
            tertiaryEnd = glyphData.readShort();
            glyphCount[2] = tertiaryEnd - tertiaryStart + 1;
            tertiaryGlyphs[fontIdx] = new GlyphMetrics[glyphCount[2]];

            for(glyphIdx = 0; glyphIdx < glyphCount[2]; ++glyphIdx) {
               tertiaryGlyphs[fontIdx][glyphIdx] = new GlyphMetrics();
               readGlyph(tertiaryGlyphs[fontIdx][glyphIdx], glyphData);
            }

            fallbackChar = glyphData.readShort();
            fallbackGlyphs[fontIdx] = new GlyphMetrics();
            readGlyph(fallbackGlyphs[fontIdx], glyphData);
            // An 'a' advance of 8 gives 8 * 3 >> 2 = 6 px of space width.
            spaceWidths[fontIdx] = charWidth('a', (byte)fontIdx) * 3 >> 2;
         } catch (IOException ex) {
            // Returning here still runs the finally block, which closes the stream.
            return -1;
         } finally {
            try {
               glyphData.close();
            } catch (Exception ex) {
            }
         }
      }

      // Counted per glyph index for the bookkeeping arrays in the estimate below.
      short bytesPerChar = 18;

      // glyphCount holds the last file's range sizes. These serve as the count for both styles.
      int glyphSum = 0;
      for(fontIdx = 0; fontIdx < glyphCount.length; ++fontIdx) {
         glyphSum += glyphCount[fontIdx];
      }

      // one extra entry for the fallback glyph
      int totalGlyphs = glyphSum + 1;
      // The summed advances of both fonts times twice the line height: 1500 * (13 << 1) = 39000.
      cacheBytes *= GlyphMetrics.lineHeight << 1;
      // shrink the glyph cache when less than 1.5 MB remain
      if((memoryLimit -= cacheBytes * cacheSize / totalGlyphs) < 1572864L) {
         // Below 1.5 MB the cache gets 64 slots per 512 KB of what remains, so 1048576 bytes left
         // gives 128 slots.
         cacheSize = (short)((int)(64L * memoryLimit / 524288L));
      } else {
         cacheSize = 256;
      }

      // Estimate: 18 bytes per glyph, 2 per cache slot, and the average image cost for every slot.
      cacheBytes = bytesPerChar * totalGlyphs + 2 * cacheSize + cacheBytes * cacheSize / totalGlyphs;
      cachedImages = new Image[cacheSize];
      cachedChars = new char[cacheSize];
      slotVariants = new byte[cacheSize];
      // Sized so every glyphIndex result, up to the fallback index glyphSum, fits.
      slotCounts = new byte[totalGlyphs];
      slotUsage = new int[totalGlyphs][];
      slotCodes = new int[totalGlyphs][];
      slotStyles = new byte[totalGlyphs][];
      slotIndexes = new short[totalGlyphs][];
      return cacheBytes;
   }

   /**
    * Loads the fonts, then renders every character of each string with the colour and style at the
    * same index, so later draws find them cached. The strings still render when initFonts returns
    * -1.
    */
   public static int loadText(String[] strings, int[] colors, byte[] styles, long memoryLimit) {
      int result = initFonts(memoryLimit);

      for(int strIdx = 0; strIdx < strings.length; ++strIdx) {
         for(int glyphIdx = 0; glyphIdx < strings[strIdx].length(); ++glyphIdx) {
            char ch;
            GlyphMetrics glyph;
            if((glyph = findGlyph(ch = strings[strIdx].charAt(glyphIdx), styles[strIdx])) != null) {
               renderGlyph(glyph, ch, colors[strIdx], styles[strIdx]);
            }
         }
      }

      return result;
   }

   /**
    * Each stored byte is offset by 128. left and right give the span of lit bits within the
    * glyph's advance-by-lineHeight grid. Advances add to cacheBytes.
    */
   private static void readGlyph(GlyphMetrics glyph, DataInputStream input) throws IOException {
      glyph.advance = (byte)(128 + input.readByte());
      cacheBytes += glyph.advance;
      glyph.left = (short)(128 + input.readByte());
      glyph.right = (short)(128 + input.readByte());
      int pixelCount;
      // Rounds the bit count up to whole bytes: left 0 and right 19 give 20 bits, so 2 bytes plus
      // 1 for the remainder.
      int byteCount = (pixelCount = glyph.right - glyph.left + 1) >> 3;
      if(pixelCount % 8 != 0) {
         ++byteCount;
      }

      glyph.bitmap = new byte[byteCount];

      for(pixelCount = 0; pixelCount < glyph.bitmap.length; ++pixelCount) {
         // Bitmap bytes are stored negated and turned back on read.
         glyph.bitmap[pixelCount] = (byte)(-input.readByte());
      }

   }

   /**
    * Flattens the three ranges and the fallback into one index from zero. With 32..126 first, 'A'
    * (65) maps to 33; with the second range starting at 1040, char 1041 maps to 1 + 95 = 96. Any
    * other character gives -1.
    */
   private static int glyphIndex(char ch) {
      int secondaryOffset;
      int tertiaryOffset;
      int fallbackOffset = (tertiaryOffset = (secondaryOffset = primaryEnd - primaryStart + 1) + secondaryEnd - secondaryStart + 1) + tertiaryEnd - tertiaryStart + 1;
      if(ch >= primaryStart && ch <= primaryEnd) {
         return ch - primaryStart;
      } else if(ch >= secondaryStart && ch <= secondaryEnd) {
         return ch - secondaryStart + secondaryOffset;
      } else if(ch >= tertiaryStart && ch <= tertiaryEnd) {
         return ch - tertiaryStart + tertiaryOffset;
      } else {
         return ch == fallbackChar?fallbackOffset:-1;
      }
   }

   /**
    * Returns the cached image for this character, colour and style, counting the use. Returns null
    * when no such variant exists or its slot was taken by eviction, where the index is -1.
    */
   private static Image cachedImage(char ch, int color, byte style) {
      int charIdx = glyphIndex(ch);
      Image image = null;
      if(charIdx != -1) {
         short slot = -1;

         for(short variant = 0; variant < slotCounts[charIdx]; ++variant) {
            if(slotCodes[charIdx][variant] == color && slotStyles[charIdx][variant] == style) {
               ++slotUsage[charIdx][variant];
               ++cacheHits;
               slot = slotIndexes[charIdx][variant];
               break;
            }
         }

         if(slot != -1) {
            image = cachedImages[slot];
         }
      }

      return image;
   }

   /**
    * Style selects the plain or bold table. Characters outside all ranges give null.
    */
   private static GlyphMetrics findGlyph(char ch, byte style) {
      if(ch >= primaryStart && ch <= primaryEnd) {
         return primaryGlyphs[style][ch - primaryStart];
      } else if(ch >= secondaryStart && ch <= secondaryEnd) {
         return secondaryGlyphs[style][ch - secondaryStart];
      } else {
         return ch >= tertiaryStart && ch <= tertiaryEnd?tertiaryGlyphs[style][ch - tertiaryStart]:(ch == fallbackChar?fallbackGlyphs[style]:null);
      }
   }

   /**
    * A space takes the style's space width and needs no glyph; a newline and characters without
    * glyphs take zero.
    */
   public static int charWidth(char ch, byte style) {
      if(ch == 32) {
         return spaceWidths[style];
      } else if(ch == 10) {
         return 0;
      } else {
         GlyphMetrics glyph;
         return (glyph = findGlyph(ch, style)) != null?glyph.advance:0;
      }
   }

   public static int textWidth(String text) {
      return measureText(text, (byte)0);
   }

   /**
    * Style 0 lets bold markers switch between plain and bold; any other style stays fixed. Colour
    * markers add no width.
    */
   public static int measureText(String text, byte style) {
      int width = 0;
      char[] chars = text.toCharArray();
      int pos = -1;
      byte currentStyle = style;
      boolean autoStyle = style == 0;
      boolean bold = false;
      boolean colored = false;

      while(++pos < chars.length) {
         char ch;
         if((ch = chars[pos]) == 1) {
            bold = !bold;
         } else if(ch == 2) {
            // an opening color marker is followed by six hex digits
            if((colored = !colored)) {
               // Skips the six hex digits; the loop's increment then steps past the last one.
               pos += 6;
            }
         } else if(ch == 3) {
            int end = pos;
            StringBuffer name = new StringBuffer();

            // An unterminated marker makes the name run to the end of the text.
            while(++end < chars.length && chars[end] != 3) {
               name.append(chars[end]);
            }

            width += tagWidth(name.toString());
            pos = end;
         } else if(ch == 60) {
            // Builds a tag one character at a time until it equals a known tag. An unmatched '<'
            // adds no width, and scanning resumes after it.
            StringBuffer tag = new StringBuffer();

            for(int end = pos; end < chars.length; ++end) {
               tag.append(chars[end]);
               if(tag.toString().equals("<b>")) {
                  bold = true;
                  pos = end;
                  break;
               }

               if(tag.toString().equals("</b>")) {
                  bold = false;
                  pos = end;
                  break;
               }

               if(tag.toString().equals("<color=")) {
                  // end is at '=', so +7 skips six hex digits and lands on '>': "<color=FF0000>"
                  // ends exactly there.
                  pos = end + 7;
                  break;
               }

               if(tag.toString().equals("</color>")) {
                  pos = end;
                  break;
               }

               if(tag.toString().equals("<image=")) {
                  int offset = 0;
                  StringBuffer imageName = new StringBuffer();

                  // The name runs from after the '=' to the closing '>', where pos is left.
                  while(++offset + end < chars.length && chars[offset + end] != 62) {
                     imageName.append(chars[offset + end]);
                  }

                  width += tagWidth(imageName.toString());
                  pos = end + offset;
                  break;
               }
            }
         } else {
            if(autoStyle) {
               currentStyle = (byte)(bold?1:0);
            }

            width += charWidth(ch, currentStyle);
         }
      }

      return width;
   }

   /**
    * Returns at once for null or empty text. Unlike measureText, '<' is drawn as an ordinary
    * character, so <b> style tags appear as text here.
    */
   public static void drawTextStyled(Graphics g, String text, int x, int y, int color, byte style) {
      if(text != null && !text.equals("")) {
         byte currentStyle = style;
         int currentColor = color;
         int penX = x;
         boolean colored = false;
         char[] chars = text.toCharArray();
         int pos = -1;

         while(++pos < chars.length) {
            char ch;
            // Bold markers are obeyed only when the caller passed style 0.
            if((ch = chars[pos]) == 1 && style == 0) {
               currentStyle = (byte)(currentStyle == 1?0:1);
            } else if(ch == 2) {
               if((colored = !colored)) {
                  try {
                     // The opening colour marker reads the next six characters as hex. If they
                     // don't parse, the base colour is used and the characters are then drawn as
                     // text.
                     currentColor = Integer.parseInt(text.substring(pos + 1, pos + 1 + 6), 16);
                     pos += 6;
                  } catch (Exception ex) {
                     currentColor = color;
                  }
               } else {
                  // The closing colour marker restores the caller's colour.
                  currentColor = color;
               }
            } else if(ch == 3) {
               int end = pos;
               StringBuffer name = new StringBuffer();

               while(++end < chars.length && chars[end] != 3) {
                  name.append(chars[end]);
               }

               Image image = imageLoader.getImage(name.toString());
               // The 3 px shift is half the 6 px padding from tagWidth. The image is centred on
               // the line, so height 20 on a 14 px line moves up 3. A missing image leaves only
               // the padding.
               if(image != null) {
                  g.drawImage(image, penX + 3, y - (image.getHeight() - GlyphMetrics.lineHeight >> 1), 0);
               }
               penX += tagWidth(name.toString());
               pos = end;
            } else if('\n' == ch) {
               // A newline moves down one line height and back to the starting x.
               y += GlyphMetrics.lineHeight;
               penX = x;
            } else {
               GlyphMetrics glyph;
               if((glyph = findGlyph(ch, currentStyle)) != null) {
                  Image image;
                  if((image = cachedImage(ch, currentColor, currentStyle)) != null) {
                     // Anchor 20 is TOP | LEFT.
                     g.drawImage(image, penX, y, 20);
                  } else {
                     image = renderGlyph(glyph, ch, currentColor, currentStyle);
                  }

                  g.drawImage(image, penX, y, 20);
                  penX += glyph.advance;
               } else if(ch == 32) {
                  penX += spaceWidths[currentStyle];
               }
            }
         }
      }
   }

   public static void drawText(Graphics g, String text, int x, int y, int color) {
      drawTextStyled(g, text, x, y, color, (byte)0);
   }

   /**
    * Image markers take 6 px of padding plus the image width; a missing image leaves only the 6
    * px.
    */
   public static int tagWidth(String name) {
      Image image;
      return 6 + ((image = imageLoader.getImage(name)) != null?image.getWidth():0);
   }

   public static int tagHeight(String name) {
      Image image;
      return 6 + ((image = imageLoader.getImage(name)) != null?image.getHeight():0);
   }

   public static int lineHeight() {
      return GlyphMetrics.lineHeight;
   }

   /**
    * Builds an advance-by-lineHeight image. Bit positions left..right count through the grid row
    * by row, so with advance 8, pixel 9 is row 1, column 1. The result is stored in the cache and
    * returned.
    */
   private static Image renderGlyph(GlyphMetrics glyph, char ch, int color, byte style) {
      int pixelCount = glyph.advance * GlyphMetrics.lineHeight;
      // Alpha is forced opaque for lit pixels. Unlit pixels stay 0, which is transparent because
      // createRGBImage processes alpha here.
      int argb = color | 0xFF000000;

      for(int pixel = 0; pixel < pixelCount; ++pixel) {
         pixelBuffer[pixel] = 0;
         if(pixel >= glyph.left && pixel <= glyph.right) {
            int bit = pixel - glyph.left;
            if((glyph.bitmap[bit >> 3] & bitMasks[bit % 8]) != 0) {
               pixelBuffer[pixel] = argb;
            }
         }
      }

      Image pixelImage = Image.createRGBImage(pixelBuffer, glyph.advance, GlyphMetrics.lineHeight, true);
      short slot = cacheCursor;
      // Free slots are handed out in order until the cache is full.
      if(cacheCursor < cacheSize) {
         ++cacheCursor;
      } else {
         // cache full: reuse the first slot whose character has a variant used no more than average
         slot = -1;
         // The threshold is average uses per slot: 640 hits over 64 slots gives 10. The first
         // entry whose character has any variant used 10 times or fewer is reused.
         int threshold = cacheHits / cacheSize;

         for(short entry = 0; entry < cacheSize; ++entry) {
            int charIdx = glyphIndex(cachedChars[entry]);

            for(short variant = 0; variant < slotUsage[charIdx].length; ++variant) {
               if(threshold >= slotUsage[charIdx][variant]) {
                  slot = entry;
                  // The variant that owned this entry, as recorded in slotVariants, loses its slot.
                  // cachedImage then misses and the glyph is rendered again.
                  slotIndexes[charIdx][slotVariants[entry]] = -1;
                  entry = cacheSize;
                  break;
               }
            }
         }
      }

      cachedImages[slot] = pixelImage;
      cachedChars[slot] = ch;
      boolean found = false;
      int charIdx = glyphIndex(ch);
      ++cacheHits;

      // An existing variant for this colour and style is repointed to the new slot and its use
      // count raised.
      for(byte variant = 0; variant < slotCounts[charIdx]; ++variant) {
         if(slotCodes[charIdx][variant] == color && slotStyles[charIdx][variant] == style) {
            ++slotUsage[charIdx][variant];
            slotIndexes[charIdx][variant] = slot;
            slotVariants[slot] = variant;
            found = true;
         }
      }

      if(!found) {
         // For a new variant, each per-character array is grown by one, with old entries copied
         // and the new one appended. A character with 2 variants gets index 2, with usage starting
         // at 1.
         int[] usage = new int[slotCounts[charIdx] + 1];
         if(slotUsage[charIdx] != null) {
            System.arraycopy(slotUsage[charIdx], 0, usage, 0, slotCounts[charIdx]);
         }

         usage[slotCounts[charIdx]] = 1;
         slotUsage[charIdx] = usage;
         int[] codes = new int[slotCounts[charIdx] + 1];
         if(slotCodes[charIdx] != null) {
            System.arraycopy(slotCodes[charIdx], 0, codes, 0, slotCounts[charIdx]);
         }

         codes[slotCounts[charIdx]] = color;
         slotCodes[charIdx] = codes;
         byte[] styles = new byte[slotCounts[charIdx] + 1];
         if(slotStyles[charIdx] != null) {
            System.arraycopy(slotStyles[charIdx], 0, styles, 0, slotCounts[charIdx]);
         }

         styles[slotCounts[charIdx]] = style;
         slotStyles[charIdx] = styles;
         short[] indexes = new short[slotCounts[charIdx] + 1];
         if(slotIndexes[charIdx] != null) {
            System.arraycopy(slotIndexes[charIdx], 0, indexes, 0, slotCounts[charIdx]);
         }

         indexes[slotCounts[charIdx]] = slot;
         slotIndexes[charIdx] = indexes;
         // Records the variant that owns the slot, then increments the character's variant count.
         slotVariants[slot] = slotCounts[charIdx]++;
      }

      return pixelImage;
   }
}
