import java.util.Vector;

/**
 * The battle map: the unit that holds each tile, and 4-way paths across it.
 */
public final class GameMap {
	/**
	 * Indexed [y][x]: the id of the unit on the tile, or -128 when it is free.
	 */
	public byte[][] occupancy;
	// Up, down, left, right.
	private static final int[][] STEPS = {{0, -1}, {0, 1}, {-1, 0}, {1, 0}};

	public GameMap(int cols, int rows) {
		occupancy = new byte[rows][cols];
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				occupancy[y][x] = -128;
			}
		}
	}

	public void leaveTile(int x, int y) {
		occupancy[y][x] = -128;
	}

	/**
	 * Fills grid[y][x] with 1 + the steps from fromX, fromY to each tile within maxSteps, and 0
	 * for the others. A tile that a unit holds is not entered unless UnitAi.ignoreUnits is set.
	 */
	public void spread(byte[][] grid, int fromX, int fromY, int maxSteps) {
		int rows = occupancy.length;
		int cols = occupancy[0].length;
		for (int y = 0; y < rows; y++) {
			for (int x = 0; x < cols; x++) {
				grid[y][x] = 0;
			}
		}
		int[] queue = new int[rows * cols];
		int head = 0;
		int tail = 0;
		grid[fromY][fromX] = 1;
		queue[tail++] = fromY * cols + fromX;
		while (head < tail) {
			int x = queue[head] % cols;
			int y = queue[head++] / cols;
			if (grid[y][x] > maxSteps) {
				continue;
			}
			for (int d = 0; d < STEPS.length; d++) {
				int nx = x + STEPS[d][0];
				int ny = y + STEPS[d][1];
				if (nx < 0 || ny < 0 || nx >= cols || ny >= rows || grid[ny][nx] != 0
						|| !UnitAi.ignoreUnits && occupancy[ny][nx] != -128) {
					continue;
				}
				grid[ny][nx] = (byte) (grid[y][x] + 1);
				queue[tail++] = ny * cols + nx;
			}
		}
	}

	/**
	 * A shortest path of at most maxSteps steps, as byte[] {x, y} steps from the one after the
	 * start to the goal; null when there is none, or when the goal is the start.
	 */
	public Vector findPath(int fromX, int fromY, int toX, int toY, int maxSteps) {
		int rows = occupancy.length;
		int cols = occupancy[0].length;
		if (toX < 0 || toY < 0 || toX >= cols || toY >= rows || fromX == toX && fromY == toY) {
			return null;
		}
		byte[][] grid = new byte[rows][cols];
		spread(grid, fromX, fromY, maxSteps);
		if (grid[toY][toX] == 0) {
			return null;
		}
		// Walks back from the goal, each time to a neighbour one step nearer the start.
		Vector path = new Vector();
		int x = toX;
		int y = toY;
		while (grid[y][x] > 1) {
			path.insertElementAt(new byte[] {(byte) x, (byte) y}, 0);
			for (int d = 0; d < STEPS.length; d++) {
				int nx = x + STEPS[d][0];
				int ny = y + STEPS[d][1];
				if (nx >= 0 && ny >= 0 && nx < cols && ny < rows && grid[ny][nx] == grid[y][x] - 1) {
					x = nx;
					y = ny;
					break;
				}
			}
		}
		return path;
	}
}
