package nl.ixvodex.sql.derby;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.StringJoiner;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Function;

/**
 * Rewrites generic SQL into the Derby dialect. There is one shared stateless instance.
 */
public final class DerbySqlPreprocessor implements Function<String, String, Exception>
{
    public static final DerbySqlPreprocessor INSTANCE = new DerbySqlPreprocessor();

    private final Map<String, String> map; // Map<FROM, TO>

    private DerbySqlPreprocessor()
    {
        // Derby has neither CHAR_LENGTH nor OCTET_LENGTH; LENGTH counts characters of text and
        // bytes of binary data.
        map = new HashMap<>(5);
        CollectionUtils.extend(map, "CHAR_LENGTH", "LENGTH");
        CollectionUtils.extend(map, "OCTET_LENGTH", "LENGTH");
    }

    @Override
    public String apply(final String sql) throws Exception
    {
        // Derby has no SELECT without FROM: "SELECT NEXT VALUE FOR seq" becomes
        // "VALUES NEXT VALUE FOR seq".
        if (sql.startsWith("SELECT NEXT VALUE FOR "))
            return "VALUES NEXT VALUE FOR " + sql.substring("SELECT NEXT VALUE FOR ".length());
        if (sql.startsWith("SELECT NEXT ") && sql.contains("VALUES FOR"))
        {
            // "SELECT NEXT 3 VALUES FOR seq" becomes "SELECT NEXT VALUE FOR seq FROM (VALUES 1, 2,
            // 3) AS T(N)": Derby takes one value per row. A count that is not an integer throws
            // NumberFormatException.
            final int next = "SELECT NEXT ".length();
            final int vf = sql.indexOf("VALUES FOR ");
            final int count = Integer.parseInt(sql.substring(next, vf).trim());
            final StringJoiner rows = StringJoiner.newSkipMissing(", ");
            for (int i = 1; i <= count; i++)
                rows.add(Integer.toString(i));
            return "SELECT NEXT VALUE FOR " + sql.substring(vf + "VALUES FOR ".length()) + " FROM (VALUES " + rows + ") AS T(N)";
        }
        // Only whole words that exactly match a map key are replaced; every other word is kept as
        // is.
        return TextUtils.replaceWordsAndSeparators(sql, word -> map.getOrDefault(word, word));
    }
}
