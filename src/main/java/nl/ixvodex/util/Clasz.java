package nl.ixvodex.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

/**
 * Creates typed arrays, builders and counters for the component type T. The companions
 * {@link #ints} and {@link #bytes} do the same for the primitive types.
 */
public final class Clasz<T> {
    public static final Clasz<String> strings = get(String.class);
    public static final Ints ints = new Ints();
    public static final Bytes bytes = new Bytes();

    private final Class<T> type;
    private final T[] emptyArray;

    private Clasz(Class<T> type) {
        this.type = type;
        this.emptyArray = newArray(0);
    }

    public static <T> Clasz<T> get(Class<T> type) {
        return new Clasz<>(type);
    }

    /**
     * A shared array of length 0.
     */
    public T[] emptyArray() {
        return emptyArray;
    }

    @SuppressWarnings("unchecked")
    public T[] newArray(int length) {
        return (T[]) Array.newInstance(type, length);
    }

    public ArrayBuilder<T> newArrayBuilder() {
        return new ArrayBuilder<>(this);
    }

    public T[] copyOfArray(T[] array) {
        return array.clone();
    }

    /**
     * Same as Arrays.copyOfRange: to is exclusive.
     */
    public T[] copyOfArrayRange(T[] array, int from, int to) {
        return Arrays.copyOfRange(array, from, to);
    }

    public T[] newArrayFrom(Collection<? extends T> collection) {
        return collection.toArray(newArray(collection.size()));
    }

    /**
     * Returns an array holding mapper(getter(i)) for i = 0 .. count - 1.
     */
    public <S> T[] newArrayFromMapped(IntFunction<S> getter, int count, Function<? super S, ? extends T> mapper) {
        T[] result = newArray(count);
        for (int i = 0; i < count; i++)
            result[i] = mapper.apply(getter.apply(i));
        return result;
    }

    public ObjectCounter<T> newCounter(int expectedSize) {
        return new ObjectCounter<>(expectedSize);
    }

    public static final class Ints {
        private Ints() {
        }

        public int[] newArray(int length) {
            return new int[length];
        }

        public IntArrayBuilder newArrayBuilder() {
            return new IntArrayBuilder();
        }

        /**
         * Returns an array holding mapper(source[i]) for every element, nulls included.
         */
        public <S> int[] newArrayFromMapped(S[] source, ToIntFunction<? super S> mapper) {
            int[] result = new int[source.length];
            for (int i = 0; i < source.length; i++)
                result[i] = mapper.applyAsInt(source[i]);
            return result;
        }
    }

    public static final class Bytes {
        private static final byte[] EMPTY = new byte[0];

        private Bytes() {
        }

        public byte[] emptyArray() {
            return EMPTY;
        }
    }
}
