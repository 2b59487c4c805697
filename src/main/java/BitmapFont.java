/*
 * Renders text from a bitmap glyph sheet: the constructor loads a PNG and a binary metrics table
 * giving each glyph's rectangle in it, indexed by character code minus firstChar. Measuring and
 * drawing share one advance rule, where each glyph adds its width minus one pixel. Codes outside
 * the font or with zero width are replaced by the '?' glyph through charIndex. Each string draw
 * first caches the current clip bounds so its loop can stop at the right edge, then sets the clip
 * back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BitmapFont
{
    public final int getLineHeight()
    {
        return lineHeight;
    }

    public BitmapFont(String s)
    {
        try
        {
            // Both resources share the base path s, so "/fntlw" reads /fntlw.png and /fntlw.fnt.
            image = Image.createImage(s + ".png");
            InputStream resourceAsStream = s.getClass().getResourceAsStream(s + ".fnt");
            DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            firstChar = dataInputStream.readShort();
            lastChar  = dataInputStream.readShort();
            // The header is five big-endian shorts followed by six skipped bytes; the range is
            // inclusive, so firstChar 32 and lastChar 126 give 95 glyphs.
            glyphCount = lastChar - firstChar + 1;
            lineHeight = dataInputStream.readShort();
            ascent = dataInputStream.readShort();
            descent = dataInputStream.readShort();
            dataInputStream.skipBytes(6);
            srcX      = new short[glyphCount];
            srcY      = new short[glyphCount];
            glyphWidth = new short[glyphCount];
            glyphHeight = new short[glyphCount];
            xOffset = new short[glyphCount];
            yOffset = new short[glyphCount];
            flags   = new short[glyphCount];
            for (int i = 0; i < glyphCount; i++)
            {
                // Each glyph record is 8 bytes: 2 for srcY, 1 each for srcX, height and width,
                // then signed 1-byte y and x offsets and 1 flag byte, so srcX is limited to
                // 0..255.
                srcY[i]       = (short)dataInputStream.readUnsignedShort();
                srcX[i]       = (short)dataInputStream.readUnsignedByte();
                glyphHeight[i]  = (short)dataInputStream.readUnsignedByte();
                glyphWidth[i]  = (short)dataInputStream.readUnsignedByte();
                yOffset[i]   = (short)dataInputStream.readByte();
                xOffset[i]   = (short)dataInputStream.readByte();
                flags[i]     = (short)dataInputStream.readUnsignedByte();
            }
            dataInputStream.close();
            return;
        }
        catch (IOException ex)
        {
            // On IOException the constructor returns quietly, leaving the fields read so far set
            // and the rest at their defaults.
            return;
        }
    }

    private int charWidth(char c)
    {
        int i;
        // Unlike charIndex there is no '?' fallback here, so codes outside the font measure 0.
        if ((i = c - firstChar) >= 0 && i < glyphCount)
        {
            return glyphWidth[i];
        }
        return 0;
    }

    public final int measureWidth(String s)
    {
        int width = 0;
        for (int i = 0; i < s.length(); i++)
        {
            // Adjacent glyphs overlap by one pixel, so each adds its width minus one and the final
            // +1 restores the last column: widths 5 and 6 give 4 + 5 + 1 = 10, and an empty string
            // gives 1.
            width += glyphWidth[charIndex(s.charAt(i))] - 1;
        }
        return width + 1;
    }

    public final int measureWidthRange(String s, int start, int length)
    {
        int width = 0;
        // Clamps length so the range stops at the string's end; unlike measureWidth no trailing
        // pixel is added, so widths 5 and 6 give 4 + 5 = 9.
        if (start + length > s.length())
        {
            length = s.length() - start;
        }
        for (int i = start; i < start + length; i++)
        {
            width += glyphWidth[charIndex(s.charAt(i))] - 1;
        }
        return width;
    }

    // Falls back to the '?' glyph for characters outside the font or without a glyph
    private int charIndex(int c)
    {
        int index;
        // Out-of-range codes map to '?', which must itself lie within firstChar..lastChar for the
        // returned index to be valid.
        if ((index = c - firstChar) < 0 || index >= glyphCount)
        {
            index = '?' - firstChar;
        }
        // A code inside the range but with width 0 has no glyph and is also drawn as '?'.
        if (glyphWidth[index] == 0)
        {
            index = '?' - firstChar;
        }
        return index;
    }

    public final void drawChar(Graphics graphics, char c, int x, int y, int anchor)
    {
        if ((anchor & Graphics.HCENTER) != 0)
        {
            // Horizontal anchoring uses the raw width from charWidth, which is 0 for codes outside
            // the font even though '?' is then drawn.
            x -= charWidth(c) >> 1;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= charWidth(c);
        }
        // Vertical anchors turn y into the baseline: TOP adds ascent, BOTTOM subtracts descent,
        // and VCENTER adds lineHeight/2 minus descent, so lineHeight 12 and descent 3 move y down
        // by 3.
        if ((anchor & Graphics.TOP) != 0)
        {
            y += ascent;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= descent;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= descent - lineHeight / 2;
        }
        int i = charIndex(c);
        graphics.drawRegion(image, srcX[i], srcY[i], glyphWidth[i], glyphHeight[i], 0, x, y - yOffset[i], Graphics.TOP | Graphics.LEFT);
    }

    public final void drawString(Graphics graphics, String s, int x, int y, int anchor)
    {
        saveClip(graphics);
        // Uses y before any anchor adjustment: nothing is drawn once y minus one line height lies
        // below the clip's bottom edge.
        if (y - lineHeight > clipBottom)
        {
            return;
        }
        if ((anchor & Graphics.HCENTER) != 0)
        {
            x -= measureWidth(s) / 2;
        }
        else if ((anchor & Graphics.RIGHT) != 0)
        {
            x -= measureWidth(s);
        }
        if ((anchor & Graphics.TOP) != 0)
        {
            y += ascent;
        }
        else if ((anchor & Graphics.BOTTOM) != 0)
        {
            y -= descent;
        }
        else if ((anchor & Graphics.VCENTER) != 0)
        {
            y -= descent - lineHeight / 2;
        }
        for (int i = 0; i < s.length(); i++)
        {
            int charIndex = charIndex(s.charAt(i));
            if (glyphWidth[charIndex] > 0)
            {
                graphics.drawRegion(image, srcX[charIndex], srcY[charIndex], glyphWidth[charIndex], glyphHeight[charIndex], 0, x, y - yOffset[charIndex], Graphics.TOP | Graphics.LEFT);
            }
            // Same one-pixel overlap as measureWidth; the loop ends once the pen reaches the
            // clip's right edge, since later glyphs would start outside it.
            x += glyphWidth[charIndex] - 1;
            if (x >= clipRight)
            {
                break;
            }
        }
        restoreClip(graphics);
    }

    // Draws the text, tightening the spacing (8.8 fixed point) so it fits into maxWidth pixels
    public final void drawStringJustified(Graphics graphics, String s, int x, int y, int maxWidth)
    {
        saveClip(graphics);
        if (y - lineHeight > clipBottom)
        {
            return;
        }
        y += ascent;
        int squeezeRemainder = 0;
        int squeeze = 0;
        int textWidth = measureWidth(s);
        if (textWidth > maxWidth)
        {
            int length;
            if ((length = s.length()) > 1)
            {
                // Excess pixels are spread over the length - 1 gaps: 10 pixels too wide over 11
                // characters gives 10 * 256 / 10 = 256, one pixel per gap; a single character is
                // never squeezed.
                squeeze = (textWidth - maxWidth) * 256 / (length - 1);
            }
        }
        for (int i = 0; i < s.length(); i++)
        {
            int charIndex = charIndex(s.charAt(i));
            if (glyphWidth[charIndex] > 0)
            {
                graphics.drawRegion(image, srcX[charIndex], srcY[charIndex], glyphWidth[charIndex], glyphHeight[charIndex], 0, x, y - yOffset[charIndex], Graphics.TOP | Graphics.LEFT);
            }
            x += glyphWidth[charIndex] - 1;
            if (squeeze > 0)
            {
                // Fractions carry between gaps: squeeze 128 gives sums 128 then 256, so every
                // second gap loses one pixel and the remainder returns to 0.
                int squeezeSum = squeezeRemainder + squeeze;
                x -= (squeezeSum & 0xFF00) >> 8;
                squeezeRemainder = squeezeSum & 0xFF;
            }
            if (x >= clipRight)
            {
                break;
            }
        }
        restoreClip(graphics);
    }

    private void saveClip(Graphics graphics)
    {
        clipX      = graphics.getClipX();
        clipY      = graphics.getClipY();
        clipWidth  = graphics.getClipWidth();
        clipHeight = graphics.getClipHeight();
        clipRight  = clipX + clipWidth;
        clipBottom = clipY + clipHeight;
    }

    private void restoreClip(Graphics graphics)
    {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private Image image = null;

    private int   firstChar;
    private int   lastChar;
    private int   glyphCount;
    private int   lineHeight;
    private int   ascent;
    private int   descent;

    /**
     * Per-glyph metrics, indexed by character code minus firstChar.
     */
    private short srcX[];
    private short srcY[];
    private short glyphWidth[];
    private short glyphHeight[];
    private short xOffset[];
    private short yOffset[];
    private short flags[];

    private int   clipX;
    private int   clipY;
    private int   clipWidth;
    private int   clipHeight;
    private int   clipRight;
    private int   clipBottom;
}
