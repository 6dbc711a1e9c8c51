/*
 * Stand-in for the Nokia UI API type of the phone (com.nokia.mid.ui.DirectGraphics),
 * which no registry serves, built on MIDP 2.0: a polygon filled with an ARGB colour,
 * alpha included, and an image drawn flipped.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;

    private Graphics graphics;

    DirectGraphics(Graphics g) {
        graphics = g;
    }

    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left;
        int height = bottom - top;
        if (width <= 0 || height <= 0) {
            return;
        }
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            // even-odd rule at the centre of each pixel, scaled by 2 to stay in integers
            int py = 2 * (top + y) + 1;
            for (int x = 0; x < width; x++) {
                int px = 2 * (left + x) + 1;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    int xi = 2 * xPoints[xOffset + i], yi = 2 * yPoints[yOffset + i];
                    int xj = 2 * xPoints[xOffset + j], yj = 2 * yPoints[yOffset + j];
                    if ((yi > py) != (yj > py)
                            && (long) (px - xi) * (yj - yi) < (long) (xj - xi) * (py - yi) == (yj > yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    pixels[y * width + x] = argbColor;
                }
            }
        }
        graphics.drawRGB(pixels, 0, width, left, top, width, height, true);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = Sprite.TRANS_NONE;
        // Only the two flip bits are read in this stub, so rotation values in manipulation are
        // ignored; Nokia's DirectGraphics also rotates the image by 90, 180 or 270 degrees.
        switch (manipulation & (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
            case FLIP_HORIZONTAL:
                transform = Sprite.TRANS_MIRROR;
                break;
            case FLIP_VERTICAL:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            case FLIP_HORIZONTAL | FLIP_VERTICAL:
                transform = Sprite.TRANS_ROT180;
                break;
        }
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
