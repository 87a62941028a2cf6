package nl.ixvodex.util.output;

/**
 * Factories for output parameters: holders a callee writes a result into.
 */
public final class Output {
    private Output() {
    }

    /**
     * A new boolean output holding initialValue.
     */
    public static BooleanOutput of(boolean initialValue) {
        return new BooleanOutput(initialValue);
    }
}
