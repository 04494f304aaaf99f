import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Image stored as 16-bit pixels in format 4444 (4 bits each of alpha, red, green, blue), drawn
 * through Nokia DirectGraphics.
 */
public class PixelImage
{
    public short width; // width of the image

    public short height; // height of the image

    private short[] pixels;

    private int transform;

    private static DirectGraphics directGraphics;

    /**
     * Load an image from an image file.
     * 
     * @param resourcePath path of the image resource
     */
    public PixelImage(String resourcePath)
    {
        loadPixels(GameCanvas.readResource(resourcePath));
    }

    /**
     * Load an image from a copy of the given byte array after recolouring it.
     * 
     * @param sourceImageData source image data (left unchanged)
     * @param offsetFrom first recolouring parameter
     * @param offsetTo second recolouring parameter
     */
    public PixelImage(byte[] sourceImageData, int offsetFrom, int offsetTo)
    {
        // Recolouring works on a copy, so the same source bytes can be recoloured again with other
        // parameters.
        byte[] imageData = new byte[sourceImageData.length];
        System.arraycopy(sourceImageData, 0, imageData, 0, sourceImageData.length);
        GameCanvas.recolorPng(imageData, offsetFrom, offsetTo);
        loadPixels(imageData);
    }

    private void loadPixels(byte[] imageData)
    {
        Image image = DirectUtils.createImage(imageData, 0, imageData.length);
        width = (short)image.getWidth();
        height = (short)image.getHeight();
        DirectGraphics gfx = DirectUtils.getDirectGraphics(image.getGraphics());
        // Rows are stored one after another, with a scanline equal to width.
        pixels = new short[width * height];
        gfx.getPixels(pixels /* short[] rgbData */, 0 /* offset */, width /* scanlength */,
            0 /* x */, 0 /* y */, width, height, 4444 /* format */);
    }

    public PixelImage(PixelImage pixelImage, int transform)
    {
        // copy sharing the pixels, drawn with the given transform
        this.pixels = pixelImage.pixels;
        // The pixel array is shared, not copied, so both images always hold the same pixels and
        // only the transform differs.
        this.width = pixelImage.width;
        this.height = pixelImage.height;
        this.transform = transform;
    }

    /**
     * Construct a PixelImage object from a single tile within the specified source image.
     */
    public PixelImage(String resourcePath, int tileWidth, int tileHeight, int frameNumber)
    {
        // load and cut a single frame from the source sprite image
        PixelImage src = new PixelImage(resourcePath);

        // Frames are numbered row by row. With a 64-pixel-wide source and 16-pixel tiles there are
        // 4 per row, so frame 5 starts at (16, 16). A frame outside the source makes arraycopy
        // throw.
        int framesPerRow = src.width / tileWidth;
        int x = frameNumber % framesPerRow;
        int y = frameNumber / framesPerRow;
        
        width = (short)tileWidth;
        height = (short)tileHeight;

        short offsetX = (short)(x * width);
        short offsetY = (short)(y * height);
        
        pixels = new short[width * height];
        for (int i = 0; i < height; i++) {
            System.arraycopy(src.pixels, (i + offsetY) * src.width + offsetX /* srcOffset */,
                            pixels, i * width /* dstOffset */, width);
        }
    }

    /**
     * Create a PixelImage object from a specified tile within the source image.
     */
    public PixelImage(PixelImage src, int tileNumberX, int tileNumberY, int tileWidth, int tileHeight)
    {
        // The tile must lie within src. Rows are copied one at a time because the source scanline
        // is wider than the tile.
        width = (short)tileWidth;
        height = (short)tileHeight;

        short offsetX = (short)(tileNumberX * tileWidth);
        short offsetY = (short)(tileNumberY * tileHeight);
        
        pixels = new short[tileWidth * tileHeight];
        for (int i = 0; i < tileHeight; i++) {
            System.arraycopy(src.pixels, (i + offsetY) * src.width + offsetX /* srcOffset */,
                            pixels, i * tileWidth /* dstOffset */, tileWidth);
        }
    }

    /**
     * Split this image into a set of tiles of given dimensions.
     * The image must be a set of several neighbouring tiles (i.e. its width and height is a multiple of
     * tile width and height correspondingly).
     */
    public PixelImage[] split(int tileWidth, int tileHeight)
    {
        // Tiles come out row by row. Pixels beyond the last whole tile are dropped.
        int tilesX = width / tileWidth;
        int tilesY = height / tileHeight;
        PixelImage[] result = new PixelImage[tilesY * tilesX];
        int i = 0;
        for (int y = 0; y < tilesY; y++) {
            for (int x = 0; x < tilesX; x++) {
                result[i++] = new PixelImage(this, x, y, tileWidth, tileHeight);
            }
        }
        return result;
    }

    public void draw(Graphics g, int x, int y)
    {
        // The DirectGraphics of the first Graphics passed is kept in a static field and used by
        // every later draw call, whatever g is.
        if (directGraphics == null) {
            directGraphics = DirectUtils.getDirectGraphics(g);
        }
        directGraphics.drawPixels(pixels /* short[] rgbData */, true /* transparency */,
            0 /* offset */, width /* scanlength */, x, y, width, height, transform,
            4444 /* format */);
    }

    public void drawWithTransform(Graphics g, int x, int y)
    {
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true /* transparency */, 0 /* offset */,
            width /* scanlength */, x, y, width, height, transform, 4444);
    }

    /**
     * Skips drawing when the image lies wholly outside a 128 by 128 area. Uses the given
     * transform, not the stored one.
     */
    public void drawIfVisible(Graphics g, int x, int y, int transform)
    {
        if (x < -width || x > 128 || y < -height || y > 128) {
            return;
        }
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(g);

        directGraphics.drawPixels(pixels, true /* transparency */, 0 /* offset */,
            width /* scanlength */, x, y, width, height, transform, 4444);
    }

    public void drawOpaque(Graphics g, int x, int y)
    {
        // Format 444 has no alpha bits.
        DirectUtils.getDirectGraphics(g).drawPixels(pixels, true, 0 /* offset */,
            width /* scanlength */, x, y, width, height, transform, 444);
    }

}
