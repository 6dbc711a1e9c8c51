/*
 * MIDlet entry point: builds the main canvas once and shows it, and offers static display lookup
 * and shutdown through the saved instance.
 */
package China;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CatMID extends MIDlet {
	static CatMID instance; // 保存了MIDlet实例
	static MainCanvas canvas = null;

	public CatMID() //新建类实例
	{
		instance = this;
	}

	public void startApp() { // 程序启动入口
		// A canvas that already exists is kept, so a resumed startApp does not create a second
		// one.
		if (canvas == null) {
			// 初始化主画布并显示
			canvas = new MainCanvas(this);
			Display.getDisplay(instance).setCurrent(canvas);
		}
	}

	static Display getDisplay() {
		return Display.getDisplay(instance);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}

	public static void exit() {
		canvas.stopGame();
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}
