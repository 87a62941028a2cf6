/*
 * Holds one private constant: the time DateUtils.getTime gives for 1 January 1900.
 */
package nl.ixvodex.sql.sqlserver;

import nl.ixvodex.util.DateUtils;

public final class SqlServerDateTimeUtils {


    private static final long EPOCH = DateUtils.getTime(1900, 1, 1);

}
