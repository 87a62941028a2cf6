/*
 * Holds the result's column labels, cut at '#' and renamed where they repeat, plus a list of
 * optional names, and maps a name to a 1-based column index. find and contains both go through
 * indexOf, which returns the column index, -2 for an optional name, or -1. indexOf first compares
 * references, starting just past the previous hit, and falls back to a case-insensitive match.
 * Lookups change lastIndex, lastOptionalIndex and the stored names.
 */
package nl.ixvodex.sql;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import nl.ixvodex.util.Clasz;
import nl.ixvodex.util.ObjectCounter;
import nl.ixvodex.util.TextUtils;
import nl.ixvodex.util.UnmodifiableList;

public class Names implements UnmodifiableList<String> {
	private final String[] names;
	private final int[] namesHashes;
	private final String[] optionalNames;
	private final String sql;

	/**
	 * Position of the previous hit, so a caller asking for names in column order finds each one at
	 * the first compare.
	 */
	private int lastIndex = -1;
	private int lastOptionalIndex = -1;

	public Names(ResultSetMetaData metaData, String[] optionalNames, String sql) throws SQLException {
		this.names = new String[metaData.getColumnCount()];
		for (int i = 0; i < this.names.length; i++) {
			String columnLabel = metaData.getColumnLabel(i + 1);
			if (columnLabel != null) {
				int nameEnd = columnLabel.indexOf('#');
				if (nameEnd != -1)
					columnLabel = columnLabel.substring(0, nameEnd);
			}
			names[i] = columnLabel;
		}
		this.optionalNames = Clasz.strings.copyOfArray(optionalNames);
		// Renaming runs before the hashes are computed, so namesHashes matches the final names.
		makeNamesUnique(this.names);
		makeNamesUnique(this.optionalNames);
		TextUtils.intern(this.names);
		TextUtils.intern(optionalNames);
		this.namesHashes = Clasz.ints.newArrayFromMapped(this.names, TextUtils::hash32IgnoreCase);
		this.sql = sql;
	}

	public Names(String[] names, String[] optionalNames, String sql) {
		this.names = Clasz.strings.copyOfArray(names);
		this.optionalNames = Clasz.strings.copyOfArray(optionalNames);
		makeNamesUnique(this.names);
		makeNamesUnique(this.optionalNames);
		TextUtils.intern(names);
		TextUtils.intern(optionalNames);
		this.namesHashes = Clasz.ints.newArrayFromMapped(this.names, TextUtils::hash32IgnoreCase);
		this.sql = sql;
	}

	private static void makeNamesUnique(String[] names) {
		// Zero or one name, or two different names, cannot repeat, so the counter is skipped.
		if (names.length <= 1)
			return;
		if (names.length == 2 && !TextUtils.equals(names[0], names[1]))
			return;
		ObjectCounter counter = Clasz.strings.newCounter(names.length);
		for (int i = 0; i < names.length; i++) {
			// A null is counted as "", so two nulls give null and "_2".
			String name = TextUtils.defaultIfNull(names[i], "");
			int index = counter.increment(name);
			// A suffixed name is counted too, and skipped while taken: "a", "a", "a_2" becomes
			// "a", "a_2", "a_2_2".
			if (index != 1)
				while (counter.increment(names[i] = name + "_" + index) != 1)
					index++;
		}
	}

	public int find(String name) throws SQLException {
		int index = indexOf(name);
		if (index != -1)
			return index;
		else if (this.names.length == 0) {
			// With no columns at all, the message depends on whether the sql contains '?'.
			if (this.sql.contains("?"))
				throw new SQLException("Invalid sql " + sql);
			else
				throw new SQLException("Can not resolve parameter names from " + sql);
		} else
			throw new SQLException("Can not find " + name + " in " + sql);
	}

	private int indexOf(String name) {
		String[] names = this.names;
		String[] optionalNames = this.optionalNames;
		if (names.length == 0 && optionalNames.length == 0)
			return -1;

		for (int i = this.lastIndex + 1; i < names.length; i++) {
			if (names[i] == name) {
				this.lastIndex = i;
				return i + 1;
			}
		}
		// Wraps around to the slots up to and including the previous hit.
		int max = this.lastIndex;
		for (int i = 0; i <= max; i++) {
			if (names[i] == name) {
				this.lastIndex = i;
				return i + 1;
			}
		}

		for (int i = this.lastOptionalIndex + 1; i < optionalNames.length; i++) {
			if (optionalNames[i] == name) {
				this.lastOptionalIndex = i;
				return -2;
			}
		}
		max = this.lastOptionalIndex;
		for (int i = 0; i <= max; i++) {
			if (optionalNames[i] == name) {
				this.lastOptionalIndex = i;
				return -2;
			}
		}

		// The case-insensitive pass runs only after both reference scans miss.
		int nameHash = TextUtils.hash32IgnoreCase(name);
		for (int i = 0; i < names.length; i++) {
			if (this.namesHashes[i] == nameHash && names[i].equalsIgnoreCase(name)) {
				// Storing the caller's string lets later lookups with that same reference succeed
				// in the reference scan; its case-insensitive hash is the same, so namesHashes
				// stays valid.
				names[i] = name;
				this.lastIndex = i;
				return i + 1;
			}
		}
		for (int i = 0; i < optionalNames.length; i++) {
			if (optionalNames[i].equalsIgnoreCase(name)) {
				optionalNames[i] = name;
				this.lastOptionalIndex = i;
				return -2;
			}
		}

		return -1;
	}

	public String getSql() {
		return this.sql;
	}

	@Override
	public int size() {
		return this.names.length;
	}

	@Override
	public String get(int index) {
		// Takes a 0-based index, unlike the 1-based result of find.
		return this.names[index];
	}

	@Override
	public boolean contains(String element) {
		// True only for a column name, not for an optional one (-2), and it moves the lookup
		// positions as a side effect.
		return indexOf(element) >= 1;
	}
}
