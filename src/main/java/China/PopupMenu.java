/*
 * Centered pop-up choice list: handleKey stores a key, the next poll applies it, and paint draws
 * the box with a blinking icon on the selected row. poll returns the 1-based item on confirmation,
 * -1 when the display changed or the menu was dismissed, and 0 otherwise. setItems replaces the
 * entries and clears the selection and pending input.
 */
package China;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 居中显示的弹出式选择菜单
 */
public class PopupMenu {
    protected boolean visible;
    private MainCanvas canvas;
    private String[] items;
    private int selected;
    /**
     * Icon frame 0-2, stepped on every third visible poll through blinkTimer.
     */
    private int blinkFrame = 0;
    private int blinkTimer = 0;
    private int pendingKey;

    public PopupMenu(MainCanvas mainCanvas) {
        canvas = mainCanvas;
        pendingKey = 0;
    }

    void toggle() {
        visible = !visible;
    }

    /**
     * Returns whether the key was consumed. Code -6 is always taken because it can also open the
     * menu; the other listed codes are taken only while visible.
     */
    boolean handleKey(int i) {
        switch (i) {
            case -10:
            case -7:
            case -5:
            case -2:
            case -1:
                if (visible) {
                    pendingKey = i;
                }
                return visible;
            case -6:
                pendingKey = i;
                return true;
            default:
                return false;
        }
    }

    void setItems(String[] strings, boolean show) {
        visible = show;
        items = strings;
        selected = 0;
        pendingKey = 0;
    }

    /**
     * The blink tick runs first, so a visible menu returns -1 every third call even without input.
     */
    int poll() {
        int i = 0;
        if (visible) {
            if (blinkTimer < 2) {
                blinkTimer++;
            } else {
                blinkTimer = 0;
                if (blinkFrame < 2) {
                    blinkFrame++;
                } else {
                    blinkFrame = 0;
                }
                i = -1;
            }
        }
        // Confirm codes -10 and -5 close the menu and return the choice; -7 closes and returns -1;
        // -6 toggles, returning the choice on close and resetting to the first item on open; -2
        // and -1 step down and up with wraparound.
        switch (pendingKey) {
            case -10:
            case -5:
                if (!visible) {
                    break;
                }
                toggle();
                i = selected + 1;
                break;
            case -7:
                if (visible) {
                    toggle();
                }
                i = -1;
                break;
            case -6:
                toggle();
                if (!visible) {
                    i = selected + 1;
                    break;
                }
                selected = 0;
                break;
            case -2:
                if (selected + 1 < items.length) {
                    selected++;
                } else {
                    selected = 0;
                }
                i = -1;
                break;
            case -1:
                if (selected > 0) {
                    selected--;
                } else {
                    selected = items.length - 1;
                }
                i = -1;
                break;
        }
        pendingKey = 0;
        return i;
    }

    void paint(Graphics graphics) {
        if (visible) {
            Font font = graphics.getFont();
            int widest = 0;
            // Width follows the item with the most characters, not the most pixels; items[0] is
            // read unconditionally, so the list must be non-empty.
            int length = items[0].length();
            for (int i = 1; i < items.length; i++) {
                int itemLength = items[i].length();
                if (length < itemLength) {
                    widest = i;
                    length = itemLength;
                }
            }
            int width = font.stringWidth(items[widest]) + 24;
            // Example: a 14-pixel font gives 16-pixel rows, so three items make a 52-pixel box.
            int height = font.getHeight() + 2;
            int menuHeight = (items.length * height) + 4;
            int left = (MainCanvas.screenWidth - width) >> 1;
            int top = (MainCanvas.screenHeight - menuHeight) >> 1;
            MainCanvas.drawFramedRect(graphics, left, top, width, menuHeight, -1358954496, 16760703);
            top += 2;
            for (int i = 0; i < items.length; i++) {
                int color = 16777215;
                if (i == selected) {
                    canvas.drawWideIcon(graphics, left + 2, (top + (height >> 1)) - 5, blinkFrame);
                    color = 16777088;
                }
                MainCanvas.drawShadowedText(items[i], left + 22, top + 1, graphics, color, 1052688);
                top += height;
            }
        }
    }
}
