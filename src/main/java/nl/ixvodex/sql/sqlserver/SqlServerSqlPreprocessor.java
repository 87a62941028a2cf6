/*
 * Rewrites SQL into SQL Server dialect before execution. A "SELECT NEXT n VALUES FOR seq" request
 * becomes a recursive CTE. Any other SQL has the mapped words, such as CHAR_LENGTH and
 * CURRENT_TIMESTAMP, swapped for their SQL Server equivalents through
 * TextUtils.replaceWordsAndSeparators.
 */
package nl.ixvodex.sql.sqlserver;

import java.util.HashMap;
import java.util.Map;

import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Function;

public final class SqlServerSqlPreprocessor implements Function<String, String, Exception> {
    public static final SqlServerSqlPreprocessor INSTANCE = new SqlServerSqlPreprocessor();

    private final Map<String, String> map; // Map<FROM, TO>

    private SqlServerSqlPreprocessor() {
        map = new HashMap<>(5);
        CollectionUtils.extend(map, "CHAR_LENGTH", "LEN");
        CollectionUtils.extend(map, "OCTET_LENGTH", "DATALENGTH");
        CollectionUtils.extend(map, "ROWID", "%%LockRes%%");
        CollectionUtils.extend(map, "CURRENT_TIMESTAMP", "SYSUTCDATETIME()");
    }

    @Override
    public String apply(final String sql) throws Exception {
        // Example: "SELECT NEXT 5 VALUES FOR seq" gives begin 12, count "5" and sequence name
        // "seq", producing CTE rows 1 to 5 that each take NEXT VALUE FOR seq. MAXRECURSION 0 lifts
        // SQL Server's default limit of 100 recursions, so counts above 100 also work. A
        // non-numeric count throws NumberFormatException.
        if (sql.startsWith("SELECT NEXT ") && sql.contains("VALUES FOR")) {
            final int begin = "SELECT NEXT ".length();
            final int end = sql.indexOf("VALUES FOR ");
            final String sequenceName = sql.substring(end + "VALUES FOR ".length());
            final String num = sql.substring(begin, end).trim();
            return "WITH CTE AS (SELECT 1 as Number UNION ALL SELECT Number+1 FROM CTE WHERE Number < " + Integer.parseInt(num) + ") SELECT NEXT VALUE FOR " + sequenceName + " FROM CTE OPTION (MAXRECURSION 0)";
        }
        // Words not in the map are kept as they are.
        return TextUtils.replaceWordsAndSeparators(sql, word -> { String to = map.get(word); return to != null ? to : word; });
    }
}
