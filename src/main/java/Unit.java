import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A unit on the battle map. States: 0 stand, 1 walk, 3 in place, 4 hit, 5 attack, 6 done,
 * 8 dying, 10 healed. States 4, 8 and 10 are reactions that play for a delay of ticks while
 * Unit.lock counts them.
 */
public final class Unit {
	/** Tiles given as {x, y}, on which a player unit can't be reached straight by a type 1 unit. */
	public static byte[][] blockedTiles = new byte[0][];
	/** The number of reactions still playing. */
	public static int lock;
	/** A new round starts by itself once no AI unit is left to act. */
	public static boolean autoEnd = true;
	static final int REACTION_TICKS = 10;

	public int id;
	public int side;
	public int type;
	public int x;
	public int y;
	/** 0 up, 1 down, 2 left, 3 right: the last step walked. */
	public int facing;
	public int hp;
	public int maxHp;
	/** Negative for a type 3 unit, whose attack heals. */
	public int attackPower;
	public int defense;
	public int moveRange;
	public int attackRange;
	public int cooldown;
	public byte state;
	public int flags;
	public boolean active;
	public boolean dead;
	public boolean finished;
	public boolean retreating;
	public boolean passive = true;
	public boolean untargetable;
	public boolean pathOpen;
	public boolean commandReady;
	public boolean spriteDirty;
	public int timer;
	public Vector moveTarget;
	public byte[] attackTargets;
	public Unit attackTarget;
	public Unit nearestEnemy;
	/** Tiles as {x, y, steps}. */
	public byte[][] reachableTiles;
	public Sprite sprite;
	private Vector path;
	private int pathStep;
	private byte stateBefore;

	public Unit(int id, int side, int type, int x, int y, int hp, int maxHp, int attackPower, int defense, int moveRange, int attackRange) {
		this.id = id;
		this.side = side;
		this.type = type;
		this.x = x;
		this.y = y;
		this.facing = side == 0 ? 0 : 1;
		this.hp = hp;
		this.maxHp = maxHp;
		this.attackPower = attackPower;
		this.defense = defense;
		this.moveRange = moveRange;
		this.attackRange = attackRange;
		sprite = new Sprite(GameData.SPRITE_DATA, (Image) GameData.images.get(GameData.unitImageNames[type]));
		// Variant 0 draws the team overlay from Sprite.imageA, variant 1 from Sprite.imageB.
		sprite.variant = side;
		sprite.setLoopLimit(-1);
	}

	/**
	 * reachableTiles becomes the tiles within range, less those nearer than minSteps. With walk
	 * the steps go around tiles that other units hold (unless UnitAi.ignoreUnits) and are
	 * searched on GameData.pathGrid; without it they are the Manhattan distance.
	 */
	public void buildArea(int range, boolean walk, int minSteps) {
		if (walk) {
			GameScreen.map.spread(GameData.pathGrid, x, y, range);
		}
		collect(range, minSteps, walk ? GameData.pathGrid : null, false);
	}

	public void buildTargetArea(int range, boolean walk, int minSteps) {
		buildArea(range, walk, minSteps);
	}

	/**
	 * reachableTiles becomes the square within range on both axes, less the unit's own tile.
	 * The square is not searched, so walk changes nothing.
	 */
	public void buildAreaAround(int range, boolean walk) {
		collect(range, 1, null, true);
	}

	public void buildTargetAreaAround(int range, boolean walk) {
		buildAreaAround(range, walk);
	}

	private void collect(int range, int minSteps, byte[][] walked, boolean square) {
		byte[][] tiles = new byte[GameData.mapRows * GameData.mapCols][];
		int count = 0;
		for (int ty = 0; ty < GameData.mapRows; ty++) {
			for (int tx = 0; tx < GameData.mapCols; tx++) {
				int dx = Math.abs(tx - x);
				int dy = Math.abs(ty - y);
				int steps = walked != null ? walked[ty][tx] - 1 : square ? Math.max(dx, dy) : dx + dy;
				if (steps >= 0 && steps >= minSteps && steps <= range) {
					tiles[count++] = new byte[] {(byte) tx, (byte) ty, (byte) steps};
				}
			}
		}
		reachableTiles = new byte[count][];
		System.arraycopy(tiles, 0, reachableTiles, 0, count);
	}

	/**
	 * The unit walks the path one tile a tick, at most moveRange steps, and stops before a tile
	 * that another unit holds.
	 */
	public void setPath(Vector steps) {
		path = steps;
		pathStep = 0;
	}

	/**
	 * States 4, 8 and 10 start a reaction; 4 and 10 return to the state before it.
	 */
	public void setState(byte newState) {
		if (newState == 4 || newState == 8 || newState == 10) {
			if (passive) {
				lock++;
				stateBefore = state;
			}
			passive = false;
			timer = REACTION_TICKS;
		}
		state = newState;
	}

	/** The length of the reaction that plays, in ticks. */
	public void setDelay(int ticks) {
		timer = ticks;
	}

	/** True when hp falls to 0 or below. A negative amount heals up to maxHp. */
	public boolean applyDamage(int amount) {
		hp -= amount;
		if (hp > maxHp) {
			hp = maxHp;
		}
		return hp <= 0;
	}

	/**
	 * One tick: a reaction counts down, a walk takes its next tile, an attack counts down until
	 * commandReady.
	 */
	public void step() {
		if (!passive) {
			if (--timer <= 0) {
				lock--;
				passive = true;
				if (state == 8) {
					dead = true;
					GameScreen.map.leaveTile(x, y);
				} else {
					state = stateBefore;
				}
			}
		} else if (state == 1) {
			if (pathStep < path.size() && pathStep < moveRange) {
				byte[] next = (byte[]) path.elementAt(pathStep);
				if (GameScreen.map.occupancy[next[1]][next[0]] == -128) {
					facing = next[1] < y ? 0 : next[1] > y ? 1 : next[0] < x ? 2 : 3;
					x = next[0];
					y = next[1];
					pathStep++;
					return;
				}
			}
			GameScreen.map.occupancy[y][x] = (byte) id;
			setState((byte) 3);
		} else if (state == 5 && !commandReady && --timer <= 0) {
			commandReady = true;
		}
	}
}
