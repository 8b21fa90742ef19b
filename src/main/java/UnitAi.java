/*
 * Plans and carries out automatic moves and attacks for units on the tile map. planTurn walks
 * TurnOrder.order and fills attackTable with rows that hold a unit id followed by (opponent id,
 * score) pairs, ranked by scoreAttack. It then gives units either an attack tile
 * (FLAG_ATTACK_READY or a moveTarget), a retreat path (bit 4) or a path toward their nearest enemy
 * (FLAG_MOVE_TOWARD). runUnitStep is then called repeatedly for the unit in row attackIndex and
 * moves it through states 0, 1, 3, 5 and 6, applying damage in state 5. The helpers build tile
 * areas on units and query GameScreen.map for paths and occupancy. planTurn has to run before
 * runUnitStep because it resets attackIndex and the tables runUnitStep reads, and resetUnits
 * returns every unit to state 0 for a new round.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Holds no instance state: plans live in the static tables and on the Unit objects, and each
 * helper reads a unit's reachableTiles right after building an area on it, since several helpers
 * build areas on the same units one after another.
 */
public final class UnitAi
{
    // ---- Constants ----
    private static final int PAIR_STRIDE = 2;
    /**
     * Tile lists are flat byte arrays with x at an even index and y at the next one; attackTable
     * rows use the same stride, with an opponent id at each odd slot and its score right after it.
     */
    private static final int PAIR_SECOND = 1;
    /**
     * Start value for the closest-enemy search in planTurn and the distance limit for setting
     * nearestEnemy in seekTarget; an enemy 100 or more tiles away (Manhattan) is never recorded by
     * either.
     */
    private static final int ENEMY_SCAN_RADIUS = 100;
    /**
     * State 5 attacks, including a retreating unit's, need GameScreen.speed above this. At or
     * below it a unit in state 3 ends its turn without attacking.
     */
    private static final int SLOW_SPEED = 5;
    /**
     * Countdown given to unit.timer when runUnitStep puts a unit into state 5.
     */
    private static final int DEFAULT_TIMER = 10;

    /**
     * Values of Unit.facing; collectAttackTargets and scoreAttack both favour the same side of the
     * target: larger y for FACING_UP, smaller y for FACING_DOWN, larger x for FACING_LEFT and
     * smaller x for FACING_RIGHT.
     */
    private static final int FACING_UP = 0;
    private static final int FACING_DOWN = 1;
    private static final int FACING_LEFT = 2;
    private static final int FACING_RIGHT = 3;

    // ---- Flag bits for unit.flags ----
    private static final int FLAG_ATTACK_READY = 1;
    /**
     * Bit 4 marks the low-hp retreat plan. planTurn and runUnitStep use it as a literal, so it
     * must stay clear of these values.
     */
    private static final int FLAG_MOVE_TOWARD = 2;

    // ========== AI turn planning ==========

    // attack pair/power score matrix [unit_index][candidate_index]
    public static int[][] attackTable = new int[20][20];
    // score candidate counts per unit
    public static int[][] attackCounts = new int[20][1];
    // nearest enemy found during the scan
    public static Unit closestTarget;
    // set while findPath runs its path search
    public static boolean ignoreUnits = false;
    // set while an AI unit is acting
    public static boolean actionPending;
    /**
     * Generator behind randomInt, created once in the static block below.
     */
    public static Random random;
    // current index into attackTable for stepping units
    public static int attackIndex;

    static
    {
        random = new Random();
    }

