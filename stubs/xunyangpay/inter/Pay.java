/*
 * Stand-in for the billing SDK's payment interface, which cannot be had here: only the members
 * that the game calls.
 */
package xunyangpay.inter;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public interface Pay {
	/** The picture that the payment screen shows. */
	void setPicUrl(String url);

	/** Asks for a payment; true only when it is paid. */
	boolean pay(MIDlet midlet, Displayable back, int amount, String code, int mode);

	/** Leaves the application. */
	void exit(MIDlet midlet);
}
