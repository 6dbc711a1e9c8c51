/*
 * Starting the MIDlet and pressing a key past the splash leaves the main menu visible with its
 * five entries in order.
 */
package China;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void keySkipsSplashToTitleAndMainMenu() throws Exception {
        MainCanvas canvas = Play.start();
        PopupMenu menu = (PopupMenu) Play.get(canvas, "menu");
        assertTrue(menu.visible);
        assertArrayEquals(new String[] {"继续游戏", "新游戏", "帮助", "制作组", "退出"}, (String[]) Play.get(menu, "items"));
    }
}
