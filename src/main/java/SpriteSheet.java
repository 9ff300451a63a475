/*
 * Loads multi-frame images and draws a chosen frame with an anchor and a transform. Streams in
 * format 1 hold 8-bit colour indices, which are turned into RGB images once at load time through
 * the shared colorTable. Format 2 packs two 4-bit indices per byte into a 16-colour palette and is
 * expanded to RGB on every draw through a shared static buffer. Format 4 holds encoded images
 * passed to Image.createImage. A name that does not end in ".lmb" loads one ".sbi" image instead.
 * An optional flags array chooses which frames get decoded.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet
{

    /**
     * Index bits are r*32 + g*4 + b, with red and green from 0 to 7 and blue from 0 to 3, each
     * scaled to 0 to 255. Index 255 gives 0xffffffff. Index 192 (r=6, g=0, b=0) maps to 0, which
     * has zero alpha and so is fully transparent.
     */
    private static final int colorTable[] = new int[256];
    /**
     * Shared by every format-2 sheet and only ever grown. drawFrame overwrites it on each call, so
     * its contents are valid only within a single draw.
     */
    private static int pixelBuffer[];
    private int format;
    private int frameCount;
    private Image frames[] = null;
    private byte pixelIndices[][] = null;
    private short frameWidths[] = null;
    private short frameHeights[] = null;
    private int palette[] = null;
    private int paletteSmall[] = null;

    static 
    {
        int idx = 0;
        for(int r = 0; r < 8; r++)
            for(int g = 0; g < 8; g++)
                for(int b = 0; b < 4; b++)
                    colorTable[idx++] = r == 6 && g == 0 && b == 0 ? 0 : 0xff000000 | (r * 255) / 7 << 16 | (g * 255) / 7 << 8 | (b * 255) / 3;

    }

    private static void ensureBuffer(int size)
    {
        if(pixelBuffer == null || size > pixelBuffer.length)
            pixelBuffer = new int[size];
    }

    public SpriteSheet(String s)
        throws Exception
    {
        this(s, null);
    }

    public SpriteSheet(String s, boolean flags[])
        throws Exception
    {
        // Names ending in ".lmb" are parsed from the resource stream; any other name becomes a
        // single format-4 frame read from "/" + s + ".sbi".
        if(s.endsWith(".lmb"))
        {
            DataInputStream is = Util.openResource(s);
            readData(is, flags);
            is.close();
        } else
        {
            format = 4;
            frameCount = 1;
            frames = new Image[1];
            frames[0] = Image.createImage("/" + s + ".sbi");
            frameWidths = new short[1];
            frameWidths[0] = (short)frames[0].getWidth();
            frameHeights = new short[1];
            frameHeights[0] = (short)frames[0].getHeight();
        }
    }

    public SpriteSheet(DataInputStream is)
        throws Exception
    {
        this(is, null);
    }

    public SpriteSheet(DataInputStream is, boolean flags[])
        throws Exception
    {
        readData(is, flags);
    }

    private void readData(DataInputStream is, boolean flags[])
        throws Exception
    {
        // Header: one format byte and a short frame count, followed by data specific to that
        // format. An unknown format leaves frames and pixelIndices null.
        format = is.readByte();
        frameCount = is.readShort();
        frameWidths = new short[frameCount];
        frameHeights = new short[frameCount];
        switch(format)
        {
        case 1:
            for(int idx = 0; idx < frameCount; idx++)
            {
                frameWidths[idx] = is.readShort();
                frameHeights[idx] = is.readShort();
            }

            frames = new Image[frameCount];
            for(int idx = 0; idx < frameCount; idx++)
            {
                // A frame that is not wanted still consumes width*height bytes, which keeps the
                // stream aligned for the next frame; frames[idx] stays null.
                if(flags != null && !flags[idx])
                {
                    is.skip(frameWidths[idx] * frameHeights[idx]);
                    continue;
                }
                byte imgPixels[] = new byte[frameWidths[idx] * frameHeights[idx]];
                int rgb[] = new int[imgPixels.length];
                is.readFully(imgPixels);
                // Masking with 0xff makes the signed byte usable as a colour index from 0 to 255.
                for(int j = imgPixels.length; --j >= 0;)
                    rgb[j] = colorTable[imgPixels[j] & 0xff];

                // Alpha processing is on, so colour index 192 is drawn transparent.
                frames[idx] = Image.createRGBImage(rgb, frameWidths[idx], frameHeights[idx], true);
            }

            break;

        case 2:
            // Sixteen palette bytes are mapped through colorTable, so format-2 colours come from
            // the same 256-entry table as format 1.
            byte pal[] = new byte[16];
            paletteSmall = new int[pal.length];
            is.readFully(pal);
            for(int j = paletteSmall.length; --j >= 0;)
                paletteSmall[j] = colorTable[pal[j] & 0xff];

            setPalette(paletteSmall);
            for(int idx = 0; idx < frameCount; idx++)
            {
                frameWidths[idx] = is.readShort();
                frameHeights[idx] = is.readShort();
            }

            pixelIndices = new byte[frameCount][];
            int bufSize = 0;
            for(int idx = 0; idx < frameCount; idx++)
            {
                int pixels = frameWidths[idx] * frameHeights[idx];
                // Two pixels per byte, rounded up: a 5x3 frame has 15 pixels and needs 8 bytes.
                int bytes = pixels / 2 + (pixels % 2 != 0 ? 1 : 0);
                if(flags != null && !flags[idx])
                {
                    is.skip(bytes);
                } else
                {
                    // Tracks the largest expanded frame so that one shared buffer fits them all.
                    // An odd pixel count reserves one extra entry; drawFrame writes to it, but it
                    // falls past width*height.
                    if(bytes * 2 > bufSize)
                        bufSize = bytes * 2;
                    pixelIndices[idx] = new byte[bytes];
                    is.readFully(pixelIndices[idx]);
                }
            }

            ensureBuffer(bufSize);
            break;

        case 4:
            int sizes[] = new int[frameCount];
            for(int idx = 0; idx < frameCount; idx++)
                sizes[idx] = is.readShort();

            frames = new Image[frameCount];
            for(int idx = 0; idx < frameCount; idx++)
            {
                if(flags != null && !flags[idx])
                {
                    is.skip(sizes[idx]);
                } else
                {
                    byte imgData[] = new byte[sizes[idx]];
                    is.readFully(imgData);
                    frames[idx] = Image.createImage(imgData, 0, imgData.length);
                    // Format 4 stores no sizes in its header, so the width and height are taken
                    // from the decoded image.
                    frameWidths[idx] = (short)frames[idx].getWidth();
                    frameHeights[idx] = (short)frames[idx].getHeight();
                }
            }

            break;
        }
    }

    /**
     * Applies only to format 2. It copies the colours into a new 16-entry array, so later changes
     * to the caller's array do not affect drawing. Entries past colors.length stay 0, which is
     * transparent.
     */
    public final void setPalette(int colors[])
    {
        if(format == 2)
        {
            palette = new int[16];
            int j = colors.length;
            while(--j >= 0) 
                palette[j] = colors[j];
        }
    }

    public final int getFrameCount()
    {
        return frameCount;
    }

    public final int getFrameWidth(int idx)
    {
        return frameWidths[idx];
    }

    public final int getFrameHeight(int idx)
    {
        return frameHeights[idx];
    }

    /**
     * Format-2 frames are expanded into the shared buffer on every call; the other formats draw
     * the stored Image directly.
     */
    public final void drawFrame(Graphics g, int idx, int x, int y, int anchor, int transform)
    {
        Image img;
        if(format == 2)
        {
            byte pixels[] = pixelIndices[idx];
            int buf[] = pixelBuffer;
            int i = pixels.length;
            int j = i * 2;
            // Walks the packed bytes backwards, putting the high nibble first and the low nibble
            // second. For a single byte 0x12, buf[0] gets palette[1] and buf[1] gets palette[2].
            while(--i >= 0) 
            {
                byte b = pixels[i];
                buf[--j] = palette[b & 0xf];
                buf[--j] = palette[(b >> 4) & 0xf];
            }

            img = Image.createRGBImage(buf, frameWidths[idx], frameHeights[idx], true);
        } else
        {
            img = frames[idx];
        }
        // Transform 0 draws the whole image; any other value goes through drawRegion over the full
        // frame with that transform.
        if(transform == 0)
            g.drawImage(img, x, y, anchor);
        else
            g.drawRegion(img, 0, 0, frameWidths[idx], frameHeights[idx], transform, x, y, anchor);
    }
}
