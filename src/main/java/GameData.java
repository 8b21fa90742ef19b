import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * The battle's data: the units, their atlases, the move area on show, and the one stage.
 */
public final class GameData {
	public static final String SPRITE_DATA = "/unit.slh";
	public static UnitTable units;
	/** Atlas name to Image. */
	public static Hashtable images = new Hashtable();
	/** Atlas names by unit type. */
	public static String[] unitImageNames = {"/unit0.png", "/unit1.png", "/unit2.png", "/unit3.png"};
	/** The acting unit's move area: 1 + its steps to a tile, 0 off the area. */
	public static byte[][] pathGrid;
	public static int mapRows;
	public static int mapCols;

	/**
	 * The stage's units in acting order: id, side, type, x, y, hp, maxHp, attack, defense, move
	 * range, attack range. Side 0 is the player's, side 1 the AI's; a type 3 unit's attack heals.
	 * Unit 11 starts wounded.
	 */
	static final int[][] STAGE = {
		{1, 0, 0, 3, 10, 20, 20, 5, 3, 3, 1},
		{2, 0, 2, 5, 11, 16, 16, 4, 2, 3, 2},
		{3, 0, 1, 7, 10, 22, 22, 6, 4, 4, 1},
		{11, 1, 0, 2, 1, 4, 18, 5, 3, 3, 1},
		{12, 1, 1, 5, 2, 20, 20, 6, 3, 4, 1},
		{13, 1, 2, 8, 1, 14, 14, 4, 2, 3, 2},
		{14, 1, 3, 5, 0, 12, 12, -4, 2, 3, 1},
	};

	/**
	 * Sets up a stage given as STAGE is: the map, the atlases, the units on their tiles and the
	 * acting order.
	 */
	public static void loadStage(int[][] stage) {
		mapCols = 11;
		mapRows = 13;
		GameScreen.mapId = "1";
		GameScreen.stageCode = "1a";
		GameScreen.map = new GameMap(mapCols, mapRows);
		pathGrid = new byte[mapRows][mapCols];
		for (int i = 0; i < unitImageNames.length; i++) {
			Image image = GameScreen.loadImage(unitImageNames[i]);
			if (image != null) {
				images.put(unitImageNames[i], image);
			}
		}
		Sprite.imageA = GameScreen.loadImage("/team0.png");
		Sprite.imageB = GameScreen.loadImage("/team1.png");
		// A type 1 unit walks only one ring at a time toward the player's unit on 7,10.
		Unit.blockedTiles = new byte[][] {{7, 10}};
		units = new UnitTable(stage.length);
		for (int i = 0; i < stage.length; i++) {
			int[] u = stage[i];
			units.add(u[0], new Unit(u[0], u[1], u[2], u[3], u[4], u[5], u[6], u[7], u[8], u[9], u[10]));
			GameScreen.map.occupancy[u[4]][u[3]] = (byte) u[0];
			TurnOrder.order[i] = u[0];
		}
		TurnOrder.order[stage.length] = 0;
	}
}
