/*
 * Full-screen canvas that draws a fee image and reacts to two soft-key codes. Code -7 hands the
 * midlet to the payment object's exit, and -6 runs a payment with a new GameScreen. On success it
 * saves a record under the name cMain checks, then calls startApp again. Both actions run on new
 * threads, so keyPressed returns at once.
 */
import java.util.Timer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import xunyang.PayFactory;

import xunyangpay.inter.Pay;

public class MyCanvas extends Canvas {
	public static Timer timer;
	RecordManager rm = new RecordManager();
	static short keyLimit = 70;
	private Main midlet;

	public MyCanvas() {
	}

	private String direction;

	public MyCanvas(Main main) {
		direction = "2=up 8=dn 4=left 6=right";
		midlet = main;
	}
	private Image image = null;

	public void paint(Graphics g) {
		try {
			// The image is created again on every repaint; any failure only prints a message and
			// leaves the canvas undrawn.
			image = Image.createImage("/fee.png");
			this.setFullScreenMode(true);
			g.drawImage(image, 0, 0, 0);
		} catch (Exception e) {
			System.out.println("报错了，请查看原因");
		}
	}
	
	protected final void keyPressed(int keyCode) {
		switch (keyCode) {
		case -7:
			new Thread(new Runnable() {
				public void run() {
					Pay pay = PayFactory.getPay();
					pay.exit(midlet);
				}
			}).start();
			break;
		case -6:
			new Thread(new Runnable() {
				public void run() {
					try {
						Pay pay = PayFactory.getPay();
						pay.setPicUrl("/title.png");
						boolean fee_sucess = pay.pay(midlet, new GameScreen(),8,"",0 );
						if (fee_sucess) {
							String sts[] = { "aaaa" };
							rm.Save(sts, "zhongjiezhe");
							midlet.startApp();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
			break;
		default:
			break;
		}
	}
	
}
