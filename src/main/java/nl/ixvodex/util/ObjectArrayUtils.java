/*
 * Static helpers running a possibly throwing action over an object array's elements in index
 * order.
 */
package nl.ixvodex.util;

import nl.ixvodex.util.function.Consumer;
import nl.ixvodex.util.function.Predicate;

public final class ObjectArrayUtils {
    private ObjectArrayUtils() {
    }

    public static <T, E extends Throwable> void forEach(T[] a, Consumer<? super T, E> action) throws E {
        for (T element : a)
            action.accept(element);
    }

    /**
     * Applies action to the elements that pass filter.
     */
    public static <T, E1 extends Throwable, E2 extends Throwable> void forEachWhere(T[] a, Predicate<? super T, E1> filter, Consumer<? super T, E2> action) throws E1, E2 {
        // Each element is tested then acted on before the next is tested; the first exception
        // stops the loop.
        for (T element : a)
            if (filter.test(element)) action.accept(element);
    }
}
