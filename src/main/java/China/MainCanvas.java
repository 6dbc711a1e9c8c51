/*
 * Runs a full-screen game canvas that moves through three states: a timed splash screen, a main
 * menu and the running game, all driven by a background thread that calls updateState about every
 * 50 ms. updateState changes the state and the shared fields, while paint and the key handlers
 * read the same state value to decide what to draw and where input goes. A popup menu and a
 * StrategyGame instance are built only after the splash ends, so they are null until then.
 * Settings and an optional saved game share one record store, which is read at startup and when
 * continuing, and written on exit from a game. Help and credits appear as separate forms that
 * pause the loop until any command returns to the canvas.
 */
package China;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

public class MainCanvas extends FullCanvas implements Runnable, CommandListener
{
    /**
     * Reads only the first non-empty record: a boolean sound flag, an int max stage, then game
     * state when restoreGame is set. Returns true only if restoreGame is set and loadState
     * finishes without throwing. Read errors inside a record are swallowed, so fields read before
     * the failure keep their new values.
     */
    boolean loadSettings(boolean restoreGame)
    {
        boolean loaded = false;
        RecordStore store = null;

        try {
            store = RecordStore.openRecordStore(storeName, true);

            // Record ids start at 1 and run below getNextRecordID, which skips deleted ids.
            for (int recordId = 1; recordId < store.getNextRecordID(); recordId++) {
                if (store.getRecordSize(recordId) <= 0)
                    continue;

                byte[] record = store.getRecord(recordId);
                if (record == null)
                    continue;

                DataInputStream stream = new DataInputStream(
                        new ByteArrayInputStream(record, 0, record.length));

                try {
                    soundOn = stream.readBoolean();
                    StrategyGame.maxStage = stream.readInt();

                    if (restoreGame) {
                        gameWorld.loadState(stream);
                        loaded = true;
                    }
                } catch (Exception e) {
                }

                stream.close();
                break;
            }

            store.closeRecordStore();
        } catch (Exception e) {
        }

        return loaded;
    }

    /**
     * Writes the same layout loadSettings reads: sound flag, max stage, and game state only while
     * in game (state 22).
     */
    void saveSettings()
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream stream = new DataOutputStream(buffer);

