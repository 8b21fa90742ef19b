/*
 * Runs cMain on a headless MicroEmulator phone whose record stores are kept in memory. The tests
 * check the stage it starts, its trial check and the left soft key on its payment screen. The
 * phone starts once for the class, and the MIDlet and its GameScreen are kept in statics. Before
 * each test the trial store is deleted and the game screen is shown again, so every test starts
 * with no record and the game in view.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import xunyang.PayFactory;
import xunyangpay.inter.Pay;

/**
 * Jobs 1 to 3: the phone starts cMain; its trial check and payment screen.
 */
public class PhoneTest {
	static cMain midlet;
	static GameScreen game;

	/** Starts the phone, with this MIDlet or, for null, only its launcher. */
	static void startPhone(String midletClass) {
		// A null class starts only the launcher, which gives SpriteTest a working display without
		// a MIDlet.
		Headless.main(midletClass == null ? new String[] {"--rms", "memory"}
				: new String[] {"--rms", "memory", "--appclassloader", "system", midletClass});
	}

	static Displayable current(MIDlet m) {
		return Display.getDisplay(m).getCurrent();
	}

	/** Waits up to 5 s for the MIDlet to show a screen of this class. */
	static Displayable waitForScreen(MIDlet m, Class screen) throws InterruptedException {
		// Polls every 50 ms for at most 100 rounds; if the screen never appears, the assertion
		// after the loop fails the test.
		for (int i = 0; i < 100 && !screen.isInstance(current(m)); i++) {
			Thread.sleep(50);
		}
		assertTrue(screen.isInstance(current(m)));
		return current(m);
	}

	/** The trial check with an empty store: the payment screen. */
	static MyCanvas showPayment(cMain m) throws InterruptedException {
		// Runs the trial check on this thread. With the store deleted before each test, it finds
		// no record and shows MyCanvas.
		m.new MyTask().run();
		return (MyCanvas) waitForScreen(m, MyCanvas.class);
	}

	@BeforeClass
	public static void start() throws InterruptedException {
		startPhone("cMain");
		midlet = (cMain) MIDletBridge.getCurrentMIDlet();
		game = (GameScreen) waitForScreen(midlet, GameScreen.class);
	}

	@Before
	public void backToTheGame() throws Exception {
		try {
			// Deleting a store that is absent throws, and that is ignored: either way the test
			// begins with no record.
			RecordStore.deleteRecordStore("zhongjiezhe");
		} catch (Exception e) {
		}
		Display.getDisplay(midlet).setCurrent(game);
		waitForScreen(midlet, GameScreen.class);
	}

	@Test
	public void startShowsTheStageWithItsBattleRunning() throws InterruptedException {
		for (int i = 0; i < GameData.STAGE.length; i++) {
			assertEquals(GameData.STAGE[i][0], TurnOrder.order[i]);
		}
		Unit player = (Unit) GameData.units.getById(1);
		assertEquals(player.id, GameScreen.map.occupancy[player.y][player.x]);
		// The player's type 0 unit is drawn on its tile from its atlas (its head, above the hp).
		Image screen = Image.createImage(GameScreen.screenWidth, GameScreen.screenHeight);
		game.paint(screen.getGraphics());
		int[] drawn = new int[1];
		int[] atlas = new int[1];
		screen.getRGB(drawn, 0, 1, player.x * GameScreen.TILE + 7, player.y * GameScreen.TILE + 1, 1, 1);
		player.sprite.atlas.getRGB(atlas, 0, 1, 7, 1, 1, 1);
		assertEquals(atlas[0], drawn[0]);
		// The loop runs: the AI side acts.
		for (int i = 0; i < 100 && GameScreen.selectedUnit == null; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, GameScreen.selectedUnit.side);
	}

	@Test
	public void trialCheckShowsPaymentUnlessTheRecordIsThere() throws Exception {
		showPayment(midlet);
		Display.getDisplay(midlet).setCurrent(game);
		// With the record now present, the second check must leave the game screen current; the
		// sleep gives any wrong screen change time to show.
		new RecordManager().Save(new String[] {"aaaa"}, "zhongjiezhe");
		midlet.new MyTask().run();
		Thread.sleep(300);
		assertSame(game, current(midlet));
	}

	@Test
	public void leftSoftKeyUnpaidKeepsThePaymentScreen() throws Exception {
		MyCanvas canvas = showPayment(midlet);
		canvas.keyPressed(-6);
		Thread.sleep(500);
		assertEquals(0, new RecordManager().Read("zhongjiezhe").length);
		assertSame(canvas, current(midlet));
	}

	@Test
	public void leftSoftKeyPaidSavesTheRecordAndReturnsToTheGame() throws Exception {
		// Kept so the finally block can restore it, leaving later tests the pay object they
		// started with.
		Pay standIn = PayFactory.pay;
		PayFactory.pay = new Pay() {
			public void setPicUrl(String url) {
			}

			public boolean pay(MIDlet m, Displayable back, int amount, String code, int mode) {
				return true;
			}

			public void exit(MIDlet m) {
			}
		};
		try {
			showPayment(midlet).keyPressed(-6);
			// Paid: the same GameScreen instance comes back and the store then holds exactly one
			// record, "aaaa".
			assertSame(game, waitForScreen(midlet, GameScreen.class));
			assertArrayEquals(new String[] {"aaaa"}, new RecordManager().Read("zhongjiezhe"));
		} finally {
			PayFactory.pay = standIn;
		}
	}

	@Test
	public void savingReplacesTheStoresRecords() {
		RecordManager rm = new RecordManager();
		// Save deletes the store before it writes, so the second call leaves only "c" rather than
		// three records.
		rm.Save(new String[] {"a", "b"}, "zhongjiezhe");
		rm.Save(new String[] {"c"}, "zhongjiezhe");
		assertArrayEquals(new String[] {"c"}, rm.Read("zhongjiezhe"));
	}
}
