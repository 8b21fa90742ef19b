import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet. The first startApp makes the GameScreen and starts its loop; later calls
 * show the same screen again.
 */
public class Main extends MIDlet {
	private GameScreen screen;

	public void startApp() {
		if (screen == null) {
			screen = new GameScreen();
			screen.start();
		}
		Display.getDisplay(this).setCurrent(screen);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean unconditional) {
	}
}
