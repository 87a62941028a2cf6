/*
 * Hands out millisecond timestamps that never go below any earlier one, even if the system clock
 * moves back.
 */
package nl.ixvodex.sql;

import java.util.concurrent.atomic.AtomicLong;

public final class EmbeddedDatabaseServerTime implements ServerTime
{
	private final AtomicLong lastIssuedTime = new AtomicLong(Long.MIN_VALUE);

	@Override
	public long get()
	{
		return lastIssuedTime.updateAndGet(l -> Math.max(l, System.currentTimeMillis()));
	}
}
