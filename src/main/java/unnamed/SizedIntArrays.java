/*
 * Three parallel int arrays of one fixed length, recorded in size; every element starts at zero.
 */
package unnamed;

public final class SizedIntArrays {
    public final int[] keys;
    public final int size;
    public final int[] values;
    public final int[] flags;

    public SizedIntArrays(int i) {
        this.size = i;
        this.keys = new int[i];
        this.values = new int[i];
        this.flags = new int[i];
    }
}