    // scores the attack options of the AI units in turn order and picks a move or attack target for them
    public static void planTurn()
    {
        // scoreSlot is the next free slot of the row being filled and candidateIdx the row number;
        // scoreSlot starts again at 0 for each scanned unit.
        int scoreSlot = 0;
        int candidateIdx = 0;
        // bestSoFar tracks the closest enemy Manhattan distance during scan
        int bestSoFar = ENEMY_SCAN_RADIUS;
        // Clear the shared results so runUnitStep starts again from row 0 of the new table.
        closestTarget = null;
        actionPending = false;
        attackIndex = 0;
        // Every slot becomes 100 and every count -1; a row whose count stays -1 is skipped by the
        // attack planning loop below.
        for (int r = 0; r < attackTable.length; r++)
            for (int c = 0; c < attackTable[r].length; c++)
            {
                attackTable[r][c] = 100;
                attackCounts[r][0] = -1;
            }
        // The time of each planning phase is printed to standard output.
        long scanStart = System.currentTimeMillis();
        int i;
        // The scan ends at the first zero entry of TurnOrder.order; i is advanced before the next
        // test, so the check below sees the entry after this unit.
        for (i = 0; TurnOrder.order[i] != 0;)
        {
            Unit unit = (Unit)GameData.units.getById(TurnOrder.order[i++]);
            // When the next entry is zero this unit is the last in the order, so the round is
            // flagged as ended.
            if (TurnOrder.order[i] == 0)
                GameScreen.roundEnded = true;
            // Skip missing, finished and state-6 units; an inactive unit is still planned, but
            // only if it is on side 1 and alive.
            if (unit == null || !unit.active && (unit.side != 1 || unit.dead) || unit.state == 6 || unit.finished)
                continue;
            actionPending = true;
            // Jumping i to 50 makes the loop test read TurnOrder.order[50], so units after this
            // one get a row only if that entry is nonzero.
            i = 50;
            // Each planned unit starts with no path and in state 0, the state runUnitStep acts
            // from.
            unit.moveTarget = null;
            unit.setState((byte)0);
            // A unit with hp 4 or less that has not retreated yet gets a row holding only its id,
            // plus a detour path computed against tile (10,10). If a path is found, bit 4 marks
            // the retreat and scoring is skipped. If not, candidateIdx has already moved on, so
            // scoring fills the next row and the retreat row keeps count -1.
            if (unit.hp <= 4 && !unit.retreating)
            {
                attackTable[candidateIdx++][0] = unit.id;
                unit.moveTarget = computeDetourPath(unit, 10, 10);
                if (unit.moveTarget != null)
                {
                    unit.flags |= 4;
                    continue;
                }
            }
            // Walk all units through the slot-linked list; nextSlot is read before any continue,
            // so the walk always advances.
            int unitSlot = GameData.units.firstSlot;
            while (unitSlot != -1) 
            {
                Unit opp = (Unit)GameData.units.valueAt(unitSlot);
                unitSlot = GameData.units.nextSlot[unitSlot];
                // Since && binds before ||, an opponent is skipped if it is the unit itself, in
                // state 8 or dead. It is also skipped when both units are inactive and the pair is
                // neither a type-3 side-1 unit with a side-1 opponent nor a non-type-3 unit with a
                // side-0 opponent. When either unit is active, every other live opponent is
                // scanned.
                if (opp == unit || 
                    ((unit.side != 1 || unit.type != 3 || opp.side != 1) && 
                    (opp.side != 0 || unit.type == 3) && 
                    !unit.active && !opp.active || 
                    opp.state == 8 || 
                    opp.dead)
                )
                    continue;
                // The first opponent that passes writes the unit's id into slot 0 even if it adds
                // no pair, which leaves the row's count at 1 when no opponent is in range.
                if (scoreSlot == 0)
                    attackTable[candidateIdx][scoreSlot++] = unit.id;
                // Add an (opponent id, score) pair when isInRange finds the opponent inside this
                // unit's reach; a type-3 unit only takes opponents below full hp. The limit of 19
                // allows at most nine pairs, in slots 1 to 18.
                if (isInRange(opp, unit) && (unit.type != 3 || opp.maxHp != opp.hp) && scoreSlot < 19)
                {
                    attackTable[candidateIdx][scoreSlot++] = opp.id;
                    attackTable[candidateIdx][scoreSlot++] = scoreAttack(unit, opp);
                }
                else if (GameScreen.mapId.equals("2") && GameScreen.stageCode.equals("10d") && scoreSlot < 19)
                {
                    // On map 2 with stage 10d, an opponent that fails the range test is scored
                    // anyway, so every scanned opponent there gets a pair while slots remain.
                    attackTable[candidateIdx][scoreSlot++] = opp.id;
                    attackTable[candidateIdx][scoreSlot++] = scoreAttack(unit, opp);
                }
                // Manhattan distance. Only the first row, or any row while no target is known yet,
                // searches for the closest opponent; later rows reuse closestTarget. Because
                // bestSoFar starts at ENEMY_SCAN_RADIUS, opponents that far away are never picked.
                if (candidateIdx == 0 || closestTarget == null)
                {
                    int dist = Math.abs(opp.x - unit.x) + Math.abs(opp.y - unit.y);
                    if (bestSoFar > dist)
                    {
                        unit.nearestEnemy = opp;
                        bestSoFar = dist;
                        closestTarget = opp;
                    }
                } else
                {
                    unit.nearestEnemy = closestTarget;
                }
            }

            // Sort the pairs by score, highest first: each score slot k is compared with every
            // later score slot, and on a swap the id in the slot before it moves too. Example:
            // pairs (7,30),(9,50) become (9,50),(7,30).
            for (int k = 2; k < scoreSlot; k += PAIR_STRIDE)
            {
                for (int l = k + PAIR_STRIDE; l < scoreSlot; l += PAIR_STRIDE)
                    if (attackTable[candidateIdx][k] < attackTable[candidateIdx][l])
                    {
                        int tempScore = attackTable[candidateIdx][k];
                        attackTable[candidateIdx][k] = attackTable[candidateIdx][l];
                        attackTable[candidateIdx][l] = tempScore;
                        int tempId = attackTable[candidateIdx][k - 1];
                        attackTable[candidateIdx][k - 1] = attackTable[candidateIdx][l - 1];
                        attackTable[candidateIdx][l - 1] = tempId;
                    }
            }

            // The count stored is the number of used slots including slot 0; with two pairs it is
            // 5, and the loop below reads ids at slots 1 and 3.
            attackCounts[candidateIdx][0] = scoreSlot;
            candidateIdx++;
            scoreSlot = 0;
            bestSoFar = ENEMY_SCAN_RADIUS;
        }
        System.out.println((new StringBuffer()).append("getAtkList : ")
            .append(System.currentTimeMillis() - scanStart).toString());

        long atkPlanStart = System.currentTimeMillis();
        // for each unit, compute its valid attack targets (tile coords as 1D pairs)
        // and try to find a reachable tile from which to strike
        for (int row = 0; row < candidateIdx; row++)
        {
            // Rows with count -1 (retreat or unused) or 0 (no opponent scanned) are skipped.
            if (attackCounts[row][0] <= 0) continue;
            // Starts at slot 1 and steps by two, so slot visits only opponent ids and skips the
            // scores.
            for (int slot = PAIR_STRIDE - PAIR_SECOND; slot < attackCounts[row][0]; slot += PAIR_STRIDE)
            {
                if (attackTable[row][0] == -1)
                    continue;
                Unit attacker = (Unit)GameData.units.getById(attackTable[row][0]);
                Unit target = (Unit)GameData.units.getById(attackTable[row][slot]);
                // Stop at the first ranked opponent once the attacker already has a path, or when
                // that opponent is in state 8; lower-ranked opponents are then not tried.
                if (attacker.moveTarget != null || target.state == 8)
                    break;
                
                // An opponent of type -11 makes the attacker aim at the tiles from
                // buildMoveTargets instead of the tiles around that opponent.
                if (target.type == -11)
                    attacker.attackTargets = buildMoveTargets(attacker);
                else
                    attacker.attackTargets = collectAttackTargets(attacker, target);
                if (attacker.attackTargets != null)
                {
                    // Tiles are tried in list order, so the in-line tiles that
                    // collectAttackTargets puts first are preferred.
                    for (int k = 0; k < attacker.attackTargets.length; k += PAIR_STRIDE)
                    {
                        // occupancy is indexed [y][x]; if the attacker already stands on the tile,
                        // it can attack without moving.
                        if (GameScreen.map.occupancy[attacker.attackTargets[k + PAIR_SECOND]][attacker.attackTargets[k]] == attacker.id)
                        {
                            attacker.flags |= FLAG_ATTACK_READY;
                            attacker.attackTarget = target;
                            // Setting slot beyond the 20 slots a row holds also ends the opponent
                            // loop, so the first tile that works decides the plan.
                            slot = 100;
                            break;
                        }
                        if ((attacker.flags & FLAG_ATTACK_READY) == 0)
                        {
                            // Otherwise search a path of range 10 to the tile. An attacker whose
                            // position equals the tile also counts as ready, and a null path moves
                            // on to the next tile.
                            attacker.moveTarget = GameScreen.map.findPath(attacker.x, attacker.y, attacker.attackTargets[k], attacker.attackTargets[k + PAIR_SECOND], 10);
                            if (attacker.x == attacker.attackTargets[k] && attacker.y == attacker.attackTargets[k + PAIR_SECOND])
                            {
                                attacker.flags |= FLAG_ATTACK_READY;
                                attacker.attackTarget = target;
                                slot = 100;
                                break;
                            }
                        }
                        // A path found means the attacker moves first and then attacks this
                        // target.
                        if (attacker.moveTarget != null)
                        {
                            attacker.attackTarget = target;
                            slot = 100;
                            break;
                        }
                    }
                }
            }

        }
        System.out.println((new StringBuffer()).append("decide which player to atk : ").append(System.currentTimeMillis() - atkPlanStart).toString());
        long moveToNearStart = System.currentTimeMillis();
        // Second pass from the start of the turn order, without the jump to 50. The first side-1
        // unit left with no plan and a known nearestEnemy gets a path toward it, and the loop
        // stops there, so at most one unit gets FLAG_MOVE_TOWARD per call.
        for (i = 0; TurnOrder.order[i] != 0;)
        {
            Unit unit = (Unit)GameData.units.getById(TurnOrder.order[i++]);
            if (unit == null || unit.attackTarget != null || unit.dead || unit.side != 1 || unit.moveTarget != null || (unit.flags & FLAG_ATTACK_READY) != 0 || unit.state == 6)
                continue;
           
            if (unit.nearestEnemy == null)
                continue;
            // A type-1 unit whose pathOpen was set by isInRange heads for a tile in its own move
            // area lying toward the enemy; any other unit searches straight for the enemy's tile
            // with ignoreUnits raised.
            if (unit.moveTarget == null)
                if (unit.type == 1 && unit.pathOpen)
                    unit.moveTarget = findPathToward(unit, unit.nearestEnemy);
                else
                    unit.moveTarget = findPath(unit, unit.nearestEnemy);
            if (unit.moveTarget != null)
            {
                unit.flags |= FLAG_MOVE_TOWARD;
                break;
            }
        }
        System.out.println((new StringBuffer()).append("move to near player : ").append(System.currentTimeMillis() - moveToNearStart).toString());
        System.out.println();
    }

