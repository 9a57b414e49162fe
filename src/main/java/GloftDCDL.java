/*
 * Keeps one MIDlet instance and one GameScreen in static fields, creating each on the first start
 * and showing the screen on every start.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftDCDL extends MIDlet {

	public static GloftDCDL midlet;
	public static GameScreen mainScreen;

	public void startApp() {
		if (midlet == null) {
			midlet = this;
		}

		if (mainScreen == null) {
			mainScreen = new GameScreen();
		}

		Display.getDisplay(this).setCurrent(mainScreen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
		notifyDestroyed();

		mainScreen = null;
		midlet = null;
	}

}
