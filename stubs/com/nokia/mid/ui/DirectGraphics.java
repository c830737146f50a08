// Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), which no registry serves.
// Draws through the wrapped MIDP Graphics, so its clip, translation and alpha blending apply
// (the host's drawRGB ignores all three, so pixels go through an RGB image and drawRegion).
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    public static final int ROTATE_90 = 90;
    public static final int ROTATE_180 = 180;
    public static final int ROTATE_270 = 270;
    public static final int TYPE_USHORT_4444_ARGB = 4444;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    /** Draws 4444 ARGB pixels; rotation (counter-clockwise) comes first, then the flips. */
    public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                           int x, int y, int width, int height, int manipulation, int format) {
        if (width <= 0 || height <= 0)
            return;
        int[] argb = new int[width * height];
        for (int r = 0; r < height; r++) {
            for (int c = 0; c < width; c++) {
                int p = pixels[offset + r * scanlength + c];
                int a = transparency ? (p >> 12 & 0xF) * 17 : 0xFF;
                argb[r * width + c] = a << 24 | (p >> 8 & 0xF) * 0x110000 | (p >> 4 & 0xF) * 0x1100 | (p & 0xF) * 0x11;
            }
        }
        Image image = Image.createRGBImage(argb, width, height, true);
        graphics.drawRegion(image, 0, 0, width, height, transform(manipulation), x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The MIDP Sprite transform that gives the same picture as a Nokia manipulation. */
    private static int transform(int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int rotation = (manipulation & 0x1FFF) % 360;
        if (flipV) {
            // a vertical flip is a horizontal flip turned by 180 degrees
            flipH = !flipH;
            rotation = (rotation + 180) % 360;
        }
        // Nokia turns counter-clockwise, MIDP clockwise
        switch (rotation) {
            case 90:
                return flipH ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
            case 180:
                return flipH ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
            case 270:
                return flipH ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
            default:
                return flipH ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        }
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argbColor) {
        int color = graphics.getColor();
        graphics.setColor(argbColor & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
        graphics.setColor(color);
    }
}
