/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectUtils (Nokia UI API), built on MicroEmulator's
 * MIDP 2.0 classes. createImage decodes a PNG into a mutable image that keeps the PNG's alpha;
 * getDirectGraphics wraps a Graphics to read such an image's pixels and to draw 16-bit pixels.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectUtils
{
    public static Image createImage(byte[] imageData, int imageOffset, int imageLength)
    {
        Image png = Image.createImage(imageData, imageOffset, imageLength);
        ArgbImage image = new ArgbImage(png.getWidth(), png.getHeight());
        png.getRGB(image.argb, 0, image.width, 0, 0, image.width, image.height);
        return image;
    }

    public static DirectGraphics getDirectGraphics(Graphics g)
    {
        return new PixelGraphics(g);
    }
}

/** A mutable image held as ARGB pixels; its Graphics lets DirectGraphics read them. */
class ArgbImage extends Image
{
    final int[] argb;

    final int width, height;

    ArgbImage(int width, int height)
    {
        this.width = width;
        this.height = height;
        argb = new int[width * height];
    }

    public int getWidth()
    {
        return width;
    }

    public int getHeight()
    {
        return height;
    }

    public boolean isMutable()
    {
        return true;
    }

    public Graphics getGraphics()
    {
        return new ImageGraphics(this);
    }
}

class ImageGraphics extends Graphics
{
    final ArgbImage image;

    ImageGraphics(ArgbImage image)
    {
        this.image = image;
    }
}

class PixelGraphics implements DirectGraphics
{
    private final Graphics g;

    PixelGraphics(Graphics g)
    {
        this.g = g;
    }

    public void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format)
    {
        // Reads only an ArgbImage's Graphics, and always as 4444 whatever the format. Nokia's
        // reads from any Graphics in the format asked for.
        ArgbImage image = ((ImageGraphics) g).image;
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int c = image.argb[(y + row) * image.width + x + col];
                // 4444: four bits each of alpha, red, green and blue
                pixels[offset + row * scanlength + col] = (short)((c >>> 28) << 12
                        | ((c >> 20) & 15) << 8 | ((c >> 12) & 15) << 4 | ((c >> 4) & 15));
            }
        }
    }

    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format)
    {
        int[] argb = new int[width * height];
        boolean alpha = transparency && format == 4444; // format 444 has no alpha
        // Only FLIP_HORIZONTAL is honoured, and every format but 4444 is read as 444. Nokia's also
        // flips vertically, rotates, and decodes 555 and 565.
        boolean flip = (manipulation & 8192) != 0; // FLIP_HORIZONTAL
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = pixels[offset + row * scanlength + col];
                int a = alpha ? (p >> 12) & 15 : 15;
                argb[row * width + (flip ? width - 1 - col : col)] = (a << 24 | ((p >> 8) & 15) << 16
                        | ((p >> 4) & 15) << 8 | (p & 15)) * 17;
            }
        }
        // drawn as an image, so that the Graphics' clip, translation and alpha blending apply
        g.drawImage(Image.createRGBImage(argb, width, height, true), x, y, Graphics.TOP | Graphics.LEFT);
    }
}
