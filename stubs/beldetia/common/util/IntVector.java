/*
 * Stand-in for the toolkit's growable int list (beldetia.common.util), which no registry serves.
 */
package beldetia.common.util;

import java.util.Arrays;

public class IntVector {
    private int[] data = new int[8];
    private int size;

    public void add(int value) {
        if (size == data.length) {
            data = Arrays.copyOf(data, size * 2);
        }
        data[size++] = value;
    }

    public int get(int i) {
        if (i >= size) {
            throw new IndexOutOfBoundsException(i + " >= " + size);
        }
        return data[i];
    }

    public int size() {
        return size;
    }
}
