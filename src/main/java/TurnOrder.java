/**
 * The units' acting order: unit ids, then 0. It is longer than 50, since planTurn ends its scan
 * by jumping to index 50.
 */
public final class TurnOrder {
	public static int[] order = new int[64];
}
