package nl.ixvodex.util.output;

/**
 * Mutable boolean, for a result that a callee writes and the caller reads afterwards.
 * Created by {@link Output#of(boolean)}.
 */
public final class BooleanOutput {
    private boolean value;

    BooleanOutput(boolean value) {
        this.value = value;
    }

    public boolean get() {
        return value;
    }

    public void set(boolean value) {
        this.value = value;
    }
}
