package nl.ixvodex.sql;

/**
 * Immutable snapshot of a sequence: its name, value and step. All fields are final and set only by
 * the constructor.
 */
public class Sequence
{
    private final String name;
    private final long value;
    private final long increment;

    public Sequence(String name, long value, long increment)
    {
        this.name = name;
        this.value = value;
        this.increment = increment;
    }

    /**
     * Returns the name of this sequence.
     *
     * @return The name of this sequence.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Returns the value of this sequence.
     *
     * @return The value of this sequence.
     */
    public long getValue()
    {
        return value;
    }

    /**
     * Returns the increment of this sequence.
     *
     * @return The increment of this sequence.
     */
    public long getIncrement()
    {
        return increment;
    }
}
