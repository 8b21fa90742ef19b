/**
 * The units by id, in slots linked from firstSlot through nextSlot (-1 ends).
 */
public final class UnitTable {
	public int firstSlot = -1;
	public int[] nextSlot;
	private int[] ids;
	private Object[] values;
	private int count;

	public UnitTable(int capacity) {
		nextSlot = new int[capacity];
		ids = new int[capacity];
		values = new Object[capacity];
	}

	/** Adds a value at the end of the chain. */
	public void add(int id, Object value) {
		ids[count] = id;
		values[count] = value;
		nextSlot[count] = -1;
		if (count == 0) {
			firstSlot = 0;
		} else {
			nextSlot[count - 1] = count;
		}
		count++;
	}

	/** The value held under this id, or null. */
	public Object getById(int id) {
		for (int i = firstSlot; i != -1; i = nextSlot[i]) {
			if (ids[i] == id) {
				return values[i];
			}
		}
		return null;
	}

	public Object valueAt(int slot) {
		return values[slot];
	}
}
