package nl.ixvodex.util;

/**
 * Argument checks that can be chained: {@code Arguments.require.notNull(a).notNull(b)}. A failed
 * check throws IllegalArgumentException.
 */
public final class Arguments {
    public static final Require require = new Require();

    private Arguments() {
    }

    public static final class Require {
        private Require() {
        }

        public Require notNull(Object value) {
            if (value == null) throw new IllegalArgumentException("Argument must not be null");
            return this;
        }

        /**
         * Fails when the condition holds.
         */
        public Require not(boolean condition) {
            if (condition) throw new IllegalArgumentException("Argument not allowed");
            return this;
        }

        /**
         * Fails when value is below min. Note that the minimum comes first.
         */
        public Require min(long min, long value) {
            if (value < min) throw new IllegalArgumentException(value + " is less than " + min);
            return this;
        }
    }
}
