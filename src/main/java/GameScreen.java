import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen. Its loop plays the units and the AI side a tick at a time and draws the map
 * with the units on it.
 */
public class GameScreen extends Canvas implements Runnable {
	public static int screenWidth;
	public static int screenHeight;
	public static GameMap map;
	public static String mapId;
	public static String stageCode;
	/** Attacks need a speed above 5. */
	public static int speed = 10;
	public static boolean roundEnded;
	public static boolean busy;
	public static int phase;
	public static boolean waiting;
	public static boolean menuOpen;
	public static Unit selectedUnit;
	public static Unit pendingTarget;
	static final int TILE = 16;
	static final int TICK_MILLIS = 150;
	public TileFont font;

	public GameScreen() {
		setFullScreenMode(true);
		screenWidth = getWidth();
		screenHeight = getHeight();
		font = new TileFont(new DataInputStream(getClass().getResourceAsStream("/font.bin")));
	}

	/** The image, or null when it can't be loaded. */
	public static Image loadImage(String name) {
		try {
			return Image.createImage(name);
		} catch (Exception e) {
			return null;
		}
	}

	/** Sets up the stage and starts the loop. */
	public void start() {
		GameData.loadStage(GameData.STAGE);
		new Thread(this).start();
	}

	public void run() {
		while (true) {
			tick();
			repaint();
			try {
				Thread.sleep(TICK_MILLIS);
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Every unit takes its step, the AI plans its next unit when none is acting, and the acting
	 * unit plays its plan.
	 */
	static void tick() {
		for (int i = GameData.units.firstSlot; i != -1; i = GameData.units.nextSlot[i]) {
			((Unit) GameData.units.valueAt(i)).step();
		}
		if (!UnitAi.actionPending) {
			UnitAi.planTurn();
		}
		UnitAi.runUnitStep();
	}

	protected void paint(Graphics g) {
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		byte[][] grid = GameData.pathGrid;
		for (int y = 0; y < GameData.mapRows; y++) {
			for (int x = 0; x < GameData.mapCols; x++) {
				g.setColor(grid[y][x] != 0 ? 0x5078c8 : (x + y) % 2 == 0 ? 0x3c8c3c : 0x348034);
				g.fillRect(x * TILE, y * TILE, TILE, TILE);
			}
		}
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
		for (int i = GameData.units.firstSlot; i != -1; i = GameData.units.nextSlot[i]) {
			Unit unit = (Unit) GameData.units.valueAt(i);
			if (!unit.dead) {
				unit.sprite.nextFrame(g, unit.x * TILE, unit.y * TILE);
				g.setColor(0xffffff);
				TileFont.drawString(g, String.valueOf(unit.hp), unit.x * TILE + TILE, unit.y * TILE + TILE, Graphics.BOTTOM | Graphics.RIGHT);
			}
		}
		Unit selected = selectedUnit;
		if (selected != null) {
			g.setColor(0xffff00);
			g.drawRect(selected.x * TILE, selected.y * TILE, TILE - 1, TILE - 1);
		}
	}
}