    // takes the first side-3 unit and builds its area; if a unit of another side than
    // the mover stands in it, rebuilds the area with the mover's attack range and drops
    // the tiles of the first area. Returns the remaining tiles as x,y pairs.
    private static byte[] buildMoveTargets(Unit movingUnit)
    {
        // avoidTiles stays null unless the first area holds a unit from a side other than the
        // mover's.
        byte avoidTiles[][] = null;
        int unitSlot = GameData.units.firstSlot;
        // Only the first side-3 unit in the list is used, because the body returns once it passes
        // the side check; null comes back only when no side-3 unit exists.
        do
        {
            if (unitSlot == -1)
                break;
            Unit ally = (Unit)GameData.units.valueAt(unitSlot);
            unitSlot = GameData.units.nextSlot[unitSlot];
            if (ally.side != 3)
                continue;
            // The first area uses that unit's cooldown as its radius.
            ally.buildArea(ally.cooldown, false, 0);
            // check if any tile of this area is occupied by a unit of another side;
            // if so, record that tile set as the "avoid" zone
            for (int j = 0; j < ally.reachableTiles.length; j++)
            {
                byte occupant;
                // -128 marks an empty tile in occupancy; a tile holding a unit of the mover's own
                // side does not set the avoid zone.
                if ((occupant = GameScreen.map.occupancy[ally.reachableTiles[j][1]][ally.reachableTiles[j][0]]) == -128)
                    continue;
                Unit target = (Unit)GameData.units.getById(occupant);
                if (target.side == movingUnit.side)
                    continue;
                avoidTiles = ally.reachableTiles;
                break;
            }

            if (avoidTiles != null)
            {
                // Rebuild with the mover's attack range and blank out, as -1, each tile that also
                // appeared in the first area, so only tiles the first area lacked remain.
                ally.buildArea(movingUnit.attackRange, true, 0);
                for (int u = 0; u < ally.reachableTiles.length; u++)
                    for (int v = 0; v < avoidTiles.length; v++)
                        if (avoidTiles[v][0] == ally.reachableTiles[u][0] && avoidTiles[v][1] == ally.reachableTiles[u][1])
                        {
                            ally.reachableTiles[u][0] = -1;
                            ally.reachableTiles[u][1] = -1;
                        }

            }
            // Compact in place: copy aliases reachableTiles, and since writeIdx never passes k,
            // each kept tile moves down before anything overwrites it. Example: tiles A,-1,B
            // become A,B with writeIdx 2.
            int writeIdx = 0;
            byte copy[][] = ally.reachableTiles;
            for (int k = 0; k < copy.length; k++)
                if (ally.reachableTiles[k][0] != -1)
                {
                    ally.reachableTiles[writeIdx][0] = copy[k][0];
                    ally.reachableTiles[writeIdx][1] = copy[k][1];
                    writeIdx++;
                }

            // Flatten to x,y pairs; two kept tiles give a 4-byte array.
            byte result[] = new byte[writeIdx * PAIR_STRIDE];
            for (int i = 0; i < writeIdx; i++)
            {
                result[PAIR_STRIDE * i] = ally.reachableTiles[i][0];
                result[PAIR_STRIDE * i + PAIR_SECOND] = ally.reachableTiles[i][1];
            }

            return result;
        } while (true);
        return null;
    }

