/*
 * Drives the AI side through UnitAi.planTurn and GameScreen.tick on small stages built from unit
 * rows, then checks hit points, positions, plans, the AI scoring tables and the map's occupancy
 * grid. Each test calls stage first, so units and the shared statics that gate a turn start fresh.
 * Tests that change GameScreen.speed or UnitAi.ignoreUnits put them back in a finally block,
 * because these statics outlive the test.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Job 7: the AI side's turns, and the rules of the battle they rest on.
 */
public class UnitAiTest {

	/** A player unit of type 0 on 3,10, and an AI unit of type 0 on the tile north of it. */
	static final int[] PLAYER = {1, 0, 0, 3, 10, 20, 20, 5, 3, 3, 1};
	/**
	 * Its y of 9 puts it one step from PLAYER's 3,10, which is within its range of 1.
	 */
	static final int[] AI_BESIDE = {11, 1, 0, 3, 9, 18, 18, 5, 3, 3, 1};

	/** Units given as GameData.STAGE gives them: id, side, type, x, y, hp, maxHp, attack, defense, move, range. */
	static void stage(int[][] units) {
		GameData.loadStage(units);
		// Clearing the lock and the pending action keeps a test's leftover state from holding up
		// the next turn.
		Unit.lock = 0;
		UnitAi.actionPending = false;
	}

	static Unit unit(int id) {
		return (Unit) GameData.units.getById(id);
	}

	static void ticks(int count) {
		for (int i = 0; i < count; i++) {
			GameScreen.tick();
		}
	}

	static byte[] lastStep(Vector path) {
		// Each step is a byte pair of x then y, as the checks against a unit's x and y show.
		return (byte[]) path.lastElement();
	}

	@Test
	public void aiUnitAttacksThePlayerUnitBesideIt() {
		stage(new int[][] {PLAYER, AI_BESIDE});
		// Thirty ticks are enough for the plan and the hit, which takes PLAYER from 20 to 15.
		ticks(30);
		assertEquals(15, unit(1).hp);
	}

	@Test
	public void aiUnitAttacksFromItsTileOrWalksToATileToAttackFrom() {
		stage(new int[][] {PLAYER, AI_BESIDE});
		// An id in the turn order with no unit is passed over.
		TurnOrder.order[2] = 99;
		TurnOrder.order[3] = 0;
		UnitAi.planTurn();
		// Flag bit 1 is set when the unit attacks from the tile it stands on, so it has no move
		// target.
		assertTrue((unit(11).flags & 1) != 0);
		assertSame(unit(1), unit(11).attackTarget);
		assertNull(unit(11).moveTarget);

		// On 3,7 the unit is three steps away with a move of 3, so it must walk before it attacks.
		stage(new int[][] {PLAYER, {11, 1, 0, 3, 7, 18, 18, 5, 3, 3, 1}});
		UnitAi.planTurn();
		assertSame(unit(1), unit(11).attackTarget);
		byte[] to = lastStep(unit(11).moveTarget);
		assertEquals(1, Math.abs(to[0] - 3) + Math.abs(to[1] - 10));
		ticks(10);
		assertEquals(to[0], unit(11).x);
		assertEquals(to[1], unit(11).y);
		// Occupancy is indexed by y, then x, and holds the id of the unit on that tile.
		assertEquals(11, GameScreen.map.occupancy[to[1]][to[0]]);
	}

	@Test
	public void scoringRowHoldsEachOpponentOnceWithItsScoreInOrder() {
		int[][] around = {{5, 4}, {5, 6}, {4, 5}, {6, 5}, {4, 4}, {6, 6}, {4, 6}, {6, 4}, {5, 3}, {5, 7}};
		int[][] units = new int[around.length + 1][];
		units[0] = new int[] {11, 1, 0, 5, 5, 18, 18, 5, 3, 3, 1};
		for (int i = 0; i < around.length; i++) {
			units[i + 1] = new int[] {i + 1, 0, 0, around[i][0], around[i][1], 20, 20, 5, 3, 3, 1};
		}
		// Ten opponents in range fill the row's 20 slots with nine pairs, on any stage.
		for (int allOpponents = 0; allOpponents < 2; allOpponents++) {
			stage(units);
			if (allOpponents == 1) {
				GameScreen.mapId = "2";
				GameScreen.stageCode = "10d";
			}
			UnitAi.planTurn();
			// The count is 1 + 2 × 9 pairs, and it stays the same with or without the stage 10d
			// settings.
			assertEquals(19, UnitAi.attackCounts[0][0]);
		}
		// Stage 10d scores an opponent in range once.
		stage(new int[][] {PLAYER, AI_BESIDE});
		GameScreen.mapId = "2";
		GameScreen.stageCode = "10d";
		UnitAi.planTurn();
		// 3 is 1 + 2 × 1 pair, for the single opponent.
		assertEquals(3, UnitAi.attackCounts[0][0]);
		// Unit 2, level with the attacker, scores -10 against unit 1's -12 and comes first.
		stage(new int[][] {PLAYER, {2, 0, 0, 2, 9, 30, 30, 5, 3, 3, 1}, AI_BESIDE});
		UnitAi.planTurn();
		assertEquals(2, UnitAi.attackTable[0][1]);
		assertEquals(-10, UnitAi.attackTable[0][2]);
		assertSame(unit(2), unit(11).attackTarget);
	}

