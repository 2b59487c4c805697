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
            image = Image.createImage(s + ".png");
            Object resourceAsStream = s.getClass().getResourceAsStream(s + ".fnt");
            DataInputStream dataInputStream = new DataInputStream((InputStream)resourceAsStream);
            firstChar = dataInputStream.readShort();
            lastChar  = dataInputStream.readShort();
            glyphCount = lastChar - firstChar + 1;
            lineHeight = dataInputStream.readShort();
            ascent = dataInputStream.readShort();
            descent = dataInputStream.readShort();
            dataInputStream.skipBytes(6);
            pageIndex = new short[glyphCount];
            srcX      = new short[glyphCount];
            glyphWidth = new short[glyphCount];
            glyphHeight = new short[glyphCount];
            xOffset = new short[glyphCount];
            yOffset = new short[glyphCount];
            flags   = new short[glyphCount];
            for (int i = 0; i < glyphCount; i++)
            {
                srcX[i]       = (short)dataInputStream.readUnsignedShort();
                pageIndex[i] = (short)dataInputStream.readUnsignedByte();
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
            return;
        }
    }

    private int charWidth(char c)
    {
        int i;
        if ((i = c - firstChar) >= 0 && i < glyphCount)
        {
            return glyphWidth[i];
        }
        return 0;
    }

    public final int measureWidth(String s)
    {
        int n = 0;
        for (int i = 0; i < s.length(); i++)
        {
            n += glyphWidth[charIndex(s.charAt(i))] - 1;
        }
        return n + 1;
    }

    public final int measureWidthRange(String s, int n, int n2)
    {
        int n3 = 0;
        if (n + n2 > s.length())
        {
            n2 = s.length() - n;
        }
        for (int i = n; i < n + n2; i++)
        {
            n3 += glyphWidth[charIndex(s.charAt(i))] - 1;
        }
        return n3;
    }

    // Falls back to the '?' glyph for characters outside the font or without a glyph
    private int charIndex(int i)
    {
        int n;
        if ((n = i - firstChar) < 0 || n >= glyphCount)
        {
            n = 63 - firstChar;
        }
        if (glyphWidth[n] == 0)
        {
            n = 63 - firstChar;
        }
        return n;
    }

    public final void drawChar(Graphics graphics, char c, int n, int n2, int n3)
    {
        if ((n3 & 0x1) != 0x0)
        {
            n -= charWidth(c) >> 1;
        }
        else if ((n3 & 0x8) != 0x0)
        {
            n -= charWidth(c);
        }
        if ((n3 & 0x10) != 0x0)
        {
            n2 += ascent;
        }
        else if ((n3 & 0x20) != 0x0)
        {
            n2 -= descent;
        }
        else if ((n3 & 0x2) != 0x0)
        {
            n2 -= descent - lineHeight / 2;
        }
        int i = charIndex(c);
        graphics.drawRegion(image, pageIndex[i], srcX[i], glyphWidth[i], glyphHeight[i], 0, n, n2 - yOffset[i], 20);
    }

    public final void drawString(Graphics graphics, String s, int n, int n2, int n3)
    {
        saveClip(graphics);
        if (n2 - lineHeight > clipBottom)
        {
            return;
        }
        if ((n3 & 0x1) != 0x0)
        {
            n -= measureWidth(s) / 2;
        }
        else if ((n3 & 0x8) != 0x0)
        {
            n -= measureWidth(s);
        }
        if ((n3 & 0x10) != 0x0)
        {
            n2 += ascent;
        }
        else if ((n3 & 0x20) != 0x0)
        {
            n2 -= descent;
        }
        else if ((n3 & 0x2) != 0x0)
        {
            n2 -= descent - lineHeight / 2;
        }
        for (int i = 0; i < s.length(); i++)
        {
            int charIndex = charIndex(s.charAt(i));
            if (glyphWidth[charIndex] > 0)
            {
                graphics.drawRegion(image, pageIndex[charIndex], srcX[charIndex], glyphWidth[charIndex], glyphHeight[charIndex], 0, n, n2 - yOffset[charIndex], 20);
            }
            n += glyphWidth[charIndex] - 1;
            if (n >= clipRight)
            {
                break;
            }
        }
        restoreClip(graphics);
    }

    // Draws the text, tightening the spacing (8.8 fixed point) so it fits into n3 pixels
    public final void drawStringJustified(Graphics graphics, String s, int n, int n2, int n3)
    {
        saveClip(graphics);
        if (n2 - lineHeight > clipBottom)
        {
            return;
        }
        n2 += ascent;
        int b = 0;
        int n4 = 0;
        int measureWidth = measureWidth(s);
        if (measureWidth > n3)
        {
            int length;
            if ((length = s.length()) > 1)
            {
                n4 = (measureWidth - n3) * 256 / (length - 1);
            }
        }
        for (int i = 0; i < s.length(); i++)
        {
            int charIndex = charIndex(s.charAt(i));
            if (glyphWidth[charIndex] > 0)
            {
                graphics.drawRegion(image, pageIndex[charIndex], srcX[charIndex], glyphWidth[charIndex], glyphHeight[charIndex], 0, n, n2 - yOffset[charIndex], 20);
            }
            n += glyphWidth[charIndex] - 1;
            if (n4 > 0)
            {
                int n5 = b + n4;
                n -= (n5 & 0xFF00) >> 8;
                b = n5 & 0xFF;
            }
            if (n >= clipRight)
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

    private short pageIndex[];
    private short srcX[];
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
