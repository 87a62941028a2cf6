package nl.ixvodex.sql.postgresql;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Function;

public final class PostgreSqlSqlPreprocessor implements Function<String, String, Exception> {

    public static final PostgreSqlSqlPreprocessor INSTANCE = new PostgreSqlSqlPreprocessor();

    /**
     * What may follow the table of a star select that filterSelect rewrites: nothing, or a clause
     * that ends the FROM list.
     */
    private static final Pattern CLAUSE_AFTER_TABLE = Pattern.compile("(?is)\\s*((WHERE|GROUP|HAVING|WINDOW|UNION|INTERSECT|EXCEPT|ORDER|LIMIT|OFFSET|FETCH|FOR)\\b.*)?");

    /**
     * Keyword substitutions applied word by word in apply; the lookup is an exact, case-sensitive
     * HashMap match.
     */
    private final Map<String, String> map = new HashMap<>(5);

    private PostgreSqlSqlPreprocessor() {
        CollectionUtils.extend(map, "CHAR_LENGTH", "LENGTH");
        CollectionUtils.extend(map, "OCTET_LENGTH", "LENGTH");
        CollectionUtils.extend(map, "ROWID", "CTID");

        CollectionUtils.extend(map, "CURRENT_TIMESTAMP", "clock_timestamp()");
    }

    @Override
    public String apply(String sql) throws Exception {
        // The rest of the statement is used verbatim as the sequence name: "SELECT NEXT VALUE FOR
        // seq" becomes "SELECT nextval('seq')".
        if (sql.startsWith("SELECT NEXT VALUE FOR ")) return "SELECT nextval('" + sql.substring("SELECT NEXT VALUE FOR ".length()) + "')";
        if (sql.startsWith("SELECT NEXT ") && sql.contains("VALUES FOR")) {
            int begin = "SELECT NEXT ".length();
            int end = sql.indexOf("VALUES FOR ");
            // "SELECT NEXT 5 VALUES FOR seq" becomes "SELECT nextval('seq') FROM
            // generate_series(1, 5)"; a count that is not an integer throws NumberFormatException.
            return "SELECT nextval('" + sql.substring(end + "VALUES FOR ".length()) + "') FROM generate_series(1, " + Integer.parseInt(sql.substring(begin, end).trim()) + ")";
        }

        // filterSelect runs before the word substitutions, and the IDENTITY replacement runs last.
        return TextUtils.replaceAll(TextUtils.replaceWordsAndSeparators(filterSelect(sql), word -> {
            String replacement = map.get(word);
            return replacement == null ? word : replacement;
        }), "IDENTITY", "SERIAL");
    }

    /**
     * Rewrites "SELECT * FROM t ..." to "SELECT t.* FROM t ...". Keywords match
     * case-insensitively, and the text after the table is kept as it is. A FROM list of several
     * tables, a join or an alias leaves the statement unchanged.
     */
    private static String filterSelect(String sql) {
        StringTokenizer tokenizer = new StringTokenizer(sql);
        try {
            if (!tokenizer.nextToken().equalsIgnoreCase("SELECT")) return sql;
            if (!tokenizer.nextToken().equalsIgnoreCase("*")) return sql;
            if (!tokenizer.nextToken().equalsIgnoreCase("FROM")) return sql;
            String table = tokenizer.nextToken();
            String rest = tokenizer.hasMoreTokens() ? tokenizer.nextToken("") : "";
            if (table.contains(",") || !CLAUSE_AFTER_TABLE.matcher(rest).matches()) return sql;
            return "SELECT " + table + ".* FROM " + table + rest;
        } catch (NoSuchElementException e) {
            // If there are fewer tokens than needed, the statement is returned unchanged.
            return sql;
        }
    }
}
