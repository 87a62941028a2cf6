/*
 * Unit tests for small helpers: TextUtils splitting and tag and word replacement, Timeout expiry,
 * Period intersection, and AutoCloseOnFailure. The last closes its resource when the block fails,
 * including a failure inside markSuccessful, and leaves it open once markSuccessful has completed.
 */
package nl.ixvodex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.text.ParseException;
import java.util.concurrent.atomic.AtomicInteger;

import nl.ixvodex.util.io.AutoCloseOnFailure;

import org.junit.jupiter.api.Test;

class UtilTest {

    @Test
    void splitting() {
        // plain split keeps empty parts in position (URL parameters)
        assertArrayEquals(new String[]{"a", "", "b", ""}, TextUtils.split("a;;b;", ';'));
        // quoted split drops empty parts and the quotes (script directives, CREATE TABLE words)
        assertArrayEquals(new String[]{"#if", "A B", "C"}, TextUtils.split("#if  \"A B\" C ", ' ', '"'));
        // With (char) 0 as the quote character, the quotes are not honoured: the split happens
        // inside them and they are kept, while the trailing empty part is still dropped.
        assertArrayEquals(new String[]{"x=\"1", "2\""}, TextUtils.split("x=\"1;2\";", ';', (char) 0));
    }

    @Test
    void replacing() throws ParseException {
        // The text inside the brackets goes through the function and the brackets are removed, so
        // [, B] becomes , b.
        assertEquals("SELECT A, b FROM T", TextUtils.replaceTags("SELECT A[, B] FROM T", '[', ']', s -> s.toLowerCase()));
        // Tags replaced by an empty string disappear completely.
        assertEquals("x", TextUtils.replaceTags("[a][b]x", '[', ']', s -> ""));
        // Nested tags, a stray closing bracket and an unclosed tag each throw ParseException.
        assertThrows(ParseException.class, () -> TextUtils.replaceTags("[a[b]]", '[', ']', s -> s));
        assertThrows(ParseException.class, () -> TextUtils.replaceTags("a]", '[', ']', s -> s));
        assertThrows(ParseException.class, () -> TextUtils.replaceTags("[a", '[', ']', s -> s));
        // whole words only: LENGTH inside another word is kept
        assertEquals("SELECT LENGTH(x_OCTET_LENGTH),LENGTH(y) FROM t",
                TextUtils.replaceWordsAndSeparators("SELECT OCTET_LENGTH(x_OCTET_LENGTH),OCTET_LENGTH(y) FROM t", w -> w.equals("OCTET_LENGTH") ? "LENGTH" : w));
    }

    @Test
    void timeoutExpires() throws InterruptedException {
        // A zero timeout has already expired.
        assertTrue(new Timeout(0).isExpired());
        Timeout timeout = new Timeout(100);
        assertFalse(timeout.isExpired());
        // Just after creation, the time left is greater than 0 and at most the 100 ms given.
        assertTrue(timeout.getTimeLeftMillis() > 0 && timeout.getTimeLeftMillis() <= 100);
        Thread.sleep(150);
        assertTrue(timeout.isExpired());
        // Once expired, the time left is 0 rather than negative.
        assertEquals(0, timeout.getTimeLeftMillis());
        // INFINITE never expires and reports Long.MAX_VALUE as the time left.
        assertFalse(Timeout.INFINITE.isExpired());
        assertEquals(Long.MAX_VALUE, Timeout.INFINITE.getTimeLeftMillis());
    }

    @Test
    void periodIntersection() {
        // The overlap of 10–30 and 20–40 is 20–30, and contains includes both ends: 20 and 30 are
        // inside, 19 and 31 are not.
        Period common = new Period(10, 30).getCommon(new Period(20, 40));
        assertEquals(20, common.getStartTime());
        assertEquals(30, common.getEndTime());
        assertTrue(common.contains(20) && common.contains(30));
        assertFalse(common.contains(19) || common.contains(31));
    }

    @Test
    void autoCloseOnFailure() throws Exception {
        AtomicInteger closed = new AtomicInteger();
        // The resource only counts how often it is closed.
        AutoCloseable resource = closed::incrementAndGet;
        assertThrows(IOException.class, () -> {
            try (AutoCloseOnFailure<AutoCloseable> guard = new AutoCloseOnFailure<>(resource)) {
                // Leaving the block by an exception, without markSuccessful, closes the resource:
                // the count goes to 1.
                throw new IOException();
            }
        });
        assertEquals(1, closed.get());
        assertThrows(IOException.class, () -> {
            try (AutoCloseOnFailure<AutoCloseable> guard = new AutoCloseOnFailure<>(resource)) {
                // A consumer that throws inside markSuccessful still counts as a failure, so the
                // resource is closed and the count goes to 2.
                guard.markSuccessful(r -> {
                    throw new IOException();
                });
            }
        });
        assertEquals(2, closed.get());
        try (AutoCloseOnFailure<AutoCloseable> guard = new AutoCloseOnFailure<>(resource)) {
            // After the consumer runs, markSuccessful returns the resource itself and the guard
            // does not close it.
            assertSame(resource, guard.markSuccessful(r -> {}));
        }
        try (AutoCloseOnFailure<AutoCloseable> guard = new AutoCloseOnFailure<>(resource)) {
            // The value form of markSuccessful returns the value it is given.
            assertEquals("owner", guard.markSuccessful("owner"));
        }
        // Still 2: neither successful block closed the resource.
        assertEquals(2, closed.get());
    }
}