    // looks for a side-0 opponent in reach and a tile to attack it from;
    // falls back to a path toward the nearest enemy
    private static boolean seekTarget(Unit seeker)
    {
        // Takes the first side-0 opponent, alive and not in state 8, that stands in the seeker's
        // reach and has an attack tile the seeker stands on or can find a path to.
        int unitSlot = GameData.units.firstSlot;
        do
        {
            if (unitSlot == -1)
                break;
            Unit opponent = (Unit)GameData.units.valueAt(unitSlot);
            unitSlot = GameData.units.nextSlot[unitSlot];
            if (opponent.side != 0 || opponent.dead)
                continue;
            // The argument order matters: isInRange(opponent, seeker) builds the seeker's area and
            // looks for the opponent in it.
            if (!isInRange(opponent, seeker))
                continue;
            if (opponent.state == 8)
                continue;
            if (seeker.moveTarget == null)
            {
                // try to find a valid attack tile near the opponent
                seeker.attackTargets = collectAttackTargets(seeker, opponent);
                // Same order as planTurn: standing on a listed tile makes the seeker ready at
                // once; otherwise a path limited to its moveRange is searched for each tile in
                // turn.
                for (int k = 0; k < seeker.attackTargets.length; k += PAIR_STRIDE)
                {
                    if (GameScreen.map.occupancy[seeker.attackTargets[k + PAIR_SECOND]][seeker.attackTargets[k]] == seeker.id)
                    {
                        seeker.flags |= FLAG_ATTACK_READY;
                        seeker.attackTarget = opponent;
                        return true;
                    }
                    
                    // The ready bit is only set here right before returning, so this break applies
                    // when the seeker already had it on entry.
                    if ((seeker.flags & FLAG_ATTACK_READY) != 0)
                        break;
                    seeker.moveTarget = GameScreen.map.findPath(seeker.x, seeker.y, seeker.attackTargets[k], seeker.attackTargets[k + PAIR_SECOND], seeker.moveRange);
                    
                    // Each opponent tried under the scan radius becomes nearestEnemy, so the
                    // fallback below aims at the last one tried.
                    if (ENEMY_SCAN_RADIUS > Math.abs(opponent.x - seeker.x) + Math.abs(opponent.y - seeker.y))
                        seeker.nearestEnemy = opponent;
                    if (seeker.moveTarget != null)
                    {
                        seeker.attackTarget = opponent;
                        return true;
                    }
                }
            }
        } while (true);
        // With no attack path, fall back to a step toward nearestEnemy unless it is in state 8;
        // the result is true only if a path was set.
        if (seeker.nearestEnemy.state != 8)
            seeker.moveTarget = findPathToward(seeker, seeker.nearestEnemy);
        if (seeker.moveTarget != null)
            return true;
        return false;
    }

