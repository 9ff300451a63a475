/*
 * Holds one global string table and up to five fonts in static slots; each font's glyphs are
 * frames of a SpriteSheet, looked up by character code. Text is drawn in the selected font, and
 * both '~' and '^' break a line. drawText counts lines for vertical anchoring, measures each line
 * for horizontal anchoring, clips to a stored rectangle and passes each line to drawGlyphs.
 * drawGlyphs reads the characters drawText stores in static fields. The measuring and wrapping
 * helpers use the same line-break rules and the current font's widths.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class TextRenderer
{

    private static String strings[] = new String[0];
    private static int currentFont = 0;
    private static String fontNames[] = new String[5];
    private static SpriteSheet fonts[] = new SpriteSheet[5];
    private static char fontChars[][] = new char[5][];
    private static byte fontWidths[][] = new byte[5][];
    /**
     * Maps a character code from 0 to 255 to its frame in the font sheet, or -1 when the font has
     * no glyph for it.
     */
    private static short fontGlyphIndex[][] = new short[5][];
    private static int fontSpacing[] = new int[5];
    private static int fontLineSpacing[] = new int[5];
    /**
     * Set to -1 by loadFont. When it is 0 or more, drawText sets this colour and drawGlyphs fills
     * each glyph cell before drawing it.
     */
    private static int fontColors[] = new int[5];
    /**
     * Stays false until the first setClip; drawText then defaults the clip to the full screen.
     */
    private static boolean clipSet = false;
    private static int clipLeft;
    private static int clipTop;
    private static int clipRight;
    private static int clipBottom;
    /**
     * Scratch state for one drawText call, which drawGlyphs reads.
     */
    private static int textLength;
    private static char textChars[];
    private static int lineHeight;

    public static final String getString(int idx)
    {
        return strings[idx];
    }

    /**
     * Resource layout: a short count followed by that many UTF strings. The new table replaces the
     * old one completely.
     */
    public static final void loadStringTable(String filename)
        throws Exception
    {
        DataInputStream is = Util.openResource(filename);
        strings = new String[is.readShort()];
        int j = strings.length;
        int i = 0;
        while(--j >= 0) 
            strings[i++] = is.readUTF();
        is.close();
    }

    /**
     * Uses the first free slot, so loading a name that is already loaded takes a second slot.
     * Layout: a short glyph count, a spacing byte, a line-spacing byte, the glyph characters, and
     * then a SpriteSheet read from the same stream. Each glyph character must be below 256 to
     * index the width and glyph tables.
     */
    public static final void loadFont(String id)
        throws Exception
    {
        int slot = -1;
        for(int idx = 0; idx < 5; idx++)
        {
            if(fontNames[idx] != null)
                continue;
            slot = idx;
            break;
        }

        DataInputStream is = Util.openResource(id + ".fnt");
        fontChars[slot] = new char[is.readShort()];
        fontSpacing[slot] = is.readByte();
        fontLineSpacing[slot] = is.readByte();
        for(int idx = 0; idx < fontChars[slot].length; idx++)
            fontChars[slot][idx] = is.readChar();

        fonts[slot] = new SpriteSheet(is);
        is.close();
        fontWidths[slot] = new byte[256];
        fontGlyphIndex[slot] = new short[256];
        for(int idx = 0; idx < 256; idx++)
            fontGlyphIndex[slot][idx] = -1;

        int j = fontChars[slot].length;
        // Glyph j's width is taken from frame j. The loop runs backwards, so when a character is
        // listed twice the lower index is kept.
        while(--j >= 0) 
        {
            fontWidths[slot][fontChars[slot][j]] = (byte)fonts[slot].getFrameWidth(j);
            fontGlyphIndex[slot][fontChars[slot][j]] = (short)j;
        }

        fontColors[slot] = -1;
        fontNames[slot] = id;
    }

    /**
     * Frees the first slot with this name so that loadFont can reuse it. currentFont is left as it
     * is, and drawText returns early when the selected slot is empty.
     */
    public static final void releaseFont(String name)
    {
        for(int idx = 0; idx < 5; idx++)
            if(fontNames[idx] != null && fontNames[idx].equals(name))
            {
                fonts[idx] = null;
                fontChars[idx] = null;
                fontWidths[idx] = null;
                fontGlyphIndex[idx] = null;
                fontNames[idx] = null;
                break;
            }

    }

    /**
     * An unknown name leaves the current font selected.
     */
    public static final void selectFont(String name)
    {
        for(int idx = 0; idx < 5; idx++)
            if(fontNames[idx] != null && fontNames[idx].equals(name))
            {
                currentFont = idx;
                break;
            }

    }

    public static final int getFontHeight()
    {
        // Returns the extra gap between lines; the glyph height itself comes from getLineHeight.
        return fontLineSpacing[currentFont];
    }

    public static final void setClip(int x, int y, int w, int h)
    {
        clipLeft = x;
        clipTop = y;
        // Right and bottom edges are stored as exclusive bounds. Only drawText and drawGlyphs use
        // this rectangle.
        clipRight = x + w;
        clipBottom = y + h;
        clipSet = true;
    }

    public static final void resetClip()
    {
        setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    public static final void drawTextAligned(Graphics g, int x, int y, int align, int stringId)
    {
        drawText(g, x, y, align, getString(stringId));
    }

    public static final void drawText(Graphics g, int x, int y, int align, String s)
    {
        if(s == null || s.length() == 0 || fontNames[currentFont] == null)
            return;
        if(!clipSet)
            resetClip();
        textChars = s.toCharArray();
        textLength = textChars.length;
        lineHeight = getLineHeight();
        int lineY = y;
        int lineSpacing = fontLineSpacing[currentFont];
        // Each '~' or '^' counts as one line, and so does a last character that is not a break.
        // "AB^CD" counts 2 lines and "AB^" counts 1. With 2 lines, height 8 and spacing 2,
        // centring moves the text up by 10.
        if((align & Graphics.VCENTER) == Graphics.VCENTER || (align & Graphics.BOTTOM) == Graphics.BOTTOM)
        {
            int lines = 0;
            for(int idx = 0; idx < textLength; idx++)
                if(textChars[idx] == '~' || textChars[idx] == '^')
                    lines++;
                else
                if(idx == textLength - 1)
                    lines++;

            if((align & Graphics.VCENTER) == Graphics.VCENTER)
                lineY -= (lines * (lineHeight + lineSpacing)) / 2;
            else
                lineY -= lines * (lineHeight + lineSpacing);
        }
        if(fontColors[currentFont] >= 0)
            g.setColor(fontColors[currentFont]);
        g.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
        int lineStart = 0;
        int lastLine = 0;
        // Line widths are measured only for centred or right-aligned text; left-aligned lines keep
        // lineW at 0.
        int needLineWidth = (align & Graphics.HCENTER) != Graphics.HCENTER && (align & Graphics.RIGHT) != Graphics.RIGHT ? 0 : 1;
        int charSpace = fontSpacing[currentFont];
        // Lines starting below clipBottom are never scanned.
        while(lineY <= clipBottom) 
        {
            int lineLength = 0;
            int lineW = 0;
            // Scans until a break character or the last character in the string. Reaching index
            // textLength - 1 marks the last line, and that character is included unless it is a
            // break.
            do
            {
                char c = textChars[lineStart + lineLength];
                if(lineStart + lineLength == textLength - 1)
                    lastLine = 1;
                if(c == '~' || c == '^')
                    break;
                if(needLineWidth != 0)
                    lineW += fontWidths[currentFont][c] + charSpace;
                lineLength++;
            } while(lastLine == 0);
            // Lines that end above the clip top are skipped but still advance lineY. The trailing
            // spacing after the last glyph is removed before aligning.
            if(lineLength > 0 && (lineY + lineHeight >= clipTop))
            {
                int lineX = x;
                lineW -= charSpace;
                if((align & Graphics.HCENTER) == Graphics.HCENTER)
                    lineX -= lineW / 2;
                else
                if((align & Graphics.RIGHT) == Graphics.RIGHT)
                    lineX -= lineW;
                drawGlyphs(g, lineX, lineY, lineStart, lineLength);
            }
            // The + 1 steps over the break character that ended the line.
            lineStart += lineLength + 1;
            lineY += lineHeight + lineSpacing;
            if(lastLine != 0)
                break;
        }
        // Puts back a full-screen clip on the Graphics when the text is done.
        g.setClip(0, 0, GameCanvas.width, GameCanvas.height);
    }

    /**
     * Glyphs left of clipLeft only advance x, and drawing stops at the first glyph that would
     * cross clipRight. Characters with no glyph have width 0 in the table, so they advance only by
     * the spacing.
     */
    private static final void drawGlyphs(Graphics g, int x, int y, int posIndex, int nChars)
    {
        SpriteSheet spr = fonts[currentFont];
        int charSpace = fontSpacing[currentFont];
        int colorIdx = fontColors[currentFont];
        int lineH = getLineHeight();
        for(int idx = posIndex; idx < posIndex + nChars; idx++)
        {
            char c = textChars[idx];
            int gw = fontWidths[currentFont][c];
            if(x < clipLeft)
            {
                x += gw + charSpace;
            } else
            {
                if(x + gw > clipRight)
                    break;
                int glyph = fontGlyphIndex[currentFont][c];
                if(glyph >= 0)
                {
                    if(colorIdx >= 0)
                        g.fillRect(x, y, gw, lineH);
                    // An anchor of 0 is treated by lcdui as TOP | LEFT, so each glyph hangs from
                    // its top-left corner.
                    spr.drawFrame(g, glyph, x, y, 0, 0);
                }
                x += gw + charSpace;
            }
        }

    }

    /**
     * Returns the widest line, each measured without its trailing spacing. With spacing 1 and
     * widths A=5, B=4, C=3, "AB^C" gives lines of 10 and 3, so the result is 10. An empty string
     * returns 0.
     */
    public static final int getMaxLineWidth(String s)
    {
        int maxW = 0;
        int lineW = 0;
        int pos = 0;
        int textLength = s.length();
        boolean last = false;
        boolean linebreak = false;
        do
        {
            if(pos < textLength)
            {
                char c = s.charAt(pos++);
                if(c == '~' || c == '^')
                    linebreak = true;
                else
                    lineW += getCharWidth(c) + fontSpacing[currentFont];
            } else
            {
                linebreak = true;
                last = true;
            }
            if(linebreak)
            {
                int w = lineW - fontSpacing[currentFont];
                if(w > maxW)
                    maxW = w;
                lineW = 0;
                linebreak = false;
            }
        } while(!last);
        return maxW;
    }

    /**
     * Counts lines the same way drawText does, then multiplies by line height plus line spacing;
     * an empty string gives 0.
     */
    public static final int getTextHeight(String s)
    {
        int lines = 0;
        int sLength = s.length();
        for(int idx = 0; idx < sLength; idx++)
        {
            char c = s.charAt(idx);
            if(c == '~' || c == '^')
                lines++;
            else
            if(idx == sLength - 1)
                lines++;
        }

        return lines * (getLineHeight() + fontLineSpacing[currentFont]);
    }

    public static final int getCharWidth(char c)
    {
        return fontWidths[currentFont][c];
    }

    public static final int getLineHeight()
    {
        // Frame 0's height is used as the height of every line.
        return fonts[currentFont].getFrameHeight(0);
    }

    /**
     * Greedy word wrap: once a line's width passes maxW, the last space seen on that line becomes
     * '^' and scanning starts again just after it. With maxW 20 and every character 4 wide plus
     * spacing 1, "ab cd ef" becomes "ab^cd^ef". A word with no earlier space on its line is left
     * unbroken.
     */
    public static final String wrapText(String s, int maxW)
    {
        char chars[] = s.toCharArray();
        int lastSpace = -1;
        int lineW = 0;
        int charSpace = fontSpacing[currentFont];
        int idx = 0;
        do
        {
            if(idx >= chars.length)
                break;
            char c = chars[idx];
            if(c == '~' || c == '^')
            {
                // An existing break starts a new line, so the width and the last space are reset.
                lastSpace = -1;
                lineW = 0;
            } else
            if(c == ' ')
                lastSpace = idx;
            lineW += fontWidths[currentFont][c] + charSpace;
            if(lineW > maxW && lastSpace != -1)
            {
                chars[lastSpace] = '^';
                idx = lastSpace;
                lastSpace = -1;
                lineW = 0;
            }
            idx++;
        } while(true);
        return new String(chars);
    }
}
