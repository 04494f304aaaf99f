/*
 * Stand-in for Nokia's com.nokia.mid.ui.DirectGraphics (Nokia UI API): the pixel calls the game
 * makes, on 16-bit pixels in format 4444 (ARGB) and 444 (RGB). DirectUtils hands out the working
 * implementation.
 */
package com.nokia.mid.ui;

public interface DirectGraphics
{
    void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
            int x, int y, int width, int height, int manipulation, int format);

    void getPixels(short[] pixels, int offset, int scanlength,
            int x, int y, int width, int height, int format);
}
