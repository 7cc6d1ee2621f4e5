/*
 * Keeps byte-array lines in insertion order in a Vector; get casts an element back, and an index
 * outside 0..size()-1 throws.
 */
import java.util.Vector;

/*
 * A list of encoded text lines.
 */
public final class LineList {
    private Vector lines = new Vector();

    void add(byte[] line) {
        lines.addElement(line);
    }

    byte[] get(int index) {
        return (byte[]) lines.elementAt(index);
    }

    int size() {
        return lines.size();
    }

    void clear() {
        lines.removeAllElements();
    }
}
