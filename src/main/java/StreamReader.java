/*
 * Reads values big-endian from a byte array, or collects written values in a buffer that commit()
 * hands to Platform.writeRecord under a record number. The constructor chosen decides which half
 * works: the reading one leaves the buffer null, the writing one leaves the array null. Each write
 * method mirrors a read method, so values read back in the order they were written come out the
 * same.
 */
import java.io.ByteArrayOutputStream;

/*
 * Big-endian reading of a byte array, and writing of a record: new StreamReader(record, size)
 * collects what is written and commit() stores it as that record.
 */
public final class StreamReader {
    private byte[] data;
    private int position;
    private int record;
    private ByteArrayOutputStream out;

    public StreamReader(byte[] data) {
        this.data = data;
    }

    public StreamReader(int record, int size) {
        this.record = record;
        out = new ByteArrayOutputStream(size);
    }

    public byte readByte() {
        return data[position++];
    }

    public short readShort() {
        // The low byte is masked to stop sign extension: bytes 0x12, 0x34 give 0x1234; bytes 0xFF,
        // 0x80 give 0xFFFFFF80, cast to the short -128.
        return (short) (readByte() << 8 | readByte() & 255);
    }

    public int readInt() {
        // The mask keeps a negative low half from filling the high half with ones.
        return readShort() << 16 | readShort() & 65535;
    }

    public boolean readBoolean() {
        return readByte() != 0;
    }

    public String readString() {
        // A 16-bit length, then one 16-bit unit for each char; the cast to char turns a negative
        // short back into its unit above 0x7FFF.
        char[] chars = new char[readShort()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) readShort();
        }
        return new String(chars);
    }

    public void readBooleans(boolean[] values, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            values[i] = readBoolean();
        }
    }

    public void readInts(int[] values, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            values[i] = readInt();
        }
    }

    private void writeShort(int value) {
        // ByteArrayOutputStream.write keeps only the low 8 bits, so this writes the high byte,
        // then the low one.
        out.write(value >> 8);
        out.write(value);
    }

    public void writeInt(int value) {
        writeShort(value >> 16);
        writeShort(value);
    }

    public void writeBoolean(boolean value) {
        out.write(value ? 1 : 0);
    }

    public void writeString(String value) {
        writeShort(value.length());
        for (int i = 0; i < value.length(); i++) {
            writeShort(value.charAt(i));
        }
    }

    public void writeBooleans(boolean[] values, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            writeBoolean(values[i]);
        }
    }

    public void writeInts(int[] values, int offset, int count) {
        for (int i = offset; i < offset + count; i++) {
            writeInt(values[i]);
        }
    }

    public void commit() {
        Platform.writeRecord(record, out.toByteArray());
    }
}
