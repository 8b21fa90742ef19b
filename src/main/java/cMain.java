/*
 * MIDlet that, 25 seconds after each startApp, reads the record MyCanvas saves after a successful
 * payment. It shows the payment canvas only when that array is empty and cancels the timer after
 * this single run.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;

public class cMain extends Main {
	private RecordManager rm = new RecordManager();
	private Display dis;
	private MyCanvas canvas;
	public cMain() throws Exception {
		super();
		dis = Display.getDisplay(this);
		canvas = new MyCanvas(this);
	}
	Timer timer;
	String[] str = null;

	public void startApp() {
		super.startApp();
		timer = new Timer();
		timer.schedule(new MyTask(), 25000);
	}

	class MyTask extends TimerTask {
		public void run() {
			str = rm.Read("zhongjiezhe");
			System.out.println("str=" + str.length);
			if (str.length <= 0)
				dis.setCurrent(canvas);
			timer.cancel();
		}
	}
}