    // picks a tile up to moveRange away, along x toward targetX or along y,
    // then steps it back toward the unit until a path to it is found
    private static Vector computeDetourPath(Unit unit, int targetX, int targetY)
    {
        Vector path = null;
        int ix = 0;
        int iy = 0;
        // A coin flip picks the axis. The x branch goes moveRange tiles toward targetX, or, if
        // targetX is nearer, goes to targetX and spends the rest on y away from targetY. The y
        // branch goes moveRange tiles on y away from targetY, or goes to targetY and spends the
        // rest on x toward targetX.
        if (randomInt(0, 1) == 0)
            if (Math.abs(unit.x - targetX) > unit.moveRange)
            {
                int dir = unit.x <= targetX ? 1 : -1;
                ix = unit.x + dir * unit.moveRange;
                iy = unit.y;
            } else
            {
                ix = targetX;
                int rem = unit.moveRange - Math.abs(targetX - unit.x);
                int dir = unit.y <= targetY ? -1 : 1;
                iy = unit.y + dir * rem;
            }
        else
        if (Math.abs(unit.y - targetY) > unit.moveRange)
        {
            int dir = unit.y <= targetY ? -1 : 1;
            ix = unit.x;
            iy = unit.y + dir * unit.moveRange;
        } else
        {
            iy = targetY;
            // Example: a unit at (4,6) with moveRange 5 and target (10,10): |6-10| is 4, so iy
            // becomes 10, rem is 1 and ix becomes 5.
            int rem = unit.moveRange - Math.abs(targetY - unit.y);
            int dir = unit.x <= targetX ? 1 : -1;
            ix = unit.x + dir * rem;
        }
        // Try the chosen tile, then move it one tile closer to the unit on each axis that differs,
        // until a path is found or the tile reaches the unit's own position, which is not tried.
        // Example: with the unit at (4,6), a start at (9,6) tries (9,6), then (8,6), down to
        // (5,6).
        while (path == null) 
        {
            path = GameScreen.map.findPath(unit.x, unit.y, ix, iy, unit.moveRange);
            if (ix > unit.x) ix--;
            else
            if (ix < unit.x) ix++;
            if (iy > unit.y) iy--;
            else if (iy < unit.y) iy++;
            if (ix == unit.x && iy == unit.y)
                break;
        }
        if (path == null)
            return null;
        return path;
    }

    // path straight to the goal's tile, searched with ignoreUnits set
    private static Vector findPath(Unit mover, Unit goal)
    {
        goal.buildTargetArea(4, true, 0);
        // ignoreUnits is raised only around this search of range 100 and lowered right after, so
        // it is false for every other search made in this class.
        ignoreUnits = true;
 
        Vector path = GameScreen.map.findPath(mover.x, mover.y, goal.x, goal.y, 100);
        ignoreUnits = false;
        return path;
    }

    // find path toward a specific unit
    private static Vector findPathToward(Unit seeker, Unit target)
    {
        Vector path = null;

        // Each reachable tile is read as x, y and a third entry; tiles are tried in rounds, one
        // per value ringDist of that entry, from 0 up to moveRange.
        seeker.buildArea(seeker.moveRange, true, 0);
        int ringDist = 0;
        int ti = -1;
        while (path == null) 
        {
            ti++;
            if (ti >= seeker.reachableTiles.length)
            {
                ti = 0;
                ringDist++;
                if (ringDist > seeker.moveRange)
                    break;
            }
           
            // Skip a tile that lies on the far side of the seeker from the target on x, or that
            // leaves the seeker's column when both share x; the next test does the same on y.
            // Example: seeker (5,5) and target (8,3) keep only tiles with x at least 5 and y at
            // most 5.
            if (seeker.x > target.x ? seeker.reachableTiles[ti][0] > seeker.x : seeker.x < target.x ? seeker.reachableTiles[ti][0] < seeker.x : seeker.reachableTiles[ti][0] != seeker.x)
                continue;
            if (seeker.y > target.y ? seeker.reachableTiles[ti][1] > seeker.y : seeker.y < target.y ? seeker.reachableTiles[ti][1] < seeker.y : seeker.reachableTiles[ti][1] != seeker.y)
                continue;

            // Within a round only tiles whose third entry equals ringDist are searched, so the
            // first path found goes to a tile with the lowest such value.
            if (seeker.reachableTiles[ti][2] == ringDist)
                path = GameScreen.map.findPath(seeker.x, seeker.y, seeker.reachableTiles[ti][0], seeker.reachableTiles[ti][1], seeker.moveRange);
            if (path != null)
                return path;
            
        }

        if (path == null)
            return null;
        else
            return path;
    }

