/*
 * Three parallel int arrays of one fixed length, recorded in size; every element starts at zero.
 */
package unnamed;

public final class SizedIntArrays {
    public final int[] pixels;
    public final int size;
    public final int[] labels;
    public final int[] queue;

    public SizedIntArrays(int i) {
        this.size = i;
        this.pixels = new int[i];
        this.labels = new int[i];
        this.queue = new int[i];
    }
}