	@Test
	public void atLowSpeedTheAttackIsSkippedAndTheTurnEnds() {
		stage(new int[][] {PLAYER, AI_BESIDE});
		GameScreen.phase = 0;
		GameScreen.speed = 5;
		try {
			ticks(30);
		} finally {
			GameScreen.speed = 10;
		}
		assertEquals(20, unit(1).hp);
		// At speed 5 no hit lands, and the phase moves from 0 to 6.
		assertEquals(6, GameScreen.phase);
	}

	@Test
	public void healerPlansOnlyHurtAlliesAndHealsUpToMaxHp() {
		int[][] units = {{14, 1, 3, 5, 5, 12, 12, -4, 2, 3, 1}, {11, 1, 0, 5, 6, 18, 18, 5, 3, 3, 1}, {1, 0, 0, 5, 12, 20, 20, 5, 3, 3, 1}};
		stage(units);
		UnitAi.planTurn();
		// Every ally is at full hp, so the healer has nothing to plan.
		assertNull(unit(14).attackTarget);

		stage(units);
		unit(11).hp = 16;
		UnitAi.planTurn();
		assertSame(unit(11), unit(14).attackTarget);
		ticks(30);
		// 16 plus the heal is capped at the maxHp of 18.
		assertEquals(18, unit(11).hp);
	}

	@Test
	public void lowHpTakesTheRetreatDetour() {
		stage(new int[][] {{11, 1, 0, 2, 1, 4, 18, 5, 3, 3, 1}, PLAYER});
		UnitAi.planTurn();
		assertTrue((unit(11).flags & 4) != 0);
		assertNotNull(unit(11).moveTarget);
		ticks(10);
		assertTrue(unit(11).retreating);
	}

	@Test
	public void killGoesThroughDyingToDeadAndFreesTheTile() {
		// With 3 hp, one hit of the kind that took 5 hp above is enough to kill.
		stage(new int[][] {{1, 0, 0, 3, 10, 3, 20, 5, 3, 3, 1}, AI_BESIDE});
		boolean dying = false;
		for (int i = 0; i < 40 && !unit(1).dead; i++) {
			GameScreen.tick();
			dying |= unit(1).state == 8;
		}
		assertTrue(dying);
		assertTrue(unit(1).dead);
		// -128 marks the freed tile as empty.
		assertEquals(-128, GameScreen.map.occupancy[10][3]);
		assertEquals(0, Unit.lock);
	}

	@Test
	public void newRoundStartsWhenNoAiUnitIsLeftToAct() {
		stage(new int[][] {PLAYER, {11, 1, 0, 3, 2, 18, 18, 5, 3, 3, 1}});
		unit(11).setState((byte) 6);
		GameScreen.tick();
		assertEquals(0, unit(11).state);
		assertEquals(6, GameScreen.phase);
	}

	@Test
	public void findPathGoesAroundUnitsUnlessIgnoredAndFailsWhenWalledIn() {
		GameMap map = new GameMap(3, 3);
		map.occupancy[0][1] = 5;
		map.occupancy[1][1] = 6;
		// The detour runs down the left column and along the bottom row to the far corner, 6
		// steps, so a limit of 6 passes and a limit of 5 gives null.
		assertEquals(6, map.findPath(0, 0, 2, 0, 6).size());
		assertNull(map.findPath(0, 0, 2, 0, 5));
		UnitAi.ignoreUnits = true;
		try {
			// Ignoring units, the straight way (1,0) then (2,0) takes 2 steps.
			assertEquals(2, map.findPath(0, 0, 2, 0, 2).size());
		} finally {
			UnitAi.ignoreUnits = false;
		}
		map.occupancy[2][1] = 7;
		// With all three tiles of the middle column taken, no limit finds a path.
		assertNull(map.findPath(0, 0, 2, 0, 100));
	}

	@Test
	public void typeOneUnitWalksRingByRingTowardAUnitOnABlockedTile() {
		int[][] units = {{12, 1, 1, 7, 6, 20, 20, 6, 3, 4, 1}, {3, 0, 1, 7, 10, 22, 22, 6, 4, 4, 1}};
		stage(units);
		UnitAi.planTurn();
		assertTrue(unit(12).pathOpen);
		assertEquals(1, unit(12).moveTarget.size());
		assertEquals(7, lastStep(unit(12).moveTarget)[1]);

		stage(units);
		// With an empty blockedTiles the path is not open, and the unit's last step lands on y 9
		// instead of y 7.
		Unit.blockedTiles = new byte[0][];
		UnitAi.planTurn();
		assertFalse(unit(12).pathOpen);
		assertEquals(9, lastStep(unit(12).moveTarget)[1]);
	}
}
