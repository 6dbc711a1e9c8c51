/*
 * Covers the help and credits forms and quitting. The methods run in name order, so the help test
 * runs before the quit test. The quit test ends the MIDlet and clears CatMID.instance, so nothing
 * can run after it.
 */
package China;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 11 and 12: the help and credits forms, and 退出. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Play.start();
    }

    @Test
    public void helpAndCreditsShowTheirFormsAndUnderstoodReturns() throws Exception {
        String[] titles = {"帮助", "制作组"};
        // Starting from 继续游戏, this press and the first press in the loop reach 帮助. After the form
        // closes, the next press in the loop moves on to 制作组.
        Play.press(Play.DOWN);
        for (String title : titles) {
            Play.press(Play.DOWN);
            Play.press(Play.SELECT);
            // This pause gives the display time to switch to the form before it is read.
            Thread.sleep(300);
            Displayable form = Display.getDisplay(CatMID.instance).getCurrent();
            assertTrue(form instanceof Form);
            assertEquals(title, form.getTitle());
            // The form's commands are read through reflection; the first one is the button whose
            // label is checked.
            Method commands = Displayable.class.getDeclaredMethod("getCommands");
            commands.setAccessible(true);
            Command understood = (Command) ((java.util.Vector<?>) commands.invoke(form)).elementAt(0);
            assertEquals("了解", understood.getLabel());
            // Calling commandAction with the form as source acts as pressing 了解.
            CatMID.canvas.commandAction(understood, form);
            Play.waitUntil(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    // Done once the canvas is shown again with its popup menu open.
                    return Display.getDisplay(CatMID.instance).getCurrent() == CatMID.canvas && ((PopupMenu) Play.get(CatMID.canvas, "menu")).visible;
                }
            });
        }
    }

    @Test
    public void quitSavesTheRunningGameAndEndsTheMidlet() throws Exception {
        Play.newGame(1);
        Play.press(Play.SOFT_LEFT);
        Play.press(Play.UP);
        Play.press(Play.SELECT); // 退出
        Play.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                // CatMID.instance is null once the MIDlet has ended.
                return CatMID.instance == null;
            }
        });
        // The expected value is a byte so that it equals the boxed Byte that reflection returns.
        assertEquals((byte) 5, Play.get(CatMID.canvas, "loopState"));
        // Opening with false fails unless quitting created the store; a first record over 100
        // bytes shows that a game was written.
        RecordStore store = RecordStore.openRecordStore("china", false);
        assertTrue(store.getRecord(1).length > 100);
    }
}
