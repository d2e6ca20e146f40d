/*
 * Gives each thread its own SizedIntArrays, created with 4096 on first get.
 */
package unnamed;

public final class BufferHolder extends ThreadLocal<SizedIntArrays> {
  @Override
  public final SizedIntArrays initialValue() {
    return new SizedIntArrays(4096);
  }
}
