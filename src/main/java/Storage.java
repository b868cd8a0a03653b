import javax.microedition.rms.RecordStore;

/**
 * RMS wrapper. A named int is record 1 of the store of that name, as four bytes.
 */
public final class Storage {

    public static Integer getInt(String key) {
        byte[] b = readData(key, 1);
        if (b == null || b.length < 4) {
            return null;
        }
        return new Integer(((b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255));
    }

    public static void putInt(String key, int value) {
        try {
            writeData(key, new byte[] {(byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value});
        } catch (Exception e) {
            // The setting stays in memory only.
        }
    }

    /**
     * The record's bytes, or null when the store or record does not exist.
     */
    public static byte[] readData(String store, int recordId) {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(store, false);
            return rs.getRecord(recordId);
        } catch (Exception e) {
            return null;
        } finally {
            close(rs);
        }
    }

    /**
     * Writes data as record 1 of the store, creating it when needed.
     */
    public static void writeData(String store, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try {
            if (rs.getNumRecords() > 0) {
                rs.setRecord(1, data, 0, data.length);
            } else {
                rs.addRecord(data, 0, data.length);
            }
        } finally {
            close(rs);
        }
    }

    /**
     * Deletes every record store of the MIDlet, so a damaged store starts empty.
     */
    public static void reset() {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
    }

    private static void close(RecordStore rs) {
        if (rs != null) {
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
