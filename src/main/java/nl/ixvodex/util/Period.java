package nl.ixvodex.util;

/**
 * An immutable closed interval [startTime, endTime] of epoch millis; both ends are included.
 */
public final class Period {
    private final long startTime;
    private final long endTime;

    public Period(long startTime, long endTime) {
        this.startTime = startTime;
        this.endTime = endTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    /**
     * The intersection: the later start and the earlier end.
     */
    public Period getCommon(Period other) {
        return new Period(Math.max(startTime, other.startTime), Math.min(endTime, other.endTime));
    }

    public boolean contains(long time) {
        return time >= startTime && time <= endTime;
    }
}
