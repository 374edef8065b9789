import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** Little-endian byte helpers and the single-record RMS store (XOR-ciphered with a key). */
final class Utils
{
    static byte readByte(byte[] b, int off) { return b[off]; }
    static short readShort(byte[] b, int off) { return (short) ((b[off] & 0xFF) | (b[off + 1] << 8)); }

    static int readInt(byte[] b, int off)
    {
        return (b[off] & 0xFF) | (b[off + 1] & 0xFF) << 8 | (b[off + 2] & 0xFF) << 16 | b[off + 3] << 24;
    }

    static void writeByte(byte[] b, int off, byte v) { b[off] = v; }

    static void writeShort(byte[] b, int off, short v)
    {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
    }

    static void writeInt(byte[] b, int off, int v)
    {
        b[off] = (byte) v;
        b[off + 1] = (byte) (v >> 8);
        b[off + 2] = (byte) (v >> 16);
        b[off + 3] = (byte) (v >> 24);
    }

    /** Record 1 of the store, deciphered; null if the store or record is missing or unreadable. */
    static byte[] loadRecord(String store, String key)
    {
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(store, false);
            if (rs.getNumRecords() == 0)
                return null;
            byte[] d = rs.getRecord(1);
            if (d != null)
                cipher(d, key);
            return d;
        }
        catch (RecordStoreException e)
        {
            return null;
        }
        finally
        {
            close(rs);
        }
    }

    /** Creates or overwrites record 1 with the ciphered data (the caller's array is not changed). */
    static void saveRecord(String store, byte[] data, String key) throws RecordStoreException
    {
        byte[] d = new byte[data.length];
        System.arraycopy(data, 0, d, 0, d.length);
        cipher(d, key);
        RecordStore rs = RecordStore.openRecordStore(store, true);
        try
        {
            if (rs.getNumRecords() == 0)
                rs.addRecord(d, 0, d.length);
            else
                rs.setRecord(1, d, 0, d.length);
        }
        finally
        {
            close(rs);
        }
    }

    /** XOR with the key's chars, cyclically (its own inverse). */
    private static void cipher(byte[] d, String key)
    {
        int n = key == null ? 0 : key.length();
        for (int i = 0; n > 0 && i < d.length; i++)
            d[i] ^= key.charAt(i % n);
    }

    private static void close(RecordStore rs)
    {
        try
        {
            if (rs != null)
                rs.closeRecordStore();
        }
        catch (RecordStoreException e) { }
    }

    static void log(String s) { System.out.println(s); }
}
