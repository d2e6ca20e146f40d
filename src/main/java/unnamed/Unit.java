/*
 * Singleton success value paired with Failure in result checks; toString returns fixed text.
 */
package unnamed;

public final class Unit {

    public static final Unit INSTANCE = new Unit();

    @Override
    public final String toString() {
        return "kotlin.Unit";
    }
}