    // build list of valid attack positions as x,y pairs: tiles in both the attacker's
    // and the target's area; tiles in line with the target on the side given by its
    // facing come first
    private static byte[] collectAttackTargets(Unit attacker, Unit target)
    {
        int outIdx = 0;
        // Room for 50 pairs; the result is trimmed to the length used.
        byte output[] = new byte[100];
        // For attackers other than type 2, the target's area uses the attacker's attack range and
        // the attacker's area its move range; a type-2 attacker builds its own area first and the
        // target's with buildTargetAreaAround.
        if (attacker.type != 2)
        {
            target.buildTargetArea(attacker.attackRange, false, attacker.attackRange > 1 ? 1 : 0);
            attacker.buildArea(attacker.moveRange, true, -1);
        } 
        else
        {
            attacker.buildArea(attacker.moveRange, true, attacker.attackRange <= 0 ? 0 : 1);
            target.buildTargetAreaAround(attacker.attackRange, false);
        }
        // First pass: tiles in both areas that lie in line with the target on the side its facing
        // selects. Each match is written out and blanked to -1 in the target's area, so the second
        // pass skips it. A type-1 attacker only takes tiles whose third entry is below 3.
        for (int ti = 0; ti < target.reachableTiles.length; ti++)
            switch (target.facing)
            {
            case FACING_UP: 
                for (int ai = 0; ai < attacker.reachableTiles.length; ai++)
                    if (target.reachableTiles[ti][0] == attacker.reachableTiles[ai][0] && target.reachableTiles[ti][1] == attacker.reachableTiles[ai][1] && target.reachableTiles[ti][0] == target.x && target.reachableTiles[ti][1] > target.y && (attacker.type != 1 || attacker.type == 1 && target.reachableTiles[ti][2] < 3))
                    {
                        output[outIdx++] = target.reachableTiles[ti][0];
                        output[outIdx++] = target.reachableTiles[ti][1];
                        target.reachableTiles[ti][0] = -1;
                        target.reachableTiles[ti][1] = -1;
                    }

                break;

            case FACING_DOWN: 
                for (int ai = 0; ai < attacker.reachableTiles.length; ai++)
                    if (target.reachableTiles[ti][0] == attacker.reachableTiles[ai][0] && target.reachableTiles[ti][1] == attacker.reachableTiles[ai][1] && target.reachableTiles[ti][0] == target.x && target.reachableTiles[ti][1] < target.y && (attacker.type != 1 || attacker.type == 1 && target.reachableTiles[ti][2] < 3))
                    {
                        output[outIdx++] = target.reachableTiles[ti][0];
                        output[outIdx++] = target.reachableTiles[ti][1];
                        target.reachableTiles[ti][0] = -1;
                        target.reachableTiles[ti][1] = -1;
                    }

                break;

            case FACING_LEFT: 
                for (int ai = 0; ai < attacker.reachableTiles.length; ai++)
                    if (target.reachableTiles[ti][0] == attacker.reachableTiles[ai][0] && target.reachableTiles[ti][1] == attacker.reachableTiles[ai][1] && target.reachableTiles[ti][1] == target.y && target.reachableTiles[ti][0] > target.x && (attacker.type != 1 || attacker.type == 1 && target.reachableTiles[ti][2] < 3))
                    {
                        output[outIdx++] = target.reachableTiles[ti][0];
                        output[outIdx++] = target.reachableTiles[ti][1];
                        target.reachableTiles[ti][0] = -1;
                        target.reachableTiles[ti][1] = -1;
                    }

                break;

            case FACING_RIGHT: 
                for (int ai = 0; ai < attacker.reachableTiles.length; ai++)
                    if (target.reachableTiles[ti][0] == attacker.reachableTiles[ai][0] && target.reachableTiles[ti][1] == attacker.reachableTiles[ai][1] && target.reachableTiles[ti][1] == target.y && target.reachableTiles[ti][0] < target.x && (attacker.type != 1 || attacker.type == 1 && target.reachableTiles[ti][2] < 3))
                    {
                        output[outIdx++] = target.reachableTiles[ti][0];
                        output[outIdx++] = target.reachableTiles[ti][1];
                        target.reachableTiles[ti][0] = -1;
                        target.reachableTiles[ti][1] = -1;
                    }

                break;

            default:
                break;
            }

        // Second pass: every other tile shared by both areas, in the order of the target's area,
        // under the same type-1 limit.
        for (int ti = 0; ti < target.reachableTiles.length; ti++)
        {
            for (int ai = 0; ai < attacker.reachableTiles.length; ai++)
                if (target.reachableTiles[ti][0] == attacker.reachableTiles[ai][0] && target.reachableTiles[ti][1] == attacker.reachableTiles[ai][1] && target.reachableTiles[ti][0] != -1 && (attacker.type != 1 || attacker.type == 1 && target.reachableTiles[ti][2] < 3))
                {
                    output[outIdx++] = target.reachableTiles[ti][0];
                    output[outIdx++] = target.reachableTiles[ti][1];
                }

        }

        byte result[] = new byte[outIdx];
        System.arraycopy(output, 0, result, 0, outIdx);
        return result;
    }

    // check if unit stands within the reach of target
    private static boolean isInRange(Unit unit, Unit target)
    {
        // For a target other than type 2, reach is its area of moveRange plus attackRange. A
        // type-2 target instead needs its move area to overlap the area built around the unit with
        // the target's attack range.
        if (target.type != 2)
        {
            target.buildArea(target.attackRange + target.moveRange, false, target.attackRange > 0 ? 1 : 0);
            for (int i = 0; i < target.reachableTiles.length; i++)
                if (target.reachableTiles[i][0] == unit.x && target.reachableTiles[i][1] == unit.y)
                {
                    // For a type-1 target, a unit standing on an entry of Unit.blockedTiles makes
                    // the result false and sets pathOpen to true; otherwise the result is true and
                    // pathOpen false. planTurn reads pathOpen to choose findPathToward.
                    boolean blocked = true;
                    if (target.type == 1)
                    {
                        for (int j = 0; j < Unit.blockedTiles.length; j++)
                            if (unit.x == Unit.blockedTiles[j][0] && unit.y == Unit.blockedTiles[j][1])
                                blocked = false;

                    }
                    target.pathOpen = !blocked;
                    return blocked;
                }

        } else
        {
            target.buildArea(target.moveRange, true, target.attackRange > 0 ? 1 : 0);
            unit.buildTargetAreaAround(target.attackRange, false);
            for (int i = 0; i < target.reachableTiles.length; i++)
                for (int j = 0; j < unit.reachableTiles.length; j++)
                    if (target.reachableTiles[i][0] == unit.reachableTiles[j][0] && target.reachableTiles[i][1] == unit.reachableTiles[j][1])
                        return true;

        }
        // A unit outside the area leaves pathOpen as it was.
        return false;
    }

