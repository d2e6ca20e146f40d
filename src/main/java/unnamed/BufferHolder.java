/*
 * Gives each thread its own SizedIntArrays, created with 4096 on first get.
 */
package unnamed;

public final class BufferHolder extends ThreadLocal {
  @Override
  public final Object initialValue() {
    return new SizedIntArrays(4096);
  }
}
