import java.util.ArrayList;
import java.util.List;

import nl.ixvodex.sql.ExtendedDataSource;
import nl.ixvodex.sql.hsqldb.HyperExtendedDataSource;

/**
 * Example: an in-memory HSQLDB data source, a table, rows inserted through named parameters and
 * read back. Not part of the library's jar; run it as the README says.
 */
public class HsqldbExample {
    public static void main(String[] args) throws Exception {
        try (ExtendedDataSource dataSource = new HyperExtendedDataSource.Builder().setConnectionCount(1).setCreateIfNotExist(true).create()) {
            dataSource.commit("CREATE TABLE person (id INTEGER PRIMARY KEY, name VARCHAR(40))");
            String[] names = {"Ann", "Bob", "Cas"};
            for (int i = 0; i < names.length; i++) {
                int id = i + 1;
                String name = names[i];
                dataSource.execute("INSERT INTO person (id, name) VALUES (?, ?)", ps -> {
                    ps.setInt("id", id);
                    ps.setString("name", name);
                });
            }
            List<String> rows = dataSource.parse("SELECT id, name FROM person ORDER BY id", rs -> {
                List<String> list = new ArrayList<>();
                while (rs.next())
                    list.add(rs.getInt("id") + " " + rs.getString("name"));
                return list;
            });
            rows.forEach(System.out::println);
        }
    }
}