    // generate random integer in range
    public static int randomInt(int min, int max)
    {
        // Both bounds are inclusive: randomInt(0, 1) takes |n| % 2 and yields 0 or 1.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    // find adjacent enemy to attack
    // scan attack-range tiles from a unit's position: for each occupied tile,
    // if the unit there is an enemy, set attackTarget to the first enemy found.
    private static Unit findAdjacentEnemy(Unit attacker)
    {
        // The area uses only the attack range, so only enemies the unit can hit without moving are
        // found.
        attacker.buildArea(attacker.attackRange, false, attacker.attackRange <= 1 ? 0 : 1);
        for (int i = 0; i < attacker.reachableTiles.length; i++)
            try
            {
                byte unitId;
                // Each occupied tile's unit is stored in attackTarget and kept only if its side
                // differs. A same-side unit is cleared again, so the field ends null when no enemy
                // is found, but keeps its old value if no tile was occupied.
                if ((unitId = GameScreen.map.occupancy[attacker.reachableTiles[i][1]][attacker.reachableTiles[i][0]]) == -128)
                    continue;
                attacker.attackTarget = (Unit)GameData.units.getById(unitId);
                if (attacker.side == attacker.attackTarget.side)
                {
                    attacker.attackTarget = null;
                    continue;
                }
                return attacker.attackTarget;
            }
            catch(Exception ex)
            {
                // An exception on one tile, such as a tile outside the occupancy grid, is printed,
                // and the scan goes on to the next tile.
                ex.printStackTrace();
            }
        return null;
    }

    // reset all units for a new round
    public static void resetUnits()
    {
        // Sets the screen's round-start flags, then returns every unit to state 0 with finished
        // cleared.
        GameScreen.busy = true;
        GameScreen.phase = 6;
        GameScreen.waiting = false;
        GameScreen.roundEnded = false;
        for (int i = GameData.units.firstSlot; i != -1; i = GameData.units.nextSlot[i])
        {
            Unit unit = (Unit)GameData.units.valueAt(i);
            unit.finished = false;
            unit.setState((byte)0);
            try
            {
                // Side-0 units get their sprite atlas from GameData.images by the name listed for
                // their type; a failure is printed, and the loop goes on to the next unit.
                if (unit.side == 0)
                {
                    unit.sprite.atlas = (Image)GameData.images.get(GameData.unitImageNames[unit.type]);
                    unit.spriteDirty = false;
                }
            }
            catch(Exception ex)
            {
                ex.printStackTrace();
            }
        }
    }

    // advances the current AI unit one step through its move and attack states
    public static void runUnitStep()
    {
        // Acts on the unit whose id is in slot 0 of row attackIndex; each call handles one step of
        // that unit's states and returns, so it is called repeatedly.
        Unit unit = (Unit)GameData.units.getById(attackTable[attackIndex][0]);
        // Wait while Unit.lock is set, or while the unit's attack target is not yet passive.
        if (Unit.lock != 0 || unit != null && unit.attackTarget != null && !unit.attackTarget.passive)
            return;
        // No unit for this row means the plan is used up; with autoEnd on and no menu open, the
        // round is reset.
        if (unit == null && Unit.autoEnd && !GameScreen.menuOpen)
            resetUnits();
        if (unit == null)
            return;
        // A dead unit is passed over by moving attackIndex to the next row.
        if (unit.dead)
        {
            attackIndex++;
            return;
        }
        GameScreen.selectedUnit = unit;
        // A target that reached state 8 before this unit acted is dropped. The unit searches again
        // with seekTarget and ends its turn in state 6 if nothing is found. State 8 is what
        // applyDamage returning true sets below.
        if (unit.state == 0 && unit.attackTarget != null && unit.attackTarget.state == 8)
        {
            unit.moveTarget = null;
            unit.attackTarget = null;
            unit.flags = 0;
            if (seekTarget(unit))
                return;
            unit.setState((byte)6);
        }
        // A unit ready to attack goes to state 3, and the strike is prepared on the next call.
        if (unit.state == 0 && (unit.flags & FLAG_ATTACK_READY) != 0)
        {
            unit.setState((byte)3);
            return;
        }
        // State 3 replaces the path grid with a fresh mapRows by mapCols array, then chooses
        // between striking (state 5) and ending (state 6).
        if (unit.state == 3)
        {
            unit.moveTarget = null;
            GameData.pathGrid = null;
            GameData.pathGrid = new byte[GameData.mapRows][GameData.mapCols];
            // A retreating unit (bit 4) is marked so planTurn won't plan another retreat for it,
            // and it attacks the first adjacent enemy that findAdjacentEnemy puts into
            // attackTarget.
            if ((unit.flags & 4) != 0)
            {
                unit.retreating = true;
                if (findAdjacentEnemy(unit) != null)
                {
                    if (GameScreen.speed > SLOW_SPEED)
                        unit.setState((byte)5);
                } else
                {
                    unit.setState((byte)6);
                }
            }
            // With a target not in state 4 and speed above SLOW_SPEED the unit strikes; at slow
            // speed it ends. Example: at speed 8 with the target in state 4, a non-retreating unit
            // stays in state 3, so this block runs again on the next call.
            if (unit.attackTarget == null)
                unit.setState((byte)6);
            else
            if (unit.attackTarget.state != 4 && GameScreen.speed > SLOW_SPEED)
                unit.setState((byte)5);
            else
            if (GameScreen.speed <= SLOW_SPEED)
                unit.setState((byte)6);
            // Entering state 5 sets the timer and builds the attack area; type 2 builds it with
            // buildAreaAround.
            if (unit.state == 5)
            {
                unit.timer = DEFAULT_TIMER;
                if (unit.type == 2)
                    unit.buildAreaAround(unit.attackRange, false);
                else
                    unit.buildArea(unit.attackRange, false, unit.attackRange <= 1 ? 0 : 1);
            }
        } else if (unit.state == 0)
        {
            // A unit with a path frees its tile, takes the path, builds its move area and enters
            // state 1; without a path its turn ends.
            if (unit.moveTarget != null)
            {
                unit.setState((byte)1);
                GameScreen.map.leaveTile(unit.x, unit.y);
                unit.setPath(unit.moveTarget);
                unit.buildArea(unit.moveRange, true, 0);
            } else
            {
                unit.setState((byte)6);
            }
        } else if (unit.state == 5 && unit.commandReady)
        {
            // State 5 acts once commandReady is set: an invalid target (gone, untargetable, dead,
            // or in state 4 or 8) ends the turn and clears commandReady.
            if (unit.attackTarget == null || unit.attackTarget.state == 4 || unit.attackTarget.state == 8 || unit.attackTarget.untargetable || unit.attackTarget.dead)
            {
                unit.setState((byte)6);
                unit.commandReady = false;
                return;
            }
            // applyDamage returning false puts the target into state 10 for a type-3 attacker, or
            // into state 4 with delay 10 otherwise, and marks an active attacker finished.
            // Returning true puts the target into state 8, which the scans in this class skip.
            if (!unit.attackTarget.applyDamage(unit.attackPower))
            {
                if (unit.type == 3)
                {
                    if (unit.active)
                        unit.finished = true;
                    unit.attackTarget.setState((byte)10);
                } else
                {
                    if (unit.active)
                        unit.finished = true;
                    unit.attackTarget.setState((byte)4);
                    unit.attackTarget.setDelay(10);
                }
            } else
            {
                unit.attackTarget.setState((byte)8);
            }
            // If commandReady is still set on the next call, the null target sends the unit
            // through the invalid-target branch above and ends its turn.
            unit.attackTarget = null;
        } else if (unit.state == 6 && Unit.lock == 0)
        {
            // State 6 with no lock ends the unit's action: the pending flag, timer, targets and
            // flags are cleared, and the path grid is replaced.
            actionPending = false;
            GameData.pathGrid = null;
            GameData.pathGrid = new byte[GameData.mapRows][GameData.mapCols];
            unit.timer = 0;
            GameScreen.pendingTarget = null;
            unit.attackTarget = null;
            unit.flags = 0;
        }
    }

    /**
     * Score an attack: the target's hp minus the estimated damage. The damage is
     * attack power - defense + 30 (at least 10), plus a quarter of it per facing step;
     * the subtracted amount is replaced by -10 when the damage is below -10.
     */
    private static int scoreAttack(Unit attacker, Unit target)
    {
        // Facing step: 2 when the attacker is on the side the target's facing selects, 1 when
        // level with the target on that axis, 0 on the other side, and -1 for any other facing
        // value.
        int facing = -1;
        // Determine the facing step from the target's facing and the positions
        switch (target.facing)
        {
        case FACING_UP:
            if (target.y < attacker.y)
                facing = 2;
            else if (target.y == attacker.y)
                facing = 1;
            else
                facing = 0;
            break;
        case FACING_DOWN:
            if (target.y > attacker.y)
                facing = 2;
            else if (target.y == attacker.y)
                facing = 1;
            else
                facing = 0;
            break;
        case FACING_LEFT:
            if (target.x < attacker.x)
                facing = 2;
            else if (target.x == attacker.x)
                facing = 1;
            else
                facing = 0;
            break;
        case FACING_RIGHT:
            if (target.x > attacker.x)
                facing = 2;
            else if (target.x == attacker.x)
                facing = 1;
            else
                facing = 0;
            break;
        default:
            break;
        }

        // Example: attackPower 20, defense 25, target hp 30, target facing FACING_UP with the
        // attacker at larger y: the step is 2, damage is 25 + (25 >> 2) * 2 = 37, so the score is
        // 30 - 37 = -7; planTurn ranks higher scores first.
        int baseDamage = attacker.attackPower - target.defense + 30;
        if (baseDamage <= 10)
            baseDamage = 10;
        int facingBonus = -(baseDamage += (baseDamage >> 2) * facing);
        if (facingBonus > 10)
            facingBonus = -10;
        return target.hp + facingBonus;
    }
}
