/*
 * Stand-in for the billing SDK, which cannot be had here. Its Pay never takes a payment: pay
 * answers unpaid, and exit ends the MIDlet.
 */
package xunyang;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import xunyangpay.inter.Pay;

public class PayFactory {
	/** The Pay that getPay hands out. */
	public static Pay pay = new Pay() {
		public void setPicUrl(String url) {
		}

		public boolean pay(MIDlet midlet, Displayable back, int amount, String code, int mode) {
			return false;
		}

		public void exit(MIDlet midlet) {
			midlet.notifyDestroyed();
		}
	};

	public static Pay getPay() {
		return pay;
	}
}