        try {
            try {
                stream.writeBoolean(soundOn);
                stream.writeInt(StrategyGame.maxStage);

                if (state == 22) {
                    gameWorld.saveState(stream);
                }

                // The store is deleted and recreated so that the new record is normally the only
                // one, and loadSettings picks it first.
                RecordStore.deleteRecordStore(storeName);
            } catch (Exception e) {
            }

            stream.close();
            byte[] payload = buffer.toByteArray();
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            store.addRecord(payload, 0, payload.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Blocks the calling thread; an interrupt just ends the wait early.
     */
    void pause(int millis)
    {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }
    }

    /**
     * Five labels handed to the popup menu; handleMenuAction reacts to poll codes 1 to 5.
     */
    private String[] menuItems =
            { "\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u5e2e\u52a9", "\u5236\u4f5c\u7ec4", "\u9000\u51fa" };
    private String storeName = "china";
    private StrategyGame gameWorld;
    private Image iconSheet;
    private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    // 21 = main menu, 22 = in game, 23 = splash screen
    private int state = 23;
    private PopupMenu menu;
    public static boolean soundOn = true;
    private Image splashImage = null;
    /**
     * Counted down once per loop tick; at 50 ms per tick, 60 gives about three seconds.
     */
    private int splashCountdown = 60;
    private Thread loopThread = null;
    /**
     * Defaults are replaced by the real canvas size in the constructor; these are static so the
     * static drawing helpers and other classes can use them.
     */
    public static int screenWidth = 176;
    public static int screenHeight = 208;
    /**
     * Lifecycle flag for the loop thread: the constructor sets 1 once the thread starts, and 5
     * makes run exit.
     */
    private byte loopState = 0;
    private boolean paused = false;
    private int iconSize = 9;

    /**
     * The sheet holds 9-pixel square frames side by side; clipping to one cell and shifting the
     * sheet left by frame*9 shows only that frame, e.g. frame 2 shows sheet columns 18 to 26. The
     * clip is reset to the full screen afterwards.
     */
    void drawSmallIcon(Graphics g, int x, int y, int frame)
    {
        g.setClip(x, y, iconSize, iconSize);
        g.drawImage(iconSheet, x - frame * iconSize, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Wide frames are 18 by 11 and start 36 pixels into the sheet, after four small icons, so
     * frame 1 shows sheet columns 54 to 71.
     */
    void drawWideIcon(Graphics g, int x, int y, int frame)
    {
        g.setClip(x, y, 18, 11);
        g.drawImage(iconSheet, x - frame * 18 - 36, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Draws soft-key hints in the bottom corners; the frames chosen depend on whether the menu is
     * open and whether phase is zero.
     */
    private void drawSoftKeys(Graphics g, int phase)
    {
        int right = screenWidth - iconSize;
        int bottom = screenHeight - iconSize;

        if (!menu.visible) {
            drawSmallIcon(g, 1, bottom, 2);
            if (phase == 0) {
                drawSmallIcon(g, right, bottom, 0);
            } else {
                drawSmallIcon(g, right, bottom, 3);
            }
        } else {
            drawSmallIcon(g, 1, bottom, 0);
            if (phase != 0) {
                drawSmallIcon(g, right, bottom, 1);
            }
        }
    }

    /**
     * Main loop: each pass updates state, then sleeps for whatever is left of 50 ms, e.g. a 20 ms
     * update sleeps 30 ms. While paused it only polls every 100 ms. Exceptions are printed and the
     * loop keeps going.
     */
    public void run()
    {
        long last = System.currentTimeMillis();

        while (loopState != 5) {
            try {
                if (paused) {
                    Thread.sleep(100L);
                    continue;
                }

                updateState();

                long current = System.currentTimeMillis();
                if (current - last < 50) {
                    Thread.sleep(50 - (current - last));
                }

                last = System.currentTimeMillis();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        loopThread = null;
    }

    /**
     * run sees loopState 5 on its next check and ends.
     */
    void stopGame()
    {
        loopState = 5;
        loopThread = null;
    }

    /**
     * The platform calls this when another screen, such as a help form, covers the canvas.
     */
    protected void hideNotify()
    {
        paused = true;
    }

    protected void showNotify()
    {
        paused = false;
    }

    /**
     * While counting down, shows a white background with a countdown of splashCountdown/6 (60
     * shows 10, 59 shows 9); once it reaches zero, shows a black background with a loading
     * message.
     */
    private void drawSplash(Graphics g)
    {
        int width = screenWidth;
        int height = screenHeight;

        if (splashImage != null) {
            if (splashCountdown <= 0) {
                g.setColor(0);
            } else {
                g.setColor(0xFFFFFF);
            }
            g.fillRect(0, 0, width, height);

            g.drawImage(splashImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);

            g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            int fh = font.getHeight() + 5;
            if (splashCountdown <= 0) {
                drawShadowedText("\u8f7d\u5165\u4e2d\uff0c\u8bf7\u7b49\u5f85....", 4, height - fh,
                        g, 0x000000, 0xffffff);
            } else {
                drawShadowedText("\u6309\u952e\u7ee7\u7eed(" + (splashCountdown / 6) + ")", 4, height - fh,
                        g, 0x000000, 0xffffff);
            }
        }
    }

    /**
     * The loop thread starts before loopState is set to 1; state 23 only needs the splash fields,
     * which are set just before, since the menu and game are created later in loadAssets. Any
     * failure here is swallowed, leaving the defaults.
     */
    public MainCanvas(CatMID midlet)
    {
        try {
            screenWidth = this.getWidth();
            screenHeight = this.getHeight();

            // Restores only the sound flag and max stage; the saved game is loaded later, on
            // continue.
            loadSettings(false);
            splashImage = Image.createImage("/mt.png");

            loopThread = new Thread(this);
            loopThread.start();
            loopState = 1;

            byte[] melody = { 0x02, 0x4A, 0x3A, 0x40, 0x04, 0x00, 0x31, 0x26, 0x46, 0x24, 0x62, 0x45, (byte) 0xA4, 0x20, (byte) 0x83, 0x0D, 0x21, 0x04, (byte) 0x95, (byte) 0x89, 0x58, (byte) 0x95, 0x69, 0x08, 0x11, 0x69, 0x08, 0x11, (byte) 0x89, 0x58, (byte) 0x98, 0x69, 0x08, 0x18, 0x69, 0x08, 0x16, (byte) 0x89, 0x58, (byte) 0x93, 0x48, 0x00 };
            // Plays the byte sequence once at gain 240.
            Sound snd = new Sound(melody, 1);
            snd.setGain(240);
            snd.play(1);
        } catch (Exception e) {
        }
    }

    /**
     * serviceRepaints blocks until the requested paint has run, so the screen is current when this
     * returns.
     */
    void refreshScreen()
    {
        repaint(0, 0, screenWidth, screenHeight);
        serviceRepaints();
    }

    /**
     * Runs when the splash countdown reaches zero; it builds the menu and game, then switches to
     * the main menu. If image loading fails, state stays 23 and the next tick tries again.
     */
    private void loadAssets()
    {
        try {
            iconSheet = Image.createImage("/mmm.png");
            menu = new PopupMenu(this);
            gameWorld = new StrategyGame(font, this);
            state = 21;
            menu.setItems(menuItems, true);
            refreshScreen();
        } catch (Exception e) {
        }
    }

    /**
     * Polls the menu once and acts on the returned code; 0 means nothing was chosen.
     */
    private void handleMenuAction()
    {
        int action = menu.poll();

        switch (action) {
            case 0:
                break;
            // Continue is ignored during a game; otherwise it loads the saved game and starts a
            // new stage only if loading fails.
            case 1: {
                if (state == 22)
                    break;

                splashImage = null;
                if (!loadSettings(true)) {
                    gameWorld.advanceStage(true);
                }
                state = 22;
                break;
            }
            case 2: {
                splashImage = null;
                gameWorld.advanceStage(true);
                state = 22;
                break;
            }
            case 3: {
                showHelpForm();
                break;
            }
            case 4: {
                // Pausing stops updates while the form is shown; showNotify clears it when
                // commandAction puts the canvas back.
                paused = true;
                Form credits = new Form("\u5236\u4f5c\u7ec4");
                credits.append(new StringItem("\u661f\u7a7a\u5de5\u574a",
                        "\u3010\u7b56\u5212\u3011\n\u963f\u7532,\u963f\u4e59\n\u3010\u8bbe\u8ba1\u3011\n\u963f\u4e59\n\u3010\u7f8e\u5de5\u3011\n\u963f\u4e19\n\u3010\u6d4b\u8bd5\u3011\n\u963f\u4e01,\u963f\u620a\n\u3010\u7279\u522b\u611f\u8c22\u3011\nplayer_one,player_two\u7b49"));
                credits.setCommandListener(this);
                credits.addCommand(new Command("\u4e86\u89e3", Command.CANCEL, 1));
                Display.getDisplay(CatMID.instance).setCurrent(credits);
                break;
            }
            case 5: {
                // Saves only from inside a game, so the saved game is written along with the
                // settings.
                if (state == 22) {
                    saveSettings();
                }
                CatMID.exit();
                return;
            }
        }

        if (action != 0) {
            refreshScreen();
        }
    }

    /**
     * Called once per loop tick; exceptions are swallowed so a failed tick doesn't stop the loop.
     */
    protected void updateState()
    {
        try {
            switch (state) {
            case 21:
                if (!menu.visible) {
                    menu.toggle();
                }
                handleMenuAction();
                break;

            case 22:
                // The menu is handled only while the game is not busy, and an open menu holds the
                // game still for that tick.
                if (!gameWorld.isBusy()) {
                    handleMenuAction();
                    if (menu.visible) {
                        break;
                    }
                }

                // A true result ends the game: the backdrop is reloaded and control returns to the
                // main menu.
                if (gameWorld.update(this)) {
                    try {
                        splashImage = Image.createImage("/st.png");
                    } catch (Exception e) {
                    }
                    state = 21;
                }
                break;

            case 23:
                if (splashCountdown > 0) {
                    try {
                        // When the count hits zero the backdrop loads; on the next tick the count
                        // is zero, so loadAssets runs.
                        splashCountdown--;
                        if (splashCountdown == 0) {
                            splashImage = Image.createImage("/st.png");
                        }
                        repaint();
                    } catch (Exception e) {
                    }
                    return;
                }
                loadAssets();
                break;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Draws by the same state values as updateState; the menu and game exist only after state
     * leaves 23, and the game hides the soft keys and menu while busy.
     */
    protected void paint(Graphics graphics)
    {
        graphics.setFont(font);

        switch (state) {
        case 21:
            graphics.setColor(0x000000);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (splashImage != null) {
                graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
            // loopState is 1 while the loop runs, so the nonzero-phase icons are the ones drawn.
            drawSoftKeys(graphics, loopState);
            menu.paint(graphics);
            break;

        case 22:
            gameWorld.paint(graphics);
            if (!gameWorld.isBusy()) {
                drawSoftKeys(graphics, loopState);
                menu.paint(graphics);
            }
            break;

        case 23:
            drawSplash(graphics);
            break;
        }
    }

    /**
     * Any command from the help or credits form returns to the canvas, which unpauses the loop
     * through showNotify.
     */
    public void commandAction(Command cmd, Displayable disp)
    {
        Display.getDisplay(CatMID.instance).setCurrent(this);
    }

    /**
     * Shows a scrollable text form and pauses the loop until its command is used.
     */
    private void showHelpForm()
    {
        paused = true;

        Form helpForm = new Form("\u5e2e\u52a9");
        helpForm.append(new StringItem("",
                "\u3010\u63cf\u8ff0\u3011\n"
                        + "\u8fd9\u6b3e\u6e38\u620f\u5c06\u5e26\u4f60\u56de\u5230\u4e24\u5343\u5e74\u524d\u7684\u9065\u8fdc\u897f\u57df\uff0c\u8ba9\u4f60\u5728\u624b\u673a\u4e0a\u518d\u73b0\u5927\u6c49\u738b\u671d\u7684\u8f89\u714c!"
                        + "\u6e38\u620f\u4e2d\u6709\u8da3\u7684\u5916\u4ea4\uff0c\u903c\u771f\u7684\u6218\u6597\uff0c\u591a\u79cd\u7279\u4ea7\u8d44\u6e90\uff0c"
                        + "\u4e1d\u4e1d\u5165\u6263\u7684\u4efb\u52a1\u7cfb\u7edf\u4ee5\u53ca\u516b\u79cd\u4e0d\u540c\u7684\u57ce\u5e02\u5efa\u7b51\uff0c\u8ba9\u4f60\u771f\u6b63\u9886\u7565\u5927\u578b\u7b56\u7565\u6e38\u620f\u7684\u65e0\u9650\u9b45\u529b\uff01"
                        + "\n\u3010\u89c4\u5219\u3011\n"
                        + "\u7b56\u7565\u6218\u68cb\u7c7b\u6e38\u620f\uff0c\u7c7b\u4f3c\u7ecf\u5178\u6e38\u620f<\u6587\u660e>\u7684\u56de\u5408\u5236\u64cd\u4f5c\u65b9\u5f0f\u3002"
                        + "\u6e38\u620f\u5171\u67096\u5173\uff0c\u6bcf\u4e00\u5173\u6709\u7279\u5b9a\u7684\u4efb\u52a1\u3002"
                        + "\u6e38\u620f\u4e2d\u8fd8\u6709\u201c\u6307\u6325\u6218\u6597\u201d\u548c\u201c\u81ea\u52a8\u6218\u6597\u201d\u4e24\u79cd\u6a21\u5f0f\u4f9b\u73a9\u5bb6\u9009\u62e9\u3002"
                        + "\u82e5\u6b64\u56de\u5408\u5185\u4e0d\u60f3\u518d\u8fdb\u884c\u4efb\u4f55\u64cd\u4f5c\uff0c\u53ef\u4ee5\u9009\u62e9\u201c\u56de\u5408\u7ed3\u675f\u201d\u3002"
                        + "\u5149\u6807\u653e\u5728\u4e3b\u57ce\u4e0a\u65f6\uff0c\u53ef\u4ee5\u67e5\u770b\u8fd9\u4e2a\u57ce\u5e02\u7684\u76f8\u5173\u4fe1\u606f\uff0c\u5176\u4e2d\u201c\u5efa\u9020\u201d\u83dc\u5355\u5efa\u9020\u7684\u662f\u5149\u6807\u6700\u540e\u6307\u5411\u7684\u9009\u9879\u3002"
                        + "\u6c11\u5de5\u53ef\u4ee5\u5efa\u9020\u5404\u79cd\u5efa\u7b51\u7269\u3002\u6e38\u620f\u4e2d\u6709\u591a\u4e2a\u5175\u79cd\uff0c"
                        + "\u6309\u53f3\u529f\u80fd\u952e\u9009\u62e9\u8be5\u5175\u79cd\u90e8\u961f\u65f6\uff0c\u518d\u6309\u5de6\u529f\u80fd\u952e\u53ef\u4ee5\u67e5\u770b\u5176\u4fe1\u606f\u3002"
                        + "\n\u3010\u64cd\u4f5c\u3011\n"
                        + "\u5de6\u529f\u80fd\u952e\u5f39\u51fa\u6e38\u620f\u83dc\u5355\u3002\u65b9\u5411\u952e\u79fb\u52a8\u5149\u6807\u3002"
                        + "\u5f53\u628a\u5149\u6807\u79fb\u5230\u672c\u65b9\u8303\u56f4\u65f6\uff0c\u6309\u53f3\u529f\u80fd\u952e\u5f39\u51fa\u5efa\u7b51\u83dc\u5355\uff1b"
                        + "\u5f53\u628a\u5149\u6807\u79fb\u5230\u5176\u4ed6\u7684\u7a7a\u5730\u65f6\uff0c\u6309\u53f3\u529f\u80fd\u952e\u5f39\u51fa\u97f3\u6548\u7b49\u5404\u79cd\u9009\u9879\u4f9b\u73a9\u5bb6\u9009\u62e9\u3002"
                        + "\u9009\u62e9\u201c\u9000\u51fa\u201d\u65f6\uff0c\u6e38\u620f\u81ea\u52a8\u4fdd\u5b58\u5f53\u524d\u7684\u72b6\u6001\u3002"
                        + "\n\u3010\u63d0\u793a\u3011\n"
                        + "\u4e00\u4e2a\u56fd\u5bb6\u7684\u53d1\u5c55\u53ef\u79bb\u4e0d\u5f00\u6587\u5316\u7684\u53d1\u5c55\u54e6\u3002"
                        + "\u5982\u679c\u73a9\u5bb6\u89c9\u5f97\u8fd9\u6b3e\u6e38\u620f\u5f88\u7ecf\u5178\u7684\u8bdd\uff0c\u8bf7\u63a8\u8350\u7ed9\u60a8\u8eab\u8fb9\u7684\u4eb2\u53cb\u5440\u3002"
                        + "\n\u3010\u5ba2\u670d\u3011\n"
                        + "\u7535\u8bdd\uff1a000-12345678\u3002E-MAIL\uff1aservice@studio.example"));
        helpForm.setCommandListener(this);
        helpForm.addCommand(new Command("\u4e86\u89e3", Command.CANCEL, 1));
        Display.getDisplay(CatMID.instance).setCurrent(helpForm);
    }

    /**
     * In the menu, -7 (FullCanvas's right soft key) is ignored, and other keys fall into the
     * default case. Outside the splash, the menu gets the key first unless a busy game blocks it,
     * and the game only gets keys the menu does not consume. On the splash, any key sets the
     * countdown to 1 so the next tick ends it.
     */
    protected void keyPressed(int key)
    {
        switch (state) {
        case 21:
            if (key == -7) {
                return;
            }
            // other keys fall through to the default handling

        default:
            if ((state != 22 || !gameWorld.isBusy()) && menu.handleKey(key)) {
                break;
            }
            gameWorld.keyPressed(key);
            break;

        case 23:
            if (splashCountdown > 1) {
                splashCountdown = 1;
            }
            break;
        }
    }

    protected void keyReleased(int key)
    {
        // Forwarded only in game with the menu closed, so releases from menu use don't reach the
        // game.
        if (state == 22 && !menu.visible) {
            gameWorld.keyReleased();
        }
    }

    /**
     * The shadow is drawn one pixel down and right first so the main text sits on top; a shadow
     * value of 0 turns it off, so a pure black shadow cannot be drawn.
     */
    static void drawShadowedText(String text, int x, int y, Graphics g, int color, int shadow)
    {
        if (shadow != 0) {
            g.setColor(shadow);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        }

        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills through Nokia's DirectGraphics, which takes an ARGB color so the fill can be
     * translucent; the optional border uses drawRect, which covers width+1 by height+1 pixels, and
     * a border of 0 turns it off.
     */
    static void drawFramedRect(Graphics g, int x, int y, int width, int height, int fillColor, int borderColor)
    {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        int[] xs = { x, x + width, x + width, x };
        int[] ys = { y, y, y + height, y + height };
        dg.fillPolygon(xs, 0, ys, 0, 4, fillColor);

        if (borderColor != 0) {
            g.setColor(borderColor);
            g.drawRect(x, y, width, height);
        }
    }
}
