import javax.microedition.rms.RecordStore;

/**
 * Keeps string values in a record store, one record each.
 */
public class RecordManager {

	/**
	 * The store's records as strings; an empty array when there is no such store.
	 */
	public String[] Read(String store) {
		try {
			RecordStore rs = RecordStore.openRecordStore(store, false);
			String[] values = new String[rs.getNumRecords()];
			for (int i = 0; i < values.length; i++) {
				values[i] = new String(rs.getRecord(i + 1), "UTF-8");
			}
			rs.closeRecordStore();
			return values;
		} catch (Exception e) {
			return new String[0];
		}
	}

	/**
	 * Replaces the store's records with these values.
	 */
	public void Save(String[] values, String store) {
		try {
			RecordStore.deleteRecordStore(store);
		} catch (Exception e) {
		}
		try {
			RecordStore rs = RecordStore.openRecordStore(store, true);
			for (int i = 0; i < values.length; i++) {
				byte[] data = values[i].getBytes("UTF-8");
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
