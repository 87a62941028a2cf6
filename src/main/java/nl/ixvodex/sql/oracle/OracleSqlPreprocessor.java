package nl.ixvodex.sql.oracle;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.regex.Pattern;

import nl.ixvodex.util.CollectionUtils;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.function.Function;

public final class OracleSqlPreprocessor implements Function<String, String, Exception> {

  public static final OracleSqlPreprocessor INSTANCE = new OracleSqlPreprocessor();

  // What may follow the table of a star select that filterSelect rewrites: nothing, or a clause
  // that ends the FROM list.
  private static final Pattern CLAUSE_AFTER_TABLE = Pattern.compile("(?is)\\s*((WHERE|GROUP|HAVING|CONNECT|START|UNION|INTERSECT|MINUS|ORDER|OFFSET|FETCH|FOR)\\b.*)?");

  private final Map<String, String> map;

  private OracleSqlPreprocessor() {
    // CHAR_LENGTH and OCTET_LENGTH are both rewritten to LENGTH.
    map = new HashMap<>(5);
    CollectionUtils.extend(map, "CHAR_LENGTH", "LENGTH");
    CollectionUtils.extend(map, "OCTET_LENGTH", "LENGTH");
  }

  @Override
  public String apply(String sql) throws Exception {
    // Oracle does not support the NEXT VALUE FOR syntax
    // Generate new SQL to query the next values
    if(sql.startsWith("SELECT NEXT VALUE FOR "))
      return "SELECT " + sql.substring("SELECT NEXT VALUE FOR ".length()) + ".nextval FROM DUAL";
    else if(sql.startsWith("SELECT NEXT ") && sql.contains("VALUES FOR")) {
      // "SELECT NEXT 5 VALUES FOR seq" becomes "SELECT seq.nextval FROM DUAL connect by level
      // <=5". A count that is not an integer throws NumberFormatException.
      int begin = "SELECT NEXT ".length();
      int end = sql.indexOf("VALUES FOR ");
      int count = Integer.parseInt(sql.substring(begin, end).trim());
      return "SELECT "
          + sql.substring(end + "VALUES FOR ".length())
          + ".nextval FROM DUAL connect by level <=" + count;
    }

    // Only whole words found in the map are replaced, and all other words are kept.
    return TextUtils.replaceWordsAndSeparators(filterSelect(sql), word -> {
      String replace = map.get(word);
      if (replace != null) return replace;
      return word;
    });
  }

  // Rewrites "SELECT * FROM table ..." to "SELECT table.* FROM table ..."
  private static String filterSelect(String sql) {
    // Tokens are split on whitespace, so "SELECT *FROM t" is not rewritten. The text after the
    // table name is kept as it is. A FROM list of several tables, a join or an alias is left alone.
    StringTokenizer stringTokenizer = new StringTokenizer(sql);
    try {
      if (!stringTokenizer.nextToken().equalsIgnoreCase("SELECT")) return sql;
      if (!stringTokenizer.nextToken().equalsIgnoreCase("*")) return sql;
      if (!stringTokenizer.nextToken().equalsIgnoreCase("FROM")) return sql;
      String tableName = stringTokenizer.nextToken();
      String rest = stringTokenizer.hasMoreTokens() ? stringTokenizer.nextToken("") : "";
      if (tableName.contains(",") || !CLAUSE_AFTER_TABLE.matcher(rest).matches()) return sql;
      return "SELECT " + tableName + ".* FROM " + tableName + rest;
    } catch (NoSuchElementException e) {
      // Fewer tokens than expected, leave the statement unchanged
    }
    return sql; // fall back
  }
}
