import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 4: the right soft key on the payment screen ends the MIDlet.
 */
public class ExitTest {

	@Test
	public void rightSoftKeyEndsTheMidlet() throws InterruptedException {
		PhoneTest.startPhone("cMain");
		cMain midlet = (cMain) MIDletBridge.getCurrentMIDlet();
		PhoneTest.showPayment(midlet).keyPressed(-7);
		for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
			Thread.sleep(50);
		}
		assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
	}
}
