/*
 * A growing list of ints.
 */
public final class IntList {
    private int[] values = new int[16];
    private int count;

    void add(int value) {
        if (count == values.length) {
            // A full array doubles, so the 17th add copies the 16 values into a new array of 32.
            int[] grown = new int[count * 2];
            System.arraycopy(values, 0, grown, 0, count);
            values = grown;
        }
        values[count++] = value;
    }

    void clear() {
        // The grown array is kept; only the count resets.
        count = 0;
    }
}
